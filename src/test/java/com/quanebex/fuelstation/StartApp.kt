/*
 * Runs the first screen once and dumps it. The station only starts advertising after launch, and
 * idle time lets the running scan find it. The semantics tree is then walked depth first, and the
 * decor view is drawn into a bitmap that NATIVE graphics mode fills with real pixels.
 */
package com.quanebex.fuelstation

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onRoot
import com.quanebex.fuelstation.stubs.StandInStation
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see README): MainActivity under Robolectric, Bluetooth on, with the stand-in
 * station advertising. Prints the texts of the first screen and writes its picture to target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppHarness() {
    @Test fun start() {
        launch()
        // This still reaches a scan that is already running, because advertise() also calls the
        // callbacks of running scans, not only later ones.
        StandInStation("Fuel Station", "00:11:22:33:44:55").advertise()
        idle(1300)
        // Each node's own Text values come before its children's, so the output follows tree
        // order; nodes without Text add nothing.
        fun texts(n: SemanticsNode): List<String> =
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap(::texts)
        // The unmerged tree keeps every node that sets its own text, so texts merged into a parent
        // are still visited.
        texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach(::println)
        val view = activity.window.decorView
        // Sized from the decor view, so the window must already be laid out; a width or height of
        // zero makes createBitmap throw.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The quality argument does not matter for lossless PNG; the relative path needs an
        // existing target folder, or opening the stream throws.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen written to target/start.png")
    }
}
