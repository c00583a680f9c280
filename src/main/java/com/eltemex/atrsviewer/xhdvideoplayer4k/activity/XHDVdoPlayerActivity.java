/*
 * Plays videoList with ExoPlayer, starting at videoPosition and showing the whole list as a
 * tappable queue. onCreate applies the stored orientation and brightness, picks the list from the
 * intent by its FROM extra, stores it in SettingsStore, then builds the player and calls
 * playVideo. playVideo looks up the held position in VideoDatabase and then seeks, starts over or
 * shows the resume dialog; the dialog's callbacks set the seek and resume play. onStop saves
 * progress and brightness. The pop-up button hands the current video to XHDFloatingView and closes
 * this screen.
 */
package com.eltemex.atrsviewer.xhdvideoplayer4k.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.eltemex.atrsviewer.xhdvideoplayer4k.R;
import com.eltemex.atrsviewer.xhdvideoplayer4k.classes.SettingsStore;
import com.eltemex.atrsviewer.xhdvideoplayer4k.classes.XHDFloatingView;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.videoplayer.shared.core.db.VideoDatabase;

import java.util.ArrayList;

import app.data.VideoItem;
import app.list.adapter.VideoRowAdapter;
import app.ui.callback.ItemClickListener;
import app.ui.settings.ResumeDialogFragment;
import app.util.AppUtils;

/**
 * Full-screen player of a list of videos, opened from both list screens and from the floating
 * player. Resume mode, orientation, brightness and auto play next follow what settings stored.
 */
