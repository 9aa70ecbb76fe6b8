/*
 * Defines the named colours that Theme.kt assigns to the roles of the app's Material 3 light
 * colour scheme.
 */
package uk.dordelor.app.ui.theme

import androidx.compose.ui.graphics.Color

val champagneCream = Color(0xFFFAF5EC)
val champagneGold = Color(0xFFB8892E)
val champagneTint = Color(0xFFF1E3C6)
val espressoStone = Color(0xFF2E241D)
val pureWhite = Color(0xFFFFFFFF)
val stoneBorder = Color(0xFFE2D9CC)
val stoneMuted = Color(0xFF6E6259)
