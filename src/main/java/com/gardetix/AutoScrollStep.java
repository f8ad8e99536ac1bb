/*
 * Advances the viewer's auto-scroll by one pixel per call, on the UI thread where AutoScrollTask
 * posts it. When auto-scroll is off, or the content bottom is reached, it cancels and clears the
 * activity's shared refreshTimer. At the bottom it also runs the stop action, then the next-song
 * action if pass-song is enabled and the current edition's list has a later song.
 */
package com.gardetix;

import app.cifras.Edition;
import app.util.SettingsStore;

import com.gardetix.modelo.AppEdition;

class AutoScrollStep implements Runnable {
    final AutoScrollTask task;

    AutoScrollStep(AutoScrollTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        try{
            if(!task.activity.autoScroll){
                // Several steps can be queued before the timer is cleared, so each step checks
                // refreshTimer for null before cancelling it.
                if(task.activity.refreshTimer != null){
                    task.activity.refreshTimer.cancel();
                    task.activity.refreshTimer.purge();
                }
                task.activity.refreshTimer = null;
            }else{
                int tela = task.activity.scrollView.getHeight();
                int viewHeight = task.activity.scrollView.getChildAt(0).getMeasuredHeight();
                int pos = task.activity.scrollView.getScrollY();
                // The maximum scroll is content height minus viewport height: with 2000 px of
                // content in an 800 px view, it scrolls until scrollY reaches 1200.
                if (pos < viewHeight - tela) {
                    task.activity.scrollView.scrollBy(0, 1);
                }else{
                    // End of the content reached: stop scrolling and optionally move to the next song
                    if(task.activity.refreshTimer != null){
                        task.activity.refreshTimer.cancel();
                        task.activity.refreshTimer.purge();
                    }
                    task.activity.refreshTimer = null;
                    // This already runs on the UI thread, so runOnUiThread executes the action at
                    // once, and the stop action finishes before the next-song action starts.
                    task.activity.runOnUiThread(task.stopAction);

                    if(AppEdition.getInstance2().getEdition() == Edition.FULL){
                        // It only advances when a later song exists: with 5 songs, index 3 moves
                        // on and index 4 stops.
                        if (task.activity.fullSongs != null && task.activity.songIndex < (task.activity.fullSongs.size() - 1)) {
                            if(SettingsStore.isEnablePassSong(task.activity.activity)) {
                                task.activity.runOnUiThread(task.nextSongAction);
                            }
                        }
                    }else if(AppEdition.getInstance2().getEdition() == Edition.LIGHT){
                        if (task.activity.lightSongs != null && task.activity.songIndex < (task.activity.lightSongs.size() - 1)) {
                            if(SettingsStore.isEnablePassSong(task.activity.activity)) {
                                task.activity.runOnUiThread(task.nextSongAction);
                            }
                        }
                    }
                }
            }
        }catch(Exception e){
            task.activity.logger.error(e.getMessage(), e);
        }
    }
}
