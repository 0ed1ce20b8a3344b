/*
 * Holds one option's id, label, emoji and prompt text as a value compared by content.
 */
package com.example.prompt

data class ToolOption(
    val id: String,
    val label: String,
    val emoji: String,
    val prompt: String
)
