package com.example.prompt

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/** Shares a generated prompt, with or without the photo it was made from. */
object PromptSharing {

    /**
     * Writes the photo to cacheDir/share (one file, replaced on each share) and returns its
     * FileProvider content URI, or null when writing or resolving the URI fails.
     */
    fun writeTempImage(context: Context, bytes: ByteArray, mimeType: String): Uri? = try {
        val dir = File(context.cacheDir, "share").apply { mkdirs() }
        val file = File(dir, "prompt_image.${mimeType.substringAfter('/', "jpg")}")
        file.writeBytes(bytes)
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    } catch (e: Exception) { null }

    /** Sends the image and the prompt text through a chooser, granting read access to the image. */
    fun shareWithImage(context: Context, uri: Uri, prompt: String) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "image/*"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TEXT, prompt)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, "Share prompt"))
    }

    /** Sends the prompt text alone through a chooser. */
    fun shareTextOnly(context: Context, prompt: String) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, prompt)
        }
        context.startActivity(Intent.createChooser(intent, "Share prompt"))
    }
}
