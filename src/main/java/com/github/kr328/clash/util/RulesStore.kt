package com.github.kr328.clash.util

object RulesStore {
    /**
     * Each rule routes to exactly one of these two actions.
     */
    enum class Action {
        PROXY,
        DIRECT,
    }

    enum class Kind {
        KEYWORD, DOMAIN, IP,
    }

    data class AppRule(val pkg: String, val action: Action)

    data class CustomRule(
        val kind: Kind,
        val value: String,
        val action: Action,
    )
}
