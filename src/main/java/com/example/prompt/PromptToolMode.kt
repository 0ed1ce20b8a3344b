/*
 * Declares two modes, LOGO and ADVERTISEMENT, with no other data.
 */
package com.example.prompt

enum class PromptToolMode { LOGO, ADVERTISEMENT }
