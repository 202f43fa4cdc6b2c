/*
 * Lists the step kinds. Each kind has a stored key and a display label, and of() maps a key back
 * to its kind.
 */
package tech.ellavan.tapmacro

/* The kinds of step a macro is made of. key is the string that of() looks up;
   an unknown key falls back to WAIT. */
enum class StepType(val key: String, val label: String) {
    TAP("tap", "Tap"),
    SWIPE("swipe", "Swipe"),
    WAIT("wait", "Wait"),
    BACK("back", "Back button"),
    HOME("home", "Home button"),
    RECENTS("recents", "Recent apps"),
    NOTIFICATIONS("notifications", "Notification shade");

    /**
     * Only TAP and SWIPE carry coordinates; the other kinds are a pause or a system button.
     */
    val isGesture get() = this == TAP || this == SWIPE

    companion object {
        fun of(key: String) = entries.firstOrNull { it.key == key } ?: WAIT
    }
}
