/*
 * Releases a MediaPlayer as soon as it finishes playing; a released player cannot be used again.
 */
package tw.com.eltador.remote.views.remote

import android.media.MediaPlayer

internal object ReleaseOnCompletionListener : MediaPlayer.OnCompletionListener {
    override fun onCompletion(mediaPlayer: MediaPlayer) {
        mediaPlayer.release()
    }
}
