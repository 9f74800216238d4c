package app.fenvovo.android

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.fenvovo.android.data.Downloader
import app.fenvovo.android.databinding.FragmentHubBinding
import app.fenvovo.android.install.InstallResultReceiver
import app.fenvovo.android.ui.AppAdapter
import app.fenvovo.android.viewmodel.HubViewModel
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.AppsExample

/** The apps.example stand-in, serving [dir] (a fresh folder unless one is given) for one test. */
class StandIn(val dir: File = Files.createTempDirectory("apps").toFile()) : ExternalResource() {
    private var server: AppsExample? = null

    public override fun before() {
        server = AppsExample.start(dir.toPath(), Path.of(System.getProperty("javax.net.ssl.trustStore")), 443)
    }

    public override fun after() {
        server?.close()
        server = null
    }

    fun write(name: String, text: String) = File(dir, name).writeText(text)

    /** Serves [bytes] as [file] and returns the catalog's release entry that describes them. */
    fun release(pkg: String, code: Long, file: String, bytes: ByteArray = ByteArray(3000) { it.toByte() }): String {
        File(dir, file).writeBytes(bytes)
        return """{"package":"$pkg","versionName":"1.$code","versionCode":$code,"url":"https://apps.example/$file",
            "sha256":"${sha256(bytes)}","size":${bytes.size},"date":"2026-12-01"}"""
    }
}

fun sha256(bytes: ByteArray) = Downloader.toHex(MessageDigest.getInstance("SHA-256").digest(bytes))

fun app(id: String, release: String, channel: String = "stable", page: String = "https://apps.example/$id/") =
    """{"id":"$id","name":"App $id","channel":"$channel","summary":"About $id","page":"$page",
        "releases":{"android":$release}}"""

fun catalog(vararg apps: String, hub: String? = null) =
    """{"schema":1,"generated":"2026-12-01","apps":[${apps.joinToString(",")}]""" +
        (if (hub != null) ""","hub":{"android":$hub}}""" else "}")

/** Runs the main looper until [done] holds, while background work (downloads, loads) goes on. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

/** The list's rows as laid out on a screen: each row's visible texts, joined by " | ". */
fun rows(list: RecyclerView): List<String> {
    // The adapter diffs a new list on a background thread before it shows it.
    val items = ViewModelProvider(FragmentManager.findFragment<Fragment>(list))[HubViewModel::class.java].items
    waitFor { (list.adapter as AppAdapter).currentList == items.value }
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 20000)
    return (0 until list.childCount).map { texts(list.getChildAt(it)).joinToString(" | ") }
}

fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** The device has [pkg] installed at versionCode [code]. */
fun install(pkg: String, code: Long) {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg; versionName = "1.$code"; longVersionCode = code })
}

/** MainActivity started as the launcher does, and its hub screen once the first load is done. */
fun startHub(): Pair<MainActivity, FragmentHubBinding> {
    // The view model factory keeps the first Application in a static field: one process, one
    // Application on a device, but each Robolectric test has its own.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val b = FragmentHubBinding.bind(activity.supportFragmentManager.findFragmentById(R.id.container)!!.requireView())
    waitFor { !b.swipe.isRefreshing }
    return activity to b
}

/** Taps the shown button that reads [text], once the list is laid out. */
fun click(b: FragmentHubBinding, text: String) {
    rows(b.list)
    b.root.touchables.filterIsInstance<TextView>().first { it.text == text && it.isShown }.performClick()
}

/** The session the app committed, once it has. */
fun committed(): PackageInstaller.SessionInfo {
    val app = RuntimeEnvironment.getApplication()
    waitFor { shadowOf(app).broadcastIntents.isNotEmpty() }
    return app.packageManager.packageInstaller.allSessions.single()
}

/** Plays the device: the installer's final status for the committed session. */
fun answer(status: Int, session: PackageInstaller.SessionInfo = committed()) {
    val app = RuntimeEnvironment.getApplication()
    val intent = Intent(app, InstallResultReceiver::class.java)
    val pending = PendingIntent.getBroadcast(app, session.sessionId, intent, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
    pending.send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status))
    waitFor { true }
}

/** The next activity the app started, once the main looper has run what a click posted. */
fun started(): Intent? {
    shadowOf(Looper.getMainLooper()).idle()
    return shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
}
