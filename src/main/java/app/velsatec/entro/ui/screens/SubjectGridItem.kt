package app.velsatec.entro.ui.screens

import android.content.res.Resources

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.velsatec.design.components.HtCategoryTile
import app.velsatec.design.components.htHueFor
import app.velsatec.design.components.htMotifFor
import app.velsatec.entro.data.db.Deadline
import app.velsatec.entro.data.db.Subject

/** One subject tile in the grid: hue and motif derive from the subject's name, and the subtitle
 *  summarises the deadlines belonging to that subject. */
@Composable
internal fun SubjectGridItem(
    scope: LazyGridItemScope,
    i: Int,
    items: List<Subject>,
    onOpen: (Long) -> Unit,
    deadlinesState: State<List<Deadline>>,
    res: Resources,
) {
    val s = items[i]
    // Hue and motif are keyed on the name, so renaming a subject changes its look, and subjects
    // with equal names look alike.
    val hue = htHueFor(s.name)
    // Reading the state here makes the tile recompose when the deadline list changes. A subject
    // with no matching deadlines passes an empty list to the summary.
    val deadlines = deadlinesState.value
    HtCategoryTile(
        title = s.name,
        hue = hue,
        motif = htMotifFor(s.name),
        onClick = { onOpen(s.id) },
        modifier = Modifier.height(112.dp),
        subtitle = subjectsSummary(res, deadlines.filter { it.subjectId == s.id }),
    )
}
