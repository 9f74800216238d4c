package app.fenvovo.android.data

/** The Android build of an app: which APK to fetch, and how to verify it end to end. */
data class AndroidRelease(
    val packageName: String,
    val versionName: String,
    val versionCode: Long,
    val url: String,
    val sha256: String,
    val size: Long,
    val date: String,
    val notes: String?,
)
