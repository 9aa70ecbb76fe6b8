/*
 * Tests the client behaviour that reaches outside the page: back handling against WebView history,
 * downloads handed to a VIEW intent, and the file chooser's round trip through
 * startActivityForResult. ShadowFileChooserParams, applied to the whole class by @Config, makes
 * picked files reach the page only through the app's own reading of the returned intent. Each test
 * launches MainActivity, finds its WebView, calls the installed chrome client or download listener
 * directly, and reads started activities from the Robolectric shadows.
 */
package uk.dordelor.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebChromeClient.FileChooserParams
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Robolectric has no WebView provider to parse a picker's result; this one, like a provider that
 * finds no URIs in it, answers null, so the app's own fallback reads the picked file.
 */
@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        @Implementation
        @JvmStatic
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? = null
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFileChooserParams::class])
class WebViewClientsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val application get() = shadowOf(RuntimeEnvironment.getApplication())

    /** Records what the page's file callback is answered with; "unanswered" until then. */
    private class Answer : ValueCallback<Array<Uri>> {
        // Starts as a non-null sentinel so that a callback answered with null can be told apart
        // from one never answered.
        var value: Any? = "unanswered"
        override fun onReceiveValue(value: Array<Uri>?) {
            this.value = value
        }
    }

    /**
     * Builds chooser parameters for a single image pick. createIntent returns the given intent,
     * and null stands for a page that supplies no picker intent.
     */
    private fun params(intent: Intent?) = object : FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = intent
    }

    @Test
    fun backGoesBackInWebViewHistoryElseLeavesTheActivity() {
        val activity = launchApp().activity()
        val webView = findWebView(activity)!!
        // Two history entries plus visited-history and finished callbacks on /shifts make the
        // first back press go back in the WebView instead of finishing.
        shadowOf(webView).pushEntryToHistory("https://kitchen-hub.example/chefs")
        shadowOf(webView).pushEntryToHistory("https://kitchen-hub.example/shifts")
        webView.webViewClient.doUpdateVisitedHistory(webView, "https://kitchen-hub.example/shifts", false)
        webView.webViewClient.onPageFinished(webView, "https://kitchen-hub.example/shifts")
        compose.waitForIdle()
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        // Once the page has finished on /chefs, back is no longer taken by the WebView: goBack
        // stays at 1 and the activity finishes.
        webView.webViewClient.onPageFinished(webView, "https://kitchen-hub.example/chefs")
        compose.waitForIdle()
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun downloadOpensViewIntentWithTheServersMimeType() {
        val listener = shadowOf(findWebView(launchApp().activity())).downloadListener
        val url = "https://kitchen-hub.example/files/menu.pdf"
        // A non-empty MIME type from the server is set on the VIEW intent, while an empty one
        // leaves the type null.
        listener.onDownloadStart(url, "agent", "attachment", "application/pdf", 10)
        val typed = application.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, typed.action)
        assertEquals(Uri.parse(url), typed.data)
        assertEquals("application/pdf", typed.type)
        listener.onDownloadStart(url, "agent", "attachment", "", 10)
        val plain = application.nextStartedActivity
        assertEquals(Uri.parse(url), plain.data)
        assertNull(plain.type)
        // With only the untyped https viewer installed, the typed intent cannot resolve, so the
        // download is retried with the URL alone and no type.
        onlyWebViewerInstalled()
        listener.onDownloadStart(url, "agent", "attachment", "application/pdf", 10)
        val fallback = application.nextStartedActivity
        assertEquals(Uri.parse(url), fallback.data)
        assertNull(fallback.type)
    }

    @Test
    fun fileChooserLaunchesPickerAndHandsThePickedFileToThePage() {
        val activity = launchApp().activity()
        val webView = findWebView(activity)!!
        val answer = Answer()
        val picker = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        // A true return means a picker was started. The page's own picker intent is started as is,
        // which filterEquals checks.
        assertTrue(webView.webChromeClient!!.onShowFileChooser(webView, answer, params(picker)))
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        assertTrue(picker.filterEquals(started))
        val picked = Uri.parse("content://media/photo/1")
        // Because the shadow's parseResult answers null, the picked URI reaches the callback only
        // through the app reading the result intent's data.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), answer.value as Array<*>)

        // With no intent from the page, the app builds its own GET_CONTENT picker, whose first
        // allowed MIME type is PDF.
        assertTrue(webView.webChromeClient!!.onShowFileChooser(webView, Answer(), params(null)))
        val documents = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, documents.action)
        assertEquals("application/pdf", documents.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!![0])
    }

    @Test
    fun fileChooserAnswersNullOnCancelNewRequestOrNoPicker() {
        val activity = launchApp().activity()
        val webView = findWebView(activity)!!
        val chrome = webView.webChromeClient!!
        val cancelled = Answer()
        chrome.onShowFileChooser(webView, cancelled, params(null))
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        // A cancelled pick with no data answers the callback with null.
        shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null)
        assertNull(cancelled.value)

        val first = Answer()
        // A new request answers the still-pending first callback with null and leaves the second
        // one waiting.
        chrome.onShowFileChooser(webView, first, params(null))
        val second = Answer()
        chrome.onShowFileChooser(webView, second, params(null))
        assertNull(first.value)
        assertEquals("unanswered", second.value)

        // With strict checks on and no picker installed, the chooser returns false and answers the
        // callback with null at once.
        application.checkActivities(true)
        val none = Answer()
        assertFalse(chrome.onShowFileChooser(webView, none, params(null)))
        assertNull(none.value)
    }

    @Test
    fun leavingTheScreenAnswersAPendingFileRequestWithNull() {
        val activity = launchApp().activity()
        val webView = findWebView(activity)!!
        val pending = Answer()
        webView.webChromeClient!!.onShowFileChooser(webView, pending, params(null))
        // Replacing the content disposes the shell composition, and a pending file callback is
        // answered with null on the way out.
        activity.setContent {}
        compose.waitForIdle()
        assertNull(pending.value)
    }
}
