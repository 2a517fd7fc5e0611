package com.brirovex.reader.ui.components

import android.graphics.Matrix
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.animateFloat
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brirovex.reader.ui.theme.LocalBrirovexColors
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Glassmorphism design primitives + the calm "flowing" background.
 *
 * Everything is drawn with @Composable-readable semantics; no Android View code. The animated
 * flowing-light background and the rotating shimmering border are both driven by
 * [androidx.compose.animation.core.rememberInfiniteTransition].
 */

// -----------------------------------------------------------------------------------------------
// Flowing background: slow drifting glow blobs over a deep layered gradient
// -----------------------------------------------------------------------------------------------

/**
 * A full-screen background that slowly breathes and flows. Drifting colored light blobs move on
 * sine waves over a subtle vertical gradient. ([intensity] scales the brightness of the blobs
 * rather than moving them further.)
 */
@Composable
fun FlowingBackground(
    modifier: Modifier = Modifier,
    intensity: Float = 1f,
    content: @Composable BoxScope.() -> Unit = {},
) {
    val colors = LocalBrirovexColors.current
    val transition = rememberInfiniteTransition(label = "flow")
    // The phase makes one full turn in 24 s. The blobs use sin and cos of the unscaled phases, so
    // their paths close at the restart.
    val phaseA by transition.animateFloat(
        initialValue = 0f,
        targetValue = (2 * PI).toFloat(),
        animationSpec = infiniteRepeatable(tween(durationMillis = 24_000, easing = LinearEasing), RepeatMode.Restart),
        label = "phaseA",
    )
    // The phase starts a quarter turn ahead and loops every 19 s. Because this period differs from
    // phaseA's, the blobs do not move in step.
    val phaseB by transition.animateFloat(
        initialValue = (PI / 2).toFloat(),
        targetValue = (PI / 2 + 2 * PI).toFloat(),
        animationSpec = infiniteRepeatable(tween(durationMillis = 19_000, easing = LinearEasing), RepeatMode.Restart),
        label = "phaseB",
    )

    Box(
        modifier = modifier.background(
            Brush.verticalGradient(listOf(colors.backgroundTop, colors.backgroundBottom)),
        ),
        contentAlignment = Alignment.TopStart,
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height
            // The radius is 0.95 of the shorter side; for example, 1080 × 2400 px gives 1026 px.
            // Blobs 2 and 3 use 0.85 and 0.9 of this.
            val radius = minOf(w, h) * 0.95f

            // Blob 1 — accent glow, drifting in a wide arc around the upper-left.
            val c1Center = Offset(
                x = w * (0.18f + 0.10f * sin(phaseA)),
                y = h * (0.20f + 0.05f * cos(phaseA)),
            )
            // The alpha stays within 0..1 only while intensity is between 0 and about 3.33 (0.30 ×
            // 3.33 ≈ 1).
            drawBlob(this, c1Center, radius, colors.glowA.copy(alpha = 0.30f * intensity))

            // Blob 2 — secondary glow, sweeping the upper-right.
            val c2Center = Offset(
                x = w * (0.82f + 0.08f * cos(phaseB)),
                y = h * (0.32f + 0.07f * sin(phaseB)),
            )
            drawBlob(this, c2Center, radius * 0.85f, colors.glowB.copy(alpha = 0.22f * intensity))

            // Blob 3 — a faint third orb to give the flow a sense of depth.
            val c3Center = Offset(
                x = w * (0.52f + 0.16f * sin(phaseB)),
                y = h * (0.88f + 0.05f * cos(phaseA)),
            )
            drawBlob(this, c3Center, radius * 0.9f, colors.glowA.copy(alpha = 0.16f * intensity))
        }
        // Content is placed after the Canvas, so it stacks above the blobs.
        content()
    }
}

/**
 * The gradient fades to transparent at exactly the circle's radius, so the blob has no visible
 * rim.
 */
private fun drawBlob(scope: DrawScope, center: Offset, radius: Float, color: Color) {
    scope.drawCircle(
        brush = Brush.radialGradient(
            colors = listOf(color, Color.Transparent),
            center = center,
            radius = radius,
        ),
        radius = radius,
        center = center,
    )
}

// -----------------------------------------------------------------------------------------------
// GlassPanel: the core "frosted" surface
// -----------------------------------------------------------------------------------------------

/**
 * A frosted glass surface: a gradient fill (so the [FlowingBackground] glows through), a 1px
 * luminous border, and a soft colored shadow.
 */
@Composable
fun GlassPanel(
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 20.dp,
    animatedBorder: Boolean = false,
    contentPadding: PaddingValues = PaddingValues(16.dp),
    deepBackground: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = LocalBrirovexColors.current
    val shape = RoundedCornerShape(cornerRadius)

    // This composable is only called while animatedBorder is true. Turning it off and on again
    // starts a fresh transition with the angle back at 0.
    val borderModifier = if (animatedBorder) {
        flowingBorderAnimated(cornerRadius = cornerRadius)
    } else {
        Modifier.border(
            width = 1.dp,
            brush = Brush.verticalGradient(listOf(colors.borderTop, colors.borderBottom)),
            shape = shape,
        )
    }

    // A near-opaque backing (alpha 0.985) sits under the translucent surface gradient, so the
    // flowing background barely shows through.
    val deepModifier = if (deepBackground) {
        Modifier.background(colors.backgroundBottom.copy(alpha = 0.985f))
    } else {
        Modifier
    }

    // Order matters here. The shadow comes before the clip so the clip cannot cut it off. The clip
    // comes before the fills so they follow the rounded corners. The border is drawn over the
    // fills. Padding comes last, so only the content is inset.
    Column(
        modifier = modifier
            // A wide, soft two-tone shadow gives the panel its colored glow.
            .shadow(
                elevation = 16.dp,
                shape = shape,
                clip = false,
                ambientColor = colors.glowA.copy(alpha = 0.35f),
                spotColor = colors.glowB.copy(alpha = 0.25f),
            )
            .clip(shape)
            .then(deepModifier)
            .background(
                Brush.verticalGradient(listOf(colors.surfaceTop, colors.surfaceBottom)),
            )
            .then(borderModifier)
            .padding(contentPadding),
        content = content,
    )
}

