/*
 * Converts a regex match's whole matched text to Int; non-numeric text throws
 * NumberFormatException.
 */
package com.ralsaria.mapslibrary

internal val IntegerParser: (MatchResult) -> Int = { it.value.toInt() }
