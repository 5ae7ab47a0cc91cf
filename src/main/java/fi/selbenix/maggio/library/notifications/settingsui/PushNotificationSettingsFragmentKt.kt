/*
 * Checks whether a touch, in raw screen coordinates, falls inside a view's on-screen bounds.
 */
@file:JvmName("PushNotificationSettingsFragmentKt")

package fi.selbenix.maggio.library.notifications.settingsui

import android.view.MotionEvent
import android.view.View

private fun isViewContains(view: View, rx: Int, ry: Int): Boolean {
    val viewLocation = IntArray(2)
    view.getLocationOnScreen(viewLocation)
    val x = viewLocation[0]
    val y = viewLocation[1]

    // The edges count as inside. Example: a view at x=100 with width 50 accepts rx from 100
    // through 150.
    return rx >= x && rx <= x + view.width && ry >= y && ry <= y + view.height
}

private fun containsEvent(view: View, event: MotionEvent): Boolean {
    // Raw coordinates are screen-based like getLocationOnScreen, and toInt drops the fractions.
    val x = event.rawX.toInt()
    val y = event.rawY.toInt()

    return isViewContains(view, x, y)
}
