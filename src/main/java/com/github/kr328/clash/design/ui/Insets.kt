/*
 * Four edge insets, named start and end rather than left and right; EMPTY has all four at zero.
 */
package com.github.kr328.clash.design.ui

data class Insets(
    @JvmField val start: Int,
    @JvmField val top: Int,
    @JvmField val end: Int,
    @JvmField val bottom: Int,
) {
    companion object {
        val EMPTY = Insets(0, 0, 0, 0)
    }
}
