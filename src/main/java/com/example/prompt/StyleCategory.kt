/*
 * Holds one category's id, label and emoji; data class equality compares all three.
 */
package com.example.prompt

data class StyleCategory(val id: String, val label: String, val emoji: String)
