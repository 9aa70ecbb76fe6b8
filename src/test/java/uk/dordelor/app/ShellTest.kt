/*
 * Holds the launch and lookup helpers that the other test classes share, then tests the shell
 * itself: the top bar and tab order at launch, the loading progress bar, the navigation host's
 * start entry, and the preview composables. Tests call launchApp, then activity() to get the live
 * instance, then findWebView to walk its view tree. onlyWebViewerInstalled switches the
 * application to strict activity checks for the rest of a test, so tests call it only after the
 * assertions that need ordinary activity starts.
 */
package uk.dordelor.app

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uk.dordelor.app.ui.main.DordeLorOfflinePreview
import uk.dordelor.app.ui.main.DordeLorShellPreview
import uk.dordelor.app.ui.main.DordeLorTab

/** Starts MainActivity as its host does: the launcher intent, or a VIEW intent for [link]. */
fun launchApp(link: String? = null): ActivityScenario<MainActivity> {
    // The intent names MainActivity explicitly, so the action and data only decide how the
    // activity reads it, not which activity starts.
    val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
    if (link == null) {
        intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    } else {
        intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link))
    }
    return ActivityScenario.launch(intent)
}

/**
 * onActivity runs the block on the main thread before returning, so the captured variable is set
 * by the time it is read.
 */
fun ActivityScenario<MainActivity>.activity(): MainActivity {
    var activity: MainActivity? = null
    onActivity { activity = it }
    return activity!!
}

/**
 * Searches depth first from the window's decor view and returns the first WebView found. It
 * returns null when the composition shows none, as in previews.
 */
fun findWebView(activity: Activity): WebView? {
    fun search(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { search(view.getChildAt(it)) }
        else -> null
    }
    return search(activity.window.decorView)
}

/** Installs only a viewer of https pages of no given type; starting any other activity fails. */
fun onlyWebViewerInstalled() {
    val application = RuntimeEnvironment.getApplication()
    // With activity checks on, starting an intent that no installed activity resolves throws
    // instead of being recorded.
    shadowOf(application).checkActivities(true)
    val viewer = ComponentName("viewer", "viewer.Viewer")
    val packageManager = shadowOf(application.packageManager)
    packageManager.addActivityIfNotPresent(viewer)
    // The filter declares no MIME type, so a VIEW intent that carries a type does not match it.
    // Schemes other than https do not match either.
    packageManager.addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW).apply {
        addCategory(Intent.CATEGORY_DEFAULT)
        addDataScheme("https")
    })
}

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun launchShowsTopBarTabsAndLoadsChefsPage() {
        val activity = launchApp().activity()
        compose.onNodeWithText("DordeLor").assertIsDisplayed()
        compose.onNodeWithText("LONDON · CHEFS").assertIsDisplayed()
        compose.onNodeWithText("Share").assertIsDisplayed()
        compose.onNodeWithText("↻").assertIsDisplayed()
        // Reads each tab's left edge in enum order. Equality with the sorted list means the tabs
        // are laid out left to right in that order.
        val lefts = DordeLorTab.entries.map {
            compose.onNodeWithText(it.label).assertIsDisplayed().getUnclippedBoundsInRoot().left
        }
        assertEquals(lefts.sorted(), lefts)
        // lastLoadedUrl shows that the launch loaded the Chefs page itself.
        assertEquals(DordeLorTab.CHEFS.fullUrl, shadowOf(findWebView(activity)).lastLoadedUrl)
    }

    @Test
    fun progressBarReplacesDividerOnlyWhileLoading() {
        val webView = findWebView(launchApp().activity())!!
        // Progress 40 out of 100 is expected to appear as the fraction 0.4 in the range 0 to 1. At
        // 100, no progress node should exist.
        val loading = hasProgressBarRangeInfo(ProgressBarRangeInfo(0.4f, 0f..1f))
        webView.webChromeClient!!.onProgressChanged(webView, 40)
        compose.onNode(loading).assertExists()
        webView.webChromeClient!!.onProgressChanged(webView, 100)
        compose.onNode(loading).assertDoesNotExist()
    }

    @Test
    fun mainNavigationShowsShellAsStartEntry() {
        val activity = launchApp().activity()
        // Replaces the activity's content with the navigation host. Its start entry should be the
        // shell, which again loads the Chefs URL.
        activity.setContent { MainNavigation() }
        compose.onNodeWithText("LONDON · CHEFS").assertIsDisplayed()
        compose.waitForIdle()
        assertEquals(DordeLorTab.CHEFS.fullUrl, shadowOf(findWebView(activity)).lastLoadedUrl)
    }

    @Test
    fun previewsRenderPlaceholderInsteadOfWebView() {
        val activity = launchApp().activity()
        // LocalInspectionMode set to true mirrors a tool preview. The shell preview then shows
        // placeholder text, and the view tree holds no WebView.
        activity.setContent {
            CompositionLocalProvider(LocalInspectionMode provides true) { DordeLorShellPreview() }
        }
        compose.onNodeWithText("FOUNDING 20 LONDON CHEFS").assertIsDisplayed()
        assertNull(findWebView(activity))
        // The offline preview shows the card and its "Try again" button without needing inspection
        // mode.
        activity.setContent { DordeLorOfflinePreview() }
        compose.onNodeWithText("Connection unavailable").assertIsDisplayed()
        compose.onNodeWithText("Try again").assertIsDisplayed()
    }
}
