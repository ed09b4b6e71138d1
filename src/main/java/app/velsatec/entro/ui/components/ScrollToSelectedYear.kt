package app.velsatec.entro.ui.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState

/** Keeps the selected year a couple of rows below the top. */
internal suspend fun scrollToSelectedYear(
    listState: LazyListState,
    list: List<Int>,
    yearState: MutableIntState,
) {
    // Two rows above the selected year, e.g. index 5 gives row 3. A year missing from list gives
    // -1 - 2 = -3, which is clamped to 0.
    val target = (list.indexOf(yearState.intValue) - 2).coerceAtLeast(0)
    listState.scrollToItem(target)
}
