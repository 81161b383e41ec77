/*
 * Renders the text-color row of a lazy settings list, showing the current textColor value.
 */
package com.example.mapnavigation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class DxfSettingsTextColorItem(
    private val textColor: MutableState<Int>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The remembered callback writes each picked color back into textColor.
        ColorPickerRow("텍스트 색상", textColor.value, remember { { color: Int -> textColor.value = color } })
    }
}
