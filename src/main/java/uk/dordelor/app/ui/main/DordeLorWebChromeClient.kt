/*
 * Bridges WebView page progress and file uploads to Compose state. Progress values go straight
 * into loadProgress. A file request stores the page's callback in the shared pendingFileCallback
 * and launches a picker through fileChooserLauncher. That stored callback is the one
 * PendingFileCallbackDisposable cancels on disposal.
 */
package uk.dordelor.app.ui.main

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class DordeLorWebChromeClient(
    private val loadProgress: MutableIntState,
    private val fileChooserLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val pendingFileCallback: MutableState<ValueCallback<Array<Uri>>?>,
) : WebChromeClient() {
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        loadProgress.intValue = newProgress
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?,
    ): Boolean {
        // A new request first answers any earlier pending callback with null, so only one is held
        // and the old one is not left waiting.
        pendingFileCallback.value?.onReceiveValue(null)
        pendingFileCallback.value = filePathCallback

        // If the params are null or createIntent throws, a GET_CONTENT picker for openable files
        // is used instead, narrowed by EXTRA_MIME_TYPES to PDF and Word documents.
        val intent =
            runCatching {
                fileChooserParams?.createIntent()
            }.getOrNull() ?: Intent(Intent.ACTION_GET_CONTENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "*/*"
                putExtra(
                    Intent.EXTRA_MIME_TYPES,
                    arrayOf(
                        "application/pdf",
                        "application/msword",
                        "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                    ),
                )
            }

        return try {
            fileChooserLauncher.launch(intent)
            true
        } catch (_: ActivityNotFoundException) {
            pendingFileCallback.value = null
            filePathCallback?.onReceiveValue(null)
            false
        }
    }
}
