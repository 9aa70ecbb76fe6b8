/*
 * Five tabs each pair a label and badge symbol with a path; fullUrl prefixes DORDELOR_BASE_URL.
 */
package uk.dordelor.app.ui.main

enum class DordeLorTab(val label: String, val badgeSymbol: String, val path: String) {
    CHEFS("Chefs", "✦", "/chefs"),
    SHIFTS("Shifts", "£", "/shifts"),
    CALENDAR("Calendar", "▦", "/calendar"),
    JOIN("Join", "+", "/join-chefs"),
    ACCOUNT("Account", "●", "/dashboard");

    val fullUrl: String
        get() = "$DORDELOR_BASE_URL$path"
}
