/*
 * Adapts a per-item span function into the scope-and-index form of span lookup.
 */
package com.example.ui.prompt

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class GridItemSpanLookup(
  private val span: (LazyGridItemSpanScope.(item: Any?) -> GridItemSpan),
  private val items: List<Any?>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
  /**
   * The scope becomes span's receiver, and an index outside items throws.
   */
  override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
