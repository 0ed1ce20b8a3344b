/*
 * Holds fixed composable lambdas for the text-to-speech screen: field labels, button contents,
 * dialog titles and texts, and tinted icons. Each lambda is created once as a property of a
 * singleton object, so callers get the same instance on every recomposition. The RowScope
 * receivers let the button and dialog-action lambdas fill the row-based content slot of Material
 * buttons. Each lambda draws only constant text and icons and reads no state.
 */
package com.example.ui.tts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.KshError
import com.example.ui.theme.KshSuccess

object ComposableSingletons {
    val textToSpeakLabel: @Composable () -> Unit = {
         Text("Text to speak")
    }

    /**
     * The icon has no content description, since the "Paste" text beside it names the action; an
     * 18.dp icon and a 6.dp spacer come before the label.
     */
    val pasteButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.ContentPaste,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(6.dp))
        Text("Paste", fontSize = 13.sp)
    }

    val clearButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Delete,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(6.dp))
        Text("Clear", fontSize = 13.sp)
    }

    /**
     * The label is bold at 14.sp, one size above the 13.sp Paste and Clear labels.
     */
    val downloadButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Download, null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text("Download", fontWeight = FontWeight.Bold, fontSize = 14.sp)
    }

    // Renders nothing.
    val emptyContent: @Composable () -> Unit = {
    }

    val saveConfirmText: @Composable RowScope.() -> Unit = {
         Text("Download")
    }

    val saveDismissText: @Composable RowScope.() -> Unit = {
         Text("Cancel")
    }

    val saveDialogTitle: @Composable () -> Unit = {
         Text("Save audio")
    }

    val fileNameLabel: @Composable () -> Unit = {
         Text("File name")
    }

    /**
     * The label uses KshError, the same color as the tint on deleteIcon.
     */
    val deleteConfirmText: @Composable RowScope.() -> Unit = {
         Text("Delete", color = KshError)
    }

    val deleteDismissText: @Composable RowScope.() -> Unit = {
         Text("Cancel")
    }

    val deleteDialogTitle: @Composable () -> Unit = {
         Text("Delete audio?")
    }

    val deleteDialogText: @Composable () -> Unit = {
         Text("This removes the clip from your history.", fontSize = 13.sp)
    }

    /**
     * These icons carry their own content descriptions because no text is drawn beside them.
     */
    val downloadIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Download,
            contentDescription = "Download",
            tint = KshSuccess,
        )
    }

    val deleteIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Delete,
            contentDescription = "Delete",
            tint = KshError,
        )
    }
}
