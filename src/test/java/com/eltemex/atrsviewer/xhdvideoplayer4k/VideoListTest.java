/*
 * Robolectric tests that drive the video list screen from the app's start, each beginning with
 * openList. openList writes N videos into a "Movies" folder, launches the main screen, taps its
 * first row and returns the list activity that tap starts, keeping the folder in dir for file
 * checks. Helpers select rows, call action-menu items and pick options-sheet entries; tests then
 * press dialog buttons and check files on disk, adapter rows and view types, started intents and
 * SettingsStore's private list. Row positions count the native ad row, so in list mode with three
 * videos row 2 is the ad and row 3 the third video.
 */
package com.eltemex.atrsviewer.xhdvideoplayer4k;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.eltemex.atrsviewer.xhdvideoplayer4k.TestSupport.dialog;
import static com.eltemex.atrsviewer.xhdvideoplayer4k.TestSupport.press;
import static com.eltemex.atrsviewer.xhdvideoplayer4k.TestSupport.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.GridLayoutManager;

import com.eltemex.atrsviewer.xhdvideoplayer4k.activity.XHDVdoListActivity;
import com.eltemex.atrsviewer.xhdvideoplayer4k.activity.XHDVdoPlayerActivity;
import com.eltemex.atrsviewer.xhdvideoplayer4k.classes.SettingsStore;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(TestSupport.CardRunner.class)
public class VideoListTest {

    /**
     * Set by each openList call and read by later assertions to build expected paths; it is null
     * until openList runs.
     */
    private File dir;

    /** From the app's start: the main screen, then a tap on the folder "Movies". */
    private XHDVdoListActivity openList(int videos) throws Exception {
        dir = TestSupport.folder("Movies");
        // Each file is made with 1000, and a later test shows 500 gives 44 + 8000 bytes, so each
        // clip is 16044 bytes, which the properties test expects as "16.04 kB". The media store's
        // duration read reports 1000 ms for it, shown as "00:01".
        for (int i = 0; i < videos; i++) TestSupport.video(dir, "clip" + i + ".mp4", 1000);
        Activity main = TestSupport.launch();
        // With videos only in Movies on internal storage, row 0 of the main list is that folder.
        TestSupport.row(main.findViewById(R.id.rv_main), 0).findViewById(R.id.cv_roe_main).performClick();
        // The cast assumes the click started the list screen; any other activity fails here with a
        // ClassCastException.
        XHDVdoListActivity list = (XHDVdoListActivity) TestSupport.follow(main);
        // Idling lets the list load and lets the ad loads run, since the AdLoader and AdView shown
        // post their answers to the main looper.
        TestSupport.idle(500);
        return list;
    }

    private static View row(XHDVdoListActivity list, int position) {
        return TestSupport.row(list.videoRecyclerView, position);
    }

    /**
     * The first position gets the long press that enters selection mode and then, like every other
     * position, a tap; positions must hold at least one value.
     */
    private static void select(XHDVdoListActivity list, int... positions) {
        row(list, positions[0]).findViewById(R.id.cv_row_videoList).performLongClick();
        for (int p : positions) row(list, p).findViewById(R.id.cv_row_videoList).performClick();
    }

    /**
     * The popup is never shown: it only inflates sxmenu_action to obtain real MenuItem objects,
     * which go straight to the activity's onMenuItemClick.
     */
    private static void menu(XHDVdoListActivity list, int itemId) {
        PopupMenu popup = new PopupMenu(list, list.videoRecyclerView);
        popup.getMenuInflater().inflate(R.menu.sxmenu_action, popup.getMenu());
        list.onMenuItemClick(popup.getMenu().findItem(itemId));
        TestSupport.idle(100);
    }

    private static void sheetAction(XHDVdoListActivity list, int position, String label) {
        // Every sheet opened through this helper must list exactly these four labels in this
        // order, so any change to the sheet's entries fails each test that uses it.
        assertEquals("Lock Properties Rename Share", TestSupport.sheetAction(list, row(list, position), label));
    }

