/*
 * Shows a website inside a WebView, framed by a Compose scaffold with a top bar (share, reload,
 * load progress) and a bottom tab bar. The WebView is built once in the AndroidView factory and
 * stored in `webView`. Every button callback reads that reference and calls `loadUrl`, `reload` or
 * `evaluateJavascript` on it. The web and chrome client objects get the remembered state holders
 * and write tab, back-stack, offline and progress values into them, which recomposes the bars and
 * the offline card. File-input requests go out through `fileChooserLauncher` and come back through
 * `fileCallbackState`. The top-level helpers parse host and path, map URLs onto tabs, and decide
 * which load failures count as offline.
 */
package uk.dordelor.app.ui.main

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation3.runtime.NavKey
import java.net.URI
import java.util.Locale
import uk.dordelor.app.ui.theme.DordeLorTheme
import uk.dordelor.app.ui.theme.champagneCream
import uk.dordelor.app.ui.theme.champagneGold
import uk.dordelor.app.ui.theme.champagneTint
import uk.dordelor.app.ui.theme.espressoStone
import uk.dordelor.app.ui.theme.pureWhite
import uk.dordelor.app.ui.theme.stoneBorder
import uk.dordelor.app.ui.theme.stoneMuted

/**
 * Used as the share fallback link and as the base for the download link in the share text.
 */
const val DORDELOR_BASE_URL = "https://kitchen-hub.example"
/**
 * Compared against `extractHostAndPath`, which lowercases the host, so this value must stay
 * lowercase or no host check in this file would ever match.
 */
const val DORDELOR_HOST = "kitchen-hub.example"

// WebView error codes that indicate the device has no usable connection
private val OFFLINE_ERROR_CODES = setOf(
    WebViewClient.ERROR_HOST_LOOKUP,
    WebViewClient.ERROR_CONNECT,
    WebViewClient.ERROR_TIMEOUT,
    WebViewClient.ERROR_IO,
    WebViewClient.ERROR_PROXY_AUTHENTICATION
)

/**
 * Shows the app shell at the default initial URL and forwards only `modifier`.
 */
@Composable
fun MainScreen(
    onItemClick: (NavKey) -> Unit = {},
    modifier: Modifier = Modifier
) {
    DordeLorApp(modifier = modifier)
}

