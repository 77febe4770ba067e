/*
 * Turns a dialog cancel into a result for a suspended coroutine by resuming it with
 * BUTTON_NEUTRAL.
 */
package de.bralevel.dashface

import android.content.DialogInterface
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

private class BiometricAlertCancelListener(private val continuation: Continuation<Int>) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface?) {
        continuation.resume(DialogInterface.BUTTON_NEUTRAL)
    }
}
