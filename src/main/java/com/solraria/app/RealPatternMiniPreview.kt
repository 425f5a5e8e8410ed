/*
 * Draws a small preview of a pattern in a dark rounded box, using the first source that exists:
 * the bundled drawable, then the preview PNG on disk, then lines traced from the pattern's own
 * HP-GL cut data, and otherwise a placeholder text. RealPatternMiniPreview decodes the bitmap and
 * the contour points once per key. It passes non-empty points to HpglPreview, which fits them into
 * its canvas and draws the pen-down segments.
 */
package com.solraria.app

import android.graphics.BitmapFactory
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The pattern's picture: its drawable, else the preview PNG downloaded with it, else its own HP-GL
 * outline.
 */
@Composable
fun RealPatternMiniPreview(pattern: PatternItem, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Keyed on the path, so the file is decoded again only when the path changes; a missing or
    // unreadable file gives null and the next branch is tried.
    val previewBitmap = remember(pattern.previewLocalPath) {
        pattern.previewLocalPath?.let { BitmapFactory.decodeFile(it)?.asImageBitmap() }
    }
    // Parsing runs during composition, once per pattern; missing cut bytes give an empty list,
    // which later selects the placeholder.
    val points = remember(pattern) {
        loadPatternBytesForCut(context, pattern)?.let { parseHpglPreviewPoints(it) }.orEmpty()
    }
    Box(
        modifier = modifier.background(Color(0xFF1E1E1E), RoundedCornerShape(10.dp)),
        contentAlignment = Alignment.Center
    ) {
        val imageModifier = Modifier.fillMaxSize().padding(6.dp)
        // Branch order sets the precedence: a drawable wins even when a PNG and a contour also
        // exist.
        when {
            pattern.imageRes != null ->
                Image(painterResource(pattern.imageRes), pattern.name, imageModifier, contentScale = ContentScale.Fit)
            previewBitmap != null ->
                Image(previewBitmap, pattern.name, imageModifier, contentScale = ContentScale.Fit)
            points.isNotEmpty() -> HpglPreview(points, imageModifier)
            else -> Text("Нет превью", color = KsMuted, fontSize = 10.sp)
        }
    }
}

/**
 * Every contour of an HP-GL program, fitted into the given space.
 */
@Composable
fun HpglPreview(points: List<HpglPoint>, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        // Precondition: points must be non-empty, since minOf and maxOf throw on an empty list;
        // RealPatternMiniPreview only calls this when points.isNotEmpty().
        val minX = points.minOf { it.x }
        val minY = points.minOf { it.y }
        // Clamping to 1 keeps a flat contour (all x or all y equal) from dividing by zero below.
        val spanX = (points.maxOf { it.x } - minX).coerceAtLeast(1f)
        val spanY = (points.maxOf { it.y } - minY).coerceAtLeast(1f)
        // One scale for both axes keeps proportions; e.g. spans 200×100 in a 400×400 canvas give
        // min(2, 4) = 2, so the drawing fills the width, 200 px high, anchored at the bottom-left.
        val scale = minOf(size.width / spanX, size.height / spanY)
        // HP-GL y grows upward, the canvas's downward.
        fun at(point: HpglPoint) = Offset((point.x - minX) * scale, size.height - (point.y - minY) * scale)
        // Consecutive points form segments, and a segment is drawn only when its end point has
        // draw set, so pen-up moves leave no line.
        points.zipWithNext().forEach { (from, to) ->
            if (to.draw) drawLine(KsGold, at(from), at(to), strokeWidth = 2.dp.toPx())
        }
    }
}
