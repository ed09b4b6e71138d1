/*
 * Shows a scrolling bottom sheet for choosing a template: a title and subtitle, then the blank
 * template, then two headed sections of template rows. Each row passes its template to onPick.
 * onDismiss goes straight to HtBottomSheet and is never called by a row. The order of the two
 * sections depends on the current language, read on each composition.
 */
package app.velsatec.entro.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import app.velsatec.design.components.HtBottomSheet
import app.velsatec.design.components.HtListItem
import app.velsatec.design.theme.VelsaTec
import app.velsatec.design.tokens.HtSpace
import app.velsatec.entro.R
import app.velsatec.entro.templates.Template
import app.velsatec.entro.ui.Format
import app.velsatec.entro.ui.components.CategoryMark
import java.util.Locale

@Composable
fun TemplateSheet(onDismiss: () -> Unit, onPick: (Template) -> Unit) {
    // True only when the language code is exactly "it", whatever the region.
    val italian = Format.locale(LocalResources.current).language == "it"
    // BLANK is removed here because it gets its own row above the sections, so it would otherwise
    // appear twice; filterNot keeps the remaining order. For example, locale it_CH gives language
    // "it", so the Italy section comes first, while en_GB reverses the pair, putting everyday
    // first.
    val generic = Template.generic.filterNot { t -> t == Template.BLANK }
    // The Italian pack comes first only for Italian locales; otherwise the everyday pack leads.
    val sections = listOf(R.string.templates_italy to Template.italianPack,
        R.string.templates_everyday to generic).let { s -> if (italian) s else s.reversed() }
    HtBottomSheet(onDismiss = onDismiss) {
        // Because the padding follows verticalScroll, the inset and bottom space are part of the
        // scrolled content, so the last row can scroll clear of the navigation bar.
        Column(
            modifier = Modifier.fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .windowInsetsPadding(WindowInsets.navigationBars)
                .padding(bottom = HtSpace.lg)
        ) {
            // Marking the title as a heading lets accessibility services jump between it and the
            // section headers.
            Text(
                stringResource(R.string.templates_title),
                style = VelsaTec.type.headlineSmall,
                color = VelsaTec.colors.onSurface,
                modifier = Modifier.padding(horizontal = HtSpace.gutter).semantics { heading() },
            )
            Text(
                stringResource(R.string.templates_subtitle),
                style = VelsaTec.type.bodyMedium,
                color = VelsaTec.colors.onSurfaceMuted,
                modifier = Modifier.padding(horizontal = HtSpace.gutter, vertical = HtSpace.xs),
            )
            // BLANK always first, above every pack.
            HtListItem(
                headline = stringResource(templateTitle(Template.BLANK)),
                supporting = stringResource(templateDescription(Template.BLANK)),
                leading = { CategoryMark(Template.BLANK.category) },
                onClick = { onPick(Template.BLANK) },
            )
            // Each pair becomes a header string and its templates; the header is drawn even when
            // that list is empty.
            sections.forEach { p ->
                val (titleRes, templates) = p
                // Locale.ROOT keeps the uppercasing from following device-specific casing rules,
                // such as Turkish dotted i.
                Text(
                    stringResource(titleRes).uppercase(Locale.ROOT),
                    style = VelsaTec.type.overline,
                    color = VelsaTec.colors.onSurfaceMuted,
                    modifier = Modifier.padding(start = HtSpace.gutter, top = HtSpace.lg, bottom = HtSpace.xs).semantics { heading() },
                )
                // Rows keep the pack's own order, and the click captures this template for onPick.
                templates.forEach { t ->
                    HtListItem(
                        headline = stringResource(templateTitle(t)),
                        supporting = stringResource(templateDescription(t)),
                        leading = { CategoryMark(t.category) },
                        onClick = { onPick(t) },
                    )
                }
            }
        }
    }
}
