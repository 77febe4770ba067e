/*
 * Counts down in one-second ticks, showing the seconds left plus the message in the wait dialog.
 */
package de.bralevel.dashface.scripting

import android.os.CountDownTimer

class WaitAlertCountDownTimer(
    private val jsbi: JSBaseInterface,
    private val message: String,
    millisInFuture: Long
) : CountDownTimer(millisInFuture, 1000) {
    override fun onTick(millisUntilFinished: Long) {
        // Integer division floors the value, so 2999 ms shows 2.
        jsbi.waitDialog!!.setMessage((millisUntilFinished / 1000).toString() + " " + message)
    }

    override fun onFinish() {}
}
