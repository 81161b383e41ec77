/*
 * Renders the EPSG picker inside an exposed dropdown box: a field showing the current code and a
 * menu of the given options. It reads and writes only the two states it is handed.
 */
package com.example.mapnavigation

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/** The read-only field showing the chosen code, and the menu that sets it and closes. */
@Composable
internal fun ExposedDropdownMenuBoxScope.DxfSettingsEpsgMenuContent(
    epsg: MutableState<String>,
    epsgExpanded: MutableState<Boolean>,
    epsgOptions: List<String>
) {
    // onValueChange is empty because the field is read-only. The menuAnchor modifier ties the menu
    // to this field as a non-editable anchor.
    OutlinedTextField(
        value = epsg.value,
        onValueChange = {},
        readOnly = true,
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = epsgExpanded.value) },
        modifier = Modifier.menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable).fillMaxWidth()
    )
    // Dismissing only closes the menu and keeps the code already chosen.
    ExposedDropdownMenu(expanded = epsgExpanded.value, onDismissRequest = { epsgExpanded.value = false }) {
        epsgOptions.forEach { option ->
            DropdownMenuItem(text = { Text(option) }, onClick = {
                epsg.value = option
                epsgExpanded.value = false
            })
        }
    }
}
