/*
 * Robolectric tests of how the shell treats its own web host compared with other hosts: deep links
 * at launch and while open, tab and title tracking, sharing, reload, the offline card, and the
 * routing of link taps. Each test launches MainActivity through launchApp and finds its WebView.
 * It then calls the WebView's installed client callbacks directly and checks the Compose UI, the
 * WebView shadow, or the application's queue of started activities. The own host is
 * kitchen-hub.example, and the Stripe checkout host is also expected to stay inside the WebView.
 */
package uk.dordelor.app

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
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
import uk.dordelor.app.ui.main.DordeLorTab

/**
 * Builds a minimal GET request with a user gesture, no redirect and no headers. mainFrame chooses
 * between a top-level navigation and a subresource load.
 */
fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

@RunWith(RobolectricTestRunner::class)
class OwnHostTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val started get() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /**
     * Simulates a failed DNS lookup by calling the installed client's onReceivedError with
     * ERROR_HOST_LOOKUP for the given URL.
     */
    private fun offline(view: WebView, url: String, mainFrame: Boolean = true) =
        view.webViewClient.onReceivedError(view, request(url, mainFrame), object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })

    @Test
    fun deepLinkAtLaunchOpensOwnHostPageAndSelectsItsTab() {
        // The mixed-case host must still count as the own host, while the loaded URL keeps the
        // link exactly as given.
        val link = "https://Kitchen-Hub.example/shifts/42"
        assertEquals(link, findWebView(launchApp(link).activity())!!.url)
        // The subtitle follows the page path, so /shifts gives "LONDON · SHIFTS", and the matching
        // tab is selected.
        compose.onNodeWithText("LONDON · SHIFTS").assertIsDisplayed()
        compose.onNodeWithText("Shifts").assertIsSelected()
    }

    @Test
    fun deepLinkToAnotherHostOpensChefsPage() {
        val webView = findWebView(launchApp("https://elsewhere.example/shifts").activity())!!
        // A link to any other host is not loaded; the shell falls back to the default Chefs tab
        // URL.
        assertEquals(DordeLorTab.CHEFS.fullUrl, webView.url)
    }

    @Test
    fun deepLinkWhileOpenReplacesPageOnlyForOwnHost() {
        val activity = launchApp().activity()
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        val other = Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.example/calendar"))
        // Delivers the link to the running activity as onNewIntent. waitForIdle lets recomposition
        // and the load settle before the URL is read.
        instrumentation.callActivityOnNewIntent(activity, other)
        compose.waitForIdle()
        // The foreign link leaves the page from launch (Chefs) in place, and only the own-host
        // link replaces it.
        assertEquals(DordeLorTab.CHEFS.fullUrl, findWebView(activity)!!.url)
        val own = Intent(Intent.ACTION_VIEW, Uri.parse("https://kitchen-hub.example/calendar"))
        instrumentation.callActivityOnNewIntent(activity, own)
        compose.waitForIdle()
        assertEquals("https://kitchen-hub.example/calendar", findWebView(activity)!!.url)
    }

    @Test
    fun tabTapLoadsItsPageAndTappingTheShownTabScrollsToTop() {
        val webView = findWebView(launchApp().activity())!!
        // Tapping a tab that is not selected loads its URL. Tapping it again while it is shown
        // only runs the smooth-scroll script, and the URL is unchanged.
        compose.onNodeWithText("Join").performClick()
        compose.onNodeWithText("Join").assertIsSelected()
        assertEquals(DordeLorTab.JOIN.fullUrl, webView.url)
        compose.onNodeWithText("Join").performClick()
        assertEquals("window.scrollTo({top:0,behavior:'smooth'});", shadowOf(webView).lastEvaluatedJavascript)
        assertEquals(DordeLorTab.JOIN.fullUrl, webView.url)
    }

    @Test
    fun tabFollowsOwnHostPagesAndKeepsTheLastTabElsewhere() {
        val webView = findWebView(launchApp().activity())!!
        val client = webView.webViewClient
        // Each of the three client callbacks updates the title. Here /dashboard maps to ACCOUNT
        // and /calendar maps to CALENDAR.
        client.onPageStarted(webView, "https://kitchen-hub.example/dashboard", null)
        compose.onNodeWithText("LONDON · ACCOUNT").assertIsDisplayed()
        client.doUpdateVisitedHistory(webView, "https://kitchen-hub.example/calendar", false)
        compose.onNodeWithText("LONDON · CALENDAR").assertIsDisplayed()
        // A page on another host keeps the previous title. A later own-host page selects its tab
        // again.
        client.onPageFinished(webView, "https://checkout.stripe.com/pay/shifts")
        compose.onNodeWithText("LONDON · CALENDAR").assertIsDisplayed()
        client.onPageFinished(webView, "https://kitchen-hub.example/shifts")
        compose.onNodeWithText("Shifts").assertIsSelected()
    }

    @Test
    fun shareSendsTheOwnHostPageOrTheAppLink() {
        val webView = findWebView(launchApp().activity())!!
        // Taps Share, takes the chooser that was started, and unwraps the ACTION_SEND intent
        // inside it to return the text sent.
        fun sharedText(): String {
            compose.onNodeWithText("Share").performClick()
            val chooser = started
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            // The untyped getParcelableExtra overload is deprecated from API 33, which is why the
            // warning is suppressed here.
            @Suppress("DEPRECATION")
            val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            return send.getStringExtra(Intent.EXTRA_TEXT)!!
        }
        // On an own-host page, the shared text carries that page's URL followed by a newline. Off
        // the host (Stripe), it carries the fixed app link instead.
        assertTrue(sharedText().contains("Open link: ${DordeLorTab.CHEFS.fullUrl}\n"))
        webView.loadUrl("https://checkout.stripe.com/pay")
        assertTrue(sharedText().contains("Open link: https://kitchen-hub.example/app\n"))
    }

    @Test
    fun reloadReloadsOwnHostPageOrLoadsTheActiveTabAndClearsOfflineCard() {
        val webView = findWebView(launchApp().activity())!!
        // An own-host main-frame error shows the offline card. ↻ then hides the card and calls
        // reload exactly once.
        offline(webView, DordeLorTab.CHEFS.fullUrl)
        compose.onNodeWithText("Connection unavailable").assertIsDisplayed()
        compose.onNodeWithText("↻").performClick()
        compose.onNodeWithText("Connection unavailable").assertDoesNotExist()
        assertEquals(1, shadowOf(webView).reloadInvocations)
        // about:blank is not on the own host, so ↻ loads the active tab's URL instead of
        // reloading. This is why reloadInvocations stays at 1.
        webView.loadUrl("about:blank")
        compose.onNodeWithText("↻").performClick()
        assertEquals(1, shadowOf(webView).reloadInvocations)
        assertEquals(DordeLorTab.CHEFS.fullUrl, webView.url)
    }

    @Test
    fun offlineCardShowsOnlyForOwnHostMainFrameErrors() {
        val webView = findWebView(launchApp().activity())!!
        // A subresource error and an error on a foreign host both leave the card hidden. Only an
        // own-host main-frame error shows it.
        offline(webView, "https://kitchen-hub.example/logo.png", mainFrame = false)
        offline(webView, "https://checkout.stripe.com/pay")
        compose.onNodeWithText("Connection unavailable").assertDoesNotExist()
        offline(webView, DordeLorTab.CHEFS.fullUrl)
        // "Try again" acts like ↻: it hides the card and reloads once.
        compose.onNodeWithText("Try again").performClick()
        compose.onNodeWithText("Connection unavailable").assertDoesNotExist()
        assertEquals(1, shadowOf(webView).reloadInvocations)
        offline(webView, DordeLorTab.CHEFS.fullUrl)
        compose.onNodeWithText("Connection unavailable").assertIsDisplayed()
        // A page becoming visible also clears the card, without any tap.
        webView.webViewClient.onPageCommitVisible(webView, DordeLorTab.CHEFS.fullUrl)
        compose.onNodeWithText("Connection unavailable").assertDoesNotExist()
    }

    @Test
    fun linksLeaveTheWebViewExceptOwnHostAndStripe() {
        val webView = findWebView(launchApp().activity())!!
        // Returns the client's answer for a tap: true means the shell handled the URL outside the
        // WebView, false means the WebView loads it.
        fun route(url: String) = webView.webViewClient.shouldOverrideUrlLoading(webView, request(url))
        assertTrue(route("https://wa.me/447700900000?text=Chef%20booking"))
        // The wa.me link becomes a whatsapp: intent that keeps only the text query; the path
        // digits are absent from the expected intent.
        assertEquals("whatsapp://send?text=Chef%20booking", started.dataString)
        // External hosts, the own host's calendar .ics and CV API paths, and tel: links each start
        // an activity with the URL unchanged as data.
        for (url in listOf(
            "https://mail.google.com/mail/u/0",
            "https://kitchen-hub.example/api/calendar/ics/7",
            "https://kitchen-hub.example/api/chefs/7/cv",
            "tel:+447700900000",
            "https://elsewhere.example/menu",
        )) {
            assertTrue(url, route(url))
            assertEquals(Uri.parse(url), started.data)
        }
        // Ordinary own-host pages and Stripe checkout stay in the WebView. The null read confirms
        // that neither started an activity.
        assertFalse(route("https://kitchen-hub.example/shifts"))
        assertFalse(route("https://checkout.stripe.com/pay"))
        assertNull(started)
        // With only an https viewer installed, the whatsapp: intent cannot resolve, so the wa.me
        // link is opened as the plain https URL.
        onlyWebViewerInstalled()
        assertTrue(route("https://wa.me/447700900000"))
        assertEquals("https://wa.me/447700900000", started.dataString)
    }
}
