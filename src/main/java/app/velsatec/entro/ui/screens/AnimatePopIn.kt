/*
 * Suspends the caller until the spring settles.
 */
package app.velsatec.entro.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

// Springs the "pop" value up to 1.
internal suspend fun animatePopIn(pop: Animatable<Float, AnimationVector1D>) {
    // Damping 0.4 is under 1, so the value overshoots 1 before settling.
    pop.animateTo(1f, spring(dampingRatio = 0.4f, stiffness = 500f))
}
