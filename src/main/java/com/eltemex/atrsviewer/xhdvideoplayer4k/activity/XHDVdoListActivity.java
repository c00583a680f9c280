/*
 * Shows one folder's videos, passed in the launching intent, in a RecyclerView that toggles
 * between a list and a three-column grid, with ad placeholder entries mixed into the adapter's
 * list. Rows can be played, selected, deleted, shared, renamed, inspected or locked. Locking
 * renames a file to a dot-prefixed name and adds a record to SettingsStore's private list. Paths
 * on the SD card volume go through a persisted document tree: without a matching grant, one
 * pending flag is set, the tree picker opens, and onActivityResult resumes that action.
 * VideoLoadTask rebuilds the adapter list from videoList, then attaches the adapter.
 */
package com.eltemex.atrsviewer.xhdvideoplayer4k.activity;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Formatter;
import android.view.ContextThemeWrapper;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.eltemex.atrsviewer.xhdvideoplayer4k.R;
import com.eltemex.atrsviewer.xhdvideoplayer4k.classes.SettingsStore;
import com.eltemex.atrsviewer.xhdvideoplayer4k.classes.XHDFloatingView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import app.list.adapter.VideoListAdapter;
import app.ui.callback.ItemClickListener;
import app.video.player.core.dialog.OptionsBottomSheet;
import app.data.VideoItem;
import app.video.player.core.util.AdHelper;
import app.util.AppUtils;
import app.video.player.core.util.SdCardChecker;

/**
 * Acts as the adapter's click listener, the options sheet's action listener and the popup menus'
 * item listener, so row, sheet and menu actions all arrive through methods of this activity.
 */
