/*
 * Plays one randomly picked raw sound from either a good list or a bad list, and keeps the most
 * recent MediaPlayer in lastPlayer. Each player registers this object for completion, error and
 * info callbacks. The completion and error callbacks release the player and clear lastPlayer, so a
 * new request only has to stop a player that is still playing. Players are created from
 * MainActivity.appContext, so an activity must have been created first.
 */
package com.cylatra.behave

import android.media.MediaPlayer
import android.util.Log
import java.io.IOException
import java.util.Random

object SoundManager: MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnCompletionListener {
    private var lastPlayer: MediaPlayer? = null

    private val GOOD_SOUNDS = intArrayOf(
        R.raw.cheer1,
        R.raw.cheer2,
        R.raw.cheer3,
        R.raw.yay1,
        R.raw.yay2,
        R.raw.yay3,
        R.raw.yay4,
        R.raw.yay5,
        R.raw.yay6
    )

    private val BAD_SOUNDS = intArrayOf(
        R.raw.aww1,
        R.raw.aww2,
        R.raw.boo1,
        R.raw.doh1,
        R.raw.doh2,
        R.raw.doh3,
        R.raw.doh4,
        R.raw.doh5,
        R.raw.doh6,
        R.raw.falling1,
        R.raw.falling2,
        R.raw.falling3,
    )

    private var random: Random = Random()

    @Throws(IOException::class)
    private fun playSound(sound: Int) {
        // MediaPlayer.create returns an already prepared player, or null on failure. With null,
        // every later call is skipped and nothing plays.
        lastPlayer = MediaPlayer.create(MainActivity.appContext, sound)
        lastPlayer?.setOnCompletionListener(this)

        lastPlayer?.setOnErrorListener(this)
        lastPlayer?.setOnInfoListener(this)

        // stop moves the player into the stopped state, from which prepare is required before
        // start will work. prepare can throw IOException, which playFrom catches.
        lastPlayer?.stop()
        lastPlayer?.prepare()
        lastPlayer?.start()
    }

    fun playGood() {
        playFrom(GOOD_SOUNDS)
    }

    fun playBad() {
        playFrom(BAD_SOUNDS)
    }

    /**
     * The previous player is stopped and released only while it is still playing; one that
     * finished was already released in onCompletion, and one that failed in onError.
     */
    private fun playFrom(soundArray: IntArray) {
        try {
            lastPlayer?.let {
                if (it.isPlaying) {
                    it.stop()
                    it.release()
                    lastPlayer = null
                }
            }

            // Picks a uniform index from 0 to size minus 1: one of 9 good sounds or 12 bad ones.
            val num = random.nextInt(soundArray.size)
            playSound(soundArray[num])
        } catch (e: Exception) {
            Log.e(javaClass.simpleName, "Error playing good sound", e)
        }
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not go on to call
     * onCompletion for this player.
     */
    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        Log.e(javaClass.simpleName, "MediaPlayer error [" + what.toString() + "] [" + extra.toString() + "]")
        mp?.release()
        lastPlayer = null
        return true
    }

    override fun onInfo(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        Log.e(javaClass.simpleName, "MediaPlayer warning [" + what.toString() + "] [" + extra.toString() + "]")
        return true
    }

    override fun onCompletion(mp: MediaPlayer?) {
        try {
            // Release the MediaPlayer resources
            mp?.release()
            lastPlayer = null
        } catch (e: Exception) {
            Log.e(javaClass.simpleName, "Error", e)
        }
    }
}
