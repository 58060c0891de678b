/*
 * Matches a flag emoji first, then a two-letter code, and looks the drawable up by name at run
 * time.
 */
package com.github.kr328.clash.design.util

import android.content.Context

object Flags {
    /**
     * Two letters followed by separators or the end: "jp - Tokyo" matches "jp - " with code jp,
     * while "Japan" fails because its third character is a letter.
     */
    private val leadingCode = Regex("""^([A-Za-z]{2})(?:[\s_\-|·.]+|$)""")

    // A leading flag emoji or two-letter country code names a flag_<code> drawable; the flag comes
    // off the name. (0, name) when there is no such drawable.
    fun resolve(context: Context, name: String): Pair<Int, String> {
        val trimmed = name.trim()
        // Two regional indicators take four UTF-16 chars as two surrogate pairs, so the label
        // starts after them.
        val (code, rest) = emojiCode(trimmed)?.let { it to trimmed.substring(4) }
            ?: leadingCode.find(trimmed)?.let { it.groupValues[1] to trimmed.substring(it.value.length) }
            ?: return 0 to name
        @Suppress("DiscouragedApi")
        val id = context.resources.getIdentifier("flag_${code.lowercase()}", "drawable", context.packageName)
        // With no text left after the flag, the upper-cased code becomes the label: "JP" alone
        // yields the flag and "JP".
        return if (id == 0) 0 to name else id to rest.trim().ifEmpty { code.uppercase() }
    }

    // Two regional indicator symbols (U+1F1E6..U+1F1FF) spell a country code.
    private fun emojiCode(text: String): String? {
        if (text.length < 4) return null
        val first = text.codePointAt(0)
        val second = text.codePointAt(2)
        if (first !in 0x1F1E6..0x1F1FF || second !in 0x1F1E6..0x1F1FF) return null
        return "${'A' + (first - 0x1F1E6)}${'A' + (second - 0x1F1E6)}"
    }
}
