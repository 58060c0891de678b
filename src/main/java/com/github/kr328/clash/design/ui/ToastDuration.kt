/*
 * The three durations a caller can pick for a toast.
 */
package com.github.kr328.clash.design.ui

enum class ToastDuration {
    Short, Long, Indefinite,
}
