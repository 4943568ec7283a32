/*
 * Info listener that returns false for every info event, leaving it unhandled.
 */
package com.lanmezo.universal.internal.view;

import android.media.MediaPlayer;

public class NoOpInfoListener implements MediaPlayer.OnInfoListener {
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        return false;
    }
}
