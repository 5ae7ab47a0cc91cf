/*
 * Requests the current Firebase messaging token and passes the result to one of two callbacks: the
 * token to completion, or the exception to error after reporting it through Librarian.
 */
package fi.selbenix.maggio.library.notifications

import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import fi.selbenix.maggio.library.Librarian

class FirebaseTokenUpdater {
    /**
     * Holds the pending task until either listener fires, then it is set back to null.
     */
    private var instanceIdTask: Task<String>? = null

    fun updateToken(completion: (String) -> Unit, error: (Exception) -> Unit) {
        val task = FirebaseMessaging.getInstance().token

        task.addOnSuccessListener { token ->
            completion(token)
            instanceIdTask = null
        }

        task.addOnFailureListener { exception ->
            Librarian.reportError("Error getting Firebase ID", exception)
            error(exception)
            instanceIdTask = null
        }

        instanceIdTask = task
    }
}
