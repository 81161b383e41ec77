/*
 * Draws a labelled row of eight colour swatches and reports the tapped colour as an ARGB int to
 * the caller, which holds the chosen value.
 */
package com.example.mapnavigation

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Each entry pairs an accessibility name with an android.graphics.Color int. Selection compares
 * against these ints exactly, so a colour outside this list marks no swatch as chosen.
 */
private val swatches = listOf(
    "빨강" to AndroidColor.RED, "노랑" to AndroidColor.YELLOW, "초록" to AndroidColor.GREEN, "청록" to AndroidColor.CYAN,
    "파랑" to AndroidColor.BLUE, "자홍" to AndroidColor.MAGENTA, "흰색" to AndroidColor.WHITE, "검정" to AndroidColor.BLACK
)

/** The label and a row of swatches; the chosen one has a thick ring. */
@Composable
internal fun ColorPickerRow(label: String, color: Int, onColorSelected: (Int) -> Unit) {
    // Text, Row and Spacer are emitted straight into the caller's layout, so the caller decides
    // how they stack.
    Text(label, style = MaterialTheme.typography.labelLarge)
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        swatches.forEach { (name, argb) ->
            val selected = argb == color
            // Modifier order sets the look: the border takes the full 28 dp, the 4 dp padding
            // follows, and the fill is drawn inside it as a 20 dp circle, leaving a gap between
            // ring and colour.
            Box(
                Modifier.size(28.dp)
                    .border(if (selected) 3.dp else 1.dp, if (selected) Color(0xFFFF6D00) else Color.Gray, CircleShape)
                    .padding(4.dp)
                    .background(Color(argb), CircleShape)
                    .clickable { onColorSelected(argb) }
                    .semantics { contentDescription = name }
            )
        }
    }
    Spacer(Modifier.height(16.dp))
}
