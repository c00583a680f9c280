/*
 * Robolectric tests of the full player, XHDVdoPlayerActivity. They cover opening from a list row,
 * the resume modes resume, start and ask and their dialog, auto play next, and the orientation and
 * brightness settings. They also cover taps in the queue, positions in the private list and the
 * pop-up button without overlay permission. The static files and helpers here (settings, open,
 * until, playing, tapRow and dialog) are shared with FloatingViewTest, which calls videos to set
 * the files. Tests write settings through SettingsStore and saved progress through VideoDatabase,
 * then check what the player does with them.
 */
package com.eltemex.atrsviewer.xhdvideoplayer4k;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.eltemex.atrsviewer.xhdvideoplayer4k.activity.XHDVdoPlayerActivity;
import com.eltemex.atrsviewer.xhdvideoplayer4k.classes.SettingsStore;
import com.google.android.exoplayer2.Player;
import com.videoplayer.shared.core.db.VideoDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import app.data.VideoItem;
import app.ui.settings.ResumeDialogFragment;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Static so FloatingViewTest and the static helpers can reach them; reassigned before each
     * test.
     */
    static File alpha, bravo;

    static SettingsStore settings() {
        // Each call makes a new store on the application context; tests write through one and read
        // through another, so the values must live outside the object.
        return new SettingsStore(TestSupport.app());
    }

    /** Two WAV files named .mp4 in Movies: alpha (2 s) and bravo (1 s). */
    @Before
    public void videos() throws Exception {
        File dir = TestSupport.folder("Movies");
        alpha = TestSupport.video(dir, "alpha.mp4", 2000);
        bravo = TestSupport.video(dir, "bravo.mp4", 1000);
    }

    /**
     * The player as the video list opens it: FROM videoList, the list and a position; not yet
     * created. Playback here runs as fast as the host renders, so positions are read right after
     * create(), before the main looper delivers the player's progress.
     */
    static ActivityController<XHDVdoPlayerActivity> open(int position) {
        ArrayList<VideoItem> list = new ArrayList<>();
        for (File f : new File[]{alpha, bravo}) {
            VideoItem item = new VideoItem();
            item.setName(f.getName());
            item.setPath(f.getPath());
            // Both items get the duration string "1000" whatever the file's real length.
            item.setDuration("1000");
            list.add(item);
        }
        Intent intent = new Intent(TestSupport.app(), XHDVdoPlayerActivity.class)
                .putExtra("FROM", "videoList").putExtra("video_list", list).putExtra("video_position", position);
        return Robolectric.buildActivity(XHDVdoPlayerActivity.class, intent);
    }

    static void until(BooleanSupplier condition) throws InterruptedException {
        // At most 100 rounds. Each round idles the main looper 100 ms so the player's updates are
        // delivered, checks the condition, then sleeps 10 ms of real time so ExoPlayer's own
        // playback thread can move on. The test fails if no round meets the condition.
        for (int i = 0; i < 100; i++) {
            TestSupport.idle(100);
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("condition not met");
    }

    static String playing(XHDVdoPlayerActivity player) {
        // The path of the current item's URI, compared with File.getPath.
        return player.player.getCurrentMediaItem().playbackProperties.uri.getPath();
    }

    /** Taps the row of the list that shows the text. */
    static void tapRow(RecyclerView list, int clickId, String text) {
        // Lays the list out first so its rows exist as children; only rows laid out are searched.
        TestSupport.layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            // findViewsWithText matches case-insensitive substrings, so "bravo" finds the row
            // showing bravo.mp4.
            list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                // Clicks the given child view of the row, the card, rather than the row itself.
                list.getChildAt(i).findViewById(clickId).performClick();
                return;
            }
        }
        fail("no row " + text);
    }

    @Test
    public void rowOfListOpensPlayerOnThatVideo() throws Exception {
        settings().setAutoPlayNext(false);
        Activity main = TestSupport.launch();
        tapRow(main.findViewById(R.id.rv_main), R.id.cv_roe_main, "Movies");
        Activity list = TestSupport.follow(main);
        TestSupport.idle(500);
        tapRow(list.findViewById(R.id.rv_videoList), R.id.cv_row_videoList, "bravo");
        XHDVdoPlayerActivity player = (XHDVdoPlayerActivity) TestSupport.follow(list);
        // Auto play next is off, so bravo, 1 s long, plays to its end and stays there at 1000 ms.
        until(() -> player.player.getPlaybackState() == Player.STATE_ENDED);
        assertEquals(bravo.getPath(), playing(player));
        assertEquals(1000, player.player.getCurrentPosition());
        // videoPosition indexes the list the settings store keeps.
        assertEquals(bravo.getPath(), settings().getVideoList().get(player.videoPosition).getPath());
        // Landscape is the orientation when none is set.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
    }

    @Test
    public void resumeModeStartsWhereLeavingSaved() throws Exception {
        settings().setResumeMode("resume");
        settings().setAutoPlayNext(false);
        ActivityController<XHDVdoPlayerActivity> c = open(0).setup();
        // Plays alpha to its end first; then pausing and seeking to 1500 sets the position that
        // the destroy below saves.
        until(() -> c.get().player.getPlaybackState() == Player.STATE_ENDED);
        c.get().player.setPlayWhenReady(false);
        c.get().player.seekTo(1500);
        c.pause().stop().destroy();
        // Reads the first stored row; a fresh database holds only the row this player saved.
        VideoItem saved = new VideoDatabase(TestSupport.app()).getAllItems().get(0);
        assertEquals(alpha.getPath(), saved.getUrl());
        assertEquals(1500, saved.getPosition());
        assertEquals(50, saved.getPercent());
        // A new player on alpha in resume mode starts at the stored 1500 ms right after create.
        assertEquals(1500, open(0).create().get().player.getCurrentPosition());
    }

    @Test
    public void startModeStartsAtZero() {
        // A stored row exists, but start mode ignores it: the player begins at 0 and plays.
        new VideoDatabase(TestSupport.app()).saveItem(alpha.getPath(), 1500, 75);
        settings().setResumeMode("start");
        XHDVdoPlayerActivity player = open(0).create().get();
        assertEquals(0, player.player.getCurrentPosition());
        assertTrue(player.player.getPlayWhenReady());
    }

    static ResumeDialogFragment dialog(XHDVdoPlayerActivity player) {
        TestSupport.idle(100);
        return (ResumeDialogFragment) player.getSupportFragmentManager().findFragmentByTag("resume_dialog");
    }

    @Test
    public void askModeAsksWhenPositionHeldAndResumeChoiceResumes() {
        assertNull(dialog(open(0).setup().get())); // "Ask", the default, with no position held
        new VideoDatabase(TestSupport.app()).saveItem(alpha.getPath(), 1500, 75);
        XHDVdoPlayerActivity player = open(0).setup().get();
        ResumeDialogFragment dialog = dialog(player);
        assertEquals("alpha.mp4", ((TextView) dialog.getView().findViewById(R.id.tv_title_resume_dialog)).getText());
        // The dialog holds playback paused until a choice is made.
        assertFalse(player.player.getPlayWhenReady());
        dialog.getView().findViewById(R.id.tv_res_resume_dialog).performClick();
        // The seek happens at once; playWhenReady turns true only after the looper runs, and the
        // mode stays Ask because the box was not ticked.
        assertEquals(1500, player.player.getCurrentPosition());
        TestSupport.idle(100);
        assertTrue(player.player.getPlayWhenReady());
        assertEquals("Ask", settings().getResumeMode());
    }

    @Test
    public void askDialogStartChoiceWithCheckBoxBecomesDefault() {
        new VideoDatabase(TestSupport.app()).saveItem(alpha.getPath(), 1500, 75);
        XHDVdoPlayerActivity player = open(0).setup().get();
        View view = dialog(player).getView();
        // Ticking the box before choosing start stores start as the new mode.
        view.findViewById(R.id.cb_resume_dialog).performClick();
        view.findViewById(R.id.tv_start_resume_dialog).performClick();
        assertEquals(0, player.player.getCurrentPosition());
        TestSupport.idle(100);
        assertTrue(player.player.getPlayWhenReady());
        assertEquals("start", settings().getResumeMode());
    }

    @Test
    public void rememberBoxLeftTickedInOneDialogDoesNotCountInTheNext() throws Exception {
        new VideoDatabase(TestSupport.app()).saveItem(alpha.getPath(), 1500, 75);
        new VideoDatabase(TestSupport.app()).saveItem(bravo.getPath(), 500, 50);
        XHDVdoPlayerActivity player = open(0).setup().get();
        ResumeDialogFragment first = dialog(player);
        // The box is ticked but the dialog is dismissed with back, so nothing is stored. The
        // dialog for bravo, opened from the queue, then resumes at its saved 500 ms and leaves the
        // mode at Ask.
        first.getView().findViewById(R.id.cb_resume_dialog).performClick();
        first.getDialog().onBackPressed();
        tapRow(player.findViewById(R.id.rv_queue_player), R.id.cv_row_videoList, "bravo");
        dialog(player).getView().findViewById(R.id.tv_res_resume_dialog).performClick();
        assertEquals(500, player.player.getCurrentPosition());
        assertEquals("Ask", settings().getResumeMode());
    }

    @Test
    public void autoPlayNextOn() throws Exception {
        XHDVdoPlayerActivity player = open(0).setup().get();
        // With auto play next on by default, alpha's end moves the player to index 1, and the wait
        // ends only when bravo has also ended.
        until(() -> player.videoPosition == 1 && player.player.getPlaybackState() == Player.STATE_ENDED);
        assertEquals(bravo.getPath(), playing(player));
    }

    @Test
    public void autoPlayNextOff() throws Exception {
        settings().setAutoPlayNext(false);
        XHDVdoPlayerActivity player = open(0).setup().get();
        until(() -> player.player.getPlaybackState() == Player.STATE_ENDED);
        // Extra looper time in which a move to the next video would show.
        TestSupport.idle(500);
        assertEquals(0, player.videoPosition);
        assertEquals(alpha.getPath(), playing(player));
    }

    @Test
    public void orientationAndBrightnessApplied() {
        settings().setOrientation("automatic");
        settings().setRememberBrightness(true);
        settings().setLastBrightness("0.3");
        ActivityController<XHDVdoPlayerActivity> c = open(0).setup();
        // automatic maps to SCREEN_ORIENTATION_SENSOR.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, c.get().getRequestedOrientation());
        // The stored string "0.3" becomes window brightness 0.3 and bar progress 30, progress
        // being brightness times 100. Moving the bar to 70 stores "0.7" once the player pauses and
        // stops.
        assertEquals(0.3f, c.get().getWindow().getAttributes().screenBrightness, 0.001f);
        SeekBar bar = c.get().findViewById(R.id.seek_brightness_player);
        assertEquals(30, bar.getProgress());
        bar.setProgress(70);
        c.pause().stop();
        assertEquals("0.7", settings().getLastBrightness());
    }

    @Test
    public void queueTapPlaysThatRow() throws Exception {
        XHDVdoPlayerActivity player = open(0).setup().get();
        tapRow(player.findViewById(R.id.rv_queue_player), R.id.cv_row_videoList, "bravo");
        // Tapping bravo in the queue switches to index 1 and starts playing.
        assertEquals(1, player.videoPosition);
        assertEquals(bravo.getPath(), playing(player));
        assertTrue(player.player.getPlayWhenReady());
    }

    @Test
    public void privateListPositionCountsVideosOnly() {
        ArrayList<VideoItem> list = (ArrayList<VideoItem>) open(0).getIntent().getSerializableExtra("video_list");
        VideoItem separator = new VideoItem();
        separator.setItemType(2);
        // The list becomes separator, alpha, bravo. Private position 1 must play bravo, so the
        // position counts video items only and skips the separator, and the stored list keeps just
        // the two videos.
        list.add(0, separator);
        Intent intent = new Intent(TestSupport.app(), XHDVdoPlayerActivity.class).putExtra("FROM", "private_list")
                .putExtra("video_list_private", list).putExtra("video_position_private", 1);
        XHDVdoPlayerActivity player = Robolectric.buildActivity(XHDVdoPlayerActivity.class, intent).create().get();
        assertEquals(bravo.getPath(), playing(player));
        assertEquals(2, settings().getVideoList().size());
    }

    @Test
    public void popUpWithoutOverlayPermissionOpensItsSettingsPage() {
        ShadowSettings.setCanDrawOverlays(false);
        XHDVdoPlayerActivity player = open(0).setup().get();
        player.findViewById(R.id.img_popUp_player).performClick();
        Intent next = shadowOf(player).getNextStartedActivity();
        // Without overlay permission the button opens the system overlay settings for this
        // package, keeps the player open and starts no service.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, next.getAction());
        assertEquals("package:" + player.getPackageName(), next.getDataString());
        assertFalse(player.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
