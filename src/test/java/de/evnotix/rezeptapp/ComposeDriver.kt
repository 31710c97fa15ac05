package de.evnotix.rezeptapp

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor

/**
 * A tiny stand-in for androidx.compose.ui:ui-test-junit4 (not on Maven Central here): finds Compose roots
 * (activity, dialogs, popups) through ViewRootForTest, reads their semantics tree, runs semantics actions
 * and sends MotionEvents, and drives Robolectric's paused main looper.
 */
class ComposeDriver<A : Activity>(activityClass: Class<A>, intent: Intent? = null) {
    private val roots = mutableListOf<ViewRootForTest>()
    val controller: ActivityController<A>

    init {
        // Robolectric's default (not paused) Choreographer advances the clock on every vsync request, so an
        // endless frame loop (Popup polls its position every frame) would make looper.idle() never return.
        ShadowChoreographer.setPaused(true)
        // lifecycle's AndroidViewModelFactory caches the first test's Application in a static: an AndroidViewModel
        // created by `by viewModels()` in a later test of the same JVM would get a dead Application (and its files)
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        // Robolectric empties the main looper between tests: a trampoline or frame dispatch that the shared
        // AndroidUiDispatcher had scheduled then never comes, and it would wait for it forever (no recomposition)
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        for (flag in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) {
            AndroidUiDispatcher::class.java.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(dispatcher, false)
        }
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        controller = Robolectric.buildActivity(activityClass, intent).setup()
        idle(200)
    }

    val activity: A get() = controller.get()

    fun close() {
        controller.pause().stop().destroy()
        // let a vsync that is still pending fire: Robolectric's reset between tests forgets the pending vsync time,
        // but the (shared) Choreographer would keep waiting for it and never draw a frame in the next test
        idle(64)
        ShadowChoreographer.setPaused(false)
        ViewRootForTest.onViewCreatedCallback = null
    }

    /** Runs the main looper for [ms] of fake time in 16 ms frames (recomposition, layout, animations). */
    fun idle(ms: Long = 0) {
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle(); layout()
        var t = 0L
        while (t < ms) { looper.idleFor(Duration.ofMillis(16)); layout(); t += 16 }
    }

    // With GraphicsMode NATIVE the window is hardware accelerated and no draw pass reaches Compose, so its
    // pending measure/layout (which composes new LazyColumn items) must be run by hand, as ui-test does.
    private fun layout() = activeRoots().forEach { if (it.hasPendingMeasureOrLayout) it.measureAndLayoutForTest() }

    /** Waits (real time, for Dispatchers.IO work) until [cond] holds. */
    fun waitUntil(what: String, timeoutMs: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; visible: ${texts()}" }
            Thread.sleep(20); idle(32)
        }
    }

    private fun activeRoots() = roots.filter { it.view.isAttachedToWindow }

    fun nodes(): List<SemanticsNode> = activeRoots().flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

    private fun SemanticsNode.strings(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** Every text, editable text and content description that is on screen now. */
    fun texts(): List<String> = nodes().flatMap { it.strings() }.filter { it.isNotEmpty() }

    fun exists(text: String) = nodes().any { n -> n.strings().any { it == text } }

    fun node(text: String): SemanticsNode =
        nodes().lastOrNull { n -> n.strings().any { it == text } } ?: error("no node '$text'; visible: ${texts()}")

    fun click(text: String) {
        val action = node(text).config.getOrNull(SemanticsActions.OnClick)?.action ?: error("'$text' is not clickable")
        action(); idle(600)
    }

    fun type(text: String, value: String) {
        val action = node(text).config.getOrNull(SemanticsActions.SetText)?.action ?: error("'$text' is no text field")
        action(AnnotatedString(value)); idle(100)
    }

    /** Real touch input on the view that shows [text]: press, move along [path] (window px) over [durationMs], release. */
    fun touch(text: String, path: List<Offset>, durationMs: Long, holdMs: Long = 0) {
        // window coordinates go to the window's root view (DecorView)
        val root = activeRoots().last { r -> r.semanticsOwner.getAllSemanticsNodes(true).any { it.strings().contains(text) } }.view.rootView
        val start = SystemClock.uptimeMillis()
        fun send(action: Int, p: Offset) {
            val ev = MotionEvent.obtain(start, SystemClock.uptimeMillis(), action, p.x, p.y, 0)
            root.dispatchTouchEvent(ev); ev.recycle()
        }
        send(MotionEvent.ACTION_DOWN, path.first())
        // long-press timeouts run on kotlinx's DefaultExecutor (AndroidUiDispatcher has no Delay): real time must pass
        val holdEnd = System.currentTimeMillis() + holdMs
        while (System.currentTimeMillis() < holdEnd) { Thread.sleep(20); idle(16) }
        val step = durationMs / path.size
        for (p in path.drop(1)) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step)); send(MotionEvent.ACTION_MOVE, p) }
        send(MotionEvent.ACTION_UP, path.last())
        idle(800)
    }

    fun center(text: String): Offset = node(text).boundsInWindow.center

    fun swipeLeft(text: String) {
        val root = activeRoots().first().view
        val y = center(text).y
        val path = (0..10).map { Offset(root.width * (0.85f - 0.07f * it), y) }
        touch(text, path, durationMs = 200)
    }

    /** Draws the activity window and every open dialog/popup window over it into a PNG (needs @GraphicsMode(NATIVE)). */
    fun screenshot(file: File): Bitmap {
        val decor: View = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val windows = listOf(decor) + activeRoots().map { it.view.rootView }.filter { it !== decor }.distinct()
        for (w in windows) {
            // Robolectric does not place windows: put them where the window manager would (gravity / x,y), dim if asked
            val lp = w.layoutParams as? WindowManager.LayoutParams ?: WindowManager.LayoutParams()
            if (w !== decor && lp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) canvas.drawColor(((lp.dimAmount * 255).toInt() shl 24))
            val x = if (lp.gravity and Gravity.HORIZONTAL_GRAVITY_MASK == Gravity.CENTER_HORIZONTAL) (decor.width - w.width) / 2 else lp.x
            val y = if (lp.gravity and Gravity.VERTICAL_GRAVITY_MASK == Gravity.CENTER_VERTICAL) (decor.height - w.height) / 2 else lp.y
            canvas.save(); canvas.translate(x.toFloat(), y.toFloat()); w.draw(canvas); canvas.restore()
        }
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return bitmap
    }
}
