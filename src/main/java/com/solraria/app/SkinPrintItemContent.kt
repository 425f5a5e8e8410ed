/*
 * Draws one full-width button per pattern in a lazy list, labelled with the pattern name. Content
 * finds the item by its index. A click writes the pattern name into the shared selection state,
 * sets the scale back to 100 and sets both moves to 0. Anything that reads those states then
 * redraws with the new pattern, unscaled and unshifted.
 */
package com.solraria.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SkinPrintItemContent(
    private val items: List<PatternItem>,
    private val selectedPatternName: MutableState<String>,
    private val imageScalePercent: MutableState<Int>,
    private val imageMoveX: MutableState<Int>,
    private val imageMoveY: MutableState<Int>
) {
    @Composable
    fun Content(scope: LazyItemScope, index: Int) {
        // The index comes from the lazy list and must lie inside items, or this throws.
        val item = items[index]
                // The click handler is remembered per pattern item
                val onClick = remember(item) {
                    {
                        selectPattern(item, selectedPatternName, imageScalePercent, imageMoveX, imageMoveY)
                    }
                }
                Button(
                    onClick = onClick,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp)
                ) {
                    patternButtonLabel(item)
                }
    }
}

/**
 * Chooses the pattern to print on and puts the image back at 100% with no move.
 */
private fun selectPattern(
    item: PatternItem,
    selectedPatternName: MutableState<String>,
    imageScalePercent: MutableState<Int>,
    imageMoveX: MutableState<Int>,
    imageMoveY: MutableState<Int>
) {
    // Clicking the pattern that is already selected still resets the scale and both moves.
    selectedPatternName.value = item.name
    imageScalePercent.value = 100
    imageMoveX.value = 0
    imageMoveY.value = 0
}

@Composable
private fun patternButtonLabel(item: PatternItem) {
    Text(item.name)
}
