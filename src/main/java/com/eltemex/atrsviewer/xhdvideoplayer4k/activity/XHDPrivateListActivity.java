/*
 * Shows the videos kept in SettingsStore's private list, as a list or a three-column grid, and
 * lets the user play, share, inspect, delete or unlock them. onCreate binds the views, loads the
 * stored list, copies it into displayedVideos (the adapter's rows, with separator rows of item
 * types 2 and 3 inserted) and fullVideoList (videos only, used to map rows for the player), then
 * builds the adapter. Deletion tries File.delete first and falls back to a document-tree grant,
 * while unlocking picks a plain rename or the grant by the file's storage folder. When no grant
 * exists, static pending flags are set, a hint dialog opens the tree picker, and onActivityResult
 * resumes the parked selection through resumePendingGrant.
 */
package com.eltemex.atrsviewer.xhdvideoplayer4k.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Formatter;
import android.view.ContextThemeWrapper;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.list.adapter.PrivateListAdapter;
import app.data.VideoItem;
import app.ui.callback.ItemClickListener;
import app.video.player.core.dialog.OptionsBottomSheet;
import app.util.AppUtils;
import app.video.player.core.util.SdCardChecker;

import com.bumptech.glide.Glide;
import com.eltemex.atrsviewer.xhdvideoplayer4k.classes.SettingsStore;
import com.eltemex.atrsviewer.xhdvideoplayer4k.classes.XHDFloatingView;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class XHDPrivateListActivity extends AppCompatActivity
        implements PopupMenu.OnMenuItemClickListener, ItemClickListener, OptionsBottomSheet.ActionListener {

    /**
     * This class only increments this counter, once for each periodic separator that
     * addListSeparators inserts; it never resets it.
     */
    public static int separatorCount;
    /**
     * Set by deleteFile and deleteWithUri when a file is really removed. It is read and cleared by
     * deleteSelected and resumePendingGrant, which then save the list and update the adapter.
     */
    public static boolean videoDeleted;
    /**
     * Static so the request survives the trip through the tree picker: it is set before the picker
     * opens and read in resumePendingGrant once the result comes back.
     */
    public static boolean pendingDeleteGrant;
    public static boolean pendingUnlockGrant;
    /**
     * True when an unlock started from the options sheet, so onUnlockConfirmed adds that sheet's
     * row to the selection instead of splitting the current selection by folder.
     */
    public static boolean pendingAddSelection;
    private TextView nameText, locationText, dateText, sizeText, fileTypeText;
    private SdCardChecker sdCardChecker;
    /**
     * Path of the last file whose plain delete failed, handed to deleteWithUri when a matching
     * persisted grant already exists.
     */
    private String pendingPath;
    public AlertDialog sdCardDialog;
    private View propertyDialogView;
    private LinearLayout multiplePropertyLayout, videoPropertyLayout;
    private TextView dialogTitle;
    private TextView multipleTitle, multipleContain, multipleSize;
    /**
     * Filled from the stored videos before any separator row is added, and shrunk as videos are
     * unlocked or deleted; findPositionInFull maps adapter rows into it.
     */
    private ArrayList<VideoItem> fullVideoList;
    public ArrayList<VideoItem> selectedVideos;
    /**
     * Holds the selection saved by exitSelectionMode, so a delete or unlock that waits for the
     * tree picker can still find its videos afterwards.
     */
    private ArrayList<VideoItem> parkedVideos = new ArrayList<>();
    private ArrayList<VideoItem> movedVideos;
    private ArrayList<VideoItem> sameFolderVideos;
    private ArrayList<VideoItem> otherVideos;
    private ImageView backButton;
    private ImageView moreButton;
    private ImageView actionCloseButton;
    private ImageView actionDeleteButton;
    private ImageView actionMoreButton;
    /**
     * The adapter's backing list; in list mode and grid mode it also holds separator rows, so its
     * indices are row positions, not video indices.
     */
    private ArrayList<VideoItem> displayedVideos;
    private ArrayList<VideoItem> storedVideos;
    private TextView selectedCountText;
    private TextView toolbarTitle;
    private AppUtils fileOps;
    private ImageView hideMultipleButton;
    public SettingsStore videoStore;
    public RecyclerView videoRecycler;
    public PrivateListAdapter videoAdapter;
    public LinearLayoutManager linearLayoutManager;
    public ImageView viewToggleButton;
    /**
     * Third segment of the first storage volume path, e.g. "/storage/card" splits into "",
     * "storage", "card", giving "card". It stays null when no SD card is found.
     */
    private String sdCardName;
    private RelativeLayout toolbarLayout;
    private RelativeLayout actionModeBar;
    /**
     * Kept in step with selectedVideos by onCheckChanged and shown in the action bar;
     * exitSelectionMode sets it back to 0.
     */
    private int selectedCount = 0;
    /**
     * 1 means grid and 0 means list, read once from the store in initState; any other value leaves
     * the adapter unset.
     */
    private int viewMode;
    public boolean selectionMode = false;
    /**
     * Holds the target of the last rename, read by unlockFile and unlockPrivateFiles right after a
     * rename succeeds.
     */
    private File renamedFile;
    /**
     * Holds the last result of getParentFolder, so when canonical resolution fails that method
     * returns the previous value.
     */
    private String parentFolder;
    public AlertDialog unlockDialog;

    /**
     * Inflates the properties layout once; showProperties and showSelectedProperties reuse this
     * view, switching between its single-video and multiple-video sections.
     */
    private void initPropertyDialog() {

        propertyDialogView = getLayoutInflater().inflate(com.eltemex.atrsviewer.xhdvideoplayer4k.R.layout.xhddia_prop, null);
        multiplePropertyLayout = propertyDialogView.findViewById(com.eltemex.atrsviewer.xhdvideoplayer4k.R.id.ll_proDiaMul_layout);
        videoPropertyLayout = propertyDialogView.findViewById(com.eltemex.atrsviewer.xhdvideoplayer4k.R.id.ll_propDialog_video);

        nameText = propertyDialogView.findViewById(com.eltemex.atrsviewer.xhdvideoplayer4k.R.id.tv_propDialog_valueName);
        locationText = propertyDialogView.findViewById(com.eltemex.atrsviewer.xhdvideoplayer4k.R.id.tv_propDialog_valueLocation);
        dateText = propertyDialogView.findViewById(com.eltemex.atrsviewer.xhdvideoplayer4k.R.id.tv_propDialog_valueDate);
        sizeText = propertyDialogView.findViewById(com.eltemex.atrsviewer.xhdvideoplayer4k.R.id.tv_propDialog_valueSize);
        dialogTitle = propertyDialogView.findViewById(com.eltemex.atrsviewer.xhdvideoplayer4k.R.id.tv_propDialog_title);
        fileTypeText = propertyDialogView.findViewById(com.eltemex.atrsviewer.xhdvideoplayer4k.R.id.tv_propDialog_file_type);
        multipleTitle = propertyDialogView.findViewById(com.eltemex.atrsviewer.xhdvideoplayer4k.R.id.tv_propDialogMultiple_title);
        multipleContain = propertyDialogView.findViewById(com.eltemex.atrsviewer.xhdvideoplayer4k.R.id.tv_propDialMultiValueContain);
        multipleSize = propertyDialogView.findViewById(com.eltemex.atrsviewer.xhdvideoplayer4k.R.id.tv_propDialMultiValueSize);

    }

    /**
     * Wires the toolbar and action-bar buttons. Any exception while wiring shows the error toast
     * and leaves the rest of the buttons without listeners.
     */
    private void setupClickListeners() {
        try {
            viewToggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View toggleViewButtonOne) {
                    if (videoAdapter != null) {
                        // A true result is taken as a switch to list layout; false leads to the
                        // grid branch.
                        if (videoAdapter.toggleListMode()) {

                            // Separators are rebuilt for list spacing first, then grid item type 4
                            // rows go back to type 1 so the adapter draws list rows.
                            addListSeparators();
                            restoreGridItems();
                            // The choice is written to the store, so the next launch opens in the
                            // same layout.
                            videoStore.setViewMode(0);
                            viewToggleButton.setImageResource(com.eltemex.atrsviewer.xhdvideoplayer4k.R.drawable.ic_view_list);
                            linearLayoutManager = new LinearLayoutManager(XHDPrivateListActivity.this);
                            videoRecycler.setLayoutManager(linearLayoutManager);
                            videoRecycler.setItemAnimator(new DefaultItemAnimator());

                        } else {
                            // Grid mode keeps one separator after the first three rows and marks
                            // every type 1 row as type 4 for grid cells.
                            addGridSeparators();
                            applyGridItems();
                            videoStore.setViewMode(1);

                            viewToggleButton.setImageResource(com.eltemex.atrsviewer.xhdvideoplayer4k.R.drawable.ic_view_grid);

                            // Three columns; the span lookup below lets separator rows fill a
                            // whole row instead of one cell.
                            GridLayoutManager gridLayoutManager = new GridLayoutManager(XHDPrivateListActivity.this, 3);
                            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                                @Override
                                public int getSpanSize(int position) {

                                    // separator rows (types 2 and 3) take the full row
                                    int viewType = videoAdapter.getItemViewType(position);
                                    return (viewType == 2 || viewType == 3) ? 3 : 1;


                                }
                            });

                            gridLayoutManager.setOrientation(RecyclerView.VERTICAL);

                            videoRecycler.setLayoutManager(gridLayoutManager);

                            videoRecycler.setItemAnimator(new DefaultItemAnimator());

                        }

                        // Rows were rewritten in place, so the whole data set is rebound.
                        videoAdapter.notifyDataSetChanged();
                    }
                }
            });

            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View backVideoList) {
                    onBackPressed();
                }
            });

            actionMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View actionMoreVideoList) {
                    showPopUp(actionMoreVideoList);
                }
            });

            actionDeleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View actionDeleteVideoList) {
                    // false means the current selection is deleted, so the position argument is
                    // not used.
                    confirmDelete(false, 0);
                }
            });

            actionCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View actionCloseVideoList) {
                    exitSelectionMode();
                }
            });

            hideMultipleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View hideMultipleVideoList) {
                    // A sheet unlock that was cancelled or dismissed adds no row to this one.
                    pendingAddSelection = false;
                    confirmUnlock(0);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            showError();
        }
    }

    /**
     * Runs before setupAdapter inserts any separator, so fullVideoList receives only video items.
     */
    private void resetDisplayedList() {
        displayedVideos.clear();
        displayedVideos.addAll(storedVideos);
        addAllToFull(displayedVideos);
    }

    private void loadStoredVideos() {
        // The stored list may contain separator rows saved from displayedVideos, so they are
        // stripped after loading.
        storedVideos = videoStore.getVideoListPrivate();
        removeSeparators();
    }

    private void setupMoreButton() {

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View showPopup) {
                showPopUp(showPopup);
            }
        });
    }

    /**
     * Hides the list only when the stored list exists and is empty; a null list leaves it visible.
     */
    private void hideIfEmpty() {
        if (storedVideos != null && storedVideos.isEmpty()) {
            videoRecycler.setVisibility(View.GONE);
        }
    }

    private void initState() {
        // The store is created here, so this must run before loadStoredVideos, detectFolderName's
        // callers and setupAdapter.
        videoStore = new SettingsStore(this);
        displayedVideos = new ArrayList<>();
        storedVideos = new ArrayList<>();
        selectedVideos = new ArrayList<>();
        fileOps = new AppUtils();
        sameFolderVideos = new ArrayList<>();
        otherVideos = new ArrayList<>();
        sdCardChecker = new SdCardChecker();
        movedVideos = new ArrayList<>();
        viewMode = videoStore.getViewMode();
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(com.eltemex.atrsviewer.xhdvideoplayer4k.R.id.toolbar_videoListPrivate);
        setSupportActionBar(toolbar);
        toolbarTitle.setText(com.eltemex.atrsviewer.xhdvideoplayer4k.R.string.private_video);
    }

    /**
     * Serves both popup menus built by showPopUp; an item this switch does not handle returns
     * false.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case com.eltemex.atrsviewer.xhdvideoplayer4k.R.id.action_list_select:
                enterSelectionMode();
                return true;

            case com.eltemex.atrsviewer.xhdvideoplayer4k.R.id.action_list_action_share:
                shareSelected();
                return true;
            case com.eltemex.atrsviewer.xhdvideoplayer4k.R.id.action_list_action_properties:
                showSelectedProperties();
                return true;
        }

        return false;
    }

    /**
     * Besides finding views, this creates fullVideoList and the properties dialog, so it has to
     * run before resetDisplayedList.
     */
    private void bindViews() {


        videoRecycler = findViewById(com.eltemex.atrsviewer.xhdvideoplayer4k.R.id.rv_PrivateVideoList);
        viewToggleButton = findViewById(com.eltemex.atrsviewer.xhdvideoplayer4k.R.id.img_toolbar);
        toolbarTitle = findViewById(com.eltemex.atrsviewer.xhdvideoplayer4k.R.id.tv_toolbar);
        moreButton = findViewById(com.eltemex.atrsviewer.xhdvideoplayer4k.R.id.img_toolbarList_more);

        toolbarLayout = findViewById(com.eltemex.atrsviewer.xhdvideoplayer4k.R.id.rl_toolBarVideoList);
        actionModeBar = findViewById(com.eltemex.atrsviewer.xhdvideoplayer4k.R.id.rl_toolBarVideoList_actionMode);

        actionCloseButton = findViewById(com.eltemex.atrsviewer.xhdvideoplayer4k.R.id.img_toolBarVideoList_actionClose);
        actionDeleteButton = findViewById(com.eltemex.atrsviewer.xhdvideoplayer4k.R.id.img_tbVideoList_actionDelete);
        actionMoreButton = findViewById(com.eltemex.atrsviewer.xhdvideoplayer4k.R.id.img_tbVideoList_actionMore);
        backButton = findViewById(com.eltemex.atrsviewer.xhdvideoplayer4k.R.id.img_tbList_back);

        selectedCountText = findViewById(com.eltemex.atrsviewer.xhdvideoplayer4k.R.id.tv_tbSelected);

        fullVideoList = new ArrayList<>();


        hideMultipleButton = findViewById(com.eltemex.atrsviewer.xhdvideoplayer4k.R.id.img_tbVideoList_hideMultiple);
        initPropertyDialog();


    }

    /**
     * Grid mode inserts separators and converts item types before checking for videos, list mode
     * checks first. With no videos it returns before building an adapter, so videoAdapter stays
     * null; the toggle listener checks for that.
     */
    private void setupAdapter() {

        if (viewMode == 1) {
            addGridSeparators();
            applyGridItems();
            if (displayedVideos == null || displayedVideos.isEmpty()) {
                return;
            }

            videoAdapter = new PrivateListAdapter(displayedVideos, this, false, Glide.with(this));
            // Same span rule as the toggle listener: separator types 2 and 3 fill all three
            // columns, any other row takes one.
            GridLayoutManager lm = new GridLayoutManager(this, 3);

            lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {


                    int viewType = videoAdapter.getItemViewType(position);
                    return (viewType == 2 || viewType == 3) ? 3 : 1;


                }
            });
            lm.setOrientation(RecyclerView.VERTICAL);
            // The cache is sized to every row, separators included, so rows are not rebound while
            // scrolling.
            videoRecycler.setItemViewCacheSize(displayedVideos.size());
            videoRecycler.setLayoutManager(lm);


        } else if (viewMode == 0) {
            if (displayedVideos == null || displayedVideos.isEmpty()) {
                return;
            }

            addListSeparators();
            videoAdapter = new PrivateListAdapter(displayedVideos, this, true, Glide.with(this));
            linearLayoutManager = new LinearLayoutManager(this);
            videoRecycler.setItemViewCacheSize(displayedVideos.size());
            videoRecycler.setLayoutManager(linearLayoutManager);
        } else {
            // An unknown view mode leaves the list without adapter or layout manager.
            return;
        }

        videoRecycler.setAdapter(videoAdapter);
        videoAdapter.setListener(this);
    }

    /**
     * Drops rows of item type 2 or 3 from the stored list; any exception shows the error toast.
     */
    private void removeSeparators() {
        try {
            if (storedVideos != null && storedVideos.size() >= 1) {

                for (int i = 0; i < storedVideos.size(); i++) {
                    if (storedVideos.get(i).getItemType() == 2) {
                        storedVideos.remove(i);
                    } else if (storedVideos.get(i).getItemType() == 3) {
                        storedVideos.remove(i);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            showError();
        }

    }

    /**
     * Clears separator rows from displayedVideos before separators are laid out again; a list with
     * a single row is left as it is.
     */
    private void removeDisplayedSeparators() {

        try {
            if (displayedVideos != null && displayedVideos.size() > 1) {

                for (int i = 0; i < displayedVideos.size(); i++) {
                    if (displayedVideos.get(i).getItemType() == 2) {
                        displayedVideos.remove(i);
                    } else if (displayedVideos.get(i).getItemType() == 3) {
                        displayedVideos.remove(i);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "some error", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Refuses to start with no rows and shows a toast instead. Otherwise the toolbar is swapped
     * for the action bar and the adapter is rebound after selectionMode is set.
     */
    @SuppressLint("WrongConstant")
    private void enterSelectionMode() {
        if (!displayedVideos.isEmpty()) {
            selectionMode = true;
            toolbarLayout.setVisibility(View.GONE);
            actionModeBar.setVisibility(View.VISIBLE);

            videoAdapter.notifyDataSetChanged();

        } else {
            AppUtils.showToast(XHDPrivateListActivity.this, "No Video Folder Available");
        }
    }

    /**
     * Builds the SD card hint. Yes opens the tree picker, while cancel clears both pending flags
     * and reports failure.
     */
    private void showSdCardHint() {
        try {
            View permission = getLayoutInflater().inflate(com.eltemex.atrsviewer.xhdvideoplayer4k.R.layout.xhdhint_sdcard_dia, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            TextView yes = permission.findViewById(com.eltemex.atrsviewer.xhdvideoplayer4k.R.id.tv_sdcard_hint_yes);
            TextView cancel = permission.findViewById(com.eltemex.atrsviewer.xhdvideoplayer4k.R.id.tv_sdcard_hint_cancel);
            builder.setView(permission);
            yes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View yesDialog) {
                    openDocumentTree();
                    sdCardDialog.dismiss();
                }
            });

            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View cancelDialog) {
                    pendingUnlockGrant = pendingDeleteGrant = false;
                    sdCardDialog.dismiss();
                    Toast.makeText(XHDPrivateListActivity.this, "Failed", Toast.LENGTH_SHORT).show();
                }
            });

            // The dialog is assigned before any click can happen, so both listeners can dismiss
            // it. Cancel clears the pending flags, so a later grant runs only its own action.
            sdCardDialog = builder.create();
            sdCardDialog.show();


        } catch (Exception e) {
            e.printStackTrace();
            showError();
        }
    }

    /**
     * Runs after a tree was granted. It restores the selection that exitSelectionMode parked and
     * repeats the waiting delete or unlock against the new tree.
     */
    private void resumePendingGrant(Uri treeUri) {

        // The flags are static and cleared before acting, so a repeated result does not replay the
        // work. The delete flag is checked first; if both are set, only it runs this time.
        selectedVideos = parkedVideos;
        if (pendingDeleteGrant) {
            pendingDeleteGrant = false;
            // Every selected video whose File.delete failed waits for this grant; one already
            // deleted is no longer found in the tree.
            for (int n = 0; n < selectedVideos.size(); n++) {
                // n is passed as the position, and removeFromStored reads selectedVideos at that
                // index, which is why selectedVideos was restored first.
                deleteWithUri(this, treeUri, selectedVideos.get(n).getPath(), n);
                // deleteSelected has returned long before: the delete is saved and its row dropped here.
                if (videoDeleted) {
                    videoDeleted = false;
                    displayedVideos.remove(selectedVideos.get(n));
                    videoStore.setVideoListPrivate(displayedVideos);
                    videoAdapter.notifyDataSetChanged();
                }
            }
        } else if (pendingUnlockGrant) {
            pendingUnlockGrant = false;
            unlockAll(selectedVideos, treeUri);
        }

        // Parks the selection again and leaves selection mode once the grant work is done.
        exitSelectionMode();
    }

    /**
     * Unlocks one SD card file through its DocumentFile. The new name drops the first character,
     * so ".clip.mp4" becomes "clip.mp4". On success it drops the item from all three lists, saves,
     * and builds a new adapter in list mode unless the stored view mode is 1.
     */
    private void unlockFile(File file, DocumentFile dir, String path, int index, ArrayList<VideoItem> list) {
        try {
            String parent = file.getParent();
            String unHide = file.getName().substring(1);
            renamedFile = new File(parent, "" + unHide);
            // DocumentFile.renameTo takes only the new display name, so the file stays in its
            // folder.
            if (dir.renameTo(renamedFile.getName())) {
                fileOps.scanFile(renamedFile.getAbsolutePath(), XHDPrivateListActivity.this);
                displayedVideos.remove(list.get(index));
                storedVideos.remove(list.get(index));
                fullVideoList.remove(list.get(index));
                videoStore.setVideoListPrivate(displayedVideos);
                // A fresh adapter is built from displayedVideos instead of notifying the old one.
                videoAdapter = new PrivateListAdapter(displayedVideos, XHDPrivateListActivity.this, videoStore.getViewMode() != 1, Glide.with(this));
                videoRecycler.setItemViewCacheSize(displayedVideos.size());
                videoRecycler.setAdapter(videoAdapter);
                videoAdapter.setListener(XHDPrivateListActivity.this);
                videoAdapter.notifyDataSetChanged();

                AppUtils.showToast(XHDPrivateListActivity.this, "Video Unlock");
            }
        } catch (Exception e) {
            e.printStackTrace();
            showError();
        }
    }

    /**
     * Unlocks each video through the granted tree, starting again from the tree root for every
     * video.
     */
    private void unlockAll(ArrayList<VideoItem> videos, Uri treeUri) {
        for (int n = 0; n < videos.size(); n++) {
            try {
                DocumentFile dir = DocumentFile.fromTreeUri(XHDPrivateListActivity.this, treeUri);
                File file = new File(videos.get(n).getPath());
                // A duration whose text is not an integer throws here; the catch shows the error
                // and ends the loop, so this video and the ones after it stay locked.
                Integer.parseInt(String.valueOf(videos.get(n).getDuration()));
                // "/storage/card/Movies/a.mp4" splits into "", "storage", "card", "Movies",
                // "a.mp4"; the walk below uses "Movies" then "a.mp4", since the tree root stands
                // for the card itself.
                String[] full = file.getPath().split("\\/");

                // walk the granted tree down to the file, skipping the storage root segments
                for (int x = 3; x < full.length; x++) {
                    if (dir != null) {
                        dir = dir.findFile(full[x]);

                    }
                }

                // A segment not found in the tree leaves dir null, and that video is skipped
                // silently.
                if (dir != null) {
                    unlockFile(new File(videos.get(n).getPath()), dir, videos.get(n).getPath(), n, videos);
                }

            } catch (NumberFormatException e) {
                e.printStackTrace();
                showError();
                break;
            }
        }
    }

    /**
     * Scans running services for XHDFloatingView by class name. A SecurityException shows a toast
     * and returns false.
     */
    private boolean isFloatingServiceRunning(Context context) {
        boolean isRun = false;
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (XHDFloatingView.class.getName().equals(service.service.getClassName())) {
                    isRun = true;
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
            AppUtils.showToast(getApplicationContext(), "Some Error Occurs");
        }
        return (isRun);
    }

    private boolean renameToVisible(File from) {
        String root = from.getParent();
        // Same first-character drop as unlockFile. The result is left in renamedFile, which
        // callers read right after this returns true. A file already holding that name is not
        // overwritten: the rename fails instead.
        String newName = from.getName().substring(1);
        renamedFile = new File(root, "" + newName);
        return !renamedFile.exists() && from.renameTo(renamedFile);
    }

    /**
     * Tries a plain delete. Directories are ignored. On failure the path goes to requestPermission
     * for the document-tree route; position indexes selectedVideos and is passed on to
     * removeFromStored.
     */
    private void deleteFile(String path, int position) {
        try {
            File file = new File(path);


            if (file.isDirectory()) {
                return;
            }
            if (file.delete()) {

                removeFromStored(position);

                fileOps.scanFile(path, this);
                // Signals the caller that at least one file went, so it saves the list and updates
                // the adapter.
                videoDeleted = true;
            } else {
                requestPermission(path, position);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends a copy of the rows to fullVideoList; a failure shows the error toast.
     */
    private void addAllToFull(ArrayList<VideoItem> addList) {
        try {
            fullVideoList.addAll(addList);
        } catch (Exception e) {
            e.printStackTrace();
            showError();
        }
    }

    /**
     * Stores the tree URI string, which hasMatchingPermission later compares, and takes a
     * persistable read and write grant so the tree stays usable after the app restarts.
     */
    @SuppressLint("WrongConstant")
    private void persistUri(Intent data) {

        try {
            Uri treeUri = data.getData();

            videoStore.setSdCardUri(treeUri.toString());
            getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (Exception e) {
            e.printStackTrace();
            showError();
        }
    }

    /**
     * Called when File.delete fails, the path is kept in pendingPath for the grant route.
     */
    private void requestPermission(String path, int position) {
        try {


            pendingPath = path;

            List<UriPermission> persisted = getContentResolver().getPersistedUriPermissions();
            // With no persisted grant, the request is parked (flag set) and the hint dialog, shown
            // once for all the failed deletes, leads to the tree picker. onActivityResult later
            // resumes them through resumePendingGrant. With a grant that does not match the stored
            // path, nothing happens.
            if (persisted.size() <= 0) {

                pendingDeleteGrant = true;
                if (sdCardDialog == null || !sdCardDialog.isShowing()) showSdCardHint();
            } else {

                if (hasMatchingPermission(persisted)) {
                    // Only the first persisted grant is used as the tree root.
                    deleteWithUri(this, persisted.get(0).getUri(), pendingPath, position);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            showError();
        }

    }

    /**
     * Unlocks files outside the SD card with a plain File rename, one video at a time.
     */
    private void unlockPrivateFiles(ArrayList<VideoItem> videos) {
        try {
            movedVideos.clear();


            // Each successful rename is saved to the store right away, so earlier videos stay
            // unlocked if a later one fails. Adapter removal of the renamed ones alone is deferred
            // by postAdapterUpdate; a failed one keeps its row.
            for (int n = 0; n < videos.size(); n++) {
                File from = new File(videos.get(n).getPath());
                if (renameToVisible(from)) {

                    movedVideos.add(videos.get(n));

                    fileOps.scanFile(renamedFile.getAbsolutePath(), this);
                    displayedVideos.remove(videos.get(n));
                    storedVideos.remove(videos.get(n));
                    fullVideoList.remove(videos.get(n));
                    videoStore.setVideoListPrivate(displayedVideos);
                    postAdapterUpdate(movedVideos);
                }
                // In any view mode but 1, a list left with one row or none is hidden.
                if (displayedVideos.size() <= 1) {
                    if (videoStore.getViewMode() != 1) {
                        videoRecycler.setVisibility(View.GONE);

                    }
                }
            }

            // One toast for the whole batch, shown only when at least one rename worked.
            if (!movedVideos.isEmpty()) AppUtils.showToast(XHDPrivateListActivity.this, "Video Unlock");


        } catch (Exception e) {
            e.printStackTrace();
            showError();
        }
    }

    /**
     * With any persisted grant, the first one is used as the tree right away; without one, the
     * unlock is parked and the hint dialog is shown.
     */
    private void unlockWithStoredGrant(ArrayList<VideoItem> v) {
        try {

            List<UriPermission> persisted = getContentResolver().getPersistedUriPermissions();
            if (persisted.size() > 0) {
                unlockAll(v, persisted.get(0).getUri());
                return;
            }

            pendingUnlockGrant = true;
            showSdCardHint();
        } catch (Exception e) {
            e.printStackTrace();
            showError();
        }
    }

    /**
     * The route is chosen by the first video's storage folder only, so every video in the list
     * follows that route. For "/storage/card/Movies/a.mp4" the parent folder
     * "/storage/card/Movies" gives "card", which matches sdCardName when that is the card's name.
     */
    private void unlockSelected(ArrayList<VideoItem> video) {

        if (video == null || video.isEmpty()) {
            return;
        }

        String parentFolder = getParentFolder(String.valueOf(new File(video.get(0).getPath()).getParentFile()));
        if (parentFolder.equalsIgnoreCase(sdCardName)) {
            unlockWithStoredGrant(video);
        } else {
            unlockPrivateFiles(video);
        }
    }

    /**
     * Runs once in onCreate. Without an SD card sdCardName stays null, equalsIgnoreCase(null) is
     * false, and every unlock takes the plain-rename route.
     */
    public void detectFolderName() {
        try {
            if (AppUtils.hasSdCard(this)) {
                String path = XHDMainActivity.getStorageVolumes(this)[0];
                String[] split = path.split(Pattern.quote("/"));
                sdCardName = split[2];
            }
        } catch (Exception e) {
            e.printStackTrace();
            showError();
        }
    }

    /**
     * Splits a multiple selection into SD card videos and the rest. Here the file path itself is
     * passed, so "/storage/emulated/0/a.mp4" gives "emulated", which does not match the card.
     * Plain renames run first, then the grant route.
     */
    private void splitByFolder(ArrayList<VideoItem> list) {
        sameFolderVideos.clear();
        otherVideos.clear();

        for (int n = 0; n < list.size(); n++) {
            String parentFolder = getParentFolder(list.get(n).getPath());
            if (parentFolder.equalsIgnoreCase(sdCardName)) {
                sameFolderVideos.add(list.get(n));
            } else {
                otherVideos.add(list.get(n));
            }
        }

        if (otherVideos != null && !otherVideos.isEmpty()) {
            unlockPrivateFiles(otherVideos);
        }

        if (sameFolderVideos != null && !sameFolderVideos.isEmpty()) {
            unlockWithStoredGrant(sameFolderVideos);
        }
    }

    /**
     * Finds stored items whose path matches, ignoring case, the selected video at position, and
     * drops them from storedVideos and fullVideoList. An exception, such as a position beyond the
     * selection, shows the error and stops the scan.
     */
    private void removeFromStored(int position) {

        for (int n = 0; n < storedVideos.size(); n++) {
            try {
                if (storedVideos.get(n).getPath().equalsIgnoreCase(selectedVideos.get(position).getPath())) {
                    fullVideoList.remove(storedVideos.get(n));
                    storedVideos.remove(n);
                }
            } catch (Exception e) {
                e.printStackTrace();
                showError();
                break;
            }
        }
    }

    /**
     * Request code 99 is the one onActivityResult waits for.
     */
    public void openDocumentTree() {
        Intent treeIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        startActivityForResult(treeIntent, 99);

    }

    public void showError() {

        AppUtils.showToast(this, "Some error occurs ");
    }

    /**
     * Walks the granted tree to pendingPath in the same way as unlockAll and deletes the document
     * there. Only a successful delete rescans, updates the stored list and sets videoDeleted; a
     * missing segment or failed delete does nothing.
     */
    public void deleteWithUri(final Context context, Uri uri, String pendingPath, final int position) {
        DocumentFile dir = DocumentFile.fromTreeUri(context, uri);
        File from = new File(pendingPath);
        String[] full = from.getPath().split("\\/");

        for (int x = 3; x < full.length; x++) {
            if (dir != null) {
                dir = dir.findFile(full[x]);
            }
        }
        if (dir != null) {
            if (dir.delete()) {

                fileOps.scanFile(pendingPath, this);
                removeFromStored(position);
                videoDeleted = true;
            }
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        enterSelectionMode();
    }

    /**
     * Actions come from the options sheet, and videoPosition is a row index in displayedVideos. An
     * action string not listed here is ignored.
     */
    @Override
    public void onDialogAction(String action, int videoPosition) {
        switch (action) {
            case "unlock_private":
                // Marks this unlock as a sheet unlock, so onUnlockConfirmed adds the row at
                // videoPosition to the selection.
                pendingAddSelection = true;
                confirmUnlock(videoPosition);
                break;

            case "properties_private":
                showProperties(videoPosition);
                break;

            case "delete_private":
                confirmDelete(true, videoPosition);
                break;
        }
    }

    /**
     * Fills the single-video section from the file at the given row. The date uses the default
     * locale's date format, and the size comes from Formatter.formatFileSize.
     */
    private void showProperties(int position) {
        try {
            File file = new File(displayedVideos.get(position).getPath());
            videoPropertyLayout.setVisibility(View.VISIBLE);
            multiplePropertyLayout.setVisibility(View.GONE);
            fileTypeText.setText(com.eltemex.atrsviewer.xhdvideoplayer4k.R.string.file_type_prop);
            dialogTitle.setText(displayedVideos.get(position).getName());
            nameText.setText(displayedVideos.get(position).getName());
            locationText.setText(file.getAbsolutePath());
            dateText.setText(DateFormat.getDateInstance().format(new Date(file.lastModified())));
            sizeText.setText(Formatter.formatFileSize(this, file.length()));
            // The view is reused, so it leaves the previous dialog first.
            if (propertyDialogView.getParent() != null) {
                ((ViewGroup) propertyDialogView.getParent()).removeView(propertyDialogView);
            }
            new AlertDialog.Builder(this).setView(propertyDialogView).setPositiveButton(com.eltemex.atrsviewer.xhdvideoplayer4k.R.string.ok, null).create().show();
        } catch (Exception e) {
            e.printStackTrace();
            showError();
        }
    }

    /**
     * Shares every selected file as content URIs in one ACTION_SEND_MULTIPLE intent; an empty
     * selection still starts the intent, with an empty stream list.
     */
    private void shareSelected() {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.setType("video/*");
            ArrayList<Uri> fileUris = new ArrayList<>();
            for (VideoItem video : selectedVideos) {
                // The package name is the FileProvider authority.
                fileUris.add(FileProvider.getUriForFile(this, getPackageName(), new File(video.getPath())));
            }
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
            startActivity(shareIntent);
        } catch (Exception e) {
            e.printStackTrace();
            showError();
        }
    }

    /**
     * One selected video shows its own properties; several show their count and total size.
     */
    private void showSelectedProperties() {
        if (selectedVideos.isEmpty()) {
            AppUtils.showToast(this, "No Video Selected");
        } else if (selectedVideos.size() < 2) {
            // The single selected item is mapped back to its row with indexOf, which relies on
            // VideoItem equality.
            showProperties(displayedVideos.indexOf(selectedVideos.get(0)));
        } else {
            long totalSize = 0;
            for (VideoItem video : selectedVideos) {
                // File.length is 0 for a missing file, so such a file adds nothing to the total.
                totalSize += new File(video.getPath()).length();
            }
            videoPropertyLayout.setVisibility(View.GONE);
            multiplePropertyLayout.setVisibility(View.VISIBLE);
            multipleTitle.setText(com.eltemex.atrsviewer.xhdvideoplayer4k.R.string.prop_multi_dialog);
            multipleContain.setText(String.valueOf(selectedVideos.size()));
            multipleSize.setText(Formatter.formatFileSize(this, totalSize));
            if (propertyDialogView.getParent() != null) {
                ((ViewGroup) propertyDialogView.getParent()).removeView(propertyDialogView);
            }
            new AlertDialog.Builder(this).setView(propertyDialogView).setPositiveButton(com.eltemex.atrsviewer.xhdvideoplayer4k.R.string.ok, null).create().show();
        }
    }

    /**
     * Removes the given videos from the adapter one second later, on the looper of the thread that
     * calls this; unlockPrivateFiles calls it from the main thread.
     */
    public void postAdapterUpdate(ArrayList<VideoItem> videos) {

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                videoAdapter.removeVideos(videos);
            }
        }, 1000);
    }

    /**
     * With userAction true the selection is replaced by the single row at position, and only while
     * storedVideos is non-empty. Each selected file is then deleted in turn; files needing the SD
     * card grant stay in storedVideos until resumePendingGrant handles them.
     */
    public void deleteSelected(boolean userAction, int position) {

        try {
            if (userAction) {
                if (selectedVideos != null && storedVideos != null && !storedVideos.isEmpty()) {

                    selectedVideos.clear();
                    selectedVideos.add(displayedVideos.get(position));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            showError();
            return;
        }

        if (selectedVideos != null && !selectedVideos.isEmpty()) {
            for (int n = 0; n < selectedVideos.size(); n++) {
                deleteFile(selectedVideos.get(n).getPath(), n);
            }
            if (videoDeleted) {
                videoDeleted = false;
                // storedVideos has already lost each deleted item through removeFromStored, so
                // saving it saves the deletions.
                videoStore.setVideoListPrivate(storedVideos);
                // Only the deleted rows leave; one waiting for the tree picker is still stored.
                ArrayList<VideoItem> deleted = new ArrayList<>(selectedVideos);
                deleted.removeAll(storedVideos);
                videoAdapter.removeVideos(deleted);
                AppUtils.showToast(this, "Video Deleted");
                hideIfEmpty();
            }
        } else {
            Toast.makeText(this, "No video selected", Toast.LENGTH_SHORT).show();
        }
        // Leaving selection mode also parks this selection, which a delete waiting for the tree
        // picker needs.
        exitSelectionMode();
    }

    /**
     * Compares only the first persisted grant with the URI saved by persistUri.
     */
    public boolean hasMatchingPermission(List<UriPermission> persisted) {
        return persisted.get(0).getUri().toString().equals(videoStore.getSdCardUri());
    }

    /**
     * A tap on the row card stops the floating player if it runs, leaves selection mode and opens
     * the player; the more icon opens the options sheet for that row.
     */
    @Override
    public void onItemLongClick(View view, int position) {

        try {
            if (view.getId() == com.eltemex.atrsviewer.xhdvideoplayer4k.R.id.cv_row_videoList) {
                if (isFloatingServiceRunning(this)) {
                    Intent stopIntent = new Intent(this, XHDFloatingView.class);
                    stopService(stopIntent);
                }
                exitSelectionMode();
                Intent playIntent = new Intent(XHDPrivateListActivity.this, XHDVdoPlayerActivity.class);
                playIntent.putExtra("video_list_private", displayedVideos);
                // The row is translated into an index of fullVideoList, which has no separator
                // rows.
                playIntent.putExtra("video_position_private", findPositionInFull(position));
                playIntent.putExtra("FROM", "private_list");
                startActivity(playIntent);
            } else if (view.getId() == com.eltemex.atrsviewer.xhdvideoplayer4k.R.id.img_row_more_videoList) {
                Bundle bundle = new Bundle();
                OptionsBottomSheet bottomSheetFragment = new OptionsBottomSheet();

                bundle.putString("FROM", "private");

                bundle.putString("name", displayedVideos.get(position).getName());

                // The sheet hands this row index back through onDialogAction.
                bundle.putInt("click_position", position);
                bottomSheetFragment.setArguments(bundle);
                bottomSheetFragment.show(getSupportFragmentManager(), "bottom_view_video_list");


            } else {
                view.getId();
            }
        } catch (Exception e) {
            e.printStackTrace();
            showError();
        }
    }

    /**
     * Delete runs deleteSelected with the given arguments; Cancel only leaves selection mode,
     * which also empties the selection.
     */
    public void confirmDelete(final boolean userAction, final int position) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        dialog.setTitle(com.eltemex.atrsviewer.xhdvideoplayer4k.R.string.delete_dialog);
        dialog.setMessage(com.eltemex.atrsviewer.xhdvideoplayer4k.R.string.delete_message);
        dialog.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {

                deleteSelected(userAction, position);


            }
        });
        dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {

                exitSelectionMode();

            }
        });
        dialog.create().show();
    }

    /**
     * Returns the third path segment of the file's canonical parent, e.g.
     * "/storage/card/Movies/a.mp4" gives "card". If canonical resolution throws, the previously
     * found value is returned, which may be null.
     */
    public String getParentFolder(String filepath) {
        try {
            File file = new File(filepath);
            String[] split = file.getCanonicalFile().getParent().split(Pattern.quote("/"));
            parentFolder = split[2];
        } catch (IOException e) {
            e.printStackTrace();
        }
        return parentFolder;
    }

    /**
     * position indexes displayedVideos including separator rows. selectedCount is tracked beside
     * selectedVideos, and exitSelectionMode resets both.
     */
    public void onCheckChanged(View view, int position) {
        // The view must be a CheckBox; its state after the change decides add or remove.
        if (((CheckBox) view).isChecked()) {

            selectedVideos.add(displayedVideos.get(position));
            selectedCount++;
        } else {

            selectedVideos.remove(displayedVideos.get(position));
            selectedCount--;
        }

        updateSelectedCount(selectedCount);

    }

    /**
     * A sheet unlock adds that row to the selection and routes everything by the first item's
     * folder. Otherwise the selection is split so SD card and other files each take their own
     * route.
     */
    public void onUnlockConfirmed(int position) {
        if (pendingAddSelection) {
            pendingAddSelection = false;
            if (selectedVideos != null) {
                selectedVideos.add(displayedVideos.get(position));
                unlockSelected(selectedVideos);

            }
        } else {
            splitByFolder(selectedVideos);
        }
    }

    /**
     * Maps a row position, which counts separator rows, to an index in fullVideoList, which was
     * filled before any separator was added and loses each video unlocked or deleted. In list
     * mode, row 2 (after the separator at 1) is the second video, so the result is 1. Paths are
     * compared ignoring case. Returns 0 when the row is out of range or its path is not found.
     */
    public int findPositionInFull(int pos) {
        String fileName = "";
        if (displayedVideos != null && !displayedVideos.isEmpty() && pos < displayedVideos.size()) {
            fileName = displayedVideos.get(pos).getPath();
        }
        if (fullVideoList == null) return 0;
        for (int n = 0; n < fullVideoList.size(); n++) {
            try {
                if (fileName.equalsIgnoreCase(fullVideoList.get(n).getPath())) {
                    return n;
                }
            } catch (Exception e) {
                e.printStackTrace();
                showError();
                break;
            }
        }
        return 0;
    }

    /**
     * OK runs the unlock and then leaves selection mode, which parks the selection for a grant the
     * unlock may still be waiting for. Cancel dismisses the dialog through the stored unlockDialog
     * and leaves selection mode.
     */
    public void confirmUnlock(final int index) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(XHDPrivateListActivity.this);
        dialog.setTitle(com.eltemex.atrsviewer.xhdvideoplayer4k.R.string.unLock);
        dialog.setMessage(com.eltemex.atrsviewer.xhdvideoplayer4k.R.string.unlock_des);
        dialog.setPositiveButton(com.eltemex.atrsviewer.xhdvideoplayer4k.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                onUnlockConfirmed(index);
                exitSelectionMode();
            }
        });
        dialog.setNegativeButton(com.eltemex.atrsviewer.xhdvideoplayer4k.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                unlockDialog.dismiss();
                exitSelectionMode();
            }
        });
        unlockDialog = dialog.create();
        unlockDialog.show();
    }

    /**
     * A count of 0 uses the zero-item string; for 3 the text reads "3  items selected".
     */
    public void updateSelectedCount(int count) {
        if (count == 0) {
            selectedCountText.setText(com.eltemex.atrsviewer.xhdvideoplayer4k.R.string.zero_item);
        } else {
            selectedCountText.setText(MessageFormat.format("{0}  items selected", count));
        }
    }

    /**
     * Only a successful result with request code 99, from openDocumentTree, is handled. A
     * cancelled picker leaves the pending flags set.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 99:
                    try {
                        if (data == null) {
                            return;
                        }
                        Uri treeUri = data.getData();
                        if (treeUri == null) {
                            return;
                        }
                        // A tree that isSdCardUri rejects brings back the picker with a hint, and
                        // the pending flags stay set for the next pick.
                        if (sdCardChecker.isSdCardUri(treeUri)) {

                            // The grant is made persistent before the parked work is resumed with
                            // it.
                            persistUri(data);
                            resumePendingGrant(treeUri);
                        } else {
                            AppUtils.showToast(XHDPrivateListActivity.this, "Please Select SD CARD");
                            openDocumentTree();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        showError();
                    }
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The order matters: bindViews creates fullVideoList, initState creates the store,
     * loadStoredVideos fills storedVideos, and resetDisplayedList copies it before setupAdapter
     * inserts separators. An exception anywhere skips the remaining steps and shows a toast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.eltemex.atrsviewer.xhdvideoplayer4k.R.layout.xhdactivity_private_list);
        try {
            bindViews();

            initState();

            detectFolderName();

            setupToolbar();

            loadStoredVideos();

            setupMoreButton();

            resetDisplayedList();

            setupAdapter();

            setupClickListeners();

        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs");
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Chooses the menu by the anchor: the toolbar button gets the list menu, the action-bar button
     * the action menu. Any other anchor shows an empty popup. Both menus report to
     * onMenuItemClick.
     */
    public void showPopUp(View v) {

        try {
            PopupMenu popup = new PopupMenu(new ContextThemeWrapper(this, com.eltemex.atrsviewer.xhdvideoplayer4k.R.style.PopupMenu), v);
            popup.setOnMenuItemClickListener(this);
            MenuInflater inflater = popup.getMenuInflater();
            if (v.getId() == com.eltemex.atrsviewer.xhdvideoplayer4k.R.id.img_toolbarList_more) {
                inflater.inflate(com.eltemex.atrsviewer.xhdvideoplayer4k.R.menu.sxmenu_list, popup.getMenu());

            } else if (v.getId() == com.eltemex.atrsviewer.xhdvideoplayer4k.R.id.img_tbVideoList_actionMore) {
                inflater.inflate(com.eltemex.atrsviewer.xhdvideoplayer4k.R.menu.sxmenu_action, popup.getMenu());
            }
            popup.show();
        } catch (Exception e) {
            e.printStackTrace();
            showError();
        }
    }

    /**
     * Turns grid cells (type 4) back into list rows (type 1); separator rows are left alone.
     */
    public void restoreGridItems() {
        for (int n = 0; n < displayedVideos.size(); n++) {
            if (displayedVideos.get(n).getItemType() == 4) {
                displayedVideos.get(n).setItemType(1);
            }
        }
    }

    /**
     * Marks list rows (type 1) as grid cells (type 4); the span lookup gives these one column
     * each.
     */
    public void applyGridItems() {
        for (int n = 0; n < displayedVideos.size(); n++) {
            if (displayedVideos.get(n).getItemType() == 1) {
                displayedVideos.get(n).setItemType(4);
            }
        }
    }

    /**
     * Separators are rebuilt from scratch, and the count also counts the separator rows inserted.
     * With 20 videos, separators land at rows 1 and 14, leaving 12 videos between them. A single
     * video gets one separator appended after it.
     */
    public void addListSeparators() {

        removeDisplayedSeparators();
        // a separator row goes after the first item and then every 15 items
        int count = 0;
        if (displayedVideos != null && displayedVideos.size() >= 1) {

            if (displayedVideos.size() == 1) {

                VideoItem separator = new VideoItem();
                separator.setItemType(2);
                displayedVideos.add(separator);
            } else {
                for (int n = 0; n < displayedVideos.size(); n++) {
                    if (n == 1) {

                        VideoItem separator = new VideoItem();
                        separator.setItemType(2);
                        displayedVideos.add(1, separator);
                    }
                    count++;
                    if (count == 15) {
                        separatorCount++;


                        VideoItem separator = new VideoItem();
                        separator.setItemType(2);
                        displayedVideos.add(n, separator);
                        count = 0;
                    } else {
                        continue;
                    }
                }
            }
        }
    }

    /**
     * Puts one separator row at index 3, after the first grid row, only when the list reaches
     * index 3. With five videos the rows are v0, v1, v2, separator, v3, v4; with two or three
     * videos none is added.
     */
    public void addGridSeparators() {

        removeDisplayedSeparators();


        if (displayedVideos != null && displayedVideos.size() > 1) {
            for (int n = 0; n < displayedVideos.size(); n++) {
                if (n == 3) {

                    VideoItem separator = new VideoItem();
                    separator.setItemType(2);
                    displayedVideos.add(3, separator);
                }
            }
        }
    }

    @SuppressLint("WrongConstant")
    public void exitSelectionMode() {
        // The selection is kept for the SD-card route, which finishes after the tree picker
        // returns; a new selection starts empty.
        parkedVideos = selectedVideos;
        selectedVideos = new ArrayList<>();
        selectedCount = 0;
        selectionMode = false;
        toolbarLayout.setVisibility(View.VISIBLE);
        actionModeBar.setVisibility(View.GONE);
        // Rebinds every row, so the adapter can redraw them now that selectionMode is off.
        videoAdapter.notifyDataSetChanged();
    }
}
