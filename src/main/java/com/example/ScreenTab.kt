/*
 * Names the five bottom-bar tabs, each with its label under the icon.
 */
package com.example

enum class ScreenTab(val label: String) {
    HOME("Video"),
    TTS("TTS"),
    PROMPT("Prompt"),
    DOWNLOADS("Downloads"),
    SETTINGS("Settings")
}
