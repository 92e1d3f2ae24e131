/*
 * The current language and the lookups over I18nDict. German is the source language: tr gives the
 * English or French entry for a German text, or the text itself when the dictionary lacks it;
 * trs also translates a known German prefix of a status text and keeps the rest.
 */
package de.rennetix.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object I18n {
    val languages = listOf("de" to "Deutsch", "en" to "English", "fr" to "Français")
    /** Compose state, so every tr() call recomposes when the language changes. */
    private var current by mutableStateOf("de")
    val lang get() = current

    /** Unknown codes are ignored. */
    fun setLang(code: String) { if (languages.any { it.first == code }) current = code }

    /** The saved choice, else the system language if supported, else English. */
    fun initial(saved: String?, system: String): String =
        listOf(saved, system).firstOrNull { c -> languages.any { it.first == c } } ?: "en"

    internal fun pick(de: String, t: Pair<String, String>) = when (lang) { "en" -> t.first; "fr" -> t.second; else -> de }
}

fun tr(de: String): String = I18nDict.dict[de]?.let { I18n.pick(de, it) } ?: de

fun trs(s: String): String = I18nDict.dict[s]?.let { I18n.pick(s, it) }
    ?: I18nDict.prefixes.firstOrNull { s.startsWith(it.first) }?.let { (p, t) -> I18n.pick(p, t) + s.substring(p.length) }
    ?: s