/**
 * The lint suppression covers `javaScriptEnabled = true` in the WebView factory below.
 * `initialUrl` is loaded once when the view is created. Any later change to it is loaded by the
 * `LaunchedEffect`.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun DordeLorApp(
    initialUrl: String = DordeLorTab.CHEFS.fullUrl,
    modifier: Modifier = Modifier
) {
    // In inspection mode a static placeholder is drawn instead of creating a WebView, so previews
    // render without a live page.
    val isPreview = LocalInspectionMode.current
    val context = LocalContext.current

    // The starting tab comes from the URL path. For example, a path of "/shifts/42" starts on
    // SHIFTS. The state object itself is kept so the web client can write the tab when pages
    // change, while the delegated var serves the composables.
    val activeTabState = remember { mutableStateOf(resolveTabForUrl(initialUrl)) }
    var activeTab by activeTabState
    // Starts at 100 so no progress bar is shown until the chrome client reports a value. The bar
    // appears only for values 1 to 99.
    val loadProgressState = remember { mutableIntStateOf(100) }
    val loadProgress by loadProgressState
    // Drives whether BackHandler intercepts the back press. When false, back goes to the system as
    // usual.
    val canGoBack = remember { mutableStateOf(false) }
    val hasOfflineErrorState = remember { mutableStateOf(false) }
    var hasOfflineError by hasOfflineErrorState
    // Null until the AndroidView factory runs. Every callback below checks for null, so taps made
    // before creation do nothing.
    var webView by remember { mutableStateOf<WebView?>(null) }

    // Holds at most one pending file-input callback. The chrome client sets it, and the launcher
    // result or the dispose effect consumes it.
    val fileCallbackState = remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    var fileCallbackRef by fileCallbackState

    // Answers any pending file callback with null when the screen leaves composition, so the
    // page is not left waiting.
    DisposableEffect(Unit) {
        PendingFileCallbackDisposable(fileCallbackState)
    }

    // The callback is read and cleared before answering, so a later result or the dispose effect
    // cannot answer it a second time. On RESULT_OK, `parseResult` is tried first; if it yields
    // null, the single Uri in `data.data` is wrapped in an array. Any other result code answers
    // null, which tells the page that no file was chosen.
    val fileChooserLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { activityResult ->
        val callback = fileCallbackRef ?: return@rememberLauncherForActivityResult
        fileCallbackRef = null

        if (activityResult.resultCode == Activity.RESULT_OK) {
            val data = activityResult.data
            val uris: Array<Uri>? = WebChromeClient.FileChooserParams.parseResult(
                activityResult.resultCode,
                data
            ) ?: data?.data?.let { arrayOf(it) }
            callback.onReceiveValue(uris)
        } else {
            callback.onReceiveValue(null)
        }
    }

    // Keyed on `initialUrl`, so it runs again whenever the caller passes a new URL. It does
    // nothing while the view does not exist yet, because the factory loads `initialUrl` itself.
    // The `view.url` check avoids reloading the page already shown, and `stopLoading` cancels any
    // load in flight before the new one starts.
    LaunchedEffect(initialUrl) {
        val view = webView
        if (view != null && view.url != initialUrl) {
            hasOfflineError = false
            view.stopLoading()
            view.loadUrl(initialUrl)
        }
    }

    // `canGoBack` is rechecked on the view itself because the state value is only as fresh as the
    // last page callback. The offline flag is cleared first so the card hides while the previous
    // page loads.
    BackHandler(enabled = canGoBack.value) {
        val view = webView
        if (view != null && view.canGoBack()) {
            hasOfflineError = false
            view.goBack()
        }
    }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        containerColor = champagneCream,
        topBar = {
            DordeLorTopBar(
                activeTab = activeTab,
                isLoading = loadProgress in 1..99,
                progress = loadProgress / 100f,
                onShare = {
                    val currentUrl = webView?.url
                    val shareUrl = if (extractHostAndPath(currentUrl).first == DORDELOR_HOST) {
                        // The `!!` cannot fail here: a host equal to DORDELOR_HOST comes only from
                        // a non-blank URL that parsed. Pages on any other host, and blank or
                        // unparsable URLs, are never shared; the "/app" link under the base URL
                        // goes out instead.
                        currentUrl!!
                    } else {
                        "$DORDELOR_BASE_URL/app"
                    }
                    val shareText =
                        "DordeLor London — hire vetted freelance chefs or book paid shifts directly (keep 85%).\n\n" +
                            "Open link: $shareUrl\n" +
                            "Download Android app: $DORDELOR_BASE_URL/app"
                    val sendIntent = Intent(Intent.ACTION_SEND).apply {
                        // The plain-text type lets any text-sharing app appear in the chooser.
                        // FLAG_ACTIVITY_NEW_TASK allows the start even if `context` is not an
                        // Activity.
                        type = "text/plain"
                        putExtra(Intent.EXTRA_SUBJECT, "DordeLor London")
                        putExtra(Intent.EXTRA_TEXT, shareText)
                    }
                    val chooser = Intent.createChooser(sendIntent, "Share DordeLor via")
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(chooser)
                },
                onRefresh = {
                    hasOfflineError = false
                    val view = webView
                    if (view != null) {
                        // A page on DORDELOR_HOST is reloaded in place. Anything else, including a
                        // blank view, loads the active tab's URL instead, so refresh never
                        // re-requests an outside page.
                        if (extractHostAndPath(view.url).first == DORDELOR_HOST) {
                            view.reload()
                        } else {
                            view.loadUrl(activeTab.fullUrl)
                        }
                    }
                }
            )
        },
        bottomBar = {
            DordeLorBottomBar(
                activeTab = activeTab,
                onSelectTab = { tab ->
                    activeTab = tab
                    hasOfflineError = false
                    val view = webView
                    if (view != null) {
                        // The path is normalized before comparing: trailing slashes are trimmed,
                        // and an empty result becomes "/". For example, a path of "/shifts/"
                        // becomes "/shifts", and a bare root "/" trims to "" and returns to "/".
                        // Because the path is also lowercased, `tab.path` must be lowercase with
                        // no trailing slash (except "/") to ever match.
                        val (host, path) = extractHostAndPath(view.url)
                        val normalizedPath = path.trimEnd('/').ifEmpty { "/" }
                        if (host == DORDELOR_HOST && normalizedPath == tab.path) {
                            // Tapping the tab whose page is already shown scrolls it to the top
                            // instead of reloading. The script result is ignored (null callback).
                            view.evaluateJavascript(
                                "window.scrollTo({top:0,behavior:'smooth'});",
                                null
                            )
                        } else {
                            // `activeTab` is already set above, so the bar highlights the new tab
                            // before the load finishes. `stopLoading` cancels the previous load
                            // first.
                            view.stopLoading()
                            view.loadUrl(tab.fullUrl)
                        }
                    }
                }
            )
        }
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .imePadding()
                .background(pureWhite)
        ) {
            // The placeholder shows the current tab's label, so previews still reflect tab state.
            if (isPreview) {
                DordeLorPreviewPlaceholder(activeTab)
            } else {
                AndroidView(
                    modifier = Modifier.fillMaxSize(),
                    factory = { viewContext ->
                        WebView(viewContext).apply {
                            // Over-scroll glow and the horizontal scroll bar are turned off; the
                            // vertical bar stays.
                            overScrollMode = WebView.OVER_SCROLL_NEVER
                            isHorizontalScrollBarEnabled = false
                            isVerticalScrollBarEnabled = true

                            // Cookie acceptance goes through the process-wide CookieManager, while
                            // third-party acceptance is set for this WebView only.
                            val cookieManager = CookieManager.getInstance()
                            cookieManager.setAcceptCookie(true)
                            cookieManager.setAcceptThirdPartyCookies(this, true)

                            settings.apply {
                                javaScriptEnabled = true
                                domStorageEnabled = true
                                loadsImagesAutomatically = true
                                useWideViewPort = true
                                loadWithOverviewMode = true
                                setTextZoom(100)
                                allowFileAccess = false
                                allowContentAccess = true
                                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                                userAgentString = "$userAgentString DordeLorAndroid/1.1"
                                setSupportZoom(false)
                            }

                            // Downloads are handed to another app through ACTION_VIEW. When a MIME
                            // type is known, `setDataAndType` replaces the data set just before.
                            // If starting that activity throws, for example when no app handles
                            // the type, a plain ACTION_VIEW without a type is tried. If that also
                            // fails, `runCatching` swallows the error and nothing is shown.
                            setDownloadListener { url, _, _, mimetype, _ ->
                                try {
                                    val downloadIntent = Intent(Intent.ACTION_VIEW).apply {
                                        data = Uri.parse(url)
                                        if (!mimetype.isNullOrBlank()) {
                                            setDataAndType(Uri.parse(url), mimetype)
                                        }
                                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    }
                                    context.startActivity(downloadIntent)
                                } catch (_: Throwable) {
                                    runCatching {
                                        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        }
                                        context.startActivity(browserIntent)
                                    }
                                }
                            }

                            // Page navigation updates the active tab, back-navigation state and
                            // offline flag through these states.
                            webViewClient = DordeLorWebViewClient(
                                activeTab = activeTabState,
                                canGoBack = canGoBack,
                                hasOfflineError = hasOfflineErrorState,
                                context = context
                            )

                            // Progress and file-chooser requests are routed back into this
                            // composable's state through these states.
                            webChromeClient = DordeLorWebChromeClient(
                                loadProgress = loadProgressState,
                                fileChooserLauncher = fileChooserLauncher,
                                pendingFileCallback = fileCallbackState
                            )

                            // The reference is stored before `loadUrl`, so callbacks fired by the
                            // first load already find the view. This is the only place
                            // `initialUrl` is loaded at creation time.
                            webView = this
                            loadUrl(initialUrl)
                        }
                    },
                    update = { view ->
                        webView = view
                    }
                )

                // Drawn after the WebView in the same Box, so the opaque card covers the page.
                // Retry uses the same host rule as the refresh button.
                if (hasOfflineError) {
                    DordeLorOfflineCard(
                        onRetry = {
                            hasOfflineError = false
                            val view = webView
                            if (view != null) {
                                if (extractHostAndPath(view.url).first == DORDELOR_HOST) {
                                    view.reload()
                                } else {
                                    view.loadUrl(activeTab.fullUrl)
                                }
                            }
                        }
                    )
                }
            }
        }
    }
}

/**
 * Stateless bar: it only shows what it is given and reports taps. `progress` is expected in 0 to
 * 1. When `isLoading` is false, a 1dp divider takes the place of the 2dp progress bar.
 */
