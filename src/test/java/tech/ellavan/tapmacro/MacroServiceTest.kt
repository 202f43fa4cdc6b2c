package tech.ellavan.tapmacro

import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK
import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME
import android.app.Application
import android.content.Intent
import android.graphics.RectF
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MacroServiceTest {

    @Before fun reset() { MacroService.instance = null }

    private fun View.flags() = (layoutParams as WindowManager.LayoutParams).flags

    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    @Test fun instanceFollowsTheConnectionAndTheEnableCardFollowsIt() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val svc = connect()
        assertSame(svc, MacroService.instance)
        main.pause().resume()
        assertEquals(View.GONE, main.get().findViewById<View>(R.id.enable_card).visibility)
        svc.onUnbind(Intent())
        assertNull(MacroService.instance)
        main.pause().resume()
        assertEquals(View.VISIBLE, main.get().findViewById<View>(R.id.enable_card).visibility)
    }

    @Test fun recordingTurnsStrokesAndButtonsIntoStepsAndPassesThemOn() {
        val m = store.save(Macro("m1", "Rec", listOf(Step(StepType.WAIT, 100))))
        val svc = connect()
        svc.startRecording(m, true)
        val t = SystemClock.uptimeMillis()
        svc.tap("●")
        val layer = svc.windows().first()
        layer.touch(MotionEvent.ACTION_DOWN, 10f, 20f, t + 300, t + 300)
        layer.touch(MotionEvent.ACTION_UP, 11f, 20f, t + 300, t + 360)
        layer.touch(MotionEvent.ACTION_DOWN, 10f, 20f, t + 500, t + 500)
        layer.touch(MotionEvent.ACTION_MOVE, 100f, 200f, t + 500, t + 550)
        layer.touch(MotionEvent.ACTION_UP, 200f, 400f, t + 500, t + 600)
        svc.tap("◁")
        shadowOf(svc).gesturesDispatched.forEach { it.callback().onCompleted(it.description()) }
        assertEquals(0, layer.flags() and FLAG_NOT_TOUCHABLE)
        svc.tap("●")
        assertEquals(FLAG_NOT_TOUCHABLE, layer.flags() and FLAG_NOT_TOUCHABLE)
        svc.tap("✓")

        val steps = store.get("m1")!!.steps
        assertEquals(listOf(StepType.WAIT, StepType.TAP, StepType.SWIPE, StepType.BACK), steps.map { it.type })
        assertEquals(listOf(100L, 300L, 140L), steps.take(3).map { it.delayMs })
        assertEquals(60L to 100L, steps[1].durationMs to steps[2].durationMs)
        assertEquals(200f to 400f, steps[2].endX to steps[2].endY)
        assertEquals(2, shadowOf(svc).gesturesDispatched.size)
        assertEquals(listOf(GLOBAL_ACTION_BACK), shadowOf(svc).globalActionsPerformed)
        assertTrue(svc.windows().isEmpty())
        val editor = shadowOf(app as Application).nextStartedActivity
        assertEquals(EditorActivity::class.java.name to "m1", editor.component!!.className to editor.getStringExtra("id"))
    }

    @Test fun playRunsEveryPassWithScaledWaitsThenEnds() {
        val m = Macro(
            "p", "Play", listOf(Step.tap(10f, 20f, holdMs = 100, delayMs = 1000), Step(StepType.HOME, 400)),
            repeat = 2, speed = 2f, startDelayMs = 500,
        )
        val svc = connect()
        svc.play(m)
        assertEquals(2, svc.windows().size)
        fun gestures() = shadowOf(svc).gesturesDispatched
        idle(999)
        assertTrue(gestures().isEmpty())
        idle(1)
        val stroke = gestures().single().description().getStroke(0)
        assertEquals(50L, stroke.duration)
        val start = RectF().also { stroke.path.computeBounds(it, true) }
        assertEquals(10f to 20f, start.left to start.top)
        gestures()[0].callback().onCompleted(gestures()[0].description())
        idle(200)
        assertEquals(listOf(GLOBAL_ACTION_HOME), shadowOf(svc).globalActionsPerformed)
        idle(500)
        gestures()[1].callback().onCompleted(gestures()[1].description())
        idle(200)
        assertEquals(listOf(GLOBAL_ACTION_HOME, GLOBAL_ACTION_HOME), shadowOf(svc).globalActionsPerformed)
        assertTrue(svc.windows().isEmpty())
    }

    @Test fun stopEndsARunThatLoopsForever() {
        val svc = connect()
        svc.play(Macro("l", "Loop", listOf(Step(StepType.BACK, 100)), repeat = 0, startDelayMs = 0))
        idle(1000)
        svc.tap("■")
        val done = shadowOf(svc).globalActionsPerformed.size
        assertTrue(done >= 5)
        idle(1000)
        assertEquals(done, shadowOf(svc).globalActionsPerformed.size)
        assertTrue(svc.windows().isEmpty())
    }

    @Test fun pickHandsOneTapBackWithoutPassingItOn() {
        val svc = connect()
        var got: Pair<Float, Float>? = null
        svc.pick { x, y -> got = x to y }
        val layer = svc.windows().single()
        val t = SystemClock.uptimeMillis()
        layer.touch(MotionEvent.ACTION_DOWN, 30f, 40f, t, t)
        layer.touch(MotionEvent.ACTION_UP, 30f, 40f, t, t + 50)
        assertEquals(30f to 40f, got)
        assertTrue(svc.windows().isEmpty())
        assertTrue(shadowOf(svc).gesturesDispatched.isEmpty())
    }
}
