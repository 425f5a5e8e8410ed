package com.solraria.app

import android.graphics.BitmapFactory
import android.graphics.RectF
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asComposePath
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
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
    val previewBitmap = remember(pattern.previewLocalPath) {
        pattern.previewLocalPath?.let { BitmapFactory.decodeFile(it)?.asImageBitmap() }
    }
    val points = remember(pattern) {
        loadPatternBytesForCut(context, pattern)?.let { parseHpglPreviewPoints(it) }.orEmpty()
    }
    Box(
        modifier = modifier.background(Color(0xFF1E1E1E), RoundedCornerShape(10.dp)),
        contentAlignment = Alignment.Center
    ) {
        val imageModifier = Modifier.fillMaxSize().padding(6.dp)
        when {
            pattern.imageRes != null ->
                Image(painterResource(pattern.imageRes), pattern.name, imageModifier, contentScale = ContentScale.Fit)
            previewBitmap != null ->
                Image(previewBitmap, pattern.name, imageModifier, contentScale = ContentScale.Fit)
            points.isNotEmpty() -> Canvas(imageModifier) {
                val outline = buildHpglMaskPath(points, RectF(0f, 0f, size.width, size.height))
                drawPath(outline.asComposePath(), KsGold, style = Stroke(width = 2.dp.toPx()))
            }
            else -> Text("Нет превью", color = KsMuted, fontSize = 10.sp)
        }
    }
}
