/*
 * Three install states, derived by AppRow.state from comparing version codes.
 */
package app.fenvovo.android.viewmodel

enum class AppState { NOT_INSTALLED, UPDATE_AVAILABLE, UP_TO_DATE }
