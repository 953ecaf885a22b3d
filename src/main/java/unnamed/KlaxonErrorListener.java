/*
 * Logs a playback error and stops the player; returning true marks the error handled, so no
 * completion callback follows.
 */
package unnamed;

import android.media.MediaPlayer;
import android.util.Log;

public final class KlaxonErrorListener implements MediaPlayer.OnErrorListener {

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Log.e("com.pritanor.pips.klaxon", "Error occurred while playing audio.");
        mediaPlayer.stop();
        return true;
    }
}
