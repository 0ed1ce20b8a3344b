/*
 * Adapts a per-item content-type function into a per-index lookup over items.
 */
package com.example.ui.prompt

internal class GridItemContentType(
  private val contentType: (item: Any?) -> Any?,
  private val items: List<Any?>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
