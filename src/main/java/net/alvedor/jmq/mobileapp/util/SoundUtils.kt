/*
 * Loads one audio asset into a new SoundPool and plays it once the pool reports loading finished,
 * only on the first call.
 */
package net.alvedor.jmq.mobileapp.util

import android.content.Context
import android.media.SoundPool
import android.util.Log
import java.io.IOException

object SoundUtils {
        private var isInit:Boolean = false;
        @Throws(IOException::class)
        fun init(context: Context) {
            // Later calls return at once; the flag is set before loading, so a failed openFd is
            // not retried.
            if (isInit) {
                return
            } else {
                isInit = true
            }
            val sp = SoundPool.Builder().build()
            val load = context.getAssets().openFd("test.mp4").use { sp.load(it, 1) }
            Log.i("load init", "")
            // Play the sample once loading has finished
            sp.setOnLoadCompleteListener { soundPool: SoundPool?, sampleId: Int, status: Int ->
                Log.i("load com", status.toString())
                // Plays the ID returned by load at full volume, no loop, normal rate, whatever
                // status reports.
                sp.play(load, 1f, 1f, 1, 0, 1f)
            }
        }
    }
