/*
 * Lists every video folder on the device and lets the user open one or delete several. onCreate
 * finds views, builds the adapter around the folders list, then loads videos at once or after the
 * storage permission is granted. loadVideos rebuilds the folders list in place from one
 * media-store query, and a tap passes a folder's videos to XHDVdoListActivity. Selection mode is
 * shared state: onItemClick starts it, FolderAdapter reports box changes through toggleSelection,
 * and the delete button asks for confirmation before deleteSelectedFolders removes files and rows
 * and ends the mode.
 */
package com.eltemex.atrsviewer.xhdvideoplayer4k.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.eltemex.atrsviewer.xhdvideoplayer4k.R;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import app.data.VideoItem;
import app.list.adapter.FolderAdapter;
import app.model.VideoFolder;
import app.ui.callback.ItemClickListener;
import app.ui.settings.SettingsFragment;
import app.util.AppUtils;

/**
 * The folder list: the device's videos read from the media store and grouped by their parent
 * folder. A tap opens the folder's videos, a long press starts selection of folders to delete.
 */
public class XHDMainActivity extends AppCompatActivity implements ItemClickListener {

    /**
     * Set by onItemClick, cleared by exitSelectionMode.
     */
    public boolean selectionMode;
    public ArrayList<VideoFolder> folders;
    /**
     * Folders whose boxes are checked; filled by toggleSelection and emptied when selection starts
     * or ends.
     */
    public ArrayList<VideoFolder> selectedFolders;
    public FolderAdapter folderAdapter;
    private RecyclerView folderRecyclerView;
    private RelativeLayout toolbarLayout;
    private RelativeLayout selectionToolbar;
    private TextView selectedCountView;
    private ImageView settingsButton;
    private ImageView privateButton;
    private ImageView closeActionButton;
    private ImageView deleteActionButton;
    /**
     * Instance used for its scanFile method after deletes.
     */
    private AppUtils notifier;

    /**
     * The roots of the mounted removable volumes, e.g. "/storage/ABCD-1234": each app files dir
     * after the first (the primary storage) cut before its "/Android". Empty without an SD card.
     */
    public static String[] getStorageVolumes(Context context) {
        ArrayList<String> roots = new ArrayList<>();
        File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
        // Starts at 1 because index 0 is the primary storage, not a removable volume.
        for (int i = 1; i < dirs.length; i++) {
            // An entry is null when that volume is not available at the moment, so it is skipped.
            if (dirs[i] != null) {
                String path = dirs[i].getAbsolutePath();
                // For example "/storage/ABCD-1234/Android/data/<package>/files" becomes
                // "/storage/ABCD-1234".
                roots.add(path.substring(0, path.indexOf("/Android")));
            }
        }
        return roots.toArray(new String[0]);
    }

