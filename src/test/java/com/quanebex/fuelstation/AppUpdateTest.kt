/*
 * Tests the app-update banner against a manifest served from this machine. startWithManifest
 * clears AppUpdater's checked flag and available value so each test checks afresh, then launches
 * with Bluetooth off. A newer versionCode should show the banner, send the user to the
 * install-permission settings, and start one download once they return. The same versionCode
 * should show nothing.
 */
package com.quanebex.fuelstation

import android.app.DownloadManager
import android.provider.Settings
import androidx.lifecycle.Lifecycle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class AppUpdateTest : AppHarness() {
    private var asked = 0

    // The app's versionCode is 1; the manifest is served from this machine.
    private fun startWithManifest(versionCode: Int) {
        AppUpdater.MANIFEST_URL = serve("""{"versionCode":$versionCode,"versionName":"1.$versionCode","url":"http://127.0.0.1:9/app.apk"}""".toByteArray()) { asked++ }
        // checked is private, so it is cleared through reflection before each launch.
        AppUpdater::class.java.getDeclaredField("checked").apply { isAccessible = true }.setBoolean(AppUpdater, false)
        AppUpdater.available.value = null
        launch(bluetoothOn = false)
    }

    @Test fun newerBuildShowsBannerAndInstallsOncePermitted() {
        startWithManifest(2)
        until { shows("App update available: v1.2 — tap to install") }
        tap("App update available")
        assertEquals("Please allow Fuel Station to install updates, then come back.", ShadowToast.getTextOfLatestToast())
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.quanebex.fuelstation", settings.dataString)
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // Moving back to STARTED and then RESUMED plays out the return from settings, after which
        // exactly one download request is expected.
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
    }

    @After fun forgetUpdate() { AppUpdater.available.value = null }

    @Test fun sameBuildShowsNoBanner() {
        startWithManifest(1)
        // The request counter shows the manifest was fetched. The sleep and idle give the result,
        // which comes from another thread, time to land before checking that it stayed null.
        until { asked > 0 }
        Thread.sleep(300)
        idle()
        assertNull(AppUpdater.available.value)
        text("App update available").assertDoesNotExist()
    }
}
