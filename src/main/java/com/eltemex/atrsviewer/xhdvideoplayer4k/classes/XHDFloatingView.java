/*
 * Runs a small video player in a draggable window on top of other apps, started and stopped as an
 * Android Service. onCreate inflates the window, adds it through WindowManager and wires the touch
 * handling. onStartCommand must follow it because it reads the view that onCreate built: it takes
 * the URL and start time from the intent, binds the views, builds an ExoPlayer and installs the
 * button, seek and volume listeners. While playing, a repeating Runnable moves the progress bar.
 * The back and close buttons write the position and watched percent into VideoDatabase before the
 * service stops. The "service" flag in SettingsStore is set on create and start and cleared on
 * destroy.
 */
package com.eltemex.atrsviewer.xhdvideoplayer4k.classes;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.videoplayer.shared.core.db.VideoDatabase;
import app.data.VideoItem;
import app.util.AppUtils;

import com.google.android.exoplayer2.ui.PlayerView;
import com.eltemex.atrsviewer.xhdvideoplayer4k.R;
import com.eltemex.atrsviewer.xhdvideoplayer4k.activity.XHDVdoPlayerActivity;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

/**
 * Floating player window shown over other apps. Every start command loads the URL from its intent
 * into a fresh player, releasing the earlier one, and back or close saves progress and stops the
 * service.
 */
public class XHDFloatingView extends Service {

    /**
     * Receives the progress rows that saveProgress inserts or updates.
     */
    private VideoDatabase videoDatabase;
    public AudioManager audioManager;
    /**
     * Used here only to write the "service" flag.
     */
    private SettingsStore settings;

    /**
     * Comes from the "video_url" extra; it supplies the title, the media URI and the key for
     * matching saved progress.
     */
    private String videoUrl;
    /**
     * Read from the "video_duration" extra and handed to player.seekTo, so it works as the
     * starting offset in milliseconds.
     */
    private long videoDuration;
    /**
     * Read from the "v_position" extra and passed back unchanged to the activity as
     * "video_position_service".
     */
    public int videoPosition;

    private int currentVolume;
    /**
     * Width of the compact window, used to shrink back after expansion; it is set in
     * onStartCommand and again by the one-shot layout listener.
     */
    public int videoWidth;

    private SeekBar volumeSeekBar;

    public RelativeLayout controlsLayout;
    public LinearLayout volumeLayout;
    public RelativeLayout rootContainer;

    private ImageView backButton;
    private ImageView screenSizeButton;
    public ImageView playButton;
    public ImageView pauseButton;
    private ImageView closeButton;

    private TextView titleText;
    public SeekBar progressSeekBar;
    private PlayerView playerView;

    public FrameLayout playerContainer;
    public View floatingView;
    /**
     * Starts false; the screen-size button flips it, and the tap handler uses it to decide whether
     * the volume row is toggled with the controls.
     */
    public boolean isExpanded;

    public WindowManager windowManager;
    public WindowManager.LayoutParams layoutParams;
    /**
     * Time of the last ACTION_DOWN, compared on ACTION_UP to tell a tap from a drag.
     */
    public long lastTapTime;

