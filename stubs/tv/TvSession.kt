/*
 * The start for a person (stubs/tv): runs the app under Robolectric on a TV-sized screen with the API
 * stand-in, reads remote keys from standard input (UP, DOWN, LEFT, RIGHT, CENTER, BACK, any KEYCODE_
 * name; any other line is typed as text; QUIT ends) and after each key prints the screen's texts and
 * the focused view and writes a PNG to target/tv-shots. Not a test: Surefire runs *Test classes only.
 */
package stubs.tv

import java.io.File
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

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
        fun show(label: String) {
            tv.pump(800)
            println("---- after $label: ${tv.activity?.javaClass?.simpleName} focused=${tv.describe(tv.focused())}")
            tv.screenTexts().forEach { println("  $it") }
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
            if (!tv.press(line)) tv.type(line)
            if (tv.activity == null) {
                println("the app has closed")
                break
            }
            show(line)
        }
        tv.close()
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
