/*
 * Shows a long toast saying a DXF file is too large to process, with its size in megabytes to one
 * decimal place and a stated 30 MB maximum.
 */
package com.example.mapnavigation

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

internal class DxfFileSizeToast(
    private val context: Context,
    private val fileSize: Long
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        // Bytes are divided by 1024*1024, so 31457280 bytes prints as 30.0MB.
        Toast.makeText(
            context,
            "DXF 파일 용량이 너무 커서(${"%.1f".format(fileSize / (1024.0 * 1024.0))}MB) " +
                    "처리가 불가능합니다. (최대 30MB)",
            Toast.LENGTH_LONG
        ).show()
    }
}
