/*
 * Checks a remote JSON manifest once per process for a newer build, and on request downloads that
 * APK and opens the system installer. check fetches on a background thread and publishes a
 * strictly newer Update into the available flow for the UI to observe. install either parks the
 * update in pending and opens the install-unknown-apps settings screen, or enqueues a
 * DownloadManager job whose completion broadcast launches the installer. onResume must be called
 * from the activity so that a parked update resumes once the permission is granted.
 */
package com.quanebex.fuelstation

import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject
import java.net.URL

/**
 * In-app APK updates.
 *
 * A small JSON manifest says what the latest build is and where the APK lives.
 *
 * How it works: on launch we fetch the manifest; if its versionCode > installed,
 * we expose that to the UI. Tapping "Update" downloads the APK in the background
 * via DownloadManager and hands it to the system installer. Installing sideloaded
 * APKs needs the per-app "install unknown apps" permission — if it isn't granted
 * yet we send the user to system Settings and resume the download after they
 * come back.
 */
object AppUpdater {

    // A setting: a run or test may point it at another server.
    var MANIFEST_URL =
        "https://www.updates.example/fuelstationapp/release/manifest.json"

    /**
     * Set before the fetch starts, so only the first call to check does any work, and a failed
     * fetch is not retried in this process.
     */
    private var checked = false

    data class Update(val versionCode: Int, val versionName: String, val url: String)

    /** Latest build we know of, once it's strictly newer than what's installed. */
    val available = MutableStateFlow<Update?>(null)

    /** Update to kick off once the user grants the install-unknown-apps permission. */
    private var pending: Update? = null

    /** Call once at app start. */
    fun check(ctx: Context) {
        if (checked) return
        checked = true
        Thread {
            try {
                // Reads the whole manifest as UTF-8 text; any network or parse failure goes to the
                // catch below and leaves available null.
                val txt = URL(MANIFEST_URL).openStream().use { it.readBytes().toString(Charsets.UTF_8) }
                val j = JSONObject(txt)
                // versionCode and url are required, because getInt and getString throw when they
                // are missing, while versionName falls back to "?".
                val u = Update(
                    versionCode = j.getInt("versionCode"),
                    versionName = j.optString("versionName", "?"),
                    url = j.getString("url"),
                )
                val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
                // longVersionCode exists only from API 28 on; older releases expose just the int
                // versionCode.
                val installed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    pi.longVersionCode.toInt() else @Suppress("DEPRECATION") pi.versionCode
                // The comparison is strict: a manifest code of 42 with 42 installed publishes
                // nothing, while 43 publishes the update.
                if (u.versionCode > installed) available.value = u
            } catch (e: Throwable) {
                // best-effort only
            }
        }.start()
    }

    /** Start the download + install for [u]. Must be given an Activity so it can
     *  show the permission prompt / toast. */
    fun install(activity: Activity, u: Update) {
        // Without the permission no download starts; the update waits in pending until onResume
        // finds the permission granted.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            pending = u
            Toast.makeText(activity, "Please allow Fuel Station to install updates, then come back.", Toast.LENGTH_LONG).show()
            // The package: URI opens the settings page for this app alone rather than the global
            // list.
            activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.packageName)))
            return
        }
        Toast.makeText(activity, "Downloading v${u.versionName}…", Toast.LENGTH_SHORT).show()
        val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val req = DownloadManager.Request(Uri.parse(u.url)).apply {
            setTitle("Fuel Station app v${u.versionName}")
            setMimeType("application/vnd.android.package-archive")
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            // The APK is saved in the app-specific external files directory and named by
            // versionName, e.g. FuelStationApp-1.4.apk for versionName 1.4.
            setDestinationInExternalFilesDir(activity, null, "FuelStationApp-${u.versionName}.apk")
        }
        // The completion broadcast fires for every download, so this id is what the receiver
        // matches on.
        val id = dm.enqueue(req)
        // The receiver lives on the application, so the install still starts if the activity is
        // recreated or left before the download completes.
        val app = activity.applicationContext
        val rx = object : BroadcastReceiver() {
            override fun onReceive(c: Context?, i: Intent?) {
                // A missing extra yields -1, which never equals an enqueued id, so unrelated
                // broadcasts return early.
                if (i?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) != id) return
                // Unregisters on the first match so each receiver serves exactly one download;
                // runCatching absorbs the error if it is already unregistered.
                runCatching { app.unregisterReceiver(this) }
                // A null result means no finished file is available, so the user gets a retry
                // toast instead of the installer.
                val apk = dm.getUriForDownloadedFile(id)
                if (apk == null) {
                    Toast.makeText(app, "Download failed — please try again.", Toast.LENGTH_LONG).show()
                    return
                }
                // NEW_TASK is required when starting an activity from the application context, and
                // the read grant lets the installer open the downloaded file.
                app.startActivity(Intent(Intent.ACTION_VIEW)
                    .setDataAndType(apk, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
            }
        }
        val f = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) app.registerReceiver(rx, f, Context.RECEIVER_EXPORTED)
        else app.registerReceiver(rx, f)
    }

    /** Call from [Activity.onResume]: if the user just granted the permission,
     *  pick the pending update back up. */
    fun onResume(activity: Activity) {
        pending?.let {
            if (activity.packageManager.canRequestPackageInstalls()) {
                // Cleared before install so that a later resume cannot start a second download of
                // the same update.
                pending = null
                install(activity, it)
            }
        }
    }
}