public class XHDVdoPlayerActivity extends AppCompatActivity implements ResumeDialogFragment.OnClickedListener,
        ResumeDialogFragment.DismissListener, ItemClickListener {

    private SettingsStore settings;
    private VideoDatabase videoDatabase;
    public SimpleExoPlayer player;
    public ArrayList<VideoItem> videoList;
    /**
     * Index into videoList of the video now loaded; onStop and the pop-up button both read it.
     */
    public int videoPosition;
    // Position held in VideoDatabase for the video now playing, 0 when none.
    private long storedPosition;
    /**
     * State of the resume dialog's check box; it is reset each time the dialog is shown.
     */
    private boolean rememberChoice;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xhdactivity_vdo_player);

        settings = new SettingsStore(this);
        videoDatabase = new VideoDatabase(this);

        // "landscape" holds the screen sideways, "automatic" follows the sensor.
        setRequestedOrientation(settings.getOrientation().equals("landscape") ?
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        // An empty stored value means no brightness has been saved yet, so the window keeps its
        // default.
        if (settings.isRememberBrightness() && !settings.getLastBrightness().isEmpty()) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.screenBrightness = Float.parseFloat(settings.getLastBrightness());
            getWindow().setAttributes(params);
        }

        String from = getIntent().getStringExtra("FROM");
        if ("popUp".equals(from)) {
            // The floating player was started from here, so the list it belongs to is the stored one.
            videoList = settings.getVideoList();
            // Index into the stored list, sent back by the floating player.
            videoPosition = getIntent().getIntExtra("video_position_service", 0);
        } else if ("private_list".equals(from)) {
            videoList = (ArrayList<VideoItem>) getIntent().getSerializableExtra("video_list_private");
            videoPosition = getIntent().getIntExtra("video_position_private", 0);
            // The private list comes with its separator and header rows; its position counts
            // videos only.
            for (int i = videoList.size() - 1; i >= 0; i--) {
                if (videoList.get(i).getItemType() == 2 || videoList.get(i).getItemType() == 3) videoList.remove(i);
            }
        } else {
            videoList = (ArrayList<VideoItem>) getIntent().getSerializableExtra("video_list");
            videoPosition = getIntent().getIntExtra("video_position", 0);
        }
        // Stored so the floating player can return to this same list through the "popUp" branch.
        settings.setVideoList(videoList);

        RecyclerView queueView = findViewById(R.id.rv_queue_player);
        queueView.setLayoutManager(new LinearLayoutManager(this));
        VideoRowAdapter queueAdapter = new VideoRowAdapter(videoList, this);
        queueAdapter.setListener(this);
        queueView.setAdapter(queueAdapter);

        findViewById(R.id.img_popUp_player).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Below Android M no overlay permission is needed; from M on it must be granted
                // first.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(XHDVdoPlayerActivity.this)) {

                    Intent popUp = new Intent(XHDVdoPlayerActivity.this, XHDFloatingView.class);
                    popUp.putExtra("video_url", videoList.get(videoPosition).getPath());
                    // The current play position in milliseconds, so the floating player can
                    // continue from it.
                    popUp.putExtra("video_duration", player.getCurrentPosition());
                    popUp.putExtra("v_position", videoPosition);
                    startService(popUp);
                    // This screen closes, and its onStop still saves progress before the service
                    // takes over.
                    finish();

                } else {

                    // Opens the overlay permission screen for this app; the user has to tap the
                    // button again afterwards.
                    startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName())));
                }
            }
        });

        // The bar starts at the window's brightness and sets it as it moves.
        SeekBar brightnessSeekBar = findViewById(R.id.seek_brightness_player);
        // A window brightness of 0.5 shows as 50. The progress is set before the listener is
        // attached, so this line does not write the brightness back.
        brightnessSeekBar.setProgress(Math.round(getWindow().getAttributes().screenBrightness * 100));
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                WindowManager.LayoutParams params = getWindow().getAttributes();
                // Maps 0 to 100 on the bar to 0.0 to 1.0; for example, 75 gives 0.75.
                params.screenBrightness = progress / 100f;
                getWindow().setAttributes(params);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        player = new SimpleExoPlayer.Builder(this).build();
        ((PlayerView) findViewById(R.id.exo_playerView)).setPlayer(player);
        player.addListener(new Player.EventListener() {
            @Override
            public void onPlaybackStateChanged(int state) {

                // Moves on only when another video follows, so the last one stays ended. With 5
                // videos, position 4 does not advance.
                if (state == Player.STATE_ENDED && settings.isAutoPlayNext() && videoPosition < videoList.size() - 1)
                    playVideo(videoPosition + 1);
            }
        });

        // Starts the first video, at the index taken from the intent.
        playVideo(videoPosition);
    }

    /**
     * Plays the list's video at position, from where the resume mode says: "resume" from the held
     * position, "start" from 0, "Ask" asks when a position is held and waits for the answer.
     */
    private void playVideo(int position) {

        try {

            // Set first so that onStop and the dialog handlers refer to the new video, even if
            // loading below fails.
            videoPosition = position;
            String path = videoList.get(position).getPath();

            // The same match as XHDFloatingView.saveProgress: the first stored URL holding the path.
            storedPosition = 0;
            // storedPosition stays 0 when no stored row's URL contains the path.
            for (VideoItem item : videoDatabase.getAllItems()) {
                if (item.getUrl() != null && item.getUrl().contains(path)) {
                    storedPosition = item.getPosition();
                    break;
                }
            }

            player.setMediaSource(new ProgressiveMediaSource.Factory(new DefaultDataSourceFactory(this,
                    Util.getUserAgent(this, "SongShakes"))).createMediaSource(Uri.parse(path)));
            // Prepared before any seek or play-when-ready change below.
            player.prepare();

            String mode = settings.getResumeMode();
            // In resume mode the seek happens even when no position is held, landing at 0.
            if (mode.equalsIgnoreCase("resume")) player.seekTo(storedPosition);

            // With no held position, Ask behaves like start and plays at once.
            if (mode.equalsIgnoreCase("Ask") && storedPosition > 0) {

                // Playback stays paused until the dialog is dismissed.
                player.setPlayWhenReady(false);
                // Cleared so that a box ticked for an earlier video does not carry over.
                rememberChoice = false;
                ResumeDialogFragment dialog = new ResumeDialogFragment();
                Bundle args = new Bundle();
                args.putString("video_title", videoList.get(position).getName());
                dialog.setArguments(args);
                dialog.show(getSupportFragmentManager(), "resume_dialog");

            } else {

                player.setPlayWhenReady(true);
            }

        } catch (Exception e) {

            e.printStackTrace();
            AppUtils.showToast(this, "Some error Occurs");
        }
    }

    // The resume dialog's choices. The check box only marks the next choice as the new default.
    @Override
    public void onClicked(View view) {

        if (view.getId() == R.id.cb_resume_dialog) {

            rememberChoice = ((CheckBox) view).isChecked();

        } else if (view.getId() == R.id.tv_start_resume_dialog) {

            // Starts over. With the box ticked, start becomes the resume mode for later videos.
            player.seekTo(0);
            if (rememberChoice) settings.setResumeMode("start");

        } else if (view.getId() == R.id.tv_res_resume_dialog) {

            player.seekTo(storedPosition);
            // With the box ticked, later videos resume without asking.
            if (rememberChoice) settings.setResumeMode("resume");
        }
    }

    // However the dialog ends, play goes on.
    @Override
    public void onDismissed(String msg) {

        player.setPlayWhenReady(true);
    }

    /**
     * Queue taps come through onItemLongClick, so this method does nothing.
     */
    @Override
    public void onItemClick(View v, int pos) {

    }

    // A queue row's tap.
    @Override
    public void onItemLongClick(View v, int pos) {

        playVideo(pos);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Progress is saved against the video at videoPosition whenever the screen leaves view,
        // including just before the pop-up handoff.
        XHDFloatingView.saveProgress(this, videoDatabase, videoList.get(videoPosition).getPath(), player);
        player.setPlayWhenReady(false);

        // Saved as text and parsed back with Float.parseFloat in onCreate.
        if (settings.isRememberBrightness())
            settings.setLastBrightness(String.valueOf(getWindow().getAttributes().screenBrightness));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Frees the player's codecs and resources; the player must not be used after this.
        player.release();
    }
}
