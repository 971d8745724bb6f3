/*
 * Defines an immutable record that pairs a list of needle strings with four string fields and
 * compares by value.
 */
package ru.ixtavex.vpn

internal data class Rule(
    val needles: List<String>,
    val en: String,
    val ru: String,
    val iso2: String,
    val flag: String
)
