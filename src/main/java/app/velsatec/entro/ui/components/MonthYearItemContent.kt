package app.velsatec.entro.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import app.velsatec.design.components.HtChip

/** Renders the year chip for one row of the year list; tapping it selects that year. */
class MonthYearItemContent(
    private val items: List<Int>,
    private val yearState: MutableIntState,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must be within items; rows and items share one order.
        val year = items[index]
        // Reading intValue here recomposes the chip when the selection changes. The lambda sets
        // the state to this row's year.
        HtChip(
            year.toString(),
            year == yearState.intValue,
            { yearState.intValue = year },
        )
    }
}
