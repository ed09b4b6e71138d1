// Stand-in for the maker's design library (app.velsatec.design), written from the app's calls:
// the maker's brand line.
package app.velsatec.design.brand

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import app.velsatec.design.theme.VelsaTec

/** The maker's line, [text] centred in quiet type. */
@Composable
fun MadeByVelsaTec(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier.fillMaxWidth(),
        VelsaTec.colors.onSurfaceMuted,
        style = VelsaTec.type.labelMedium,
        textAlign = TextAlign.Center,
    )
}
