/*
 * Renders the coordinate-system section of a lazy settings list: a label, an exposed dropdown menu
 * box whose open state is the shared epsgExpanded state, then 16 dp of space. The menu body is
 * drawn by DxfSettingsEpsgMenuContent, which gets the same epsg, epsgExpanded and epsgOptions, so
 * the selection and the open state are shared with it.
 */
package com.example.mapnavigation

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class DxfSettingsEpsgItem(
    private val epsgExpanded: MutableState<Boolean>,
    private val epsg: MutableState<String>,
    private val epsgOptions: List<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text("좌표계 선택", style = MaterialTheme.typography.labelLarge)
        ExposedDropdownMenuBox(
            expanded = epsgExpanded.value,
            // 전달된 값은 무시하고 현재 펼침 상태를 뒤집음
            onExpandedChange = remember { { _: Boolean -> epsgExpanded.value = !epsgExpanded.value } }
        ) {
            DxfSettingsEpsgMenuContent(epsg, epsgExpanded, epsgOptions)
        }
        Spacer(Modifier.height(16.dp))
    }
}