    private static void rename(XHDVdoListActivity list, int position, String name) {
        sheetAction(list, position, "Rename");
        ((EditText) ((ViewGroup) dialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(name);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void listShowsVideosWithNativeAdRowAndBanner() throws Exception {
        XHDVdoListActivity list = openList(3);
        assertEquals("Movies", text(list.getWindow().getDecorView(), R.id.tv_toolbar));
        // v0, v1, ad, v2
        assertEquals(4, list.videoAdapter.getItemCount());
        assertEquals("clip0", text(row(list, 0), R.id.tv_row_videoList_name));
        assertEquals("00:01", text(row(list, 0), R.id.tv_row_videoList_duration));
        // View type 2 marks the ad row.
        assertEquals(2, list.videoAdapter.getItemViewType(2));
        // The ad's answer is posted, so the ad row binds its headline only after this idle.
        TestSupport.idle(200);
        View ad = row(list, 2);
        assertEquals("Test Ad", text(ad, R.id.ad_headline));
        assertEquals("Open", text(ad, R.id.ad_call_to_action));
        assertEquals(View.GONE, ad.findViewById(R.id.ad_icon).getVisibility());
        // the banner has loaded in place of its text
        assertEquals(View.GONE, list.findViewById(R.id.txtAdsText).getVisibility());
    }

    @Test
    public void gridModeIsKeptAcrossRestart() throws Exception {
        XHDVdoListActivity list = openList(5);
        // The toolbar icon switches between list and grid; view mode 1 is grid with row type 4,
        // and 0 is list with row type 1.
        list.toolbarIcon.performClick();
        assertTrue(list.videoRecyclerView.getLayoutManager() instanceof GridLayoutManager);
        assertEquals(4, list.videoAdapter.getItemViewType(0));
        assertEquals(1, new SettingsStore(list).getViewMode());

        // A fresh activity from the same intent has to read the saved mode to come up as a grid
        // again.
        XHDVdoListActivity again = (XHDVdoListActivity) TestSupport.start(list.getIntent());
        TestSupport.idle(500);
        assertTrue(again.videoRecyclerView.getLayoutManager() instanceof GridLayoutManager);
        // v0, v1, v2, ad, v3, v4: the ad spans the whole row
        assertEquals(2, again.videoAdapter.getItemViewType(3));
        // The ad row spans 3 columns, the whole grid row.
        assertEquals(3, ((GridLayoutManager) again.videoRecyclerView.getLayoutManager()).getSpanSizeLookup().getSpanSize(3));
        again.toolbarIcon.performClick();
        // A new SettingsStore sees the change made through the second activity, so the mode is
        // kept in shared storage rather than in either activity.
        assertEquals(0, new SettingsStore(list).getViewMode());
        assertEquals(1, again.videoAdapter.getItemViewType(0));
    }

    @Test
    public void rowTapOpensPlayerOnThatVideo() throws Exception {
        XHDVdoListActivity list = openList(3);
        // Row 3 is clip2, the row after the ad.
        row(list, 3).findViewById(R.id.cv_row_videoList).performClick();
        Intent play = shadowOf(list).getNextStartedActivity();
        assertEquals(XHDVdoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("videoList", play.getStringExtra("FROM"));
        // the ad row is not counted: row 3 is the third video
        int position = play.getIntExtra("video_position", -1);
        assertEquals(2, position);
        ArrayList<?> videos = (ArrayList<?>) play.getSerializableExtra("video_list");
        // video_position indexes into the serialized video_list, so both must agree on the list
        // without its ad row.
        assertEquals(new File(dir, "clip2.mp4").getPath(), ((app.data.VideoItem) videos.get(position)).getPath());
    }

    @Test
    public void selectedVideosAreCountedAndDeleted() throws Exception {
        XHDVdoListActivity list = openList(3);
        // Rows 0 and 1 are clip0 and clip1.
        select(list, 0, 1);
        assertEquals(View.VISIBLE, list.findViewById(R.id.rl_toolBarVideoList_actionMode).getVisibility());
        // The count text has two spaces between the number and "items".
        assertEquals("2  items selected", text(list.getWindow().getDecorView(), R.id.tv_tbSelected));
        // a long press in selection mode binds the rows again: their ticks stay
        row(list, 3).findViewById(R.id.cv_row_videoList).performLongClick();
        assertTrue(((CheckBox) row(list, 0).findViewById(R.id.ckb_row_videoList)).isChecked());
        // Delete asks first; the positive button confirms and removes both files.
        list.findViewById(R.id.img_tbVideoList_actionDelete).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(dir, "clip0.mp4").exists());
        assertFalse(new File(dir, "clip1.mp4").exists());
        assertTrue(new File(dir, "clip2.mp4").exists());
        // the ad row stays at the top, the last video under it
        assertEquals("clip2", text(row(list, 1), R.id.tv_row_videoList_name));
        assertFalse(list.inSelectionMode);
        // Tapping the only video left must send a position that indexes clip2 in the list the
        // player gets.
        row(list, 1).findViewById(R.id.cv_row_videoList).performClick();
        Intent play = shadowOf(list).getNextStartedActivity();
        ArrayList<?> videos = (ArrayList<?>) play.getSerializableExtra("video_list");
        assertEquals("clip2.mp4", ((app.data.VideoItem) videos.get(play.getIntExtra("video_position", -1))).getName());
    }

    @Test
    public void selectedVideosAreSharedThroughFileProvider() throws Exception {
        XHDVdoListActivity list = openList(2);
        select(list, 0, 1);
        menu(list, R.id.action_list_action_share);
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        // The URIs carry the package name as authority, so they come from the app's FileProvider
        // rather than file paths.
        assertEquals(list.getPackageName(), uris.get(0).getAuthority());
        assertTrue(uris.get(1).getPath().endsWith("clip1.mp4"));
    }

    @Test
    public void propertiesOfOneAndOfSeveral() throws Exception {
        XHDVdoListActivity list = openList(3);
        // row 3, under the ad row, is the third video
        sheetAction(list, 3, "Properties");
        View props = dialog().findViewById(R.id.ll_propDialog_video);
        assertEquals("clip2.mp4", text(props, R.id.tv_propDialog_valueName));
        assertEquals(new File(dir, "clip2.mp4").getAbsolutePath(), text(props, R.id.tv_propDialog_valueLocation));
        // 16044 bytes over 1000 gives 16.04 kB.
        assertEquals("16.04 kB", text(props, R.id.tv_propDialog_valueSize));
        dialog().dismiss();

        select(list, 0, 1);
        menu(list, R.id.action_list_action_properties);
        View multi = dialog().findViewById(R.id.ll_proDiaMul_layout);
        assertEquals(View.VISIBLE, multi.getVisibility());
        assertEquals("2", text(multi, R.id.tv_propDialMultiValueContain));
        // Two clips of 16044 bytes sum to 32088 bytes, shown as 32.09 kB.
        assertEquals("32.09 kB", text(multi, R.id.tv_propDialMultiValueSize));
        dialog().dismiss();
        // past 2 GB: clip1 with clip0, then clip1 alone
        try (RandomAccessFile big = new RandomAccessFile(new File(dir, "clip1.mp4"), "rw")) { big.setLength(3L << 30); }
        // Dismissing the dialog leaves rows 0 and 1 selected, so this totals 3221241516 bytes,
        // shown as 3.22 GB.
        menu(list, R.id.action_list_action_properties);
        assertEquals("3.22 GB", text(dialog().findViewById(R.id.ll_proDiaMul_layout), R.id.tv_propDialMultiValueSize));
        dialog().dismiss();
        // Tapping row 0 again drops clip0 from the selection, leaving one video, and the
        // single-video dialog is shown.
        row(list, 0).findViewById(R.id.cv_row_videoList).performClick();
        menu(list, R.id.action_list_action_properties);
        assertEquals("3.22 GB", text(dialog().findViewById(R.id.ll_propDialog_video), R.id.tv_propDialog_valueSize));
    }

    @Test
    public void renameFromOptionsSheet() throws Exception {
        XHDVdoListActivity list = openList(2);
        sheetAction(list, 0, "Rename");
        EditText input = (EditText) ((ViewGroup) dialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        // The field starts with the name without its extension; the extension is kept on rename,
        // as holiday.mp4 shows.
        assertEquals("clip0", input.getText().toString());
        input.setText("holiday");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(dir, "holiday.mp4").exists());
        assertFalse(new File(dir, "clip0.mp4").exists());
        assertEquals("holiday", text(row(list, 0), R.id.tv_row_videoList_name));
        // a name the folder already has is refused: that file stays
        rename(list, 1, "holiday");
        assertTrue(new File(dir, "clip1.mp4").exists());
    }

    @Test
    public void lockedVideosMoveToPrivateList() throws Exception {
        XHDVdoListActivity list = openList(3);
        // Rows 0 and 3 are clip0 and clip2, skipping clip1 and the ad row.
        select(list, 0, 3);
        list.findViewById(R.id.img_tbVideoList_hideMultiple).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // Locking renames a file with a leading dot, which also keeps it out of the media store's
        // listing.
        assertTrue(new File(dir, ".clip0.mp4").exists());
        assertFalse(new File(dir, "clip2.mp4").exists());
        ArrayList<app.data.VideoItem> locked = new SettingsStore(list).getVideoListPrivate();
        assertEquals(2, locked.size());
        // The private list keeps the dotted path but the name without the dot or the extension.
        assertEquals(new File(dir, ".clip2.mp4").getPath(), locked.get(1).getPath());
        assertEquals("clip2", locked.get(1).getName());
        // With two videos gone, clip1 is first in the list.
        assertEquals("clip1", text(row(list, 0), R.id.tv_row_videoList_name));
    }

    @Test
    public void lockKeepsAnEarlierLockedFileOfThatName() throws Exception {
        XHDVdoListActivity list = openList(2);
        // An already locked ".clip1.mp4" of 44 + 8000 bytes sits in the folder before the lock.
        File earlier = TestSupport.video(dir, ".clip1.mp4", 500);
        select(list, 0, 1);
        list.findViewById(R.id.img_tbVideoList_hideMultiple).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // The earlier file keeps its length, so locking clip1 must not overwrite it; clip1 stays
        // unlocked and only clip0 reaches the private list.
        assertEquals(44 + 8000, earlier.length());
        assertTrue(new File(dir, "clip1.mp4").exists());
        assertEquals(1, new SettingsStore(list).getVideoListPrivate().size());
        assertEquals("clip1", text(row(list, 0), R.id.tv_row_videoList_name));
    }

    @Test
    public void optionsSheetLocksAndSharesOneRow() throws Exception {
        XHDVdoListActivity list = openList(3);
        // Row 3 is clip2; the sheet's share sends one URI.
        sheetAction(list, 3, "Share");
        ArrayList<Uri> uris = shadowOf(list).getNextStartedActivity().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, uris.size());
        assertTrue(uris.get(0).getPath().endsWith("clip2.mp4"));

        // Row 1 is clip1; its lock needs a confirmation like the toolbar's.
        sheetAction(list, 1, "Lock");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(dir, ".clip1.mp4").exists());
        assertEquals(1, new SettingsStore(list).getVideoListPrivate().size());
    }

    @Test
    public void renameAfterListToggleKeepsListRows() throws Exception {
        // Saved before launch, so the list opens as a grid and the toolbar tap turns it back to
        // list rows.
        new SettingsStore(TestSupport.app()).setViewMode(1);
        XHDVdoListActivity list = openList(2);
        list.toolbarIcon.performClick();
        rename(list, 0, "holiday");
        // After the rename the first row must still use the list row type 1, not the grid type
        // read from storage.
        assertEquals(1, list.videoAdapter.getItemViewType(0));
    }

    @Test
    public void renameAfterDeleteRenamesThatRow() throws Exception {
        XHDVdoListActivity list = openList(3);
        select(list, 0);
        list.findViewById(R.id.img_tbVideoList_actionDelete).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // clip1, ad, clip2
        rename(list, 2, "holiday");
        assertEquals("clip1", text(row(list, 0), R.id.tv_row_videoList_name));
        assertEquals("holiday", text(row(list, 1), R.id.tv_row_videoList_name));
    }

    @Test
    public void cancelledSheetLockLeavesToolbarLockToSelection() throws Exception {
        // The sheet lock on row 1 is cancelled at its confirmation; the toolbar lock then acts on
        // the selection made afterwards.
        XHDVdoListActivity list = openList(3);
        sheetAction(list, 1, "Lock");
        press(DialogInterface.BUTTON_NEGATIVE);
        select(list, 3);
        list.findViewById(R.id.img_tbVideoList_hideMultiple).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // Only clip2, the selected row 3, gains the leading dot, and clip0 keeps its plain name.
        assertTrue(new File(dir, ".clip2.mp4").exists());
        assertTrue(new File(dir, "clip0.mp4").exists());
    }

    @Test
    @Config(shadows = TestSupport.Card.class)
    public void cardVideosAreRenamedAndLockedThroughTheGrantedTree() throws Exception {
        File card = TestSupport.cardFolder("Movies");
        for (int i = 0; i < 3; i++) TestSupport.video(card, "clip" + i + ".mp4", 1000);
        // none on internal storage: the card's folder is the main screen's only row
        XHDVdoListActivity list = openList(0);
        // a lock whose SD-card hint is cancelled is dropped
        sheetAction(list, 0, "Lock");
        press(DialogInterface.BUTTON_POSITIVE);
        dialog().findViewById(R.id.tv_sdcard_hint_cancel).performClick();
        // and so is one whose tree picker is cancelled
        sheetAction(list, 0, "Lock");
        press(DialogInterface.BUTTON_POSITIVE);
        dialog().findViewById(R.id.tv_sdcard_hint_yes).performClick();
        // The tree picker is answered with RESULT_CANCELED and no data.
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        // Row 1 is clip1 on the card; the rename waits for access before it renames anything.
        rename(list, 1, "holiday");
        // the rename asks for the card: its hint, then the tree picker
        TestSupport.grantCard(list);
        assertTrue(new File(card, "holiday.mp4").exists());
        assertTrue(new File(card, "clip0.mp4").exists());
        assertEquals("holiday", text(row(list, 1), R.id.tv_row_videoList_name));
        // with the grant kept, a lock goes through at once
        sheetAction(list, 3, "Lock");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(card, ".clip2.mp4").exists());
        app.data.VideoItem locked = new SettingsStore(list).getVideoListPrivate().get(0);
        // The private entry keeps the name without dot or extension, the 1000 ms duration and item
        // type 1.
        assertEquals("clip2 1000 1", locked.getName() + " " + locked.getDuration() + " " + locked.getItemType());
        // clip0, holiday, ad
        assertEquals(3, list.videoAdapter.getItemCount());
    }

    @Test
    @Config(shadows = TestSupport.Card.class, instrumentedPackages = "com.eltemex.atrsviewer.xhdvideoplayer4k.activity")
    public void cardVideosAreDeletedThroughTheGrantedTree() throws Exception {
        File card = TestSupport.cardFolder("Movies");
        for (int i = 0; i < 3; i++) TestSupport.video(card, "clip" + i + ".mp4", 1000);
        XHDVdoListActivity list = openList(0);
        // Rows 1 and 3 are clip1 and clip2, on either side of the ad row.
        select(list, 1, 3);
        list.findViewById(R.id.img_tbVideoList_actionDelete).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // The delete goes on only after the card grant, and then removes both selected files
        // through the granted tree.
        TestSupport.grantCard(list);
        assertTrue(new File(card, "clip0.mp4").exists());
        assertFalse(new File(card, "clip1.mp4").exists());
        assertFalse(new File(card, "clip2.mp4").exists());
        assertTrue(ShadowToast.showedToast("2 Video Deleted"));
        // The toast reports the two files actually deleted, and no toast with a count of zero
        // appears.
        assertFalse(ShadowToast.showedToast("0 Video Deleted"));
    }
}
