/*
 * Download guard failures extend IOException, so any IOException handler also catches each of
 * these subclasses.
 */
package app.fenvovo.android.data

import java.io.IOException

/** The download failed its guards. */
sealed class DownloadError(message: String) : IOException(message) {
    class BadHost : DownloadError("not on apps.example")
    class HashMismatch : DownloadError("checksum mismatch")
    /**
     * The caller's reason becomes the exception message.
     */
    class Failed(reason: String) : DownloadError(reason)
}
