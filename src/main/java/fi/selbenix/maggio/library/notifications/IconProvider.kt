/*
 * Turns the app's own icon into a bitmap for use as a large notification icon.
 */
package fi.selbenix.maggio.library.notifications

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import fi.selbenix.common.tryCatch

fun largeNotificationIcon(context: Context): Bitmap? {
    val appIcon = context.packageManager.getApplicationIcon(context.packageName)
    // A BitmapDrawable's bitmap is returned directly; any other drawable is drawn into a new
    // ARGB_8888 bitmap of its intrinsic size, all inside tryCatch, whose nullable result is
    // returned.
    return tryCatch {
        when (appIcon) {
            is BitmapDrawable -> appIcon.bitmap
            else -> appIcon.bitmapFromDrawable()
        }
    }
}

private fun Drawable.bitmapFromDrawable(): Bitmap {
    val bitmap = Bitmap.createBitmap(
        this.intrinsicWidth,
        this.intrinsicHeight,
        Bitmap.Config.ARGB_8888
    )
    val canvas = Canvas(bitmap)
    // A drawable draws only within its bounds, so they are set to cover the whole canvas before
    // drawing.
    this.setBounds(0, 0, canvas.width, canvas.height)
    draw(canvas)

    return bitmap
}
