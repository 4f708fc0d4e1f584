/*
 * Declares AppManager as a singleton object that has no members.
 */
package net.alvedor.jmq.mobileapp.manager

object AppManager {
}
