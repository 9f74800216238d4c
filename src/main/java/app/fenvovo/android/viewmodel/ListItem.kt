/*
 * A list entry is either a header with an Int title or an app row.
 */
package app.fenvovo.android.viewmodel

sealed class ListItem {
    data class Header(val title: Int) : ListItem()
    data class App(val row: AppRow) : ListItem()
}
