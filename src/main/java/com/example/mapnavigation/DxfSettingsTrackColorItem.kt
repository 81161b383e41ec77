/*
 * Renders the track-color row of a lazy settings list, showing the current trackColor value.
 */
package com.example.mapnavigation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class DxfSettingsTrackColorItem(
    private val trackColor: MutableState<Int>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The remembered callback writes each picked color back into trackColor.
        ColorPickerRow("트랙 색상", trackColor.value, remember { { color: Int -> trackColor.value = color } })
    }
}