public class XHDVdoListActivity extends AppCompatActivity implements ItemClickListener, OptionsBottomSheet.ActionListener
        , PopupMenu.OnMenuItemClickListener {

    /**
     * Static, so it counts across every instance and is not reset in this class; only the grid
     * branch of VideoLoadTask increments it, once per spaced placeholder, and the placeholder at
     * index 3 is not counted.
     */
    public static int adCount;
    /**
     * Videos in videoList order without placeholders; this list goes to the player, so positions
     * passed there must index it rather than the adapter list.
     */
    public ArrayList<VideoItem> videoItems;
    /**
     * Filled once in loadIntentData with the same VideoItem objects as videoList; findSourceIndex
     * maps adapter rows to indices in this list.
     */
    public ArrayList<VideoItem> sourceVideos;
    /**
     * Set by enterSelectionMode and cleared by exitSelectionMode, each of which also swaps the
     * toolbars.
     */
    public boolean inSelectionMode = false;
    public RecyclerView videoRecyclerView;
    public ImageView toolbarIcon;
    public ProgressBar loadingBar;
    /**
     * Source for every rebuild in VideoLoadTask; updateVideoEntry edits its entries in place after
     * a rename, so the next reload shows the new name.
     */
    public ArrayList<VideoItem> videoList;
    public VideoListAdapter videoAdapter;
    public LinearLayoutManager listLayoutManager;
    /**
     * 0 for list and 1 for grid, read from SettingsStore at start and written back whenever the
     * toolbar icon toggles the mode.
     */
    public int viewMode;
    public AlertDialog propertiesDialog;
    public AlertDialog multiPropertiesDialog;
    public AlertDialog sdCardDialog;
    /**
     * Adapter position of the row being renamed, read later by updateVideoEntry, which may run
     * only after the card's picker returns.
     */
    public int selectedPosition;
    /**
     * One shared type-2 entry that VideoLoadTask may insert several times into the adapter list.
     */
    public VideoItem adPlaceholder;
    public AlertDialog lockDialog;
    public SettingsStore videoStore;
    private AppUtils notifier;
    /**
     * Written by hideFile and lockVideo with the dot-prefixed path and read right afterwards to
     * fill the private record.
     */
    private String hiddenFilePath;
    /**
     * Set when the options sheet asks to hide one row, so lockSelectedVideos locks that row
     * instead of the current selection; cleared when used or when the lock dialog is cancelled.
     */
    private boolean hideRequested;
    public ArrayList<VideoItem> selectedVideos;
    /**
     * Reused by collectSelectedPaths, which clears it on every call.
     */
    private ArrayList<String> selectedPaths;
    /**
     * Rows to drop from the adapter once a lock succeeds; cleared at the start of each lockVideos
     * call.
     */
    private ArrayList<VideoItem> pendingLockVideos;
    private RelativeLayout toolbarLayout;
    private String folderName;
    private GridLayoutManager gridLayoutManager;
    /**
     * Replaced by SettingsStore's private list each time a lock is recorded, then saved back with
     * the new record.
     */
    private ArrayList<VideoItem> lockRecords;
    private TextView toolbarTitleView;
    private SdCardChecker storageHelper;
    private RelativeLayout selectionToolbar;
    private ImageView moreButton;
    private ImageView backButton;
    private ImageView closeActionButton;
    private ImageView deleteActionButton;
    private ImageView moreActionButton;
    private TextView selectedCountView;
    private TextView dateView;
    private TextView locationView;
    private TextView nameView;
    private TextView sizeView;
    private TextView fileTypeView;
    private TextView multiValueContainView;
    private TextView multiSizeView;
    private TextView multiTitleView;
    /**
     * Target of the latest rename, set by buildRenamedFile or renameFileTo and read by their
     * callers once the rename has succeeded.
     */
    private File renamedFile;
    private boolean initialized;
    /**
     * Pending SD card actions. Each request that opens the card dialog sets its own flag and
     * clears the other two, and resumePendingAction clears the one it runs.
     */
    private boolean pendingSafDelete;
    private boolean pendingSafLock;
    private boolean pendingSafRename;
    /**
     * Cache for getParentFolderName; when an IOException occurs, the previous value is returned.
     */
    private String parentFolderName;
    private ImageView hideButton;
    private View propertiesView;
    private TextView propertyTitleView;
    private LinearLayout singlePropertiesLayout;
    private LinearLayout multiPropertiesLayout;
    /**
     * Rename arguments kept so that resumePendingAction can repeat the rename after the picker
     * grants access.
     */
    private String pendingRenamePath;
    private String newBaseName;
    /**
     * Third segment of the first storage volume's path, or null without an SD card; file paths are
     * compared with it to choose the document-tree route.
     */
    private String sdCardName;
    /**
     * Path of the file whose tree delete runs once a grant matches.
     */
    private String pendingDeletePath;
    /**
     * Counted by toggleSelection separately from selectedVideos.size() and reset to 0 in
     * exitSelectionMode.
     */
    private int selectedCount = 0;

    /**
     * Inflates one properties view for both the single and the multiple dialog; each dialog fills
     * one half, hides the other and reattaches this same view.
     */
    private void bindPropertiesViews() {
        propertiesView = getLayoutInflater().inflate(R.layout.xhddia_prop, null);
        multiPropertiesLayout = propertiesView.findViewById(R.id.ll_proDiaMul_layout);
        singlePropertiesLayout = propertiesView.findViewById(R.id.ll_propDialog_video);
        nameView = propertiesView.findViewById(R.id.tv_propDialog_valueName);
        locationView = propertiesView.findViewById(R.id.tv_propDialog_valueLocation);
        dateView = propertiesView.findViewById(R.id.tv_propDialog_valueDate);
        sizeView = propertiesView.findViewById(R.id.tv_propDialog_valueSize);
        propertyTitleView = propertiesView.findViewById(R.id.tv_propDialog_title);
        fileTypeView = propertiesView.findViewById(R.id.tv_propDialog_file_type);
        multiTitleView = propertiesView.findViewById(R.id.tv_propDialogMultiple_title);
        multiValueContainView = propertiesView.findViewById(R.id.tv_propDialMultiValueContain);
        multiSizeView = propertiesView.findViewById(R.id.tv_propDialMultiValueSize);
    }

    /**
     * True only when a persisted grant exists and the first grant is the tree URI saved in
     * SettingsStore; later grants in the list are not checked.
     */
    private boolean hasStoragePermission() {
        List<UriPermission> persistedPermissions = getContentResolver().getPersistedUriPermissions();
        return persistedPermissions.size() > 0 && hasSdCardPermission(persistedPermissions);
    }

    /**
     * Wires the toolbar and selection-toolbar buttons. The hide button passes position 0, which
     * lockSelectedVideos ignores unless hideRequested is set, so that button locks the current
     * selection.
     */
    private void setClickListeners() {
        toolbarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecyclerView.LayoutManager layoutManager;
                // toggleListMode decides the new mode: true switches to the list, false to the
                // grid. Placeholders are rebuilt and video types flipped (4 to 1 for the list, 1
                // to 4 for the grid) before the layout manager is swapped, so each entry's type
                // matches the new mode.
                if (videoAdapter.toggleListMode()) {
                    addListAdPlaceholders();
                    restoreListItemTypes();
                    videoStore.setViewMode(0);
                    viewMode = 0;
                    toolbarIcon.setImageResource(R.drawable.ic_view_list);
                    listLayoutManager = new LinearLayoutManager(XHDVdoListActivity.this);
                    layoutManager = listLayoutManager;
                } else {
                    addGridAdPlaceholders();
                    setGridItemTypes();
                    videoStore.setViewMode(1);
                    viewMode = 1;
                    toolbarIcon.setImageResource(R.drawable.ic_view_grid);
                    // Three columns; entries whose view type is 2 or 3 span all three, so a
                    // placeholder fills a whole row while each video takes one cell.
                    GridLayoutManager newGridManager = new GridLayoutManager(XHDVdoListActivity.this, 3);
                    layoutManager = newGridManager;
                    newGridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            int itemViewType = videoAdapter.getItemViewType(position);
                            return (itemViewType == 2 || itemViewType == 3) ? 3 : 1;
                        }
                    });
                    newGridManager.setOrientation(RecyclerView.VERTICAL);
                }
                // A new layout manager plus a full notify makes every row rebind with its new
                // type.
                videoRecyclerView.setLayoutManager(layoutManager);
                videoAdapter.notifyDataSetChanged();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        moreActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopUp(v);
            }
        });
        deleteActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete();
            }
        });
        closeActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitSelectionMode();
            }
        });
        hideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLockDialog(0);
            }
        });
    }

    /**
     * Creates an empty adapter whose third argument is true in list mode and false in grid mode;
     * only viewMode 0 and 1 create one. The grid manager is built in both modes because
     * setSpanSizeLookup configures it afterwards.
     */
    private void setupRecyclerView() {
        gridLayoutManager = new GridLayoutManager(this, 3);
        if (viewMode == 1) {
            videoAdapter = new VideoListAdapter(new ArrayList<VideoItem>(), this, false, com.bumptech.glide.Glide.with(this));
            gridLayoutManager.setOrientation(RecyclerView.VERTICAL);
            videoRecyclerView.setLayoutManager(gridLayoutManager);
        } else {
            if (viewMode == 0) {
                videoAdapter = new VideoListAdapter(new ArrayList<VideoItem>(), this, true, com.bumptech.glide.Glide.with(this));
                listLayoutManager = new LinearLayoutManager(this);
                videoRecyclerView.setLayoutManager(listLayoutManager);
            }
        }
        videoAdapter.setListener(this);
    }

    private void loadIntentData() {
        // Data loads only when the launcher set FROM to main_page, in any case; otherwise
        // videoList keeps the empty list from initLists and the screen stays empty.
        if (getIntent().getExtras() != null && getIntent().getStringExtra("FROM").equalsIgnoreCase("main_page")) {
            folderName = getIntent().getStringExtra("mName");
            videoList = getIntent().getParcelableArrayListExtra("video_data");
            toolbarTitleView.setText(folderName);
            // sourceVideos gets the same objects in the same order, which findSourceIndex and
            // getVideoProperties rely on.
            addSourceVideos(videoList);
        }
    }

    /**
     * One selected video gives a four-value dialog of name, absolute path, date and size. Two or
     * more give the count and the summed size: files of 1,000 and 2,500 bytes pass 3,500 bytes to
     * Formatter.formatFileSize. Only NumberFormatException is caught here; others reach the
     * caller.
     */
    private void showProperties() {
        try {
            if (selectedVideos != null && !selectedVideos.isEmpty()) {
                if (selectedVideos.size() < 2) {
                    String name = new File(selectedVideos.get(0).getName()).getName();
                    String fileSize = formatFileSize(selectedVideos.get(0).getPath());
                    String absolutePath = getAbsolutePathOf(selectedVideos.get(0).getPath());
                    String formattedDate = getFormattedDate(selectedVideos.get(0).getPath());
                    showPropertiesDialog(new String[]{name, absolutePath, formattedDate, fileSize});
                    return;
                }
                long totalSize = 0;

                for (int i = 0; i < selectedVideos.size(); i++) {
                    totalSize = totalSize + new File(selectedVideos.get(i).getPath()).length();
                }
                String[] paths = new String[]{String.valueOf(selectedVideos.size()), String.valueOf(Formatter.formatFileSize(this, totalSize))};
                showMultiPropertiesDialog(paths);
            } else {
                AppUtils.showToast(this, "No Video Selected");
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            AppUtils.showToast(this, getString(R.string.some_error));
        }
    }

    /**
     * Returns the shared selectedPaths list, so a later call replaces contents that a caller may
     * still hold.
     */
    private ArrayList<String> collectSelectedPaths() {
        selectedPaths.clear();
        if (selectedVideos != null && !selectedVideos.isEmpty()) {
            for (int i = 0; i < selectedVideos.size(); i++) {
                selectedPaths.add(selectedVideos.get(i).getPath());
            }
        }
        return selectedPaths;
    }

    /**
     * Same span rule as the grid manager in the toggle, applied to the manager built in
     * setupRecyclerView; it reads videoAdapter each time the layout asks, not when it is set.
     */
    private void setSpanSizeLookup() {
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int itemViewType = videoAdapter.getItemViewType(position);
                return (itemViewType == 2 || itemViewType == 3) ? 3 : 1;
            }
        });
    }

    private void setMoreButtonListener() {
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopUp(v);
            }
        });
    }

    /**
     * Creates the lists and helpers before loadIntentData and VideoLoadTask use them, and reads
     * the saved view mode that setupRecyclerView branches on.
     */
    private void initLists() {
        videoStore = new SettingsStore(this);
        videoItems = new ArrayList();
        videoList = new ArrayList();
        selectedVideos = new ArrayList();
        notifier = new AppUtils();
        lockRecords = new ArrayList();
        storageHelper = new SdCardChecker();
        selectedPaths = new ArrayList();
        pendingLockVideos = new ArrayList();
        viewMode = videoStore.getViewMode();
        sourceVideos = new ArrayList();
        adPlaceholder = new VideoItem();
        // Type 2 is the placeholder type that the span lookups widen to three columns and that
        // removeHeaderItems strips.
        adPlaceholder.setItemType(2);
    }

    private void setupToolbar() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar_videoList));
    }

    private void findViews() {
        videoRecyclerView = findViewById(R.id.rv_videoList);
        toolbarIcon = findViewById(R.id.img_toolbar);
        toolbarTitleView = findViewById(R.id.tv_toolbar);
        moreButton = findViewById(R.id.img_toolbarList_more);
        toolbarLayout = findViewById(R.id.rl_toolBarVideoList);
        selectionToolbar = findViewById(R.id.rl_toolBarVideoList_actionMode);
        closeActionButton = findViewById(R.id.img_toolBarVideoList_actionClose);
        deleteActionButton = findViewById(R.id.img_tbVideoList_actionDelete);
        moreActionButton = findViewById(R.id.img_tbVideoList_actionMore);
        backButton = findViewById(R.id.img_tbList_back);
        selectedCountView = findViewById(R.id.tv_tbSelected);
        hideButton = findViewById(R.id.img_tbVideoList_hideMultiple);
        loadingBar = findViewById(R.id.pb_videoList);
        // The properties view is inflated once here and reused by every properties dialog.
        bindPropertiesViews();
    }

    private void onToolbarMore() {
    }

    private void requestSdCardAccess() {
        showSdCardDialog();
    }

    /**
     * Removes placeholder entries of types 2 and 3 by index before new ones are inserted; a list
     * of one entry or none is left alone. Any exception ends in a toast.
     */
    private void removeHeaderItems() {
        try {
            if (videoAdapter.videos != null) {
                if (videoAdapter.videos.size() > 1) {
                    for (int i = 0; i < videoAdapter.videos.size(); i++) {
                        if (videoAdapter.videos.get(i).getItemType() == 2) {
                            videoAdapter.videos.remove(i);
                        } else {
                            if (videoAdapter.videos.get(i).getItemType() == 3) {
                                videoAdapter.videos.remove(i);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "some error", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shares every selected path in one send intent; errors end in a toast.
     */
    private void shareSelected() {
        try {
            ArrayList<String> videoPaths = collectSelectedPaths();
            if (videoPaths != null) {
                shareVideos(videoPaths);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, getString(R.string.some_error));
        }
    }

    /**
     * Only flips the mode and the toolbars; notifyDataSetChanged makes every row rebind so the
     * adapter can show the new mode.
     */
    @SuppressLint({"WrongConstant"})
    private void enterSelectionMode() {
        try {
            inSelectionMode = true;
            toolbarLayout.setVisibility(View.GONE);
            selectionToolbar.setVisibility(View.VISIBLE);
            videoAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, getString(R.string.some_error));
        }
    }

    /**
     * Asks for card access: Yes opens the tree picker, whose result reaches onActivityResult with
     * request code 99. sdCardDialog is assigned before show, so both click handlers can dismiss
     * it.
     */
    private void showSdCardDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.xhdhint_sdcard_dia, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView yesButton = dialogView.findViewById(R.id.tv_sdcard_hint_yes);
        TextView cancelButton = dialogView.findViewById(R.id.tv_sdcard_hint_cancel);
        builder.setView(dialogView);
        yesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openDocumentTree();
                sdCardDialog.dismiss();
            }
        });
        // Cancelling clears the pending SAF flags, so a later picker result runs only its own action.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pendingSafDelete = pendingSafLock = pendingSafRename = false;
                sdCardDialog.dismiss();
                Toast.makeText(XHDVdoListActivity.this, "Failed", Toast.LENGTH_SHORT).show();
                exitSelectionMode();
            }
        });
        sdCardDialog = builder.create();
        sdCardDialog.show();
    }

    /**
     * Keeps the old extension, taken as the text after the last dot of the whole path. For
     * example, "/storage/card/Movies/clip.mp4" with "trip" gives "/storage/card/Movies/trip.mp4".
     */
    private File buildRenamedFile(DocumentFile documentFile, String newFile, String newName) {
        String[] parts = newFile.split("\\.");
        String lastPart = parts[parts.length - 1];
        renamedFile = new File(new File(newFile).getParent(), newName + "." + lastPart);
        return renamedFile;
    }

    /**
     * The EditText starts with the current name; the position is stored in selectedPosition before
     * renaming because updateVideoEntry reads it later.
     */
    private void showRenameDialog(final int position, String title) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            final EditText input = new EditText(this);
            input.setText(title);
            builder.setView(input);
            builder.setTitle("rename to");

            builder.setPositiveButton("rename", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int p1) {

                    selectedPosition = position;
                    renameSelectedVideo(input.getText().toString(), position);
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int p1) {
                    Toast.makeText(XHDVdoListActivity.this, "cancel", Toast.LENGTH_SHORT).show();
                }
            });
            builder.create().show();
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, getString(R.string.some_error));
        }
    }

    /**
     * Runs the one action the picker was opened for, checked in the order delete, lock, rename.
     * Each flag is cleared before its action runs so that action can request access again. The
     * rename reads the URI that persistUriPermission has just stored.
     */
    private void resumePendingAction(Uri uri) {
        if (pendingSafDelete) {
            pendingSafDelete = false;
            deleteSelected();
        } else {
            if (pendingSafLock) {
                pendingSafLock = false;
                lockVideosViaSaf(selectedVideos, uri);
            } else {
                if (pendingSafRename) {
                    pendingSafRename = false;
                    renameDocument(Uri.parse(videoStore.getSdCardUri()), pendingRenamePath, newBaseName);
                }
            }
        }
    }

    /**
     * Walks the granted tree one path segment at a time. For example,
     * "/storage/card/Movies/clip.mp4" splits into "", "storage", "card", "Movies", "clip.mp4", and
     * the walk looks up "Movies" then "clip.mp4". Once a segment is missing, documentFile stays
     * null and the rename is skipped without a message.
     */
    private void renameDocument(Uri treeUri, String newFile, String newName) {
        DocumentFile documentFile = DocumentFile.fromTreeUri(this, treeUri);
        File file = new File(newFile);
        String[] pathParts = file.getPath().split("\\/");
        // Skip the empty root, "storage" and the volume segment; the tree starts at the volume root
        for (int index = 3; index < pathParts.length; index++) {
            if (documentFile != null) {
                documentFile = documentFile.findFile(pathParts[index]);
            }
        }
        if (documentFile != null) {
            renameDocumentFile(documentFile, newFile, newName);
        }
    }

    /**
     * Locks one file through its document: renames it to the dot-prefixed name, rescans the old
     * path, and stores a private record with id, type 1, duration, hidden path and the name up to
     * its first dot ("clip.mp4" gives "clip"). It then schedules the removal of pendingLockVideos
     * from the adapter. A failed rename changes nothing.
     */
    private void lockVideo(File file, DocumentFile documentFile, String selectedVideo, int videoId, String duration) {
        String parentDir = file.getParent();
        String fileName = file.getName();
        hiddenFilePath = new File(parentDir, "." + fileName).getPath();
        if (documentFile.renameTo(hiddenFilePath.substring(hiddenFilePath.lastIndexOf("/") + 1))) {
            notifier.scanFile(selectedVideo, this);
            VideoItem hiddenVideo = new VideoItem();
            hiddenVideo.setId((long) videoId);
            // The record is the one the File route in lockVideos stores.
            hiddenVideo.setItemType(1);
            hiddenVideo.setDuration(duration);
            hiddenVideo.setPath(hiddenFilePath);
            hiddenVideo.setName(fileName.split("\\.")[0]);
            // The stored list replaces lockRecords, receives the new record and is saved whole.
            lockRecords.clear();
            lockRecords = videoStore.getVideoListPrivate();
            lockRecords.add(hiddenVideo);
            videoStore.setVideoListPrivate(lockRecords);
            refreshVideoList(pendingLockVideos);
            AppUtils.showToast(this, "Video locked");
        }
    }

    /**
     * A file whose path names the SD card volume is renamed through the document tree, any other
     * through File.renameTo. Without an SD card sdCardName is null, and equalsIgnoreCase(null)
     * returns false, so every file takes the File route.
     */
    private void renameOrLockVideo(String path, String newName) {
        if (getParentFolderName(path).equalsIgnoreCase(sdCardName)) {
            startRename(path, newName);
        } else {
            renameVideoFile(path, newName);
        }
    }

    /**
     * Walks a fresh tree from the volume root for each video, as renameDocument does. Each video
     * that is found adds the whole list to pendingLockVideos again before it is locked. An id
     * outside the int range makes Integer.parseInt throw NumberFormatException.
     */
    private void lockVideosViaSaf(ArrayList<VideoItem> videos, Uri sdCardUri) {
        for (int i = 0; i < videos.size(); i++) {
            DocumentFile documentFile = DocumentFile.fromTreeUri(this, sdCardUri);
            File file = new File(videos.get(i).getPath());
            int videoId = Integer.parseInt(String.valueOf(videos.get(i).getId()));
            String[] parts = file.getPath().split("\\/");
            for (int index = 3; index < parts.length; index++) {
                if (documentFile != null) {
                    documentFile = documentFile.findFile(parts[index]);
                }
            }
            if (documentFile != null) {
                pendingLockVideos.addAll(videos);
                lockVideo(new File(videos.get(i).getPath()), documentFile, videos.get(i).getPath(), videoId, videos.get(i).getDuration());
            }
        }
    }

    /**
     * Expects four values in the order name, path, date, size; the name serves as both the title
     * and a value.
     */
    @SuppressLint({"WrongConstant"})
    private void fillSingleProperties(String[] props) {
        singlePropertiesLayout.setVisibility(View.VISIBLE);
        multiPropertiesLayout.setVisibility(View.GONE);
        fileTypeView.setText(R.string.file_type_prop);
        propertyTitleView.setText(props[0]);
        nameView.setText(props[0]);
        locationView.setText(props[1]);
        dateView.setText(props[2]);
        sizeView.setText(props[3]);
    }

    /**
     * Looks for a running service whose class name matches XHDFloatingView. On recent Android
     * versions getRunningServices reports only the caller's own services, which still includes
     * this app's service.
     */
    private boolean isFloatingViewRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo serviceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (XHDFloatingView.class.getName().equals(serviceInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * On success the list entry is updated, the new path rescanned and a reload started after one
     * second; a failed rename shows nothing.
     */
    private void renameDocumentFile(DocumentFile documentFile, String newFile, String newName) {
        if (documentFile.renameTo(buildRenamedFile(documentFile, newFile, newName).getName())) {
            updateVideoEntry(renamedFile);
            notifier.scanFile(renamedFile.getAbsolutePath(), this);
            loadingBar.setVisibility(View.VISIBLE);
            reloadAfterRename();
        }
    }

    /**
     * Maps the renamed row to its videoList index through sourceVideos. The adapter row, the
     * sourceVideos entry and the videoList entry are the same object, so the second lookup after
     * the path change still finds it, and set writes that same object back.
     */
    private void updateVideoEntry(File file) {
        VideoItem videoItem = videoList.get(findSourceIndex(selectedPosition));
        videoItem.setName(file.getName());
        videoItem.setPath(file.getAbsolutePath());
        videoList.set(findSourceIndex(selectedPosition), videoItem);
    }

    /**
     * With a matching grant the rename runs at once; otherwise only the rename flag is set and the
     * card dialog opens, and the stored path and name let resumePendingAction repeat it.
     */
    private void startRename(String path, String newName) {
        pendingRenamePath = path;
        newBaseName = newName;
        if (hasStoragePermission()) {
            renameDocument(Uri.parse(videoStore.getSdCardUri()), path, newName);
        } else {
            pendingSafDelete = pendingSafLock = false;
            pendingSafRename = true;
            requestSdCardAccess();
        }
    }

    private void addSourceVideos(ArrayList<VideoItem> videos) {
        sourceVideos.addAll(videos);
    }

    /**
     * Expects the count and the formatted total size, in that order.
     */
    @SuppressLint({"WrongConstant"})
    private void fillMultiProperties(String[] props) {
        singlePropertiesLayout.setVisibility(View.GONE);
        multiPropertiesLayout.setVisibility(View.VISIBLE);
        multiTitleView.setText(R.string.prop_multi_dialog);
        multiValueContainView.setText(props[0]);
        multiSizeView.setText(props[1]);
    }

    @SuppressLint({"WrongConstant"})
    private void persistUriPermission(Intent data) {
        Uri treeUri = data.getData();
        videoStore.setSdCardUri(treeUri.toString());
        // Persisting the read and write grant keeps the tree usable after restarts, and the stored
        // string is what hasSdCardPermission compares against.
        getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    /**
     * The File route: on success it updates the entry, rescans the new path and reloads after a
     * second; a refused rename shows a toast. Exceptions are only logged.
     */
    private void renameVideoFile(String path, String newName) {
        try {
            if (renameFileTo(path, newName)) {
                updateVideoEntry(renamedFile);
                notifier.scanFile(renamedFile.getAbsolutePath(), this);
                loadingBar.setVisibility(View.VISIBLE);
                reloadAfterRename();
            } else {
                AppUtils.showToast(this, "Some error occurs");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With no grant, sets only the lock flag and opens the card dialog; with a first grant
     * matching the stored URI, locks at once. Grants that exist but do not match lead to no
     * action.
     */
    private void lockVideosWithPermission(ArrayList<VideoItem> videos) {
        List<UriPermission> permissions = getContentResolver().getPersistedUriPermissions();
        if (permissions.size() <= 0) {
            pendingSafLock = true;
            pendingSafDelete = pendingSafRename = false;
            showSdCardDialog();
        } else if (hasSdCardPermission(permissions)) {
            lockVideosViaSaf(videos, permissions.get(0).getUri());
        }
    }

    /**
     * The shared properties view can still be attached to the previous dialog, so it is detached
     * first; a view that already has a parent cannot be added to another.
     */
    private void showPropertiesDialog(String[] props) {
        try {
            fillSingleProperties(props);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            if (propertiesView.getParent() != null) {
                ((ViewGroup) propertiesView.getParent()).removeView(propertiesView);
            }
            builder.setView(propertiesView);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int p1) {
                    propertiesDialog.dismiss();
                }
            });
            propertiesDialog = builder.create();
            propertiesDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, getString(R.string.some_error));
        }
    }

    /**
     * Tries a plain File delete first and uses the document tree only when that delete returns
     * false. Success removes every selected row from the adapter and leaves selection mode, which
     * clears selectedVideos, so later files of the same run remove no rows. A missing path or a
     * directory is skipped.
     */
    @SuppressLint({"WrongConstant"})
    private void deleteVideoFile(String path) {
        try {
            File videoFile = new File(path);
            if (videoFile.exists() && !videoFile.isDirectory()) {
                if (videoFile.delete()) {
                    notifier.scanFile(path, this);
                    videoAdapter.removeVideos(selectedVideos);
                    exitSelectionMode();
                    if (videoItems.size() < 1) {
                        videoRecyclerView.setVisibility(View.GONE);
                    }
                } else {
                    deleteVideoWithPermission(path);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses the route by the first video's folder only, so the whole batch goes either through
     * the document tree or through File renames.
     */
    @SuppressLint({"WrongConstant"})
    private void lockVideos(ArrayList<VideoItem> videos) {
        pendingLockVideos.clear();
        if (videos != null && !videos.isEmpty()) {
            // The file's own path is passed, as in renameOrLockVideo, so a file right under the
            // volume root is found on the volume too.
            if (getParentFolderName(videos.get(0).getPath()).equalsIgnoreCase(sdCardName)) {
                lockVideosWithPermission(videos);
            } else {
                for (int i = 0; i < videos.size(); i++) {
                    if (hideFile(new File(videos.get(i).getPath()))) {
                        // Only a locked video's row leaves; one whose lock failed stays.
                        pendingLockVideos.add(videos.get(i));
                        notifier.scanFile(videos.get(i).getPath(), this);
                        VideoItem hiddenVideo = new VideoItem();
                        hiddenVideo.setItemType(1);
                        hiddenVideo.setDuration(videos.get(i).getDuration());
                        hiddenVideo.setPath(hiddenFilePath);
                        String fileName = SdCardChecker.fileName(hiddenFilePath);
                        // Strips the leading dot and everything from the next dot onwards. For
                        // example, ".clip.mp4" becomes "clip", and ".clip" stays "clip".
                        hiddenVideo.setName(fileName.substring(1).split("\\.")[0]);
                        lockRecords.clear();
                        lockRecords = videoStore.getVideoListPrivate();
                        lockRecords.add(hiddenVideo);
                        videoStore.setVideoListPrivate(lockRecords);
                        loadingBar.setVisibility(View.VISIBLE);
                        refreshVideoList(pendingLockVideos);
                    }
                }
                // This toast shows after the loop whether or not each lock succeeded.
                AppUtils.showToast(this, "Videos is Locked, watch in at private folder");
            }
        }
    }

    /**
     * Same reattach rule as showPropertiesDialog, filled with the values for several videos.
     */
    private void showMultiPropertiesDialog(String[] props) {
        fillMultiProperties(props);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (propertiesView.getParent() != null) {
            ((ViewGroup) propertiesView.getParent()).removeView(propertiesView);
        }
        builder.setView(propertiesView);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int p1) {
                multiPropertiesDialog.dismiss();
            }
        });
        multiPropertiesDialog = builder.create();
        multiPropertiesDialog.show();
    }

    /**
     * Builds the target in the same folder with the old extension, so "/x/clip.mp4" with "trip"
     * gives "/x/trip.mp4", and stores it in renamedFile for the caller.
     */
    private boolean renameFileTo(String path, String newName) {
        String[] parts = path.split("\\.");
        String newFileName = newName + "." + parts[parts.length - 1];
        File currentFile = new File(path);
        if (currentFile.exists()) {
            renamedFile = new File(currentFile.getParent(), newFileName);
        }
        // A name that another file in the folder already has is refused, so that file is not
        // replaced; a change of case alone goes through.
        return (!renamedFile.exists() || renamedFile.getName().equalsIgnoreCase(currentFile.getName())) && currentFile.renameTo(renamedFile);
    }

    /**
     * Same grant check as lockVideosWithPermission, with the delete flag; pendingDeletePath is
     * kept for the tree delete.
     */
    private void deleteVideoWithPermission(String path) {
        pendingDeletePath = path;
        List<UriPermission> permissions = getContentResolver()
                .getPersistedUriPermissions();
        if (permissions.size() <= 0) {
            pendingSafDelete = true;
            pendingSafLock = pendingSafRename = false;
            showSdCardDialog();
        } else if (hasSdCardPermission(permissions)) {
            deleteDocument(this, permissions.get(0).getUri(), pendingDeletePath);
        }
    }

    /**
     * Sends all paths in one ACTION_SEND_MULTIPLE intent as content URIs from FileProvider, with
     * the package name as authority. A path outside the provider's configured folders makes
     * getUriForFile throw, which ends in the error toast.
     */
    private void shareVideos(ArrayList<String> videos) {
        try {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.setType("video/*");
            ArrayList<Uri> fileUris = new ArrayList<>();
            for (String video : videos) {
                Uri fileUri = FileProvider.getUriForFile(this, getPackageName(), new File(video));
                fileUris.add(fileUri);
            }
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
            startActivity(shareIntent);
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, getString(R.string.some_error));
        }
    }

    /**
     * File.lastModified gives 0 for a missing file, so such a file shows the date of the epoch in
     * the default locale's format.
     */
    private String getFormattedDate(String path) {
        return DateFormat.getDateInstance().format(new Date(new File(path).lastModified()));
    }

    private String getAbsolutePathOf(String path) {
        return new File(path).getAbsolutePath();
    }

    /**
     * File.length gives 0 for a missing file, which formats as zero bytes.
     */
    private String formatFileSize(String path) {
        return String.valueOf(Formatter.formatFileSize(this, new File(path).length()));
    }

    /**
     * The position is an index into videoItems, which callers get from findSourceIndex; videoItems
     * and sourceVideos both follow videoList's order, so the index names the same video in each.
     */
    private String[] getVideoProperties(int position) {
        String[] props = new String[4];
        String fileName = new File(videoItems.get(position).getName()).getName();
        String absolutePath = getAbsolutePathOf(videoItems.get(position).getPath());
        String formattedDate = getFormattedDate(videoItems.get(position).getPath());
        String fileSize = formatFileSize(videoItems.get(position).getPath());
        props[0] = fileName;
        props[1] = absolutePath;
        props[2] = formattedDate;
        props[3] = fileSize;
        return props;
    }

    /**
     * Takes an adapter position; the stored name is cut to its last path part before
     * SdCardChecker.nameWithoutExtension is applied.
     */
    private String getVideoName(int index) {
        return SdCardChecker.nameWithoutExtension(new File(videoAdapter.videos.get(index).getName()).getName());
    }

    private String getVideoPath(int position) {
        return videoAdapter.videos.get(position).getPath();
    }

    /**
     * The player receives videoItems, which has no placeholders, so position must index that list;
     * callers convert adapter positions with findSourceIndex first.
     */
    private void playVideo(int position) {
        Intent videoIntent = new Intent(this, XHDVdoPlayerActivity.class);
        videoIntent.putExtra("video_list", videoItems);
        videoIntent.putExtra("video_position", position);
        videoIntent.putExtra("FROM", "videoList");
        startActivity(videoIntent);
    }

    /**
     * Shares one adapter row through the same multiple-send intent.
     */
    private void shareSingleVideo(int index) {
        ArrayList<String> videoPaths = new ArrayList<>();
        videoPaths.add(getVideoPath(index));
        shareVideos(videoPaths);
    }

    public void deleteSelected() {
        if (!selectedVideos.isEmpty()) {
            // A copy, since the first delete leaves selection mode and clears selectedVideos. The
            // loop stops at a delete of this run that waits for the card's picker, which runs it
            // again; a delete left waiting by an earlier, abandoned request does not stop it.
            ArrayList<VideoItem> toDelete = new ArrayList<>(selectedVideos);
            pendingSafDelete = false;
            for (int i = 0; i < toDelete.size() && !pendingSafDelete; i++) {
                deleteVideoFile(toDelete.get(i).getPath());
            }
            return;
        }
        // An empty selection only shows a toast and leaves selection mode.
        Toast.makeText(this, "No video selected", Toast.LENGTH_SHORT).show();
        exitSelectionMode();
    }

    /**
     * For example, a first volume path of "/storage/card" splits into "", "storage", "card",
     * giving "card". Without an SD card the name stays null.
     */
    public void loadSdCardName() {
        if (AppUtils.hasSdCard(this)) {
            sdCardName = XHDMainActivity.getStorageVolumes(this)[0].split(Pattern.quote("/"))[2];
        }
    }

    /**
     * Request code 99 is the one onActivityResult checks.
     */
    public void openDocumentTree() {
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 99);
    }

    /**
     * Cancelling the confirmation also leaves selection mode.
     */
    public void confirmDelete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.delete_dialog);
        builder.setMessage(R.string.delete_message);

        builder.setPositiveButton(R.string.del, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int p1) {
                deleteSelected();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int p1) {
                exitSelectionMode();
            }
        });
        builder.create().show();
    }

    /**
     * Reloads after a one-second delay on a handler of the calling UI thread; the rebuild reads
     * videoList, which updateVideoEntry has already changed.
     */
    public void reloadAfterRename() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new VideoLoadTask(XHDVdoListActivity.this).execute();
                AppUtils.showToast(XHDVdoListActivity.this, "Video Name Renamed");
            }
        }, 1000L);
    }

    /**
     * Finds the document by the same segment walk as renameDocument, starting at index 3.
     */
    public void deleteDocument(Context context, Uri treeUri, String path) {
        DocumentFile file = DocumentFile.fromTreeUri(context, treeUri);
        String[] parts = new File(path).getPath().split("\\/");
        for (int index = 3; index < parts.length; index++) {
            if (file != null) {
                file = file.findFile(parts[index]);
            }
        }
        // Selection mode is left only when the document was found, whether or not the delete
        // succeeded. The toast counts selectedVideos before exitSelectionMode clears it.
        // The first delete of a run counts the whole selection; the later ones show none.
        if (file != null) {
            if (file.delete()) {
                notifier.scanFile(path, this);
                videoAdapter.removeVideos(selectedVideos);
                if (!selectedVideos.isEmpty()) {
                    AppUtils.showToast(this, selectedVideos.size() + " Video Deleted");
                }
            }
            exitSelectionMode();
        }
    }

    /**
     * A tap on a row only enters selection mode; playback is handled in onItemLongClick.
     */
    @Override
    public void onItemClick(View view, int position) {
        enterSelectionMode();
    }

    /**
     * Handles the options sheet. Properties converts the adapter position with findSourceIndex
     * because getVideoProperties indexes videoItems; rename and share read the adapter list
     * directly. Hide sets hideRequested so the lock affects only this row. Other actions do
     * nothing.
     */
    @Override
    public void onDialogAction(String action, int position) {
        try {
            if (action.equalsIgnoreCase("hide")) {
                hideRequested = true;
                showLockDialog(position);
            } else {
                if (action.equalsIgnoreCase("properties")) {
                    showPropertiesDialog(getVideoProperties(findSourceIndex(position)));
                } else {
                    if (action.equalsIgnoreCase("rename_video_list")) {
                        showRenameDialog(position, getVideoName(position));
                    } else {
                        if (action.equalsIgnoreCase("share_video")) {
                            shareSingleVideo(position);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, getString(R.string.some_error));
        }
    }

    /**
     * Removes the given rows after one second, hides the loader and leaves selection mode. The
     * list is read when the delay ends, so it holds whatever the passed list contains by then.
     */
    public void refreshVideoList(ArrayList<VideoItem> videos) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @SuppressLint({"WrongConstant"})
            @Override
            public void run() {
                videoAdapter.removeVideos(videos);
                loadingBar.setVisibility(View.GONE);
                exitSelectionMode();
            }
        }, 1000L);
    }

    /**
     * Renames to a dot-prefixed name in the same folder, so "/x/clip.mp4" becomes "/x/.clip.mp4",
     * and leaves that path in hiddenFilePath for the caller's record.
     */
    public boolean hideFile(File file) {
        File destinationFile = null;
        if (file.exists()) {
            String parentDir = file.getParent();
            String fileName = file.getName();
            destinationFile = new File(parentDir, "." + fileName);
            hiddenFilePath = destinationFile.getPath();
        }
        // An earlier locked file of that name is not overwritten: the lock fails instead.
        return !destinationFile.exists() && file.renameTo(destinationFile);
    }

    /**
     * Compares only the first persisted grant with the stored tree URI string; the list must not
     * be empty, which each caller checks first.
     */
    public boolean hasSdCardPermission(List<UriPermission> permissions) {
        return permissions.get(0).getUri().toString().equals(videoStore.getSdCardUri());
    }

    /**
     * Dispatches by the pressed view: the row card plays the video, the row's more icon opens the
     * options sheet with name and position, and the toolbar's more icon calls onToolbarMore.
     * Playback first stops the floating view service when it is running.
     */
    @Override
    public void onItemLongClick(View view, int position) {
        if (view.getId() == R.id.cv_row_videoList) {
            exitSelectionMode();
            if (isFloatingViewRunning(this)) {
                stopService(new Intent(this, XHDFloatingView.class));
            }
            playVideo(findSourceIndex(position));
        } else {
            if (view.getId() == R.id.img_row_more_videoList) {
                Bundle optionsArgs = new Bundle();
                OptionsBottomSheet bottomSheet = new OptionsBottomSheet();
                optionsArgs.putString("FROM", "video_list");
                optionsArgs.putString("name", videoAdapter.videos.get(position).getName());
                optionsArgs.putInt("click_position", position);
                bottomSheet.setArguments(optionsArgs);
                bottomSheet.show(getSupportFragmentManager(), "bottom_view_video_list");
            } else {
                if (view.getId() == R.id.img_toolbarList_more) {
                    onToolbarMore();
                }
            }
        }
    }

    /**
     * Blank names and names equal to the stored one, ignoring case, are ignored; exceptions end in
     * a toast.
     */
    public void renameSelectedVideo(String newName, int index) {
        try {
            String filePath = videoAdapter.videos.get(index).getPath();
            String oldName = videoAdapter.videos.get(index).getName();
            if (newName.trim().length() != 0 && !newName.equalsIgnoreCase(oldName)) {
                renameOrLockVideo(filePath, newName);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some error occurs");
        }
    }

    /**
     * Resolves links with the canonical file, then takes the third segment of the parent path. For
     * "/storage/card/Movies/clip.mp4" the parent splits into "", "storage", "card", "Movies" and
     * gives "card".
     */
    public String getParentFolderName(String path) {
        try {
            parentFolderName = new File(path).getCanonicalFile().getParent().split(Pattern.quote("/"))[2];
        } catch (IOException e) {
            e.printStackTrace();
        }
        return parentFolderName;
    }

    /**
     * The checkbox's new state decides between add and remove; remove matches by VideoItem
     * equality.
     */
    public void toggleSelection(View view, int position) {
        if (((CheckBox) view).isChecked()) {
            selectedVideos.add(videoAdapter.videos.get(position));
            selectedCount++;
        } else {
            selectedVideos.remove(videoAdapter.videos.get(position));
            selectedCount--;
        }
        updateSelectionCount(selectedCount);
    }

    /**
     * Maps an adapter position, which counts placeholders, to the sourceVideos index with the same
     * path, ignoring case. For example, with [v0, v1, ad, v2] position 3 gives 2. The result is 0
     * when nothing matches or the position is past the end.
     */
    public int findSourceIndex(int position) {
        String videoPath = (videoAdapter.videos != null && !videoAdapter.videos.isEmpty() && position < videoAdapter.videos.size())
                ? videoAdapter.videos.get(position).getPath() : "";

        if (sourceVideos != null) {
            for (int i = 0; i < sourceVideos.size(); i++) {
                String itemPath = sourceVideos.get(i).getPath();
                if (videoPath.equalsIgnoreCase(itemPath)) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * With hideRequested, the selection is replaced by the one adapter row at selectedIndex;
     * otherwise the current selection is locked and selectedIndex is not used. Exceptions are only
     * logged.
     */
    public void lockSelectedVideos(int selectedIndex) {
        try {
            if (hideRequested) {
                hideRequested = false;
                if (selectedVideos == null) {
                    return;
                }
                selectedVideos.clear();
                selectedVideos.add(videoAdapter.videos.get(selectedIndex));
                lockVideos(selectedVideos);
            } else {
                if (selectedVideos != null && !selectedVideos.isEmpty()) {
                    lockVideos(selectedVideos);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Confirms a lock. Cancel clears hideRequested so the next lock uses the selection, and leaves
     * selection mode.
     */
    public void showLockDialog(final int position) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.lock_conform);
            builder.setMessage(R.string.lock_conform_desc);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int p1) {
                    lockSelectedVideos(position);
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int p1) {
                    hideRequested = false;
                    lockDialog.dismiss();
                    exitSelectionMode();
                }
            });
            lockDialog = builder.create();
            lockDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, getString(R.string.some_error));
        }
    }

    /**
     * For example, 3 shows "3  items selected"; MessageFormat formats the number for the locale,
     * so large counts get grouping.
     */
    public void updateSelectionCount(int count) {
        if (count == 0) {
            selectedCountView.setText(R.string.zero_item);
        } else {
            selectedCountView.setText(MessageFormat.format("{0}  items selected", count));
        }
    }

    /**
     * Handles only the tree picker's request 99 when it returns a URI.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 99 && data != null) {
            Uri treeUri = data.getData();
            if (treeUri == null) {
                return;
            }
            // A tree on the SD card is persisted before the pending action runs, because that
            // action checks or reads the stored URI.
            if (storageHelper.isSdCardUri(treeUri)) {
                persistUriPermission(data);
                resumePendingAction(treeUri);
                return;
            }
            // Any tree that is not on the SD card reopens the picker. If the picker is cancelled,
            // the result code is not RESULT_OK, nothing here runs, and the pending flag stays set
            // until the next request for the card replaces it.
            openDocumentTree();
            AppUtils.showToast(this, "Please Select SD CARD");
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Setup order matters: views and lists exist before the intent data is read, the adapter
     * exists before its span lookup and VideoLoadTask, and videoList is filled before the task
     * rebuilds from it. Any setup exception becomes a toast, and the banner loads outside the try
     * either way.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xhdactivity_vdo_list);
        initialized = true;
        try {
            setupToolbar();
            findViews();
            initLists();
            loadSdCardName();
            setMoreButtonListener();
            loadIntentData();
            setupRecyclerView();
            setSpanSizeLookup();
            new VideoLoadTask(this).execute();
            setClickListeners();
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs");
        }
        AdView adView = findViewById(R.id.adView);
        TextView adsText = findViewById(R.id.txtAdsText);
        AdHelper.get(this).loadBanner(adView, adsText);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Handles both popup menus: properties and share act on the current selection, and select
     * enters selection mode; any other item is reported as unhandled.
     */
    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_list_action_properties:
                showProperties();
                return true;
            case R.id.action_list_action_share:
                shareSelected();
                return true;
            case R.id.action_list_select:
                enterSelectionMode();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (initialized) {
            initialized = false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * The anchor picks the menu: the toolbar's more icon gets the list menu, the selection
     * toolbar's more icon gets the action menu, and any other anchor shows an empty popup.
     */
    public void showPopUp(View v) {
        PopupMenu popupMenu = new PopupMenu(new ContextThemeWrapper(this, R.style.PopupMenu), v);
        popupMenu.setOnMenuItemClickListener(this);
        MenuInflater inflater = popupMenu.getMenuInflater();

        if (v.getId() == R.id.img_toolbarList_more) {
            inflater.inflate(R.menu.sxmenu_list, popupMenu.getMenu());
        } else {
            if (v.getId() == R.id.img_tbVideoList_actionMore) {
                inflater.inflate(R.menu.sxmenu_action, popupMenu.getMenu());
            }
        }
        popupMenu.show();
    }

    /**
     * Turns grid entries (type 4) back into list entries (type 1); placeholders keep their types.
     */
    public void restoreListItemTypes() {
        for (int i = 0; i < videoAdapter.videos.size(); i++) {
            if (videoAdapter.videos.get(i).getItemType() == 4) {
                videoAdapter.videos.get(i).setItemType(1);
            }
        }
    }

    /**
     * Turns list entries (type 1) into grid entries (type 4) in place; the VideoItem objects are
     * shared with videoList, so the change reaches it too.
     */
    public void setGridItemTypes() {
        for (int i = 0; i < videoAdapter.videos.size(); i++) {
            if (videoAdapter.videos.get(i).getItemType() == 1) {
                videoAdapter.videos.get(i).setItemType(4);
            }
        }
    }

    /**
     * Rebuilds the list-mode placeholders: one after the first video, and one at each nonzero
     * multiple of 15 as the loop reaches it while the list grows. For example, [a, b, c] becomes
     * [a, ad, b, c], and a single video gets one placeholder after it. The same divider object is
     * inserted each time.
     */
    public void addListAdPlaceholders() {
        removeHeaderItems();
        if (videoAdapter.videos != null && videoAdapter.videos.size() >= 1) {
            VideoItem divider2 = new VideoItem();
            divider2.setItemType(2);
            if (videoAdapter.videos.size() == 1) {
                videoAdapter.videos.add(1, divider2);
            } else {
                for (int i = 0; i < videoAdapter.videos.size(); i++) {
                    if (i == 1) {
                        videoAdapter.videos.add(1, divider2);
                    }
                    if (i != 0 && i % 15 == 0) {
                        videoAdapter.videos.add(i, divider2);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the grid placeholder: one at index 3, only when the list has at least four entries,
     * so [a, b, c, d] becomes [a, b, c, ad, d]; two or three entries get none.
     */
    public void addGridAdPlaceholders() {
        removeHeaderItems();
        VideoItem divider2 = new VideoItem();
        divider2.setItemType(2);
        if (videoAdapter.videos != null && videoAdapter.videos.size() > 1) {
            for (int i = 0; i < videoAdapter.videos.size(); i++) {
                if (i == 3) {
                    videoAdapter.videos.add(3, divider2);
                }
            }
        }
    }

    /**
     * Clears the selection and its count and swaps back to the normal toolbar. Many flows call it
     * after their work, so it must come after anything that still reads selectedVideos.
     */
    @SuppressLint({"WrongConstant"})
    public void exitSelectionMode() {
        selectedVideos.clear();
        selectedCount = 0;
        inSelectionMode = false;
        toolbarLayout.setVisibility(View.VISIBLE);
        selectionToolbar.setVisibility(View.GONE);
        videoAdapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds the adapter list on the UI thread in onPreExecute, does nothing in the background,
     * and attaches the adapter in onPostExecute. The weak reference guards only that last step.
     */
    private class VideoLoadTask extends AsyncTask<Void, String, String> {
        int count = 0;
        int phase = 1;
        private WeakReference<XHDVdoListActivity> activityRef;

        VideoLoadTask(XHDVdoListActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onPreExecute() {
            // Both lists are cleared first, so each run rebuilds from videoList and the
            // placeholder counters start over with a new task. This runs on the UI thread, which
            // binds these lists, and the adapter hears of the change at once.
            videoItems.clear();
            videoAdapter.videos.clear();
            if (videoList != null && !videoList.isEmpty()) {
                for (int i = 0; i < videoList.size(); i++) {
                    videoAdapter.videos.add(videoList.get(i));
                    // List mode: a placeholder follows the second video (or the only one), then
                    // each video whose index is a nonzero multiple of 15. For 16 videos the order
                    // is v0, v1, ad, v2 through v15, ad.
                    if (viewMode == 0) {
                        videoItems.add(videoList.get(i));
                        if (videoList.size() == 1 || i == 1) {
                            videoAdapter.videos.add(adPlaceholder);
                        }
                        if (i != 0 && i % 15 == 0) {
                            videoAdapter.videos.add(adPlaceholder);
                        }
                    } else {
                        VideoItem video = videoList.get(i);
                        // Changes the shared VideoItem, so videoList's entry also becomes type 4.
                        video.setItemType(4);
                        videoItems.add(video);
                        // The first grid placeholder goes in at index 3 after the fourth video is
                        // added: [v0, v1, v2, v3] becomes [v0, v1, v2, ad, v3].
                        if (i == 3) {
                            videoAdapter.videos.add(3, adPlaceholder);
                        }
                        // Grid mode: an ad placeholder after the first 23 items, then after every 22
                        count++;
                        if (phase == 1) {
                            if (count == 23) {
                                adCount++;
                                count = 0;
                                phase = 2;
                                // The insertion index is the video index i, not shifted for
                                // placeholders already in the list, so the placeholder lands ahead
                                // of the current video.
                                videoAdapter.videos.add(i, adPlaceholder);
                            }
                        } else if (count == 22) {
                            adCount++;
                            count = 0;
                            videoAdapter.videos.add(i, adPlaceholder);
                        }
                    }
                }
            }
            videoAdapter.notifyDataSetChanged();
        }

        @Override
        public String doInBackground(Void[] voids) {
            // No background work; returning null just leads to onPostExecute.
            return null;
        }

        @SuppressLint("WrongConstant")
        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            XHDVdoListActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                // The list is rebuilt in onPreExecute but attached only here. Attaching only
                // happens while the activity is still alive and not finishing.
                videoRecyclerView.setAdapter(videoAdapter);
                // The cache is sized to every entry, so off-screen rows are kept rather than
                // recycled.
                videoRecyclerView.setItemViewCacheSize(videoAdapter.getItemCount());
                loadingBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onProgressUpdate(String[] values) {
            super.onProgressUpdate(values);
        }
    }
}
