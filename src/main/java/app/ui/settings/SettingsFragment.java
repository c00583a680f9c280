/*
 * Settings screen that lists five options. A tap on a row opens a dialog that writes the chosen
 * value to a SettingsStore, or opens the privacy policy page. onCreateView wires the screen in a
 * fixed order: views, store, back button, adapter, stored resume mode, and then the row click
 * handler. The resume mode is kept both as the stored string and as resumeIndex, which is the row
 * the resume dialog preselects. Each dialog saves its value on a tap; the brightness, auto-play
 * and orientation dialogs then confirm with a snackbar on the list.
 */
package app.ui.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.util.AppUtils;
import com.eltemex.atrsviewer.xhdvideoplayer4k.R;
import com.eltemex.atrsviewer.xhdvideoplayer4k.classes.SettingsStore;

public class SettingsFragment extends Fragment {


    /**
     * Row order must match the position branches in setupItemClickListener, from 0 for Resume to 4
     * for Privacy Policy; reordering here needs the same change there.
     */
    private String[] options = new String[]{"Resume", "Orientation",
            "Remember Brightness", "Auto Play Next", "Privacy Policy"};
    /**
     * Index order matches what showResumeDialog saves: 0 (" Yes") saves "resume", 1 (" NO ") saves
     * "start" and 2 (" Ask me First") saves "Ask".
     */
    private CharSequence[] choices = new CharSequence[]{" Yes", " NO ", " Ask me First"};
    /**
     * Read once in loadResumeMode; later choices update resumeIndex and the store, not this field.
     */
    private String resumeMode;
    private ImageView backButton;
    /**
     * Kept in fields so the handlers inside each dialog can dismiss their own dialog; each opening
     * replaces the previous reference.
     */
    public AlertDialog settingsDialog, orientationDialog;
    public ListView settingsList;
    public SettingsStore settings;
    /**
     * Ranges 0 to 2, as in choices; it stays 0 unless loadResumeMode or a resume choice changes
     * it.
     */
    public int resumeIndex;


    // Initialize views
    private void bindViews(View view) {
        settingsList = view.findViewById(R.id.lv_setting);
        backButton = view.findViewById(R.id.img_back_settings);
    }

    // Convert resume string to index
    private void mapResumeModeToIndex() {
        // The comparison ignores case, so "ASK" also maps to 2, and any other string leaves
        // resumeIndex unchanged. Example: a stored "start" gives 1, so the dialog opens with " NO
        // " checked.
        if (resumeMode.equalsIgnoreCase("start"))
            resumeIndex = 1;
        else if (resumeMode.equalsIgnoreCase("Ask"))
            resumeIndex = 2;
        else if (resumeMode.equalsIgnoreCase("resume"))
            resumeIndex = 0;
    }

