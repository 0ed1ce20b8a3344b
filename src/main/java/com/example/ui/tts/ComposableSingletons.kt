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

/**
 * Each composable lambda is created once and stored here, so every recomposition passes the same
 * instance to its slot and Compose can skip re-running unchanged content.
 */
object ComposableSingletons {
    val `lambda-1`: @Composable () -> Unit = {
         Text("Text to speak")
    }

    /**
     * The RowScope receiver makes this usable only as row-shaped content such as a button body.
     * The null contentDescription is deliberate because the "Paste" text beside it already names
     * the action.
     */
    val `lambda-2`: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.ContentPaste,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(6.dp))
        Text("Paste", fontSize = 13.sp)
    }

    val `lambda-3`: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Delete,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(6.dp))
        Text("Clear", fontSize = 13.sp)
    }

    val `lambda-4`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Download, null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text("Download", fontWeight = FontWeight.Bold, fontSize = 14.sp)
    }

    // Renders nothing.
    val `lambda-5`: @Composable () -> Unit = {
    }

    val `lambda-6`: @Composable RowScope.() -> Unit = {
         Text("Download")
    }

    val `lambda-7`: @Composable RowScope.() -> Unit = {
         Text("Cancel")
    }

    val `lambda-8`: @Composable () -> Unit = {
         Text("Save audio")
    }

    val `lambda-9`: @Composable () -> Unit = {
         Text("File name")
    }

    /**
     * The error colour marks this as the destructive choice next to "Cancel".
     */
    val `lambda-10`: @Composable RowScope.() -> Unit = {
         Text("Delete", color = KshError)
    }

    val `lambda-11`: @Composable RowScope.() -> Unit = {
         Text("Cancel")
    }

    val `lambda-12`: @Composable () -> Unit = {
         Text("Delete audio?")
    }

    val `lambda-13`: @Composable () -> Unit = {
         Text("This removes the clip from your history.", fontSize = 13.sp)
    }

    /**
     * These icons have no text beside them, so their contentDescription is the only label screen
     * readers announce.
     */
    val `lambda-14`: @Composable () -> Unit = {
        Icon(
            Icons.Default.Download,
            contentDescription = "Download",
            tint = KshSuccess,
        )
    }

    val `lambda-15`: @Composable () -> Unit = {
        Icon(
            Icons.Default.Delete,
            contentDescription = "Delete",
            tint = KshError,
        )
    }
}