    // Android 13 split storage reading by media type; older versions use the one storage permission.
    private static String storagePermission() {
        return Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_VIDEO
                : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    /**
     * Must run after setContentView, because every view comes from the activity's layout.
     */
    private void findViews() {
        folderRecyclerView = findViewById(R.id.rv_main);
        toolbarLayout = findViewById(R.id.rl_toolBarMain);
        selectionToolbar = findViewById(R.id.rl_toolBarMain_actionMode);
        selectedCountView = findViewById(R.id.tv_tbMain_selected);
        settingsButton = findViewById(R.id.img_toolbarMain_settings);
        privateButton = findViewById(R.id.img_toolbarMain_private);
        closeActionButton = findViewById(R.id.img_tbMain_actionClose);
        deleteActionButton = findViewById(R.id.img_tbMain_actionDelete);
    }

    private void setupRecyclerView() {
        folders = new ArrayList<>();
        selectedFolders = new ArrayList<>();
        notifier = new AppUtils();
        // The adapter receives this folders list; loadVideos refills it in place rather than
        // replacing it, then notifies the adapter.
        folderAdapter = new FolderAdapter(folders, this);
        folderAdapter.setListener(this);
        folderRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        folderRecyclerView.setAdapter(folderAdapter);
    }

    private void setClickListeners() {
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.rl_container_main, new SettingsFragment(), "settings_fragment")
                        .addToBackStack(null).commit();
            }
        });
        privateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(XHDMainActivity.this, XHDPrivateFolder.class));
            }
        });
        closeActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitSelectionMode();
            }
        });
        deleteActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xhdactivity_main);
        try {
            findViews();
            setupRecyclerView();
            setClickListeners();
            // Videos load at once when reading is already allowed; otherwise the request's result
            // arrives in onRequestPermissionsResult with code 1.
            if (ContextCompat.checkSelfPermission(this, storagePermission()) == PackageManager.PERMISSION_GRANTED) {
                loadVideos();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{storagePermission()}, 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, getString(R.string.some_error));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, since one permission was asked. An empty result, as
        // when the request is cancelled, counts as denied.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadVideos();
        } else {
            AppUtils.showToast(this, getString(R.string.main_storage_permission));
        }
    }

    /**
     * One VideoFolder per parent folder, in the order the media store returns the videos.
     */
    public void loadVideos() {
        // The column order here sets the cursor indices below: 0 id, 1 path, 2 display name, 3
        // duration.
        String[] projection = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DURATION};
        LinkedHashMap<String, VideoFolder> byFolder = new LinkedHashMap<>();
        // try-with-resources closes the cursor on every path; a null cursor just skips the loop.
        try (Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(1);
                File parent = new File(path).getParentFile();
                // Grouping uses the parent's full path, so two folders with the same name on
                // different paths stay apart. For "/storage/emulated/0/Movies/a.mp4" the key is
                // "/storage/emulated/0/Movies" and the label is "Movies".
                VideoFolder folder = byFolder.get(parent.getPath());
                if (folder == null) {
                    folder = new VideoFolder();
                    folder.setLabel(parent.getName());
                    folder.setSource(parent.getPath());
                    folder.setVideos(new ArrayList<VideoItem>());
                    byFolder.put(parent.getPath(), folder);
                }
                VideoItem video = new VideoItem();
                video.setId(cursor.getLong(0));
                video.setPath(path);
                video.setName(cursor.getString(2));
                // The duration is kept as the raw string the media store gives, which is
                // milliseconds as text.
                video.setDuration(cursor.getString(3));
                video.setItemType(1);
                folder.getVideos().add(video);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, getString(R.string.some_error));
        }
        // Refills the same list object that was handed to FolderAdapter instead of assigning a new
        // one.
        folders.clear();
        folders.addAll(byFolder.values());
        folderAdapter.notifyDataSetChanged();
    }

    // Row tap and its more button: open the folder's videos.
    @Override
    public void onItemLongClick(View v, int pos) {
        // Reads the folder from the adapter's own list, the one the row position refers to.
        VideoFolder folder = folderAdapter.folders.get(pos);
        Intent intent = new Intent(this, XHDVdoListActivity.class);
        intent.putExtra("FROM", "main_page");
        intent.putExtra("mName", folder.getLabel());
        // VideoItem is Parcelable, so the folder's whole video list travels in the intent.
        intent.putParcelableArrayListExtra("video_data", folder.getVideos());
        startActivity(intent);
    }

    // Long press: start selecting folders, none selected yet.
    @Override
    public void onItemClick(View v, int pos) {
        selectionMode = true;
        // Selection starts empty; the pressed row itself is not added.
        selectedFolders.clear();
        toolbarLayout.setVisibility(View.GONE);
        selectionToolbar.setVisibility(View.VISIBLE);
        showSelectedCount();
        // Redraws all rows so they reflect the new mode.
        folderAdapter.notifyDataSetChanged();
    }

    /**
     * Called by FolderAdapter after it flipped the row's box: the box's state says whether the
     * folder at pos is now selected.
     */
    public void toggleSelection(View checkBox, int pos) {
        VideoFolder folder = folderAdapter.folders.get(pos);
        // FolderAdapter has already flipped the box, so its current state tells whether to add or
        // remove the folder.
        if (((CheckBox) checkBox).isChecked()) {
            selectedFolders.add(folder);
        } else {
            // Removes the first matching entry; nothing happens if the folder was not in the list.
            selectedFolders.remove(folder);
        }
        showSelectedCount();
    }

    private void showSelectedCount() {
        if (selectedFolders.isEmpty()) {
            selectedCountView.setText(R.string.zero_item);
        } else {
            // With 3 selected folders, this shows "3  items selected".
            selectedCountView.setText(MessageFormat.format("{0}  items selected", selectedFolders.size()));
        }
    }

    public void exitSelectionMode() {
        // Restores the normal toolbar and redraws every row for the ended mode.
        selectedFolders.clear();
        selectionMode = false;
        toolbarLayout.setVisibility(View.VISIBLE);
        selectionToolbar.setVisibility(View.GONE);
        folderAdapter.notifyDataSetChanged();
    }

    public void confirmDelete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.delete_dialog);
        builder.setMessage(R.string.delete_message);
        // Only the positive button deletes; Cancel just closes the dialog and keeps the selection.
        builder.setPositiveButton(R.string.del, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteSelectedFolders();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

    /**
     * Deletes every video file of the selected folders, tells the media store of each, and drops
     * the folders' rows.
     */
    public void deleteSelectedFolders() {
        try {
            for (VideoFolder folder : selectedFolders) {
                for (VideoItem video : folder.getVideos()) {
                    // The media store is told only about files that were actually deleted. A
                    // failed delete leaves both the file and its media-store entry in place.
                    if (new File(video.getPath()).delete()) {
                        notifier.scanFile(video.getPath(), this);
                    }
                }
            }
            // Rows of all selected folders are dropped even if some of their files could not be
            // deleted.
            folderAdapter.removeFolders(selectedFolders);
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, getString(R.string.some_error));
        }
        // This call sits outside the try, so selection ends whether or not deleting failed.
        exitSelectionMode();
    }
}
