/*
 * Lambda overloads of Handler posting. The token lets callers remove the block later with
 * removeCallbacksAndMessages(token).
 */
package fi.selbenix.common.utils

import android.os.Handler

fun Handler.postAtTime(uptimeMillis: Long, token: Any, block: () -> Unit) {
    postAtTime(Runnable { block() }, token, uptimeMillis)
}

fun Handler.postDelayed(delayMillis: Long, block: () -> Unit) {
    postDelayed(Runnable { block() }, delayMillis)
}
