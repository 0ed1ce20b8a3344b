/*
 * Draws the app's header row: a rounded gradient badge holding a white download icon, followed by
 * the two-part title text, all on the shared background colour. The caller's modifier is applied
 * first, so a caller can add its own layout before the fixed full width, background and padding.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.KshBackground
import com.example.ui.theme.KshPrimary
import com.example.ui.theme.KshSecondary

@Composable
fun AppTopBar(modifier: Modifier = Modifier) {
    // statusBarsPadding comes after background, so the colour fills behind the status bar while
    // the content starts below it; the 20 by 14 dp padding is then added inside that inset.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(KshBackground)
            .statusBarsPadding()
            .padding(horizontal = 20.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Logo Icon
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(
                    Brush.linearGradient(
                        colors = listOf(KshPrimary, KshSecondary)
                    )
                ),
            contentAlignment = Alignment.Center
        ) {
            // The 24 dp icon sits centred in the 40 dp badge, leaving 8 dp of gradient on each
            // side.
            Icon(
                imageVector = Icons.Default.Download,
                contentDescription = "KSH Logo",
                modifier = Modifier.size(24.dp),
                tint = Color.White
            )
        }

        Spacer(modifier = Modifier.width(12.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
            // The title is split into two Text calls so that each part can have its own colour,
            // size and weight, with the 4 dp spacer serving as the gap between the words.
            Text(
                text = "KSH",
                color = KshSecondary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Black
            )
            Spacer(modifier = Modifier.width(4.dp))
            Text(
                text = "Video Downloader",
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
