/*
 * Robolectric tests of the main screen, XHDMainActivity. They cover folders built from video files
 * created through TestSupport, a folder tap opening the video list with its items, and selecting
 * and deleting folders. They also cover the storage permission path, the settings list and its
 * dialogs, the privacy page and the lock button. Helpers find a folder row by label, read the
 * current dialog's message, open the settings list and click one of its rows. The last two idle
 * the main looper afterwards, so the fragments and dialogs they start exist before the test looks.
 */
package com.eltemex.atrsviewer.xhdvideoplayer4k;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.eltemex.atrsviewer.xhdvideoplayer4k.TestSupport.dialog;
import static com.eltemex.atrsviewer.xhdvideoplayer4k.TestSupport.press;
import static com.eltemex.atrsviewer.xhdvideoplayer4k.TestSupport.text;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.eltemex.atrsviewer.xhdvideoplayer4k.activity.XHDMainActivity;
import com.eltemex.atrsviewer.xhdvideoplayer4k.activity.XHDPrivateFolder;
import com.eltemex.atrsviewer.xhdvideoplayer4k.activity.XHDVdoListActivity;
import com.eltemex.atrsviewer.xhdvideoplayer4k.classes.SettingsStore;

import java.io.File;
import java.util.ArrayList;

import app.data.VideoItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

