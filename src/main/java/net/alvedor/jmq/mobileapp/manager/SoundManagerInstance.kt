/*
 * Preloads the given sound files into one SoundPool and plays them later by path.
 */
package net.alvedor.jmq.mobileapp.manager

import android.content.Context
import android.media.AudioManager
import android.media.SoundPool
import android.util.Log

class SoundManagerInstance(val context:Context,private val files:List<String>): SoundPool.OnLoadCompleteListener {
    private val audioManager:AudioManager= context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val soundPool: SoundPool = SoundPool.Builder().build()

    init {
        soundPool.setOnLoadCompleteListener(this)
    }

    /**
     * Must stay above the loading init block, because initializers run in textual order and the
     * map would still be null when loads start.
     */
    private val map=HashMap<String,Int>()

    init {
        files.forEach {
            map[it] = soundPool.load(it, 1)
        }
    }

    override fun onLoadComplete(soundPool: SoundPool, sampleId: Int, status: Int) {

    }

    /**
     * Unknown paths are ignored. Loads finish asynchronously and nothing here waits for them, so
     * an early call may stay silent.
     */
    fun play(filePath:String) {
        Log.i("play find", filePath)
        if (map.containsKey(filePath)) {
            Log.i("play", filePath)
            soundPool.play(map[filePath]!!, 1f, 1f, 1, 0, 1f)
        }
    }
}
