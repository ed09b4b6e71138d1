package app.velsatec.entro.ui

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick

/**
 * The first node [m] matches, once one shows: Room and navigation emit outside the test's idling,
 * and a state written on Room's thread waits in the global snapshot until it is sent on.
 */
fun ComposeTestRule.awaitNode(m: SemanticsMatcher): SemanticsNodeInteraction {
    waitUntil(5_000) { Snapshot.sendApplyNotifications(); onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
    return onAllNodes(m)[0]
}

/** Taps the first node showing [text], once it shows. */
fun ComposeTestRule.tapText(text: String) = awaitNode(hasText(text)).performClick()
