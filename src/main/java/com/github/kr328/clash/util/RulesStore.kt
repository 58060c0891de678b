/*
 * Custom rules and per-app rules live as two JSON arrays under the keys "custom" and "apps". Every
 * change reads the whole list, edits it in memory and writes the full array back, so calls on
 * different threads can overwrite each other's edits. Reads parse every stored object, and entries
 * are stored as enum names.
 */
package com.github.kr328.clash.util

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

// Custom and per-app rules, kept as JSON in the "rules" preferences.
object RulesStore {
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

    fun customRules(context: Context): List<CustomRule> = read(context, "custom") {
        /**
         * A missing field makes getString throw, and an unknown name makes valueOf throw. Either
         * failure aborts the whole read.
         */
        CustomRule(Kind.valueOf(it.getString("kind")), it.getString("value"), Action.valueOf(it.getString("action")))
    }

    fun appRules(context: Context): List<AppRule> = read(context, "apps") {
        AppRule(it.getString("pkg"), Action.valueOf(it.getString("action")))
    }

    fun addCustomRule(context: Context, rule: CustomRule) {
        // A rule that is already stored is not checked for, so adding it again stores a second
        // copy.
        writeCustom(context, customRules(context) + rule)
    }

    fun removeCustomRule(context: Context, rule: CustomRule) {
        // Data-class equality compares kind, value and action, and minus removes only the first
        // equal entry.
        writeCustom(context, customRules(context) - rule)
    }

    // A null action removes the app's rule.
    fun setAppRule(context: Context, pkg: String, action: Action?) {
        // Any earlier rule for the package is dropped before the new one is appended at the end,
        // so each package keeps at most one rule.
        val rules = appRules(context).filter { it.pkg != pkg } + listOfNotNull(action?.let { AppRule(pkg, it) })
        write(context, "apps", rules.map { JSONObject().put("pkg", it.pkg).put("action", it.action.name) })
    }

    private fun writeCustom(context: Context, rules: List<CustomRule>) {
        write(context, "custom", rules.map {
            JSONObject().put("kind", it.kind.name).put("value", it.value).put("action", it.action.name)
        })
    }

    private fun <T> read(context: Context, key: String, parse: (JSONObject) -> T): List<T> {
        // A key that was never written yields an empty list.
        val text = context.getSharedPreferences("rules", Context.MODE_PRIVATE).getString(key, null) ?: return emptyList()
        val array = JSONArray(text)
        return List(array.length()) { parse(array.getJSONObject(it)) }
    }

    private fun write(context: Context, key: String, items: List<JSONObject>) {
        // commit writes synchronously, and its success flag is ignored.
        context.getSharedPreferences("rules", Context.MODE_PRIVATE).edit()
            .putString(key, JSONArray(items).toString()).commit()
    }
}
