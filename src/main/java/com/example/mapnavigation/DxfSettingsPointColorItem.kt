/*
 * Renders the point-color row of a lazy settings list, showing the current pointColor value.
 */
package com.example.mapnavigation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class DxfSettingsPointColorItem(
    private val pointColor: MutableState<Int>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The remembered callback writes each picked color back into pointColor.
        ColorPickerRow("포인트 색상", pointColor.value, remember { { color: Int -> pointColor.value = color } })
    }
}
