package app.velsatec.entro.ui

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick

/** The first node [m] matches, once one shows: Room and navigation emit outside the test's idling. */
fun ComposeTestRule.awaitNode(m: SemanticsMatcher): SemanticsNodeInteraction {
    waitUntil(5_000) { onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
    return onAllNodes(m)[0]
}

/** Taps the first node showing [text], once it shows. */
fun ComposeTestRule.tapText(text: String) = awaitNode(hasText(text)).performClick()
