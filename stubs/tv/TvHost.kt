/*
 * Stand-in for the TV (stubs/tv): it does what the device and its system would do for the app under
 * Robolectric. It starts the API stand-in at the port of the manifest's BOOTSTRAP_URL, launches the
 * app through the manifest's launcher entry, starts each activity the app starts, holds the
 * launcher's channels (TvProviderStub), delivers remote
 * control keys through the window on top (a showing dialog's, else the activity's) as a real key
 * press, lets time pass, and reads the screen back as text and as a PNG, a dialog drawn above. The
 * start (TvSession) and the tests drive the app through it.
 */
package stubs.tv

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.media.tv.TvContract
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubs.api.ApiStub

class TvHost {
    val app = RuntimeEnvironment.getApplication()
    private val stack = ArrayList<ActivityController<out Activity>>()
    private var stub: ApiStub? = null
    /** What the app asked other apps to open (an installer, the launcher's channel approval...). */
    val external = ArrayList<Intent>()
    /** The launcher's channels and programs. */
    val launcher: TvProviderStub = Robolectric.setupContentProvider(TvProviderStub::class.java, TvContract.AUTHORITY)

    /** The manifest's start address, which names the stand-in's port. */
    val bootstrapUrl: String = app.packageManager
        .getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
        .metaData.getString("com.daldeno.BOOTSTRAP_URL")!!

    val api: ApiStub get() = stub!!

    val activity: Activity? get() = stack.lastOrNull()?.get()

    /** The dialog showing above the activity, if any: its window is on top. */
    val dialog: Dialog? get() = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }

    /** The window on top, which takes the keys. */
    private fun topWindow(): View? = (dialog?.window ?: activity?.window)?.decorView

    fun startApi(): ApiStub = ApiStub.start(Uri.parse(bootstrapUrl).port).also { stub = it }

    fun stopApi() {
        stub?.stop()
        stub = null
    }

    /** Launches the app as the launcher does: the activity the manifest gives LEANBACK_LAUNCHER. */
    fun launch(data: Uri? = null): Activity {
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.queryIntentActivities(main, 0).first().activityInfo
        val intent = if (data == null) main else Intent(Intent.ACTION_VIEW, data).setPackage(app.packageName)
        start(intent.setClassName(app, info.name))
        return activity!!
    }

    /** Starts an activity as the system would, on top of the others. */
    fun start(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        // A remote has no touch: the window starts out of touch mode, so focus goes to the first view shown.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        val controller = Robolectric.buildActivity(cls, intent).setup()
        stack.lastOrNull()?.let { if (!it.get().isFinishing) it.pause().stop() }
        stack += controller
        controller.get().window.decorView.viewRootImpl?.let {
            it.windowFocusChanged(true)
            it.touchModeChanged(false)
        }
        return controller.get()
    }

    /** Lets [ms] of time pass on the main thread and on the app's own threads. */
    fun pump(ms: Long = 300) {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            follow()
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }

    /** Lets time pass until [cond] holds; false after [timeoutMs]. */
    fun waitFor(timeoutMs: Long = 10_000, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            if (cond()) return true
            pump(40)
        }
        return cond()
    }

    /** Starts what the app asked to start and drops what it finished. */
    private fun follow() {
        shadowOf(app).nextStartedActivity?.let { next ->
            if (next.component == null) next.resolveActivity(app.packageManager)?.let(next::setComponent)
            if (next.component?.packageName == app.packageName) start(next) else external += next
        }
        val top = stack.lastOrNull() ?: return
        stack.filter { it.get().isFinishing }.forEach { done ->
            done.pause().stop().destroy()
            stack.remove(done)
        }
        stack.lastOrNull()?.takeIf { it !== top }?.let {
            it.start().resume()
            it.get().window.decorView.viewRootImpl?.windowFocusChanged(true)
        }
    }

    /** A key name (UP, DOWN, LEFT, RIGHT, CENTER, BACK or any KEYCODE_ name); false when unknown. */
    fun press(name: String): Boolean {
        val key = name.uppercase().removePrefix("KEYCODE_")
        val code = KeyEvent.keyCodeFromString(
            "KEYCODE_" + if (key in setOf("UP", "DOWN", "LEFT", "RIGHT", "CENTER")) "DPAD_$key" else key
        )
        if (code == KeyEvent.KEYCODE_UNKNOWN) return false
        val now = SystemClock.uptimeMillis()
        send(KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0))
        send(KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0))
        return true
    }

    /** Types text as a keyboard would, one key event per character. */
    fun type(text: String) {
        KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())?.forEach(::send)
            ?: text.forEach { ch -> send(KeyEvent(SystemClock.uptimeMillis(), ch.toString(), KeyCharacterMap.VIRTUAL_KEYBOARD, 0)) }
    }

    private fun send(event: KeyEvent) {
        val root = topWindow() ?: return
        val vri = root.viewRootImpl
        // A dialog's window gains focus when it shows, as the system gives it to the window on top.
        if (vri != null && !root.hasWindowFocus()) vri.windowFocusChanged(true)
        if (vri != null) vri.dispatchInputEvent(event) else root.dispatchKeyEvent(event)
        pump(40)
    }

    fun focused(): View? = topWindow()?.findFocus()

    /** The visible texts of the screen, then those of a dialog above it; the focused one marked. */
    fun screenTexts(): List<String> {
        val out = ArrayList<String>()
        val focus = focused()
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is TextView && v.text.isNotBlank()) {
                out += v.text.toString() + if (v === focus || v.parent === focus) " [FOCUSED]" else ""
            }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        activity?.window?.decorView?.let(::walk)
        dialog?.window?.decorView?.let { out += "[dialog]"; walk(it) }
        return out
    }

    fun describe(v: View?): String = when {
        v == null -> "none"
        v.id == View.NO_ID -> v.javaClass.simpleName
        else -> v.javaClass.simpleName + "#" + runCatching { v.resources.getResourceEntryName(v.id) }.getOrDefault(v.id.toString())
    }

    fun screenshot(file: File): File {
        val root = activity!!.window.decorView
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        root.draw(canvas)
        dialog?.window?.let { w ->
            // The dialog's window above: the screen dimmed as its flags ask, the window placed by its gravity.
            val attrs = w.attributes
            if (attrs.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) canvas.drawColor(Color.argb((attrs.dimAmount * 255).toInt(), 0, 0, 0))
            val at = Rect()
            Gravity.apply(attrs.gravity, w.decorView.width, w.decorView.height, Rect(0, 0, root.width, root.height), attrs.x, attrs.y, at)
            canvas.translate(at.left.toFloat(), at.top.toFloat())
            w.decorView.draw(canvas)
        }
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    fun close() {
        stack.asReversed().forEach { runCatching { it.pause().stop().destroy() } }
        stack.clear()
        stopApi()
    }

    companion object {
        const val QUALIFIERS = "w960dp-h540dp-land-television-mdpi"
    }
}
