/*
 * Lays out one pattern as a horizontal card row: a fixed-width preview column on the left, a
 * weighted text column with the name and comment in the middle, and a chevron glyph on the right.
 * Everything shown comes from the given PatternItem, and the composable keeps no state of its own.
 */
package com.solraria.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun PatternCardContent(pattern: PatternItem) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The column is 96dp wide and the preview is 88dp, so centering leaves 4dp on each side
        // and keeps the label under the preview.
        Column(
            modifier = Modifier.width(96.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            RealPatternMiniPreview(
                pattern = pattern,
                modifier = Modifier
                    .width(88.dp)
                    .height(112.dp)
            )
            Spacer(Modifier.height(3.dp))
            Text(
                text = "PREVIEW",
                color = KsGold.copy(alpha = 0.78f),
                fontSize = 9.sp,
                fontWeight = FontWeight.Black,
                maxLines = 1
            )
        }

        Spacer(Modifier.width(14.dp))

        // weight(1f) gives this column all the width left after the preview column, the 14dp
        // spacer and the chevron, so long names wrap here instead of pushing the chevron out of
        // the row.
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = pattern.name,
                color = KsText,
                fontSize = 18.sp,
                lineHeight = 21.sp,
                fontWeight = FontWeight.ExtraBold
            )

            Spacer(Modifier.height(4.dp))

            // A blank comment, including one of only whitespace, is replaced by a fixed fallback
            // line, so the subtitle is never empty.
            Text(
                text = pattern.comment.ifBlank { "Готово к резке" },
                color = KsMuted,
                fontSize = 12.sp,
                lineHeight = 15.sp
            )
        }

        Text(
            text = "›",
            color = KsGold,
            fontSize = 24.sp,
            fontWeight = FontWeight.Black
        )
    }
}
