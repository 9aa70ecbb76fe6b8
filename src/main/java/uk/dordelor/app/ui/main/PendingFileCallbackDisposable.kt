/*
 * On disposal, answers any still-pending file chooser callback with null and clears the shared
 * state, so the page stops waiting for files.
 */
package uk.dordelor.app.ui.main

import android.net.Uri
import android.webkit.ValueCallback
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class PendingFileCallbackDisposable(
    private val pendingFileCallback: MutableState<ValueCallback<Array<Uri>>?>,
) : DisposableEffectResult {
    override fun dispose() {
        pendingFileCallback.value?.onReceiveValue(null)
        pendingFileCallback.value = null
    }
}
