/*
 * The main screen is Loading, an Error with its throwable, or a Success holding strings.
 */
package uk.dordelor.app.ui.main

sealed interface MainScreenUiState {
    object Loading : MainScreenUiState
    data class Error(val throwable: Throwable) : MainScreenUiState
    data class Success(val data: List<String>) : MainScreenUiState
}
