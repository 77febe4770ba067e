/*
 * Resumes a suspended coroutine with the identifier of the clicked dialog button.
 */
package de.bralevel.dashface

import android.content.DialogInterface
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

private class BiometricAlertClickListener1(private val continuation: Continuation<Int>) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // A continuation may be resumed only once. A second resume throws IllegalStateException.
        continuation.resume(which)
    }
}
