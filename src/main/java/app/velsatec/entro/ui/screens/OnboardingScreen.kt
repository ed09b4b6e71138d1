/*
 * Shows a two-page onboarding flow and reports the user's final choice to the caller through
 * onFinish. A single saved step index, 0 or 1, drives AnimatedContent, which builds the page for
 * whichever step is current and animates between pages. Each page takes its illustration, heading
 * and body text from that index. The first page's only button moves to step 1, and the second
 * page's two buttons end the flow. The screen never goes back to step 0 by itself.
 */
package app.velsatec.entro.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign

import app.velsatec.design.brand.MadeByVelsaTec
import app.velsatec.design.components.HtButton
import app.velsatec.design.components.HtButtonStyle
import app.velsatec.design.theme.VelsaTec
import app.velsatec.design.tokens.HtMotion
import app.velsatec.design.tokens.HtSpace
import app.velsatec.entro.R
import app.velsatec.entro.ui.components.Spot

@Composable
fun OnboardingScreen(onFinish: (Boolean) -> Unit) {
    // Two-step flow encoded in a single saveable Int — 0/1. rememberSaveable so a
    // configuration change doesn't bounce the user back to step one.
    var step by rememberSaveable { mutableIntStateOf(0) }
    // The lambda captures this value when it runs, so turning reduced motion on stops the slide
    // and fade for the next page change.
    val reduceMotion = VelsaTec.reducedMotion
    // With motion on, the incoming page slides in from the right by a quarter of its width while
    // it fades in over 360 ms. For example, a 400 px wide page starts 100 px to the right. The
    // outgoing page only fades out, over a shorter 160 ms.
    AnimatedContent(
        targetState = step,
        modifier = Modifier.fillMaxSize(),
        transitionSpec = {
            if (reduceMotion) {
                // With no enter or exit transition, the new page replaces the old one in a single
                // frame.
                EnterTransition.None togetherWith ExitTransition.None
            } else {
                (slideInHorizontally(animationSpec = tween(360, easing = HtMotion.decelerateEasing)) { it / 4 } +
                    fadeIn(animationSpec = tween(360))) togetherWith fadeOut(animationSpec = tween(160))
            }
        },
        label = "onboarding",
    ) { current ->
        // Root composable wrapped in windowInsetsPadding(safeDrawing)
        // so the centred column doesn't slide under the status bar / nav bar / IME.
        BoxWithConstraints(
            Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing),
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    // At least the parent's height so Arrangement.Center centres a column whose
                    // content fits, while a column that overflows scrolls from the top.
                    .heightIn(min = maxHeight)
                    .padding(horizontal = HtSpace.x3l, vertical = HtSpace.x4l),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // This branches on current, not step. That way the outgoing page keeps its own
                // image and text while it fades out, instead of showing the new step's content.
                Spot(if (current == 0) R.drawable.entro_welcome else R.drawable.entro_empty)
                Spacer(Modifier.height(HtSpace.xxl))

                // Marking the title as a heading lets screen readers announce it as one and jump
                // to it with heading navigation.
                Text(
                    stringResource(if (current == 0) R.string.onb1_title else R.string.onb2_title),
                    modifier = Modifier.semantics { heading() },
                    style = VelsaTec.type.headlineMedium,
                    color = VelsaTec.colors.onSurface,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(HtSpace.md))
                Text(
                    stringResource(if (current == 0) R.string.onb1_body else R.string.onb2_body),
                    style = VelsaTec.type.bodyLarge,
                    color = VelsaTec.colors.onSurfaceMuted,
                    textAlign = TextAlign.Center,
                )

                Spacer(Modifier.height(HtSpace.x3l))

                if (current == 0) {
                    // Changing step to 1 is the only way forward. AnimatedContent sees the new
                    // target state and runs the transition to the second page.
                    HtButton(
                        text = stringResource(R.string.onb_next),
                        onClick = { step = 1 },
                        modifier = Modifier.fillMaxWidth(),
                    )
                } else {
                    // The primary choice calls onFinish with true. The text-style button below
                    // calls it with false, so the caller tells the two exits apart only by this
                    // flag.
                    HtButton(
                        text = stringResource(R.string.onb_template),
                        onClick = { onFinish(true) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(HtSpace.sm))
                    // This button has no fillMaxWidth, so it sizes to its label, and the column's
                    // CenterHorizontally alignment centres it under the full-width button.
                    HtButton(
                        text = stringResource(R.string.onb_empty),
                        onClick = { onFinish(false) },
                        style = HtButtonStyle.Text,
                    )
                    // The extra space sets the brand line apart from the buttons. It appears only
                    // on the second page.
                    Spacer(Modifier.height(HtSpace.xxl))
                    MadeByVelsaTec(text = stringResource(R.string.made_by))
                }
            }
        }
    }
}
