/*
 * Shared helpers for the Robolectric tests: a MacroStore on the application context, binding
 * MacroService, listing its overlay windows, walking view trees, and pressing dialog, popup and
 * bar controls. The pressing helpers idle the main looper after each click so posted work finishes
 * before the test asserts.
 */
package tech.ellavan.tapmacro

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers

val app: Context get() = RuntimeEnvironment.getApplication()
/**
 * Each read builds a new MacroStore on the application context, so a test reads back what another
 * instance saved.
 */
val store get() = MacroStore(app)

/** Binds the service as Android does once the user switches it on. */
fun connect(): MacroService = Robolectric.setupService(MacroService::class.java)
    .also { ReflectionHelpers.callInstanceMethod<Unit>(it, "onServiceConnected") }

/** The service's windows on screen: the bar first, then its layers. */
fun MacroService.windows(): List<View> =
    Shadow.extract<ShadowWindowManagerImpl>(getSystemService(Context.WINDOW_SERVICE)).views
        .filter { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY }

/**
 * Builds a MotionEvent with meta state 0; down is the gesture's start time, and at is the time of
 * this event.
 */
fun View.touch(action: Int, x: Float, y: Float, down: Long, at: Long) =
    dispatchTouchEvent(MotionEvent.obtain(down, at, action, x, y, 0))

/**
 * Lists the view and all its descendants depth-first, parent before children.
 */
fun View.tree(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())

/** Presses the bar's button that shows [symbol]. */
fun MacroService.tap(symbol: String) {
    // Searches every overlay window for the first TextView showing the symbol; first throws if
    // none matches.
    windows().flatMap { it.tree() }.first { it is TextView && it.text == symbol }.performClick()
    ShadowLooper.idleMainLooper()
}

/**
 * The cast fails if the latest dialog is not an AppCompat AlertDialog.
 */
fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

fun Dialog.ok() {
    (this as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    ShadowLooper.idleMainLooper()
}

/** Picks the item titled [title] in the latest popup menu. */
fun popup(title: String) {
    val p: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
    val item = (0 until p.menu.size()).map { p.menu.getItem(it) }.first { it.title == title }
    // Calls the listener the shadow captured, since a Robolectric popup gets no real clicks; the
    // title must match exactly.
    Shadow.extract<ShadowPopupMenu>(p).onMenuItemClickListener.onMenuItemClick(item)
    ShadowLooper.idleMainLooper()
}
