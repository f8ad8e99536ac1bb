/*
 * Shows a draggable overlay window that plays a YouTube video on top of other apps. The service
 * registers with MessageBus when it is constructed and unregisters in onDestroy. onCreate inflates
 * the window, adds it and wires the close button and the drag handling. Each start command then
 * stores the video id from the intent action and the play flag and calls setupPlayer, which
 * announces the player view, initializes the player and, once it is ready, loads the video and
 * links the seek bar to the video's duration. An external video_fechar event or the close button
 * stops the service.
 */
package com.gardetix.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.gardetix.modelo.MessageBus;
import com.gardetix.modelo.MethodCallSpec;
import com.cydetro.R;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.customui.DefaultPlayerUiController;

import app.cifras.AppEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

public class FloatingViewYoutubeService extends Service implements View.OnClickListener, Observer {

    /**
     * Obtained in onCreate; the drag listener and onDestroy both rely on it to move and remove the
     * overlay.
     */
    private WindowManager windowManager;
    private View floatingView;

    private YouTubePlayerView playerView;
    /**
     * The intent action, passed to loadVideo as the video id.
     */
    private String action;
    /**
     * Taken from the "play" extra, false when absent; it decides between play and pause once the
     * video is loaded.
     */
    private Boolean autoPlay;

    /**
     * Set only after the duration is reported, so the seek bar listener has a player to call.
     */
    private YouTubePlayer youTubePlayer;
    private SeekBar seekBar;

    protected final Logger logger = Logger.getLogger(FloatingViewYoutubeService.class);

    /**
     * Registration happens at construction, before onCreate, and is undone in onDestroy.
     */
    public FloatingViewYoutubeService() {
        MessageBus.getInstance().addObserver(this);
    }

    @Override
    public IBinder onBind(Intent intent) {

        // Binding is not supported; the service runs only through start commands.
        return null;
    }

    @Override
    public void onClick(View view) {
        try {
            // Stopping leads to onDestroy, which releases the player and removes the overlay
            // window.
            if (view.getId() == R.id.buttonClose) {
                stopSelf();
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            floatingView = LayoutInflater.from(this).inflate(R.layout.layout_youtube_floating, null);

            int LAYOUT_FLAG;
            // Android O and later require TYPE_APPLICATION_OVERLAY for overlay windows; older
            // versions use TYPE_PHONE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
            }

            // FLAG_NOT_FOCUSABLE keeps key focus away from the overlay, so the app underneath
            // still receives input outside it.
            final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    LAYOUT_FLAG,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);

            DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();

            floatingView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int floatingWidth = floatingView.getWidth();
            int floatingHeight = floatingView.getHeight();

            // The window is placed about the screen centre. For a 1080x1920 screen, x = 540 - 200
            // = 340 and y = 960 - 300 = 660.
            layoutParams.x = (metrics.widthPixels / 2) - 200;
            layoutParams.y = (metrics.heightPixels / 2) - 300;

            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            // If adding the window throws, the catch below logs the error and stops the service.
            windowManager.addView(floatingView, layoutParams);

            floatingView.findViewById(R.id.buttonClose).setOnClickListener(this);

            seekBar = floatingView.findViewById(R.id.seekBarVideo);

            // The listener captures the final layoutParams and changes its x and y in place, so
            // every drag step builds on the current position.
            floatingView.findViewById(R.id.relativeLayoutParent).setOnTouchListener(new View.OnTouchListener() {
                private int initialX;
                private int initialY;
                private float initialTouchX;
                private float initialTouchY;

                @Override
                public boolean onTouch(View view, MotionEvent event) {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            //stores the initial position of the window when the layout is touched
                            initialX = layoutParams.x;
                            initialY = layoutParams.y;

                            //stores the raw coordinates of the first touch
                            initialTouchX = event.getRawX();
                            initialTouchY = event.getRawY();
                            // Returning true on ACTION_DOWN claims the gesture, which lets the
                            // following MOVE events reach this listener.
                            return true;
                        case MotionEvent.ACTION_UP:
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            //need to update the WindowManager.LayoutParams when the layout position changes
                            layoutParams.x = initialX + (int) (event.getRawX() - initialTouchX);
                            layoutParams.y = initialY + (int) (event.getRawY() - initialTouchY);

                            windowManager.updateViewLayout(floatingView, layoutParams);
                            return true;
                    }
                    // Other actions are not consumed.
                    return false;
                }
            });
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // After a failed setup the service stops rather than running without a window.
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The closing event goes out while this service is still registered; its own update
        // ignores it because it reacts only to video_fechar.
        MessageBus.getInstance().notifyEvent(AppEvent.video_fechando);
        MessageBus.getInstance().deleteObserver(this);

