/*
 * Defines connection and message callbacks; both default to no-ops, so implementers override only
 * what they need.
 */
package net.alvedor.jmq.mobileapp.manager

import net.alvedor.jmq.mobileapp.ReceiveMessage

interface ImEventListener {
    fun onConnectSuccess() {}

    fun onReceiveMessage(message: ReceiveMessage) {}
}