// -----------------------------------------------------------------------------------------------
// GlassIconButton: circular frosted button with a press-scale spring
// -----------------------------------------------------------------------------------------------

@Composable
fun GlassIconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 44.dp,
    content: @Composable () -> Unit,
) {
    val colors = LocalBrirovexColors.current
    // One interaction source feeds both the press-scale animation and the clickable's ripple.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // A damping ratio below 1 makes the scale overshoot slightly when it springs back on release.
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.90f else 1f,
        animationSpec = spring(dampingRatio = 0.45f, stiffness = 700f),
        label = "pressScale",
    )

    // Scaling in a graphics layer leaves the layout size at the given size, so neighbouring items
    // do not shift while the button is pressed.
    Box(
        modifier = modifier
            .size(size)
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .clip(CircleShape)
            .background(
                Brush.verticalGradient(listOf(colors.surfaceTop, colors.surfaceBottom)),
            )
            .border(1.dp, colors.borderTop.copy(alpha = 0.4f), CircleShape)
            .clickable(
                interactionSource = interaction,
                indication = ripple(bounded = true, color = colors.accent),
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Icons placed in the content pick up textPrimary through LocalContentColor.
        CompositionLocalProvider(
            LocalContentColor provides colors.textPrimary,
        ) {
            content()
        }
    }
}

// -----------------------------------------------------------------------------------------------
// FlowButton: the gradient import button
// -----------------------------------------------------------------------------------------------

@Composable
fun FlowButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val colors = LocalBrirovexColors.current
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.96f else 1f,
        animationSpec = spring(dampingRatio = 0.5f, stiffness = 600f),
        label = "flowPress",
    )
    val shape = RoundedCornerShape(16.dp)

    // The alpha lives in the same layer as the scale, so a disabled button dims as a whole, shadow
    // included. A disabled clickable reports no press, so the scale stays at 1.
    Box(
        modifier = modifier
            .graphicsLayer { scaleX = scale; scaleY = scale; alpha = if (enabled) 1f else 0.45f }
            .shadow(
                elevation = 14.dp,
                shape = shape,
                clip = false,
                ambientColor = colors.glowA,
                spotColor = colors.glowB,
            )
            .clip(shape)
            .background(
                Brush.linearGradient(
                    colors = listOf(colors.glowA, colors.glowB),
                ),
            )
            .clickable(
                interactionSource = interaction,
                indication = ripple(color = Color.White),
                onClick = onClick,
                enabled = enabled,
            )
            .padding(horizontal = 22.dp, vertical = 13.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The white text reads on the glow gradient in both themes.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                text = text,
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

// -----------------------------------------------------------------------------------------------
// flowingBorderAnimated: a rotating shimmering light sweep around a panel edge
// -----------------------------------------------------------------------------------------------

/**
 * Draws a slowly rotating light sweep (accent and glow highlights) along the edge of the laid-out
 * box. Rotation is smooth and infinite — Compose manages the frame timing.
 */
@Composable
fun flowingBorderAnimated(
    cornerRadius: Dp = 20.dp,
    strokeWidth: Dp = 1.2.dp,
): Modifier {
    val colors = LocalBrirovexColors.current
    val transition = rememberInfiniteTransition(label = "borderFlow")
    // The angle runs 0 to 360 degrees every 7 s at constant speed. Because 360 and 0 give the same
    // orientation, the restart shows no jump.
    val angle by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(durationMillis = 7_000, easing = LinearEasing), RepeatMode.Restart),
        label = "borderAngle",
    )
    // The angle is read inside the draw lambda, so each animation frame only redraws this layer;
    // it does not recompose.
    return Modifier.drawBehind {
        // The five colours are spaced evenly around the box centre. The accent hotspot sits at 90°
        // and the glow hotspot at 270°, so two highlights face each other, with transparent gaps
        // at 0°, 180° and 360°.
        val rotatedSweep = Brush.sweepGradient(
            colors = listOf(
                Color.Transparent,
                colors.accent.copy(alpha = 0.60f),
                Color.Transparent,
                colors.glowA.copy(alpha = 0.55f),
                Color.Transparent,
            ),
        )
        // Only the sweep turns around the box center, so its hotspots orbit the perimeter while
        // the outline stays on the box edge; the canvas itself is left as it is.
        val shader = (rotatedSweep as ShaderBrush).createShader(size)
        shader.setLocalMatrix(Matrix().apply { setRotate(angle, center.x, center.y) })
        drawRoundRect(
            brush = ShaderBrush(shader),
            cornerRadius = CornerRadius(cornerRadius.toPx(), cornerRadius.toPx()),
            style = Stroke(width = strokeWidth.toPx()),
        )
    }
}

// -----------------------------------------------------------------------------------------------
// GlassDivider
// -----------------------------------------------------------------------------------------------

@Composable
fun GlassDivider(modifier: Modifier = Modifier) {
    val colors = LocalBrirovexColors.current
    // The divider has a fixed height but no width of its own, so its width must come from the
    // modifier.
    Box(
        modifier = modifier
            .height(1.dp)
            .background(
                Brush.horizontalGradient(
                    listOf(Color.Transparent, colors.borderTop.copy(alpha = 0.35f), Color.Transparent),
                ),
            ),
    )
}
