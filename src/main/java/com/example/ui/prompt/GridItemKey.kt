/*
 * Adapts a per-item key function into a per-index lookup over items.
 */
package com.example.ui.prompt

internal class GridItemKey(
  private val key: (item: Any?) -> Any,
  private val items: List<Any?>
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