@Composable
fun DordeLorTopBar(
    activeTab: DordeLorTab,
    isLoading: Boolean,
    progress: Float,
    onShare: () -> Unit,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        color = pureWhite
    ) {
        // Status bar padding sits inside the white Surface, so the white fills behind the status
        // bar while the content stays below it.
        Column(modifier = Modifier.statusBarsPadding()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier
                            .size(32.dp)
                            .clip(RoundedCornerShape(9.dp))
                            .background(espressoStone),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "C",
                            color = champagneTint,
                            fontSize = 17.sp,
                            fontFamily = FontFamily.Serif,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    Spacer(modifier = Modifier.width(9.dp))
                    Column {
                        Text(
                            text = "DordeLor",
                            color = espressoStone,
                            fontSize = 17.sp,
                            fontFamily = FontFamily.Serif,
                            fontWeight = FontWeight.Bold
                        )
                        // Kotlin's `uppercase()` is locale-independent, so the label renders the
                        // same in every device language.
                        Text(
                            text = "LONDON · ${activeTab.label.uppercase()}",
                            color = stoneMuted,
                            fontSize = 9.5.sp,
                            fontWeight = FontWeight.SemiBold,
                            letterSpacing = 0.9.sp
                        )
                    }
                }

                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // `minWidth = 1.dp` overrides the Material minimum button width, so the button
                    // is sized to its text. The 34dp minimum height keeps both buttons the same
                    // height.
                    Button(
                        onClick = onShare,
                        modifier = Modifier.defaultMinSize(minWidth = 1.dp, minHeight = 34.dp),
                        shape = RoundedCornerShape(9.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = espressoStone,
                            contentColor = champagneTint
                        ),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
                    ) {
                        Text(
                            text = "Share",
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    OutlinedButton(
                        onClick = onRefresh,
                        modifier = Modifier.defaultMinSize(minWidth = 1.dp, minHeight = 34.dp),
                        shape = RoundedCornerShape(9.dp),
                        colors = ButtonDefaults.outlinedButtonColors(
                            containerColor = champagneCream,
                            contentColor = espressoStone
                        ),
                        border = BorderStroke(1.dp, stoneBorder),
                        contentPadding = PaddingValues(horizontal = 11.dp, vertical = 6.dp)
                    ) {
                        Text(
                            text = "↻",
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }

            // Only one of the two is drawn, so the bar's height changes by 1dp while loading.
            if (isLoading) {
                LinearProgressIndicator(
                    progress = { progress },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(2.dp),
                    color = champagneGold,
                    trackColor = champagneTint
                )
            } else {
                HorizontalDivider(thickness = 1.dp, color = stoneBorder)
            }
        }
    }
}

/**
 * Draws one item per tab in the declaration order of `DordeLorTab.entries`. An item is selected by
 * equality with `activeTab`. A click only reports the tab; the caller does all navigation and
 * state changes.
 */
@Composable
fun DordeLorBottomBar(
    activeTab: DordeLorTab,
    onSelectTab: (DordeLorTab) -> Unit,
    modifier: Modifier = Modifier
) {
    Column(modifier = modifier.fillMaxWidth()) {
        HorizontalDivider(thickness = 1.dp, color = stoneBorder)
        NavigationBar(
            containerColor = pureWhite,
            tonalElevation = 0.dp
        ) {
            DordeLorTab.entries.forEach { tab ->
                val selected = tab == activeTab
                NavigationBarItem(
                    selected = selected,
                    onClick = { onSelectTab(tab) },
                    icon = {
                        Box(
                            modifier = Modifier
                                .size(26.dp)
                                .clip(CircleShape)
                                .background(
                                    if (selected) espressoStone else champagneTint
                                ),
                            contentAlignment = Alignment.Center
                        ) {
                            // The badge text color is set explicitly and flips with selection,
                            // opposite to the circle's background.
                            Text(
                                text = tab.badgeSymbol,
                                color = if (selected) champagneTint else espressoStone,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    },
                    label = {
                        Text(
                            text = tab.label,
                            fontSize = 11.sp,
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
                        )
                    },
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = champagneTint,
                        selectedTextColor = espressoStone,
                        indicatorColor = champagneTint,
                        unselectedIconColor = stoneMuted,
                        unselectedTextColor = stoneMuted
                    )
                )
            }
        }
    }
}

/**
 * Fills the whole area with an opaque background so nothing underneath shows through. The card
 * holds no state; `onRetry` decides what happens.
 */
@Composable
fun DordeLorOfflineCard(
    onRetry: () -> Unit,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(champagneCream)
            .padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        Surface(
            shape = RoundedCornerShape(20.dp),
            color = pureWhite,
            border = BorderStroke(1.dp, stoneBorder)
        ) {
            Column(
                modifier = Modifier.padding(28.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(espressoStone),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "C",
                        color = champagneTint,
                        fontSize = 24.sp,
                        fontFamily = FontFamily.Serif,
                        fontWeight = FontWeight.Bold
                    )
                }
                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    text = "Connection unavailable",
                    color = espressoStone,
                    fontSize = 22.sp,
                    fontFamily = FontFamily.Serif,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = "Reconnect to mobile data or Wi-Fi to browse London chefs, open shifts, and your live availability calendar.",
                    color = stoneMuted,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center
                )
                Spacer(modifier = Modifier.height(20.dp))
                Button(
                    onClick = onRetry,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = espressoStone,
                        contentColor = champagneTint
                    )
                ) {
                    Text(text = "Try again", fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * Static content used only in inspection mode; the tab label is its only changing part.
 */
@Composable
private fun DordeLorPreviewPlaceholder(activeTab: DordeLorTab) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(champagneCream)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Surface(
            shape = RoundedCornerShape(18.dp),
            color = pureWhite,
            border = BorderStroke(1.dp, stoneBorder)
        ) {
            Column(modifier = Modifier.padding(20.dp)) {
                Text(
                    text = "FOUNDING 20 LONDON CHEFS",
                    color = champagneGold,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp
                )
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    text = "Hire vetted freelance chefs in London.",
                    color = espressoStone,
                    fontSize = 24.sp,
                    fontFamily = FontFamily.Serif,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = "Transparent £/hr rates, live availability calendars, CV vetting, and flat 15% commission. Active tab: ${activeTab.label}",
                    color = stoneMuted,
                    fontSize = 13.sp
                )
            }
        }
    }
}

/**
 * Returns the lowercased host and path. A null, blank or unparsable URL gives ("", ""), since
 * `java.net.URI` throws on malformed input and `runCatching` turns that into null. A URI with no
 * authority, such as a relative one, gives an empty host but can still carry a path, for example
 * ("", "/shifts").
 */
fun extractHostAndPath(url: String?): Pair<String, String> {
    if (url.isNullOrBlank()) return "" to ""
    val uri = runCatching { URI(url) }.getOrNull() ?: return "" to ""
    return (uri.host?.lowercase(Locale.ROOT) ?: "") to (uri.path?.lowercase(Locale.ROOT) ?: "")
}

/**
 * Only the path matters; the host is ignored, so a matching path on any host picks a tab. Checks
 * are prefix matches tried in order, and the first one wins. For example, "/dashboard/x" gives
 * ACCOUNT, and "/shiftsabc" still gives SHIFTS. A null, blank or unparsable URL has an empty path
 * and falls through to CHEFS.
 */
fun resolveTabForUrl(url: String?): DordeLorTab {
    val (_, path) = extractHostAndPath(url)
    return when {
        path.startsWith("/shifts") -> DordeLorTab.SHIFTS
        path.startsWith("/calendar") -> DordeLorTab.CALENDAR
        path.startsWith("/join-chefs") -> DordeLorTab.JOIN
        path.startsWith("/dashboard") ||
            path.startsWith("/admin") ||
            path.startsWith("/onboarding") ||
            path.startsWith("/settings") ||
            path.startsWith("/auth") -> DordeLorTab.ACCOUNT
        else -> DordeLorTab.CHEFS
    }
}

/**
 * All three conditions must hold. First, failures in subframes are ignored. Second, the failing
 * URL must be on DORDELOR_HOST. Third, the error code must be in OFFLINE_ERROR_CODES. For example,
 * a main-frame ERROR_TIMEOUT on DORDELOR_HOST gives true, while the same error for another host
 * gives false.
 */
fun shouldShowOfflineScreen(isForMainFrame: Boolean, failingUrl: String?, errorCode: Int): Boolean {
    if (!isForMainFrame) return false
    val (host, _) = extractHostAndPath(failingUrl)
    if (host != DORDELOR_HOST) return false
    return errorCode in OFFLINE_ERROR_CODES
}

/**
 * Inspection mode is on in previews, so DordeLorApp draws the placeholder and never creates a
 * WebView.
 */
@Preview(showBackground = true, name = "DordeLor Shell")
@Composable
fun DordeLorShellPreview() {
    DordeLorTheme {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = pureWhite
        ) {
            DordeLorApp()
        }
    }
}

/**
 * Shows the offline card on the cream background with a retry action that does nothing.
 */
@Preview(showBackground = true, name = "Offline Card")
@Composable
fun DordeLorOfflinePreview() {
    DordeLorTheme {
        Box(modifier = Modifier.fillMaxSize().background(champagneCream)) {
            DordeLorOfflineCard(onRetry = {})
        }
    }
}
