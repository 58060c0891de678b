/*
 * The only sort order, passed along to Clash.queryGroup.
 */
package com.github.kr328.clash.core.model

enum class ProxySort {
    Default,
}
