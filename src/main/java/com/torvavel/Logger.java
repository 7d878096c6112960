/*
 * Static debug helpers wrapping Android logging and an alert tone, all gated by the DEBUG
 * constant; while it is false every method does nothing.
 */
package com.torvavel;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.Log;

public class Logger {
    /**
     * Being constant false, every method below is a no-op; setting it true turns all of them on at
     * once.
     */
    private static final boolean DEBUG = false;

    private static final String STAR = "*";

    /**
     * Twenty-one asterisks, used as both tag and message of the separator line.
     */
    private static final String STARS = STAR +
            STAR +
            STAR +
            STAR +
            STAR +
            STAR +
            STAR +
            STAR +
            STAR +
            STAR +
            STAR +
            STAR +
            STAR +
            STAR +
            STAR +
            STAR +
            STAR +
            STAR +
            STAR +
            STAR +
            STAR;

    public static void debugLine() {
        if(DEBUG) {
            Log.d(STARS, STARS);
        }
    }

    public static void debug(String tag, String msg) {
        if (DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void error(String tag, String msg) {
        if(DEBUG) {
            Log.e(tag, msg);
        }
    }

    /**
     * Plays a 300 ms guard tone on the alarm stream at full volume.
     */
    public static void beep() {
        if (DEBUG) {
            ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
            toneG.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 300);
        }
    }
}
