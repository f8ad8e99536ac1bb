/*
 * Timer callback that, on each tick, hands one AutoScrollStep to the activity's UI thread, because
 * view scrolling must not run on the Timer's background thread.
 */
package com.gardetix;

import java.util.TimerTask;

class AutoScrollTask extends TimerTask {
    final VisualizadorActivity activity;
    final Runnable stopAction;
    final Runnable nextSongAction;

    AutoScrollTask(VisualizadorActivity activity, Runnable stopAction, Runnable nextSongAction) {
        this.activity = activity;
        this.stopAction = stopAction;
        this.nextSongAction = nextSongAction;
    }

    @Override
    public void run() {
        AutoScrollStep step = new AutoScrollStep(this);
        activity.runOnUiThread(step);
    }
}
