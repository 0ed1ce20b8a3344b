/*
 * A key function that returns null for every item it receives.
 */
package com.example.ui.prompt

internal object NullGridItemKey : (Any?) -> Any? {
  override fun invoke(item: Any?) = null
}
