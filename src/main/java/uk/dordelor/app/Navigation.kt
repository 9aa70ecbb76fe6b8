/*
 * Sets up a Navigation 3 back stack that starts at Main and shows MainScreen for it. Keys from
 * MainScreen's item clicks are pushed onto the stack, and back pops the newest key.
 */
package uk.dordelor.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation3.runtime.NavKey
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.runtime.rememberNavBackStack
import androidx.navigation3.ui.NavDisplay
import kotlinx.serialization.Serializable
import uk.dordelor.app.ui.main.MainScreen

/**
 * Serializable so rememberNavBackStack can save and restore the key.
 */
@Serializable
data object Main : NavKey

@Composable
fun MainNavigation() {
    val backStack = rememberNavBackStack(Main)

    // removeLastOrNull returns null on an empty stack instead of throwing.
    val onBack: () -> Unit = remember(backStack) {
        { backStack.removeLastOrNull() }
    }

    val entries = entryProvider<NavKey> {
        entry<Main> {
            // Keyed on backStack so the same lambda is reused across recompositions.
            val onNavigate: (NavKey) -> Unit = remember(backStack) {
                { navKey: NavKey -> backStack.add(navKey) }
            }
            MainScreen(onItemClick = onNavigate)
        }
    }

    NavDisplay(
        backStack = backStack,
        onBack = onBack,
        entryProvider = entries
    )
}
