package app.fenvovo.android.data

import android.content.Context
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Downloads an APK into the app cache and verifies it against the published
 * SHA-256. The size cap derives from the published size, so a host can't
 * stream something bigger than its own manifest promised.
 */
object Downloader {

    private const val DIR = "apks"

    /** Fetches, verifies, and returns the installable file. Blocking: call off the main thread. */
    fun download(
        context: Context,
        release: AndroidRelease,
        isCancelled: () -> Boolean,
        onProgress: (done: Long, total: Long) -> Unit,
    ): File {
        if (!release.url.startsWith(CatalogParser.ALLOWED_PREFIX)) throw DownloadError.BadHost()

        val dir = File(context.cacheDir, DIR).apply { mkdirs() }
        val target = File(dir, "${release.packageName}-${release.versionCode}.apk")

        // Clear out everything left in the cache dir before downloading.
        dir.listFiles()?.forEach { it.delete() }

        val part = File(dir, "${target.name}.part")
        val connection = (URL(release.url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 20_000
        }
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw DownloadError.Failed("apps.example answered ${connection.responseCode}")
            }
            // Redirects are followed by the time responseCode returns, so this checks the final
            // host, not just the requested one.
            if (connection.url.host != "apps.example") throw DownloadError.BadHost()

            val digest = MessageDigest.getInstance("SHA-256")
            var done = 0L
            connection.inputStream.use { input ->
                part.outputStream().use { out ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        if (isCancelled()) throw DownloadError.Failed("cancelled")
                        val read = input.read(buffer)
                        if (read < 0) break
                        done += read
                        // Checked before writing, so the chunk that crosses the published size
                        // never reaches disk.
                        if (done > release.size) throw DownloadError.Failed("file is larger than published")
                        digest.update(buffer, 0, read)
                        out.write(buffer, 0, read)
                        onProgress(done, release.size)
                    }
                }
            }
            if (done != release.size) throw DownloadError.Failed("file is smaller than published")
            if (toHex(digest.digest()) != release.sha256) throw DownloadError.HashMismatch()

            // Renaming only after both checks means the final name never holds unverified bytes.
            if (!part.renameTo(target)) throw DownloadError.Failed("couldn't save the file")
            return target
        } catch (e: DownloadError) {
            // Every failure removes the partial file, so no half-written .part is left behind.
            part.delete()
            throw e
        } catch (e: IOException) {
            part.delete()
            // Network errors become DownloadError, so callers handle a single error type.
            throw DownloadError.Failed(e.message ?: "network error")
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Masking drops the sign, so byte -1 gives "ff", not "ffffffff". Output is lowercase, two
     * digits per byte.
     */
    fun toHex(bytes: ByteArray): String =
        bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
