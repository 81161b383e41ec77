/*
 * Renders the text-size field, in meters, of a lazy settings list: a label, then a full-width text
 * field bound to the shared textSize string state, then 16 dp of space. The value is kept as raw
 * text and is not converted to a number here.
 */
package com.example.mapnavigation

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

internal class DxfSettingsTextSizeItem(
    private val textSize: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text("글자 크기 (m)", style = MaterialTheme.typography.labelLarge)
        OutlinedTextField(
            value = textSize.value,
            onValueChange = remember {
                { newValue: String ->
                    if (newValue.isEmpty() || newValue.matches(Regex("^\\d*\\.?\\d*$"))) {
                        textSize.value = newValue
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
        )
        Spacer(Modifier.height(16.dp))
    }
}
