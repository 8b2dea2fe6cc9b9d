/*
 * Pairs a language code with the name shown for it in that language.
 */
package ru.selmevo.healthconnectinspector

data class AppLanguageChoice(val code: String, val nativeName: String)
