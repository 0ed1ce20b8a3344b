/*
 * Shows embedded video content inside a rounded black box with the given aspect ratio. A WebView
 * is built once for each distinct input. Input that starts with iframe or blockquote markup is
 * wrapped in a full-page HTML document; any other input is loaded as a URL. With the default 16/9
 * ratio, a 320dp-wide box is 180dp tall.
 */
package com.example.player

import android.content.Context
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun OfficialEmbedWebView(
    embedUrlOrHtml: String,
    modifier: Modifier = Modifier,
    aspectRatio: Float = 16f / 9f
) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(Color.Black)
            .aspectRatio(aspectRatio),
        contentAlignment = Alignment.TopStart
    ) {
        // Keyed on the content, so another URL or markup builds a WebView that loads it.
        key(embedUrlOrHtml) { AndroidView(
            factory = { context: Context ->
                WebView(context).apply {
                    // The view fills the Box, which already enforces the aspect ratio.
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    settings.apply {
                        // Scripts and DOM storage are enabled so embedded players can run.
                        // Overview mode and the wide viewport scale the page to the view's width.
                        javaScriptEnabled = true
                        domStorageEnabled = true
                        loadWithOverviewMode = true
                        useWideViewPort = true
                        // Media may start without a tap, and http resources also load inside an
                        // https page.
                        mediaPlaybackRequiresUserGesture = false
                        mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                    }
                    webChromeClient = WebChromeClient()
                    // A plain WebViewClient keeps page navigation inside this view instead of
                    // handing it to another app.
                    webViewClient = WebViewClient()

                    // Raw embed markup is wrapped in a full-size HTML page; anything else is loaded as a URL
                    if (embedUrlOrHtml.trim().startsWith("<iframe", ignoreCase = true) ||
                        embedUrlOrHtml.trim().startsWith("<blockquote", ignoreCase = true)) {
                        // Leading whitespace is ignored only for the check; the markup is inserted
                        // unchanged. Flex centering and full-size iframe rules stretch the embed
                        // across the whole view.
                        val html = """
                            <!DOCTYPE html>
                            <html>
                            <head>
                                <meta name="viewport" content="width=device-width, initial-scale=1.0, maximum-scale=1.0">
                                <style>
                                    body { margin: 0; padding: 0; background-color: #000; display: flex; justify-content: center; align-items: center; height: 100vh; overflow: hidden; }
                                    iframe { width: 100%; height: 100%; border: none; }
                                </style>
                            </head>
                            <body>
                                $embedUrlOrHtml
                            </body>
                            </html>
                        """.trimIndent()
                        // The fixed https base URL gives the page an origin, so relative
                        // references in the markup resolve against it.
                        loadDataWithBaseURL("https://www.tiktok.com", html, "text/html", "UTF-8", null)
                    } else {
                        loadUrl(embedUrlOrHtml)
                    }
                }
            },
            modifier = Modifier.fillMaxSize()
        ) }
    }
}
