/*
 * Empty activity that adds nothing to the base Activity.
 */
package net.alvedor.jmq.mobileapp.activity

import android.app.Activity

class NoPayActivity:Activity() {
}