    /**
     * Reschedules itself every 1000 ms only while player.getPlayWhenReady() returns true. Once it returns false
     * the loop ends, and only STATE_READY in the player listener starts it again.
     */
    public Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            try {

                if (player != null) {

                    if (progressSeekBar != null && player.getPlayWhenReady()) {

                        // The position in milliseconds is cast to int to match the bar's integer
                        // range.
                        progressSeekBar.setProgress((int) player.getCurrentPosition());
                    }

                    if (player.getPlayWhenReady()) {

                        // The repeat is posted on the seek bar, so it runs on the UI thread that
                        // owns these views.
                        progressSeekBar.postDelayed(progressUpdater, 1000);
                    }
                }

            } catch (Exception e) {

                e.printStackTrace();
                AppUtils.showToast(getApplicationContext(), "Some Error Occurs");
            }
        }
    };

    /**
     * Set in setupPlayer before buildMediaSource uses it.
     */
    private DataSource.Factory dataSourceFactory;
    public SimpleExoPlayer player;
    private com.google.android.exoplayer2.trackselection.TrackSelector trackSelector;

    private MediaSource buildMediaSource(Uri uri) {

        // Progressive means a single media file read straight through the data source.
        return new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
    }

    private void setupVolumeControl() {

        try {

            volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    // The slider value is written directly as the music stream volume index, and
                    // the flags value 0 shows no system volume UI.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            // The slider is moved to the current volume only when that volume is above zero; at
            // zero it keeps its layout value.
            if (audioManager != null)
                currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

            if (currentVolume > 0)
                volumeSeekBar.setProgress(currentVolume);

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    private void readDisplayMetrics() {

        try {

            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            if (windowManager != null) {
                Display display = windowManager.getDefaultDisplay();
                display.getMetrics(displayMetrics);
            }

        } catch (Exception e) {

            e.printStackTrace();
            AppUtils.showToast(getApplicationContext(), "Some Error Occurs");
        }
    }

    private void setupWidthListener() {

        floatingView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {

                        // The listener removes itself on its first call, so it captures the width
                        // once per registration, and each start command registers a new one.
                        floatingView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        videoWidth = floatingView.getMeasuredWidth();

                    }

                });
    }

    private void hideControls() {

        controlsLayout.setVisibility(View.GONE);
    }

    private void setupClickListeners() {

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Play acts only when the player exists and is paused, then swaps the buttons so
                // pause is shown.
                if (player != null) if (!player.getPlayWhenReady()) {

                    player.setPlayWhenReady(true);
                    playButton.setVisibility(View.GONE);
                    pauseButton.setVisibility(View.VISIBLE);
                }
            }
        });

        screenSizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isExpanded) {

                    volumeLayout.setVisibility(View.GONE);

                    // Collapsing restores the saved compact width on the window, the player frame
                    // and the root container, so all three agree.
                    layoutParams.width = videoWidth;
                    windowManager.updateViewLayout(floatingView, layoutParams);

                    ViewGroup.LayoutParams pgParams = playerContainer.getLayoutParams();
                    pgParams.width = videoWidth;
                    playerContainer.setLayoutParams(pgParams);

                    ViewGroup.LayoutParams rcParams = rootContainer.getLayoutParams();
                    rcParams.width = videoWidth;
                    rootContainer.setLayoutParams(rcParams);

                    isExpanded = false;

                } else {

                    volumeLayout.setVisibility(View.VISIBLE);

                    // Expanding widens the window and both inner containers to fill the screen,
                    // and shows the volume row.
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    windowManager.updateViewLayout(floatingView, layoutParams);

                    ViewGroup.LayoutParams pgParams = playerContainer.getLayoutParams();
                    pgParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    playerContainer.setLayoutParams(pgParams);

                    ViewGroup.LayoutParams rcParams = rootContainer.getLayoutParams();
                    rcParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    rootContainer.setLayoutParams(rcParams);

                    isExpanded = true;
                }

            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("WrongConstant")
            @Override
            public void onClick(View v) {

                // Progress is saved first because stopSelf leads to onDestroy, which releases the
                // player whose position is read here.
                saveProgress();

                Intent playerIntent = new Intent(getApplicationContext(), XHDVdoPlayerActivity.class);
                playerIntent.putExtra("FROM", "popUp");
                playerIntent.putExtra("video_position_service", videoPosition);
                // A start from a Service context needs FLAG_ACTIVITY_NEW_TASK, as there is no
                // activity task to join.
                playerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(playerIntent);

                stopSelf();
            }
        });

        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Mirrors the play button: it acts only while playing and swaps the buttons back.
                if (player != null && player.getPlayWhenReady()) {

                    player.setPlayWhenReady(false);
                    playButton.setVisibility(View.VISIBLE);
                    pauseButton.setVisibility(View.GONE);
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same order as the back button, save then stop, but without opening the activity.
                saveProgress();
                stopSelf();
            }
        });
    }

    @SuppressLint("WrongConstant")
    private void initServices() {

        // Called from onCreate before anything writes to settings.
        videoDatabase = new VideoDatabase(getApplicationContext());
        settings = new SettingsStore(getApplicationContext());

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    private void setupPlayer() {

        try {

            // A later start request replaces the player that an earlier one made.
            releasePlayer();

            // The title shown is the last path segment of the URL.
            titleText.setText(new File(videoUrl).getName());

            trackSelector = new DefaultTrackSelector(new com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory());

            // The second argument is the app name part of the HTTP user agent string.
            dataSourceFactory = new DefaultDataSourceFactory(
                    getApplicationContext(), Util.getUserAgent(getApplicationContext(), "SongShakes"));

            Uri videoUri = Uri.parse(videoUrl);

            player = new SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).build();
            playerView.setPlayer(player);

            MediaSource videoSource = buildMediaSource(videoUri);
            boolean haveStartPosition = false;

            // With haveStartPosition false, resetPosition is true, so preparing starts at zero and
            // the seekTo on the next line then moves to the requested offset.
            player.prepare(videoSource, !haveStartPosition, false);
            player.seekTo(videoDuration);

            // Playback starts by itself as soon as the player is ready.
            player.setPlayWhenReady(true);

            // Listeners are attached only after the new player exists, because addListener needs
            // it.
            setupPlayerListeners();

        } catch (Exception e) {

            e.printStackTrace();
            AppUtils.showToast(getApplicationContext(), "some error Occurs");
        }
    }

    private void setupPlayerListeners() {

        try {

            if (player != null) {

                player.addListener(new Player.EventListener() {
                    @Override
                    public void onSeekProcessed() {

                    }

                    @Override
                    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

                    }

                    @Override
                    public void onTracksChanged(com.google.android.exoplayer2.source.TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                        // Any track change hides the play button, which fits the auto-start set
                        // above.
                        playButton.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingChanged(boolean isLoading) {

                    }

                    @Override
                    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

                        // Idle and buffering, and any other value, do nothing.
                        switch (playbackState) {
                            case Player.STATE_IDLE:
                            case Player.STATE_BUFFERING:

                                break;

                            case Player.STATE_READY:

                                // The bar's maximum is taken from player.getDuration() cast to int. The same
                                // units are fed back through player.seekTo(long) when the user drags.
                                progressSeekBar.setMax((int) player.getDuration());
                                // Each time the player reaches READY, the updater is queued to run
                                // after one second.
                                progressSeekBar.postDelayed(progressUpdater, 1000);

                                break;

                            case Player.STATE_ENDED:

                                // Moves to the default position of window 0; playWhenReady stays
                                // unchanged, so a video that ended while playing starts again from
                                // the beginning.
                                if (player != null) player.seekTo(0, C.TIME_UNSET);

                                break;
                        }
                    }

                    @Override
                    public void onRepeatModeChanged(int repeatMode) {

                    }

                    @Override
                    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

                    }

                    @Override
                    public void onPositionDiscontinuity(int reason) {

                    }

                    @Override
                    public void onPlayerError(com.google.android.exoplayer2.ExoPlaybackException error) {

                    }

                    @Override
                    public void onPlaybackParametersChanged(PlaybackParameters playbackParams) {

                    }
                });
            }

            progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    // Only drags by the user seek, so the updater's own setProgress calls do not
                    // feed back into the player.
                    if (fromUser) {

                        if (player != null) player.seekTo(progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

        } catch (Exception e) {

            e.printStackTrace();
            AppUtils.showToast(getApplicationContext(), "Some Error Occurs");
        }
    }

    private void releasePlayer() {

        if (player != null) {

            player.release();
            // Nulling the reference makes the null checks in the listeners and the updater skip
            // this player.
            this.player = null;
            trackSelector = null;
        }
    }

    // Watched share of the video in percent, computed on whole seconds.
    public static int calculatePercent(long currentPosition, long duration) {

        Double percent = 0.0;

        // Both values are cut to whole seconds before dividing; for example 45,500 ms of 120,000
        // ms gives 45 / 120 × 100 = 37.5, which intValue truncates to 37.
        percent = (double) (int) (currentPosition / 1000) / (int) (duration / 1000) * 100;

        return percent.intValue();
    }

    public boolean isControlsVisible() {

        // Only VISIBLE counts as shown, so an INVISIBLE layout is treated as hidden.
        return controlsLayout.getVisibility() != View.GONE && controlsLayout.getVisibility() == View.VISIBLE;
    }

    public void saveProgress() {

        // Uses this service's URL and player, so it must run before releasePlayer clears the
        // player.
        saveProgress(getApplicationContext(), videoDatabase, videoUrl, player);
    }

    /**
     * Updates the first stored item whose URL contains videoUrl as a substring, or inserts a new
     * row when none matches. If player is null, this ends in the catch and nothing is written.
     * The full-screen player saves its progress through this too.
     */
    public static void saveProgress(Context context, VideoDatabase videoDatabase, String videoUrl, Player player) {

        try {

            VideoItem item;
            boolean found = false;

            // Computed once from the same player reading that is then stored as the position.
            int percent = calculatePercent(player.getCurrentPosition(), player.getDuration());

            // A fresh item is filled with only the URL, position and percent, and updateItem
            // receives that item.
            item = new VideoItem();

            List<VideoItem> itemList = videoDatabase.getAllItems();

            for (VideoItem videoItem : itemList) {

                if (videoItem.getUrl() != null && videoItem.getUrl().contains(videoUrl)) {

                    found = true;

                    item.setUrl(videoUrl);
                    item.setPosition(player.getCurrentPosition());
                    item.setPercent(percent);

                    break;
                }
            }

            if (found) {

                videoDatabase.updateItem(item);

            } else {

                // No matching row was found, so a new one is inserted with the same three values.
                videoDatabase.saveItem(videoUrl, player.getCurrentPosition(), percent);
            }

        } catch (Exception e) {

            e.printStackTrace();
            AppUtils.showToast(context, "Some error Occurs");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {

        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {

            initServices();
            readDisplayMetrics();

            // The flag is raised here and again in onStartCommand, and cleared in onDestroy.
            settings.setService(true);

            // Inflated with a null parent, so its size comes from the WindowManager params set
            // below.
            floatingView = LayoutInflater.from(this).inflate(R.layout.xhdfloating_service_,null);

            // Versions before O use TYPE_PHONE, while O and later require TYPE_APPLICATION_OVERLAY
            // for windows drawn over other apps; FLAG_NOT_FOCUSABLE lets key input reach the app
            // underneath.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                layoutParams = new WindowManager.LayoutParams(WRAP_CONTENT, WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_PHONE,
                        FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            else
                layoutParams = new WindowManager.LayoutParams(WRAP_CONTENT, WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

            // With top-left gravity, x and y are pixel offsets from the screen's top-left corner,
            // so the window starts 100 px down.
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.x = 0;
            layoutParams.y = 100;

            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            if (windowManager != null) windowManager.addView(floatingView, layoutParams);

            // A short tap toggles the controls, a drag moves the floating window.
            floatingView.findViewById(R.id.root_container).setOnTouchListener(new View.OnTouchListener() {
                // Down and up closer together than this in milliseconds count as a tap.
                private static final long MAX_SHORT_CLICK_TIME = 150L;
                private float touchStartX;
                private float touchStartY;
                private int startParamX;
                private int startParamY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:

                            lastTapTime = Calendar.getInstance().getTimeInMillis();

                            // The window and finger positions at touch-down are the base from
                            // which each move is measured.
                            startParamX = layoutParams.x;
                            startParamY = layoutParams.y;

                            touchStartX = event.getRawX();
                            touchStartY = event.getRawY();

                            return true;

                        case MotionEvent.ACTION_UP:

                            float x = event.getRawX();
                            float y = event.getRawY();

                            // A tap is judged by time alone, not distance: down at 1,000 ms and up
                            // at 1,120 ms gives 120 < 150, which toggles the controls even if the
                            // finger moved.
                            if (Calendar.getInstance().getTimeInMillis() - lastTapTime < MAX_SHORT_CLICK_TIME) {

                                if (isControlsVisible()) {

                                    controlsLayout.setVisibility(View.GONE);
                                    if (isExpanded) volumeLayout.setVisibility(View.GONE);

                                } else {

                                    controlsLayout.setVisibility(View.VISIBLE);
                                    if (isExpanded) volumeLayout.setVisibility(View.VISIBLE);
                                }
                            }

                            return true;

                        case MotionEvent.ACTION_MOVE:

                            // The window follows the finger's raw screen offset; for example
                            // startParamX 0, touchStartX 300 and rawX 360 give x = 60.
                            layoutParams.x = startParamX + ((int) (event.getRawX() - touchStartX));
                            layoutParams.y = startParamY + ((int) (event.getRawY() - touchStartY));

                            windowManager.updateViewLayout(floatingView, layoutParams);

                            return true;
                    }

                    // Other actions, such as cancel, are not consumed.
                    return false;
                }
            });

        } catch (Exception e) {

            e.printStackTrace();
            AppUtils.showToast(getApplicationContext(), "Some error occurs");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {

            settings.setService(false);

            // Removing the window before releasing the player takes the overlay off the screen
            // even if the release step throws.
            if (floatingView != null) windowManager.removeView(floatingView);

            releasePlayer();

        } catch (Exception e) {

            e.printStackTrace();
            AppUtils.showToast(getApplicationContext(), "Some Error Occurs");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        setupWidthListener();
        // Read at once, this can still be 0 before the first layout pass; the listener registered
        // above then stores the measured width.
        videoWidth = floatingView.getMeasuredWidth();

        settings.setService(true);

        // Without extras, the URL, offset and position keep their values from an earlier start, or
        // their defaults on the first one.
        if (intent != null) if (intent.getExtras() != null) {

            videoUrl = intent.getStringExtra("video_url");
            videoDuration = intent.getLongExtra("video_duration", 0L);
            videoPosition = intent.getIntExtra("v_position", 0);
        }

        // All view lookups must come before setupPlayer, which writes to titleText and playerView.
        playerContainer = (FrameLayout) floatingView.findViewById(R.id.fl_floating);
        playerView = (PlayerView) floatingView.findViewById(R.id.exo_popUp_playerView);
        controlsLayout = (RelativeLayout) floatingView.findViewById(R.id.rl_control_popUp);
        rootContainer = (RelativeLayout) floatingView.findViewById(R.id.root_container);
        backButton = (ImageView) floatingView.findViewById(R.id.img_backToActivity_popUp);
        screenSizeButton = (ImageView) floatingView.findViewById(R.id.img_screenSize_popUp);
        playButton = (ImageView) floatingView.findViewById(R.id.img_play_popUp);
        pauseButton = (ImageView) floatingView.findViewById(R.id.img_pause_popUp);
        closeButton = (ImageView) floatingView.findViewById(R.id.img_close_popUp);
        titleText = (TextView) floatingView.findViewById(R.id.tv_floating_name);
        progressSeekBar = (SeekBar) floatingView.findViewById(R.id.seek_popUp);
        volumeSeekBar = (SeekBar) floatingView.findViewById(R.id.seek_volume_popUp);
        volumeLayout = (LinearLayout) floatingView.findViewById(R.id.ll_volume_seek);

        setupVolumeControl();

        setupPlayer();

        setupClickListeners();

        // The controls start hidden, and a short tap on the window shows them.
        hideControls();

        // START_NOT_STICKY means the system will not recreate the service after killing it, so
        // playback resumes only through a new start request.
        return START_NOT_STICKY;
    }

}
