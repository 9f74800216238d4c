package app.fenvovo.android.data

/** One entry of the app catalogue. */
data class HubApp(
    val id: String,
    val name: String,
    val channel: String,
    val summary: String,
    val page: String,
    val android: AndroidRelease,
)
