/*
 * Drives the private-folder flow from the app's launcher screen: creating and confirming a PIN,
 * checking it on later visits, and then the private list of locked videos with its delete, unlock,
 * share, properties and view-mode actions. The helpers build on each other: privateList makes
 * videos in a folder, locks them from that folder's video list and then calls setPin, which passes
 * through pinScreen twice to reach the list. The fields main and dir carry the launched main
 * screen and the video folder to the tests, so a later pinScreen call reuses the same main screen.
 * Assertions check the files on disk, the names kept by SettingsStore and the adapter rows, where
 * one separator row sits among the videos.
 */
package com.eltemex.atrsviewer.xhdvideoplayer4k;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.eltemex.atrsviewer.xhdvideoplayer4k.TestSupport.press;
import static com.eltemex.atrsviewer.xhdvideoplayer4k.TestSupport.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.data.VideoItem;

import com.eltemex.atrsviewer.xhdvideoplayer4k.activity.XHDPrivateFolder;
import com.eltemex.atrsviewer.xhdvideoplayer4k.activity.XHDPrivateListActivity;
import com.eltemex.atrsviewer.xhdvideoplayer4k.activity.XHDVdoPlayerActivity;
import com.eltemex.atrsviewer.xhdvideoplayer4k.classes.SettingsStore;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrivateFolderTest {

    /**
     * Main screen launched by pinScreen or privateList; null until the first launch in a test.
     */
    private Activity main;
    /**
     * Folder that privateList fills with clipN.mp4 files; locked files in it carry a leading dot,
     * as in .clip0.mp4.
     */
    private File dir;

    /** From the app's start: the main screen's way into the private folder. */
    private XHDPrivateFolder pinScreen() throws Exception {
        // Launches only once per test, so a second pinScreen call (as after setPin) taps the
        // private icon on the same main screen rather than booting the app again.
        if (main == null) main = TestSupport.launch();
        main.findViewById(R.id.img_toolbarMain_private).performClick();
        return (XHDPrivateFolder) TestSupport.follow(main);
    }

    private static void type(XHDPrivateFolder folder, String keys) {
        // Appends one character at a time so that each key goes through the field's own input
        // handling, as typing would; the letters dropped in pinFieldTakesDigitsOnlyUpToFour rely
        // on this.
        for (char c : keys.toCharArray()) folder.pinLock.append(String.valueOf(c));
        TestSupport.idle(100);
    }

    private static String status(XHDPrivateFolder folder) {
        return ((TextView) folder.findViewById(R.id.tv_private)).getText().toString();
    }

    /** First visit: PIN 1234 set and confirmed; the private list opens. */
    private XHDPrivateListActivity setPin() throws Exception {
        XHDPrivateFolder folder = pinScreen();
        type(folder, "1234");
        // The first four digits finish the PIN screen and start a new one for confirmation, so the
        // helper follows it before typing again.
        folder = (XHDPrivateFolder) TestSupport.follow(folder);
        type(folder, "1234");
        return (XHDPrivateListActivity) TestSupport.follow(folder);
    }

    /** Locks the videos of a folder from its video list (all rows but the ad row), then sets the PIN. */
    private XHDPrivateListActivity privateList(int videos) throws Exception {
        dir = TestSupport.folder("Movies");
        for (int i = 0; i < videos; i++) TestSupport.video(dir, "clip" + i + ".mp4", 1000);
        main = TestSupport.launch();
        TestSupport.row(main.findViewById(R.id.rv_main), 0).findViewById(R.id.cv_roe_main).performClick();
        Activity list = TestSupport.follow(main);
        TestSupport.idle(500);
        RecyclerView rv = list.findViewById(R.id.rv_videoList);
        TestSupport.row(rv, 0).findViewById(R.id.cv_row_videoList).performLongClick();
        // The list holds videos + 1 rows with a non-video row at position 2, so with 3 videos the
        // taps go to 0, 1 and 3; with 0 videos only row 0 is tapped.
        for (int p = 0; p <= videos; p++) if (p != 2) TestSupport.row(rv, p).findViewById(R.id.cv_row_videoList).performClick();
        list.findViewById(R.id.img_tbVideoList_hideMultiple).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // Answers the SD-card hint only if one is showing; for files on internal storage this
        // returns at once.
        TestSupport.grantCard(list);
        return setPin();
    }

    private static View row(XHDPrivateListActivity list, int position) {
        return TestSupport.row(list.videoRecycler, position);
    }

    private static void sheetAction(XHDPrivateListActivity list, int position, String label) {
        TestSupport.sheetAction(list, row(list, position), label);
    }

    /** Long press on the first row starts the selection; a tap on each row ticks it. */
    private static void select(XHDPrivateListActivity list, int... positions) {
        row(list, positions[0]).findViewById(R.id.cv_row_videoList).performLongClick();
        for (int p : positions) row(list, p).findViewById(R.id.cv_row_videoList).performClick();
    }

    private static void menu(XHDPrivateListActivity list, int itemId) {
        // The popup is never shown; it is inflated only to obtain MenuItems carrying the real ids,
        // which are passed straight to the activity's click handler.
        PopupMenu popup = new PopupMenu(list, list.videoRecycler);
        popup.getMenuInflater().inflate(R.menu.sxmenu_action, popup.getMenu());
        list.onMenuItemClick(popup.getMenu().findItem(itemId));
        TestSupport.idle(100);
    }

    private static ArrayList<String> stored(Context context) {
        ArrayList<String> names = new ArrayList<>();
        // Entries without a path are skipped, so the list holds only names of stored videos that
        // have a file path.
        for (VideoItem v : new SettingsStore(context).getVideoListPrivate()) if (v.getPath() != null) names.add(v.getName());
        return names;
    }

    @Test
    public void firstVisitSetsPinAndConfirmationOpensPrivateList() throws Exception {
        XHDPrivateFolder folder = pinScreen();
        assertEquals("Set your PIN", status(folder));
        type(folder, "1234");
        // Four digits end the first screen at once; the confirmation runs in a fresh instance.
        assertTrue(folder.isFinishing());
        folder = (XHDPrivateFolder) TestSupport.follow(folder);
        assertEquals("Confirm your PIN", status(folder));
        type(folder, "1234");
        Activity list = TestSupport.follow(folder);
        assertEquals("private", list.getIntent().getStringExtra("FROM"));
        assertEquals("Private Videos", ((TextView) list.findViewById(R.id.tv_toolbar)).getText().toString());
        // The PIN is stored only after the confirmation matches.
        assertEquals("1234", new SettingsStore(list).getPrivatePin());
    }

    @Test
    public void pinFieldTakesDigitsOnlyUpToFour() throws Exception {
        XHDPrivateFolder folder = pinScreen();
        type(folder, "1a2b3");
        // The letters are dropped, so three digits are held and the screen neither finishes nor
        // moves on.
        assertEquals("123", folder.pinLock.getText().toString());
        assertFalse(folder.isFinishing());
        type(folder, "45");
        // The 4 completes the PIN, which is kept as the value awaiting confirmation; the trailing
        // 5 does not change it.
        assertEquals("1234", new SettingsStore(folder).getPrivatePinConfirm());
    }

    @Test
    public void laterVisitRefusesWrongPinAndTakesRightOne() throws Exception {
        setPin();
        XHDPrivateFolder folder = pinScreen();
        assertEquals("Please enter your PIN", status(folder));
        type(folder, "9999");
        // A wrong PIN turns the text red and starts nothing.
        assertEquals(Color.RED, folder.pinLock.getCurrentTextColor());
        assertNull(shadowOf(folder).getNextStartedActivity());
        TestSupport.idle(500);
        // After the 500 ms wait the field has been cleared for a new try.
        assertEquals("", folder.pinLock.getText().toString());
        type(folder, "1");
        // The next key restores the normal colour.
        assertTrue(folder.pinLock.getCurrentTextColor() != Color.RED);
        type(folder, "234");
        assertTrue(TestSupport.follow(folder) instanceof XHDPrivateListActivity);
    }

    @Test
    public void mismatchedConfirmationIsRefused() throws Exception {
        XHDPrivateFolder folder = pinScreen();
        type(folder, "1234");
        folder = (XHDPrivateFolder) TestSupport.follow(folder);
        type(folder, "4321");
        assertEquals(Color.RED, folder.pinLock.getCurrentTextColor());
        assertNull(shadowOf(folder).getNextStartedActivity());
        // With no confirmed PIN the store answers the string "null", not a null reference.
        assertEquals("null", new SettingsStore(folder).getPrivatePin());
    }

    @Test
    public void lockedVideosShowWithSeparatorRow() throws Exception {
        XHDPrivateListActivity list = privateList(3);
        // v0, separator, v1, v2
        assertEquals(4, list.videoAdapter.getItemCount());
        // View type 2 is the separator, which sits at position 1 in the list mode.
        assertEquals(2, list.videoAdapter.getItemViewType(1));
        assertEquals("clip0", ((TextView) row(list, 0).findViewById(R.id.tv_row_videoList_name)).getText().toString());
        // Position 3 holds clip2, since the separator shifts the later videos down by one.
        assertEquals("clip2", ((TextView) row(list, 3).findViewById(R.id.tv_row_videoList_name)).getText().toString());
    }

    @Test
    public void gridModeIsKeptAcrossRestart() throws Exception {
        XHDPrivateListActivity list = privateList(4);
        // One press switches to grid mode, stored as view mode 1.
        list.viewToggleButton.performClick();
        assertEquals(1, new SettingsStore(list).getViewMode());
        // Starting a fresh activity from the same intent checks that the mode is read back from
        // SettingsStore rather than kept in the old instance.
        XHDPrivateListActivity again = (XHDPrivateListActivity) TestSupport.start(list.getIntent());
        GridLayoutManager grid = (GridLayoutManager) again.videoRecycler.getLayoutManager();
        // v0, v1, v2, separator, v3: the separator spans the row
        assertEquals(4, again.videoAdapter.getItemViewType(0));
        // The grid has 3 columns: the separator at position 3 takes all three, a video takes one.
        assertEquals(3, grid.getSpanSizeLookup().getSpanSize(3));
        assertEquals(1, grid.getSpanSizeLookup().getSpanSize(4));
        again.viewToggleButton.performClick();
        assertEquals(0, new SettingsStore(list).getViewMode());
        assertEquals(1, again.videoAdapter.getItemViewType(0));
    }

    @Test
    public void rowTapOpensPlayerOnThatVideo() throws Exception {
        XHDPrivateListActivity list = privateList(3);
        row(list, 2).findViewById(R.id.cv_row_videoList).performClick();
        Intent play = shadowOf(list).getNextStartedActivity();
        assertEquals(XHDVdoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("private_list", play.getStringExtra("FROM"));
        // Row 2 is clip1, but the player gets 1 because it counts only videos: clip0 is 0, clip1
        // is 1.
        assertEquals(1, play.getIntExtra("video_position_private", -1));
        // after a delete, the player's list (no separators) is v1, v2: the second row is its first
        sheetAction(list, 0, "Delete");
        press(DialogInterface.BUTTON_POSITIVE);
        row(list, 1).findViewById(R.id.cv_row_videoList).performClick();
        assertEquals(0, shadowOf(list).getNextStartedActivity().getIntExtra("video_position_private", -1));
    }

    @Test
    public void selectedVideosAreDeleted() throws Exception {
        XHDPrivateListActivity list = privateList(3);
        row(list, 0).findViewById(R.id.cv_row_videoList).performLongClick();
        row(list, 0).findViewById(R.id.cv_row_videoList).performClick();
        row(list, 3).findViewById(R.id.cv_row_videoList).performClick();
        // The app formats the count with two spaces before "items".
        assertEquals("2  items selected", ((TextView) list.findViewById(R.id.tv_tbSelected)).getText().toString());
        list.findViewById(R.id.img_tbVideoList_actionDelete).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // Deleted locked files are gone from disk under their dot-prefixed names.
        assertFalse(new File(dir, ".clip0.mp4").exists());
        assertFalse(new File(dir, ".clip2.mp4").exists());
        assertEquals("[clip1]", stored(list).toString());
        // Deleting ends the selection mode.
        assertFalse(list.selectionMode);
    }

    @Test
    public void tickedRowStaysTickedWhenTheListIsRedrawn() throws Exception {
        XHDPrivateListActivity list = privateList(3);
        select(list, 0);
        // a long press on another row redraws the list
        select(list, 3);
        // The tick on row 0 survives the redraw caused by the long press on row 3.
        assertTrue(((CheckBox) row(list, 0).findViewById(R.id.ckb_row_videoList)).isChecked());
        row(list, 0).findViewById(R.id.cv_row_videoList).performClick();
        // Tapping row 0 again unticks it, leaving only row 3 in the count.
        assertEquals("1  items selected", ((TextView) list.findViewById(R.id.tv_tbSelected)).getText().toString());
    }

    @Test
    public void sheetDeletesOneRow() throws Exception {
        XHDPrivateListActivity list = privateList(3);
        // Row 2 is clip1: clip0, separator, clip1, clip2.
        sheetAction(list, 2, "Delete");
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(dir, ".clip1.mp4").exists());
        assertEquals("[clip0, clip2]", stored(list).toString());
    }

    @Test
    public void unlockOfSelectionAndOfOneRowRenamesFilesBack() throws Exception {
        XHDPrivateListActivity list = privateList(3);
        PopupMenu popup = new PopupMenu(list, list.videoRecycler);
        popup.getMenuInflater().inflate(R.menu.sxmenu_list, popup.getMenu());
        // Selection started from the list menu rather than by a long press.
        list.onMenuItemClick(popup.getMenu().findItem(R.id.action_list_select));
        row(list, 0).findViewById(R.id.cv_row_videoList).performClick();
        list.findViewById(R.id.img_tbVideoList_hideMultiple).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // Unlocking renames the file back without its leading dot.
        assertTrue(new File(dir, "clip0.mp4").exists());
        // separator, v1, v2
        sheetAction(list, 2, "Unlock");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(dir, "clip2.mp4").exists());
        // The other locked file keeps its dot-prefixed name.
        assertTrue(new File(dir, ".clip1.mp4").exists());
        assertEquals("[clip1]", stored(list).toString());
    }

    @Test
    public void unlockKeepsTheRowWhoseNameIsTaken() throws Exception {
        XHDPrivateListActivity list = privateList(3);
        // another clip1.mp4 has since come to the folder
        File other = TestSupport.video(dir, "clip1.mp4", 2000);
        select(list, 0, 2, 3);
        list.findViewById(R.id.img_tbVideoList_hideMultiple).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(dir, "clip2.mp4").exists());
        // 32044 bytes is the 2000 ms file (44-byte header plus 8000 × 2 × 2000 / 1000 data bytes),
        // so the unlock did not overwrite it with the 16044-byte locked clip1.
        assertEquals(32044, other.length());
        // clip1 stays locked because its name is taken, while clip0 and clip2 are unlocked.
        assertTrue(new File(dir, ".clip1.mp4").exists());
        // separator, v1
        assertEquals(2, list.videoAdapter.getItemCount());
        assertEquals("[clip1]", stored(list).toString());
    }

    @Test
    public void cancelledSheetUnlockAddsNoRowToALaterUnlock() throws Exception {
        XHDPrivateListActivity list = privateList(3);
        sheetAction(list, 0, "Unlock");
        // Cancelling the sheet's unlock must leave row 0 out of the later selection.
        press(DialogInterface.BUTTON_NEGATIVE);
        select(list, 3);
        list.findViewById(R.id.img_tbVideoList_hideMultiple).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(dir, "clip2.mp4").exists());
        // clip0 remains locked, so only the selected row was unlocked.
        assertTrue(new File(dir, ".clip0.mp4").exists());
    }

    @Test
    public void unlockThenDeleteStoresOnlyLockedAndStartsNewSelection() throws Exception {
        XHDPrivateListActivity list = privateList(3);
        select(list, 0);
        list.findViewById(R.id.img_tbVideoList_hideMultiple).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // separator, v1, v2
        select(list, 1);
        list.findViewById(R.id.img_tbVideoList_actionDelete).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // Only clip2 is still stored: clip0 was unlocked and clip1 deleted.
        assertEquals("[clip2]", stored(list).toString());
        // the unlocked clip0 is no longer selected, so no SD-card hint for it
        assertNull(list.sdCardDialog);
    }

    @Test
    public void selectionSharesAndShowsProperties() throws Exception {
        XHDPrivateListActivity list = privateList(3);
        // Properties with nothing selected shows a toast and no dialog.
        menu(list, R.id.action_list_action_properties);
        assertEquals("No Video Selected", ShadowToast.getTextOfLatestToast());
        // Rows 0 and 3 are clip0 and clip2.
        select(list, 0, 3);
        menu(list, R.id.action_list_action_share);
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(list.getPackageName(), uris.get(0).getAuthority());
        // The second shared item points at the locked file of clip2.
        assertTrue(uris.get(1).getPath().endsWith("/.clip2.mp4"));
        menu(list, R.id.action_list_action_properties);
        View multi = TestSupport.dialog().findViewById(R.id.ll_proDiaMul_layout);
        assertEquals(View.VISIBLE, multi.getVisibility());
        assertEquals("2", text(multi, R.id.tv_propDialMultiValueContain));
        // Each 1000 ms file is 44 + 8000 × 2 × 1000 / 1000 = 16044 bytes, so two make 32088.
        assertEquals(Formatter.formatFileSize(list, 2 * 16044), text(multi, R.id.tv_propDialMultiValueSize));
        // Tapping row 0 unticks clip0, leaving clip2 as the only selection, which switches the
        // dialog to the single-video layout.
        row(list, 0).findViewById(R.id.cv_row_videoList).performClick();
        menu(list, R.id.action_list_action_properties);
        assertEquals("clip2", text(TestSupport.dialog().findViewById(R.id.ll_propDialog_video), R.id.tv_propDialog_valueName));
    }

    @Test
    public void sheetPropertiesShowTheFile() throws Exception {
        XHDPrivateListActivity list = privateList(3);
        sheetAction(list, 2, "Properties");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog shows the name without the dot and extension, but the location is the locked
        // file's full path.
        File file = new File(dir, ".clip1.mp4");
        assertEquals("clip1", ((TextView) dialog.findViewById(R.id.tv_propDialog_valueName)).getText().toString());
        assertEquals(file.getAbsolutePath(), ((TextView) dialog.findViewById(R.id.tv_propDialog_valueLocation)).getText().toString());
        assertEquals(DateFormat.getDateInstance().format(new Date(file.lastModified())),
                ((TextView) dialog.findViewById(R.id.tv_propDialog_valueDate)).getText().toString());
        assertEquals(Formatter.formatFileSize(list, 16044), ((TextView) dialog.findViewById(R.id.tv_propDialog_valueSize)).getText().toString());
    }

    @Test
    public void pinScreenShowsNativeAdOnlineOnly() throws Exception {
        ViewGroup ad = pinScreen().findViewById(R.id.linear);
        TestSupport.idle(200);
        assertEquals("Test Ad", ((TextView) ad.findViewById(R.id.ad_headline)).getText().toString());
        ConnectivityManager cm = (ConnectivityManager) TestSupport.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, a second visit to the PIN screen leaves the ad container empty.
        shadowOf(cm).setActiveNetworkInfo(null);
        ad = pinScreen().findViewById(R.id.linear);
        TestSupport.idle(200);
        assertEquals(0, ad.getChildCount());
    }

    @Test
    @Config(shadows = TestSupport.Card.class)
    public void cardVideoIsUnlockedThroughTheGrantedTree() throws Exception {
        // The card folder must exist before privateList launches the app, so the main screen lists
        // it.
        File card = TestSupport.cardFolder("Movies");
        TestSupport.video(card, "clip0.mp4", 1000);
        // none on internal storage: the card's folder is the main screen's only row
        XHDPrivateListActivity list = privateList(0);
        assertEquals("[clip0]", stored(list).toString());
        // the grant is gone: the unlock waits for the picker, and still gets the selected video
        Uri grant = list.getContentResolver().getPersistedUriPermissions().get(0).getUri();
        // Releasing the stored tree permission makes the unlock ask for the folder again through
        // the picker.
        list.getContentResolver().releasePersistableUriPermission(grant, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        sheetAction(list, 0, "Unlock");
        press(DialogInterface.BUTTON_POSITIVE);
        // The picker's answer resumes the unlock that was waiting for it.
        TestSupport.grantCard(list);
        assertTrue(new File(card, "clip0.mp4").exists());
        // The unlocked video is removed from the stored private list.
        assertEquals("[]", stored(list).toString());
    }
}
