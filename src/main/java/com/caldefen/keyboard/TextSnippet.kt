package com.caldefen.keyboard

/**
 * Pairs a trigger string with the expansion text it maps to.
 */
data class TextSnippet(val trigger: String, val expansion: String)
