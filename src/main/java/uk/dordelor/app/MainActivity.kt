/*
 * Hosts the Compose UI and chooses its starting URL from the intent that opened the activity. A
 * link whose host, lowercased, equals DORDELOR_HOST is passed to DordeLorApp; otherwise the CHEFS
 * tab URL is used. Because deepLinkUrl is Compose state, a newer matching link from onNewIntent
 * makes the content recompose with it.
 */
package uk.dordelor.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import uk.dordelor.app.ui.main.DORDELOR_HOST
import uk.dordelor.app.ui.main.DordeLorApp
import uk.dordelor.app.ui.main.DordeLorTab
import uk.dordelor.app.ui.theme.DordeLorTheme

class MainActivity : ComponentActivity() {

    // Mutable so onNewIntent can update it after the app is already open
    private var deepLinkUrl by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read before setContent so the first composition already uses the link.
        deepLinkUrl = extractDordeLorUrl(intent)
        enableEdgeToEdge()
        setContent {
            DordeLorTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    DordeLorApp(deepLinkUrl ?: DordeLorTab.CHEFS.fullUrl)
                }
            }
        }
    }

    // Called when the app is already open and a new intent arrives
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only a matching link replaces the URL, so other intents keep the current page.
        extractDordeLorUrl(intent)?.let { deepLinkUrl = it }
    }

    private fun extractDordeLorUrl(intent: Intent?): String? {
        val data = intent?.data
        // A null intent, data or host falls through to null.
        if (data?.host?.lowercase() == DORDELOR_HOST) {
            return data.toString()
        }
        return null
    }
}
