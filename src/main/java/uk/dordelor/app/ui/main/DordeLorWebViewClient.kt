/*
 * Keeps Compose state in step with a WebView and decides which links leave the app. Page start,
 * history update and page finish each recompute canGoBack. When the first component of
 * extractHostAndPath matches DORDELOR_HOST, they also set activeTab from resolveTabForUrl. A
 * failure that shouldShowOfflineScreen accepts raises hasOfflineError, and a visible commit of a
 * site page clears it. Each link click is either left to the WebView or handed to another app
 * through context.
 */
package uk.dordelor.app.ui.main

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import java.util.Locale

internal class DordeLorWebViewClient(
    private val activeTab: MutableState<DordeLorTab>,
    private val canGoBack: MutableState<Boolean>,
    private val hasOfflineError: MutableState<Boolean>,
    private val context: Context,
) : WebViewClient() {
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        val (host) = extractHostAndPath(url)
        if (host == DORDELOR_HOST) {
            activeTab.value = resolveTabForUrl(url)
        }
        canGoBack.value = view?.canGoBack() == true
    }

    override fun onPageCommitVisible(view: WebView?, url: String?) {
        super.onPageCommitVisible(view, url)
        val (host) = extractHostAndPath(url)
        if (host == DORDELOR_HOST) {
            hasOfflineError.value = false
        }
    }

    override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
        super.doUpdateVisitedHistory(view, url, isReload)
        val (host) = extractHostAndPath(url)
        if (host == DORDELOR_HOST) {
            activeTab.value = resolveTabForUrl(url)
        }
        canGoBack.value = view?.canGoBack() == true
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // Writes cookies to persistent storage after every finished page, so a signed-in session
        // outlasts the process.
        CookieManager.getInstance().flush()
        val (host) = extractHostAndPath(url)
        if (host == DORDELOR_HOST) {
            activeTab.value = resolveTabForUrl(url)
        }
        canGoBack.value = view?.canGoBack() == true
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?,
    ) {
        super.onReceivedError(view, request, error)
        // A null request or error becomes isForMainFrame false, a null URL and error code 0 before
        // the check.
        if (
            shouldShowOfflineScreen(
                isForMainFrame = request?.isForMainFrame == true,
                failingUrl = request?.url?.toString(),
                errorCode = error?.errorCode ?: 0,
            )
        ) {
            hasOfflineError.value = true
        }
    }

    /**
     * Returning true means this method has dealt with the link and the WebView does not load it;
     * false lets the WebView load it.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val uri = request?.url ?: return false
        val scheme = uri.scheme?.lowercase(Locale.ROOT).orEmpty()
        val host = uri.host?.lowercase(Locale.ROOT).orEmpty()
        val path = uri.path.orEmpty()

        if (host == "wa.me" || host == "api.whatsapp.com") {
            val text = uri.getQueryParameter("text").orEmpty()
            val whatsappUri = Uri.parse("whatsapp://send?text=${Uri.encode(text)}")
            return try {
                context.startActivity(Intent(Intent.ACTION_VIEW, whatsappUri))
                true
            } catch (_: ActivityNotFoundException) {
                try {
                    context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                    true
                } catch (_: ActivityNotFoundException) {
                    true
                }
            }
        }

        val isAllowedWebScheme = scheme == "https" || scheme == "http"
        val isKnownExternalHost = host.contains("mail.google.com")
        val isExportOrDownloadPath =
            path.startsWith("/api/calendar/ics") ||
                (path.startsWith("/api/chefs/") && path.endsWith("/cv")) ||
                path == "/api/account/cv"
        val isExternalNonWebHost =
            host.isNotEmpty() &&
                host != DORDELOR_HOST &&
                !host.endsWith(".stripe.com")

        val shouldOpenExternally =
            !isAllowedWebScheme ||
                isKnownExternalHost ||
                isExportOrDownloadPath ||
                isExternalNonWebHost

        if (!shouldOpenExternally) {
            return false
        }

        return try {
            context.startActivity(Intent(Intent.ACTION_VIEW, uri))
            true
        } catch (_: ActivityNotFoundException) {
            true
        }
    }
}
