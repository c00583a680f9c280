/*
 * Robolectric tests of the floating pop-up player, the XHDFloatingView service. popUp drives the
 * full player to its pop-up button, then builds and starts the service with the Intent the player
 * recorded. It keeps that Intent in started and the controller in service for later assertions and
 * lifecycle calls, and each test calls it first. Tests then act on views inside the service's
 * floatingView, on touch events and on the audio stream volume. They also check the way back to
 * the full player and the progress saved on close.
 */
package com.eltemex.atrsviewer.xhdvideoplayer4k;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.eltemex.atrsviewer.xhdvideoplayer4k.activity.XHDVdoPlayerActivity;
import com.eltemex.atrsviewer.xhdvideoplayer4k.classes.XHDFloatingView;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class FloatingViewTest {

    private Intent started;
    private ServiceController<XHDFloatingView> service;

    @Before
    public void videos() throws Exception {
        // Creates the alpha and bravo files through PlayerTest's setup, since popUp and the
        // assertions use PlayerTest's static files and helpers.
        new PlayerTest().videos();
    }

    /**
     * The full player's pop-up button, overlay permission granted, paused at position; then, as
     * Android would, the player is destroyed and the recorded service started. Auto play next is
     * off, so the full player stays on that video, however fast the host plays it.
     */
    private XHDFloatingView popUp(int listPosition, long position) {
        // Without overlay permission the button opens the system settings page instead of starting
        // the service, as PlayerTest checks.
        ShadowSettings.setCanDrawOverlays(true);
        PlayerTest.settings().setAutoPlayNext(false);
        ActivityController<XHDVdoPlayerActivity> player = PlayerTest.open(listPosition).setup();
        // Pausing first keeps the position at the seek target when the button reads it.
        player.get().player.setPlayWhenReady(false);
        player.get().player.seekTo(position);
        player.get().findViewById(R.id.img_popUp_player).performClick();
        assertTrue(player.get().isFinishing());
        player.pause().stop().destroy();
        started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Arguments are flags 0 and start id 1; a later start on the same controller uses id 2.
        service = Robolectric.buildService(XHDFloatingView.class, started).create().startCommand(0, 1);
        return service.get();
    }

    private static void click(XHDFloatingView floating, int id) {
        // Looks up views in the service's overlay layout, floatingView, since the service has no
        // activity window.
        floating.floatingView.findViewById(id).performClick();
    }

    @Test
    public void popUpButtonStartsFloatingPlayerOnSameFileAndPosition() {
        XHDFloatingView floating = popUp(1, 700);
        assertEquals(PlayerTest.bravo.getPath(), started.getStringExtra("video_url"));
        // The video_duration extra carries the playback position, 700 ms here, not the file's
        // length; v_position carries the list index, 1 for bravo.
        assertEquals(700, started.getLongExtra("video_duration", 0));
        assertEquals(1, started.getIntExtra("v_position", 0));
        assertEquals(PlayerTest.bravo.getPath(), floating.player.getCurrentMediaItem().playbackProperties.uri.getPath());
        assertEquals(700, floating.player.getCurrentPosition());
        assertEquals("bravo.mp4", ((TextView) floating.floatingView.findViewById(R.id.tv_floating_name)).getText());
    }

    @Test
    public void secondStartReleasesTheFirstPlayer() {
        XHDFloatingView floating = popUp(0, 0);
        SimpleExoPlayer first = floating.player;
        // A copy of the first start Intent with only the url changed, delivered to the same
        // service instance. Afterwards the first player must be idle and the player field must
        // hold a new player on bravo.
        service.withIntent(new Intent(started).putExtra("video_url", PlayerTest.bravo.getPath())).startCommand(0, 2);
        assertEquals(Player.STATE_IDLE, first.getPlaybackState());
        assertEquals(PlayerTest.bravo.getPath(), floating.player.getCurrentMediaItem().playbackProperties.uri.getPath());
    }

    @Test
    public void playAndPause() {
        XHDFloatingView floating = popUp(0, 0);
        click(floating, R.id.img_pause_popUp);
        assertFalse(floating.player.getPlayWhenReady());
        assertEquals(View.VISIBLE, floating.playButton.getVisibility());
        assertEquals(View.GONE, floating.pauseButton.getVisibility());
        click(floating, R.id.img_play_popUp);
        assertTrue(floating.player.getPlayWhenReady());
        assertEquals(View.GONE, floating.playButton.getVisibility());
        assertEquals(View.VISIBLE, floating.pauseButton.getVisibility());
    }

    @Test
    public void expandAndCollapse() {
        XHDFloatingView floating = popUp(0, 0);
        click(floating, R.id.img_screenSize_popUp);
        assertTrue(floating.isExpanded);
        // Expanding widens the window to MATCH_PARENT and shows the volume controls; collapsing
        // returns the width to videoWidth and hides them.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, floating.layoutParams.width);
        assertEquals(View.VISIBLE, floating.volumeLayout.getVisibility());
        click(floating, R.id.img_screenSize_popUp);
        assertFalse(floating.isExpanded);
        assertEquals(floating.videoWidth, floating.layoutParams.width);
        assertEquals(View.GONE, floating.volumeLayout.getVisibility());
    }

    private static void touch(View view, int action, float x, float y) {
        // downTime and eventTime are 0 and the meta state is 0; dispatching through the view lets
        // its touch listener see the event.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void dragMovesWindowAndTapShowsControls() {
        XHDFloatingView floating = popUp(0, 0);
        View root = floating.floatingView.findViewById(R.id.root_container);
        touch(root, MotionEvent.ACTION_DOWN, 10, 10);
        // The move is 50 px right and 80 px down from the down point; the window is expected at x
        // 50, y 180, and this drag must not count as a tap.
        touch(root, MotionEvent.ACTION_MOVE, 60, 90);
        assertEquals(50, floating.layoutParams.x);
        assertEquals(180, floating.layoutParams.y);
        assertFalse(floating.isControlsVisible());
        // A down and an up at the same point count as a tap and show the controls.
        touch(root, MotionEvent.ACTION_DOWN, 10, 10);
        touch(root, MotionEvent.ACTION_UP, 10, 10);
        assertTrue(floating.isControlsVisible());
    }

    @Test
    public void volumeBarSetsVolume() {
        XHDFloatingView floating = popUp(0, 0);
        AudioManager audio = (AudioManager) floating.getSystemService(Context.AUDIO_SERVICE);
        // Picks a volume other than the current one, 5 if it is 4 and 4 otherwise, so the check
        // below proves the seek bar changed the volume.
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 4 ? 5 : 4;
        ((SeekBar) floating.floatingView.findViewById(R.id.seek_volume_popUp)).setProgress(volume);
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void backReopensFullPlayerOnThatVideo() throws Exception {
        XHDFloatingView floating = popUp(1, 0);
        click(floating, R.id.img_backToActivity_popUp);
        // The back button stops the service itself; destroy then runs its teardown as Android
        // would.
        assertTrue(shadowOf(floating).isStoppedBySelf());
        service.destroy();
        Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("popUp", back.getStringExtra("FROM"));
        // The relaunch Intent marks FROM as popUp and must bring the full player back on list
        // index 1, bravo.
        XHDVdoPlayerActivity player = (XHDVdoPlayerActivity) TestSupport.start(back);
        assertEquals(1, player.videoPosition);
        assertEquals(PlayerTest.bravo.getPath(), PlayerTest.playing(player));
    }

    @Test
    public void closeStoresProgressThatFullPlayerResumesFrom() throws Exception {
        XHDFloatingView floating = popUp(0, 300);
        // Waits until alpha is prepared and its 2000 ms length is known, so the seek to 1200 lands
        // inside it.
        PlayerTest.until(() -> floating.player.getDuration() == 2000);
        // Pausing holds the position at 1200 until close.
        click(floating, R.id.img_pause_popUp);
        floating.player.seekTo(1200);
        click(floating, R.id.img_close_popUp);
        assertTrue(shadowOf(floating).isStoppedBySelf());
        service.destroy();
        // The resume mode is set only after closing, so the reopened full player at list index 0
        // resumes from what the close stored; the position is read right after create, as open
        // requires.
        PlayerTest.settings().setResumeMode("resume");
        assertEquals(1200, PlayerTest.open(0).create().get().player.getCurrentPosition());
    }
}