    // Set click listener for list items
    private void setupItemClickListener() {
        settingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the resume branch needs the tapped row's view, whose context builds that
                // dialog; the other branches build from getActivity().
                if (position == 0) {
                    showResumeDialog(view);
                } else if (position == 1) {
                    showOrientationDialog();
                } else if (position == 2) {
                    showBrightnessDialog();
                } else if (position == 3) {
                    showAutoPlayDialog();
                } else if (position == 4) {
                    openPrivacyPolicy();
                }
            }
        });
    }

    // Handle back button click
    private void setupBackListener() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click can arrive when getActivity() returns null, and then the tap is
                // ignored.
                if (getActivity() != null)
                    getActivity().onBackPressed();
            }
        });
    }

    // Load initial settings data
    private void loadResumeMode() {
        resumeMode = settings.getResumeMode();
        mapResumeModeToIndex();
    }

    // Setup list adapter
    private void setupAdapter() {
        if (getActivity() != null) {
            // An ArrayAdapter given only a layout resource needs that layout's root to be a
            // TextView, which it fills with each options string.
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                    R.layout.xhdlist_item,
                    options);
            settingsList.setAdapter(adapter);
        }
    }

    // Initialize settings store
    private void initSettings() {
        settings = new SettingsStore(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.xhdfragment_settings, container, false);
        // Order matters here: the listeners and adapter need the bound views, and loadResumeMode
        // needs the store. An exception at any step skips the steps after it.
        try {
            bindViews(contentView);
            initSettings();
            setupBackListener();
            setupAdapter();
            loadResumeMode();
            setupItemClickListener();
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(getActivity(),"Some Error Occurs");
        }
        return contentView;
    }

    public void showResumeDialog(View view) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setTitle("Resume");
            // Picking a row saves its mode string, sets resumeIndex for the next opening and
            // closes the dialog, with no snackbar.
            builder.setSingleChoiceItems(choices, resumeIndex, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        settings.setResumeMode("resume");
                        resumeIndex = 0;
                    } else if (which == 1) {
                        settings.setResumeMode("start");
                        resumeIndex = 1;
                    } else if (which == 2) {
                        settings.setResumeMode("Ask");
                        resumeIndex = 2;
                    }
                    // create() assigns settingsDialog before show(), so by the time a row can be
                    // tapped it refers to this dialog.
                    settingsDialog.dismiss();
                }
            });
            settingsDialog = builder.create();
            settingsDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(getActivity(),"Some Error Occurs");
        }
    }

    public void showBrightnessDialog() {
        try {
            if (getActivity() != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Remember Brightness of Video?");
                // The message shows the stored value at the moment the dialog opens. Either button
                // overwrites it and confirms, and the builder's buttons close the dialog on their
                // own.
                builder.setMessage(settings.isRememberBrightness() ? "Current setting is YES" : "Current setting is NO");
                builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        settings.setRememberBrightness(true);
                        showSavedToast();
                    }
                });
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        settings.setRememberBrightness(false);
                        showSavedToast();
                    }
                });
                builder.create().show();
            }
        } catch (Exception e) {
            // Failures here are only printed; the resume dialog also shows a toast.
            e.printStackTrace();
        }
    }

    /**
     * Same flow as the brightness dialog, but all its texts come from string resources and it has
     * no try block.
     */
    public void showAutoPlayDialog() {
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.auto_play);
            builder.setMessage(settings.isAutoPlayNext() ? R.string.cur_set_y : R.string.cur_set_n);
            builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    settings.setAutoPlayNext(true);
                    showSavedToast();
                }
            });
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    settings.setAutoPlayNext(false);
                    showSavedToast();
                }
            });
            builder.create().show();
        }
    }

    public void showOrientationDialog() {
        if (getActivity() != null) {
            // Built only while getActivity() is non-null; getLayoutInflater() inflates with no parent.
            View container = getLayoutInflater().inflate(R.layout.xhdorientation_dia, null);
            TextView landscapeBtn = container.findViewById(R.id.tv_orDialog_landscape);
            TextView currentBtn = container.findViewById(R.id.tv_orDialog_current);
            TextView autoBtn = container.findViewById(R.id.tv_orDialog_automatic);
            autoBtn.setText(R.string.or_auto);
            landscapeBtn.setText(R.string.or_land);
            // The label depends on a case-sensitive comparison with "landscape", the same string
            // the landscape button saves.
            currentBtn.setText(
                    settings.getOrientation().equals("landscape") ?
                            R.string.land_ori : R.string.land_or);
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setView(container);
            // Both handlers save their orientation string, dismiss orientationDialog (assigned by
            // create() before show()) and then show a snackbar on settingsList.
            landscapeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    settings.setOrientation("landscape");
                    orientationDialog.dismiss();
                    AppUtils.showSnackbar(getActivity(),settingsList,
                            getString(R.string.landscape_or_selected));
                }
            });
            autoBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    settings.setOrientation("automatic");
                    orientationDialog.dismiss();
                    AppUtils.showSnackbar(getActivity(),settingsList,
                            getString(R.string.automatic_or_selected));
                }
            });
            orientationDialog = dialogBuilder.create();
            orientationDialog.show();
        }
    }

    public void openPrivacyPolicy() {
        // Does nothing when getActivity() is null, like the other openers.
        if (getActivity() != null) {
            FragmentTransaction fragTransaction =
                    getActivity().getSupportFragmentManager().beginTransaction();
            // Replaces whatever fragment occupies the main container, this one included, and tags
            // the new one "privacy_fragment".
            fragTransaction.replace(R.id.rl_container_main, new PrivacyPolicyFragment(),
                    "privacy_fragment");
            // Adding to the back stack lets the back button, which calls onBackPressed, return to
            // this settings screen.
            fragTransaction.addToBackStack(null);
            fragTransaction.commit();
        }
    }

    /**
     * Confirms a saved value as a snackbar on settingsList; the brightness and auto-play buttons
     * call it.
     */
    public void showSavedToast() {
        AppUtils.showSnackbar(getActivity(),settingsList,
                getString(R.string.sett_saved));
    }
}
