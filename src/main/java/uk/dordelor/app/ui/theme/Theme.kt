/*
 * Wraps content in a Material 3 theme that uses a fixed light colour scheme built from the
 * Color.kt palette. Typography and shapes are not passed, so they stay at the MaterialTheme
 * defaults.
 */
package uk.dordelor.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Roles not named here, such as error or tertiary, keep the lightColorScheme baseline values.
 */
private val DordeLorColorScheme = lightColorScheme(
    primary = espressoStone,
    onPrimary = champagneTint,
    secondary = champagneGold,
    onSecondary = espressoStone,
    background = champagneCream,
    onBackground = espressoStone,
    surface = pureWhite,
    onSurface = espressoStone,
    onSurfaceVariant = stoneMuted,
    outline = stoneBorder
)

@Composable
fun DordeLorTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = DordeLorColorScheme, content = content)
}
