/*
 * The start for a person (stubs/tv): runs the app under Robolectric on a TV-sized screen with the API
 * stand-in, reads remote keys from standard input (UP, DOWN, LEFT, RIGHT, CENTER, BACK, any KEYCODE_
 * name; any other line is typed as text; QUIT ends) and after each key prints the screen's texts and
 * the focused view, a dialog above it, a toast that appeared and an intent handed to another app, and
 * writes a PNG to target/tv-shots. ROWS prints the launcher's rows; OPEN <uri> starts the app with a
 * row's link, as the launcher does. Not a test: Surefire runs *Test classes only.
 */
package stubs.tv

import android.media.tv.TvContract
import android.net.Uri
import java.io.File
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TvHost.QUALIFIERS)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TvSession {
    @Test
    fun run() {
        val tv = TvHost()
        val api = tv.startApi()
        println("API stand-in on ${api.root}; launching the app")
        tv.launch()
        tv.pump(3_000)
        val shots = File(System.getProperty("tv.shots", "target/tv-shots"))
        var n = 0
        var toasts = 0
        var handedOn = 0
        fun show(label: String) {
            tv.pump(800)
            println("---- after $label: ${tv.activity?.javaClass?.simpleName}${if (tv.dialog != null) " + dialog" else ""} focused=${tv.describe(tv.focused())}")
            tv.screenTexts().forEach { println("  $it") }
            if (ShadowToast.shownToastCount() > toasts) println("  toast: " + ShadowToast.getTextOfLatestToast())
            toasts = ShadowToast.shownToastCount()
            tv.external.drop(handedOn).forEach { println("  to another app: ${it.action} ${it.dataString ?: ""} ${it.type ?: ""}") }
            handedOn = tv.external.size
            if (tv.activity != null) println("  screenshot: " + tv.screenshot(File(shots, "%03d-%s.png".format(n++, label.take(20).replace(Regex("\\W"), "_")))))
        }
        show("start")
        val input = System.`in`.bufferedReader()
        while (true) {
            print("key> ")
            System.out.flush()
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            if (line.equals("QUIT", true)) break
            if (line.equals("ROWS", true)) {
                printRows(tv)
                continue
            }
            if (line.startsWith("OPEN ", true)) tv.launch(Uri.parse(line.substring(5).trim())) else if (!tv.press(line)) tv.type(line)
            if (tv.activity == null) {
                println("the app has closed")
                break
            }
            show(line)
        }
        tv.close()
    }

    /** The launcher's rows as the provider stand-in holds them: the channel's programs, then Watch Next. */
    private fun printRows(tv: TvHost) {
        tv.launcher.tables.getValue("channel").values.forEach {
            println("channel: ${it.getAsString(TvContract.Channels.COLUMN_DISPLAY_NAME)} (browsable: ${it.getAsInteger(TvContract.Channels.COLUMN_BROWSABLE) == 1})")
        }
        tv.launcher.tables.getValue("preview_program").values.forEach {
            println("  ${it.getAsString(TvContract.PreviewPrograms.COLUMN_TITLE)}  ${it.getAsString(TvContract.PreviewPrograms.COLUMN_INTENT_URI)}")
        }
        println("watch next:")
        tv.launcher.tables.getValue("watch_next_program").values.forEach {
            println("  ${it.getAsString(TvContract.WatchNextPrograms.COLUMN_TITLE)}  ${it.getAsString(TvContract.WatchNextPrograms.COLUMN_INTENT_URI)}")
        }
    }
}

object TvMain {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(TvSession::class.java)
        result.failures.forEach { println(it.trace) }
        System.exit(if (result.wasSuccessful()) 0 else 1)
    }
}
