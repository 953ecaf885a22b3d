package unnamed;

import android.content.Context;

/**
 * Static and null until OnAlarmReceiver assigns it the receiver's context.
 */
public abstract class AppContextHolder {

    /**
     * Throughout the processing we need a context to get resources from:
     * toast, media player.
     */
    public static Context appContext;
}