        try {
            if (playerView != null) {
                // Releasing the player frees its resources before the window that holds it is
                // removed.
                playerView.release();
            }

            if (floatingView != null) {
                windowManager.removeView(floatingView);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent reaches onStartCommand when the system restarts a sticky service; with no
        // video to show, the service stops and asks not to be restarted.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        action = intent.getAction();
        autoPlay = intent.getBooleanExtra("play", false);

        // Runs on every start command that carries an intent, with the action and play flag just stored.
        setupPlayer();

        // The base Service returns START_STICKY, which is why the null-intent case above can
        // occur.
        return super.onStartCommand(intent, flags, startId);
    }

    public void setupPlayer() {
        try {
            playerView = floatingView.findViewById(R.id.youtube_player_view);
            // With automatic initialization off, the explicit initialize call below, with its
            // custom options, is the one that starts the player.
            playerView.setEnableAutomaticInitialization(false);

            List<Object> params = new ArrayList<>();
            params.add(playerView);

            // Observers receive the player view as the only element of the list.
            MessageBus.getInstance().notifyEventWithList(AppEvent.video_exibindo, params);

            // controls(0) hides the embedded player's own controls; the DefaultPlayerUiController
            // set up in onReady supplies the visible UI instead.
            com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions iFramePlayerOptions = new com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions.Builder()
                    .controls(0)
                    .build();

            final AbstractYouTubePlayerListener listener = new AbstractYouTubePlayerListener() {

                // sets up the player controls and loads the video given by the intent action
                @Override
                public void onReady(YouTubePlayer player) {

                    try {
                        DefaultPlayerUiController playerUiController = new DefaultPlayerUiController(playerView, player);
                        playerUiController.showMenuButton(false);
                        playerUiController.showYouTubeButton(false);
                        playerUiController.showFullscreenButton(false);
                        playerView.setCustomPlayerUi(playerUiController.getRootView());

                        // Loading starts at 0 seconds and begins playback, so pause is what stops
                        // it when autoPlay is false.
                        player.loadVideo(action, 0);
                        if (autoPlay) {
                            player.play();
                        } else {
                            player.pause();
                        }
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                        // On a failed setup, observers are told of the error before the service
                        // stops.
                        MessageBus.getInstance().notifyEvent(AppEvent.video_erro);
                        stopSelf();
                    }
                }

                // links the seek bar range to the reported duration
                @Override
                public void onVideoDuration(YouTubePlayer youTubePlayer, float duration) {
                    try {
                        super.onVideoDuration(youTubePlayer, duration);

                        // The player is kept on the service so the seek bar callback can reach it.
                        FloatingViewYoutubeService.this.youTubePlayer = youTubePlayer;

                        // The duration in seconds is truncated for the seek bar range; for
                        // example, 215.7 gives a maximum of 215, so each progress step is one
                        // second.
                        seekBar.setMax((int) duration);

                        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                                try {
                                    // seekTo runs on every progress change, because the fromUser
                                    // flag b is not checked.
                                    FloatingViewYoutubeService.this.youTubePlayer.seekTo(i);
                                } catch (Exception e) {
                                    logger.error(e.getMessage(), e);
                                }
                            }

                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }
            };

            // Initialization is asynchronous; onReady and onVideoDuration fire later through the
            // listener.
            playerView.initialize(listener, iFramePlayerOptions);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void update(Observable observable, Object object) {
        try {
            // A notification that is not a MethodCallSpec throws ClassCastException here, which is
            // logged. A null object throws only inside the instanceof branch, because the && stops
            // evaluation first.
            MethodCallSpec methodCall = (MethodCallSpec) object;

            if ((observable instanceof MessageBus) && (methodCall.getDirection() == AppEvent.video_fechar)) {
                stopSelf();
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }
}
