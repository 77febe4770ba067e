package de.bralevel.dashface.features.handshake

/**
 * Called by HandshakeTask on the main thread. handshakeResult is null when the handshake failed.
 */
fun interface IHandshakeCallback {
    fun onHandshakeTaskCompleted(resultOK: Boolean, handshakeResult: HandshakeResult?)
}
