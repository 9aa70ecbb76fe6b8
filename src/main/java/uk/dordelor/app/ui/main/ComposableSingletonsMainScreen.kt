/*
 * Holds composable lambdas stored once as top-level values: previews of DordeLorApp and of
 * DordeLorOfflineCard, plus Text contents for Try again, Share and Reload buttons. The button
 * contents are typed as RowScope extensions, the receiver that Material 3 button content takes.
 */
package uk.dordelor.app.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Composable lambda contents shared by the main screen and its previews.
internal val DordeLorAppPreview = @Composable { DordeLorApp() }
/**
 * Padded 12dp across and 4dp down at the default font size, unlike Share and Reload, which use
 * 12sp text with no padding.
 */
internal val TryAgainButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "Try again",
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
        fontWeight = FontWeight.SemiBold,
    )
}
internal val ShareButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "Share", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
}
internal val ReloadButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "Reload", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
}
/**
 * The retry action is a no-op, so the preview card does nothing when tapped.
 */
internal val DordeLorOfflineCardPreview =
    @Composable { DordeLorOfflineCard(onRetry = {}) }