/** The main screen (folders of the device's videos), its settings and the way to the private folder. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /** Videos as the device holds them: Movies with two, DCIM/Camera with one. */
    private static File[] videos() throws Exception {
        File movies = TestSupport.folder("Movies"), camera = TestSupport.folder("DCIM/Camera");
        // The third argument becomes the item's duration: b.mp4's 2000 shows up as "2000" in the
        // list Intent.
        return new File[]{TestSupport.video(movies, "a.mp4", 1000), TestSupport.video(movies, "b.mp4", 2000),
                TestSupport.video(camera, "c.mp4", 500)};
    }

    /**
     * Finds the adapter index whose folder label matches and returns the row view there through
     * TestSupport.row; with no match it returns null, so the caller fails on its next call on the
     * result.
     */
    private static View row(XHDMainActivity main, String label) {
        RecyclerView rv = main.findViewById(R.id.rv_main);
        for (int i = 0; i < main.folderAdapter.getItemCount(); i++) {
            if (main.folderAdapter.folders.get(i).getLabel().equals(label)) {
                return TestSupport.row(rv, i);
            }
        }
        return null;
    }

    private static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static ListView openSettings(XHDMainActivity main) {
        main.findViewById(R.id.img_toolbarMain_settings).performClick();
        TestSupport.idle(100);
        return main.findViewById(R.id.lv_setting);
    }

    private static void clickRow(ListView list, int position) {
        // The clicked view is a fresh one from the adapter, not the list's own child, and the row
        // id passed is the position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        TestSupport.idle(100);
    }

    @Test
    public void splashOpensFoldersWithTheirCounts() throws Exception {
        videos();
        Activity main = TestSupport.launch();
        assertTrue(main instanceof XHDMainActivity);
        // Two folders, Movies and Camera; labels are the last directory name, so DCIM/Camera shows
        // as Camera.
        assertEquals(2, ((XHDMainActivity) main).folderAdapter.getItemCount());
        assertEquals("2 videos", text(row((XHDMainActivity) main, "Movies"), R.id.tv_row_main_videoCount));
        // The count text reads "N videos" even for one.
        assertEquals("1 videos", text(row((XHDMainActivity) main, "Camera"), R.id.tv_row_main_videoCount));
    }

    @Test
    public void tapOpensTheFoldersVideoList() throws Exception {
        File[] files = videos();
        XHDMainActivity main = (XHDMainActivity) TestSupport.launch();
        row(main, "Movies").performClick();
        Intent intent = shadowOf(main).peekNextStartedActivity();
        // FROM main_page tells the list activity where it was opened from, and video_data carries
        // the folder's items as parcelables.
        assertEquals("main_page", intent.getStringExtra("FROM"));
        ArrayList<VideoItem> sent = intent.getParcelableArrayListExtra("video_data");
        assertEquals(2, sent.size());
        assertEquals(files[1].getPath(), sent.get(1).getPath());
        assertEquals("b.mp4", sent.get(1).getName());
        assertEquals("2000", sent.get(1).getDuration());
        // Item type 1 marks a video row; PlayerTest uses type 2 for a separator.
        assertEquals(1, sent.get(1).getItemType());
        XHDVdoListActivity list = (XHDVdoListActivity) TestSupport.follow(main);
        assertEquals("Movies", text(list.getWindow().getDecorView(), R.id.tv_toolbar));
    }

    @Test
    public void selectedFoldersAreDeletedWithTheirFiles() throws Exception {
        File[] files = videos();
        File other = TestSupport.video(TestSupport.folder("Download"), "d.mp4", 500);
        XHDMainActivity main = (XHDMainActivity) TestSupport.launch();
        // The long press only enters selection mode. The three taps that follow, plus the untap of
        // Movies, give the two selections counted below; had the long press selected Movies, there
        // would be three.
        row(main, "Movies").performLongClick();
        assertTrue(main.selectionMode);
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_toolBarMain_actionMode).getVisibility());
        // Movies is selected, its row bound again (as after a scroll), then deselected
        for (String label : new String[]{"Movies", "Camera", "Download"}) row(main, label).performClick();
        main.folderAdapter.notifyDataSetChanged();
        row(main, "Movies").performClick();
        // Two spaces in the text, as the app writes it.
        assertEquals("2  items selected", text(main.getWindow().getDecorView(), R.id.tv_tbMain_selected));
        main.findViewById(R.id.img_tbMain_actionDelete).performClick();
        // Confirms the delete dialog.
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(files[2].exists());
        assertFalse(other.exists());
        assertTrue(files[0].exists() && files[1].exists());
        // The deleted path is passed to the media scanner so the media store can drop it.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(other.getPath()));
        // Only Movies is left, still with its two videos, and selection mode and its toolbar end
        // after the delete.
        assertEquals(1, main.folderAdapter.getItemCount());
        assertEquals("2 videos", text(row(main, "Movies"), R.id.tv_row_main_videoCount));
        assertFalse(main.selectionMode);
        assertEquals(View.GONE, main.findViewById(R.id.rl_toolBarMain_actionMode).getVisibility());
    }

    @Test
    public void videosLoadOnlyOnceStorageIsAllowed() throws Exception {
        videos();
        TestSupport.device();
        // READ_MEDIA_VIDEO is the video read permission; denying it leaves the main screen with no
        // folders until the grant below.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        // Starts at the launcher activity, the splash, and idles 1600 ms so it can move on to the
        // main screen.
        Activity splash = TestSupport.start(TestSupport.app().getPackageManager()
                .getLaunchIntentForPackage(TestSupport.app().getPackageName()));
        TestSupport.idle(1600);
        XHDMainActivity main = (XHDMainActivity) TestSupport.follow(splash);
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_MEDIA_VIDEO, asked[0]);
        assertEquals(0, main.folderAdapter.getItemCount());
        // Request code 1 with a denial must show the storage toast and load nothing; the grant
        // that follows loads both folders without restarting the activity.
        main.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(main.getString(R.string.main_storage_permission), ShadowToast.getTextOfLatestToast());
        assertEquals(0, main.folderAdapter.getItemCount());
        main.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(2, main.folderAdapter.getItemCount());
    }

    @Test
    public void settingsRowsStoreTheirChoiceAndShowItAgain() throws Exception {
        XHDMainActivity main = (XHDMainActivity) TestSupport.launch();
        ListView settings = openSettings(main);
        SettingsStore store = new SettingsStore(main);

        clickRow(settings, 0);
        // Row 0 is resume mode; position 2 is checked at first, and choosing position 1 stores
        // start, which is checked on reopening.
        assertEquals(2, dialog().getListView().getCheckedItemPosition());
        dialog().getListView().performItemClick(null, 1, 1);
        assertEquals("start", store.getResumeMode());
        clickRow(settings, 0);
        assertEquals(1, dialog().getListView().getCheckedItemPosition());
        dialog().dismiss();

        clickRow(settings, 1);
        // Row 1 is orientation, Landscape until Automatic is tapped, which stores automatic.
        assertEquals("Current: Landscape", text(dialog().getWindow().getDecorView(), R.id.tv_orDialog_current));
        dialog().findViewById(R.id.tv_orDialog_automatic).performClick();
        assertEquals("automatic", store.getOrientation());
        clickRow(settings, 1);
        assertEquals("Current: Automatic", text(dialog().getWindow().getDecorView(), R.id.tv_orDialog_current));
        dialog().dismiss();

        clickRow(settings, 2);
        // Row 2 is remember brightness, NO at first; the positive button stores true.
        assertEquals("Current setting is NO", message());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(store.isRememberBrightness());
        clickRow(settings, 2);
        assertEquals("Current setting is YES", message());
        dialog().dismiss();

        clickRow(settings, 3);
        // Row 3 is auto play next, YES at first; the negative button stores false.
        assertEquals("Current setting is YES", message());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(store.isAutoPlayNext());
        clickRow(settings, 3);
        assertEquals("Current setting is NO", message());
    }

    @Test
    public void privacyPolicyShowsAndBackReturnsToFolders() throws Exception {
        videos();
        XHDMainActivity main = (XHDMainActivity) TestSupport.launch();
        // Row 4 opens the privacy page.
        clickRow(openSettings(main), 4);
        assertEquals(main.getString(R.string.main_privacy_text), text(main.getWindow().getDecorView(), R.id.tv_privacy_text));
        // Back closes the privacy page, then the settings back button closes settings, leaving the
        // folder list with its two folders and the activity open.
        main.onBackPressed();
        TestSupport.idle(100);
        assertNull(main.findViewById(R.id.tv_privacy_text));
        main.findViewById(R.id.img_back_settings).performClick();
        TestSupport.idle(100);
        assertNull(main.findViewById(R.id.lv_setting));
        assertEquals(2, main.folderAdapter.getItemCount());
        assertFalse(main.isFinishing());
    }

    @Test
    public void lockButtonOpensThePrivateFolder() throws Exception {
        XHDMainActivity main = (XHDMainActivity) TestSupport.launch();
        main.findViewById(R.id.img_toolbarMain_private).performClick();
        Activity folder = TestSupport.follow(main);
        assertTrue(folder instanceof XHDPrivateFolder);
        // On a fresh start the private folder shows the prompt to set a PIN.
        assertEquals(folder.getString(R.string.set_your_pin), text(folder.getWindow().getDecorView(), R.id.tv_private));
    }
}
