/*
 * Shows a small dialog for one video, titled from the "video_title" argument, with a start choice,
 * a resume choice and a remember checkbox. The host activity must implement both OnClickedListener
 * and DismissListener, because onAttach casts the context to each and throws a ClassCastException
 * otherwise. Every choice passes the tapped View to onClicked, so the host tells the choices apart
 * by that view. The two text choices then close the dialog, and onDismiss in turn reports
 * "dismiss" to the host.
 */
package app.ui.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.eltemex.atrsviewer.xhdvideoplayer4k.R;

public class ResumeDialogFragment extends DialogFragment {

    private CheckBox rememberCheckBox;
    private TextView startText, resumeText, titleText;
    private DismissListener dismissListener;
    /**
     * Both listeners are the host activity, cast in onAttach before onCreateView runs, so the
     * click handlers call them without a null check.
     */
    public ResumeDialogFragment.OnClickedListener clickListener;

    // Initialize views
    private void bindViews(View view) {
        titleText = view.findViewById(R.id.tv_title_resume_dialog);
        startText = view.findViewById(R.id.tv_start_resume_dialog);
        resumeText = view.findViewById(R.id.tv_res_resume_dialog);
        rememberCheckBox = view.findViewById(R.id.cb_resume_dialog);
    }

    // Handle clicks on choices
    private void setupClickListeners() {
        startText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host is notified before dismiss() runs.
                clickListener.onClicked(v);
                dismiss();
            }
        });

        resumeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same path as the start choice, but the host receives the resume view.
                clickListener.onClicked(v);
                dismiss();
            }
        });

        // Checkbox clicks only notify the host. Unlike the two text choices, they skip dismiss().
        rememberCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onClicked(v);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.xhdresume_dia, container, false);
        bindViews(contentView);
        setupClickListeners();
        // Without arguments the title view keeps whatever text the layout gives it.
        if (getArguments() != null)
            titleText.setText(getArguments().getString("video_title"));
        return contentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            clickListener = (ResumeDialogFragment.OnClickedListener) context;
            dismissListener = (DismissListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + "must implement BottomSheetListener");
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs on every dismissal, including the dismiss() calls in the text-choice handlers, so a
        // start or resume tap reaches the host as onClicked followed by onDismissed.
        dismissListener.onDismissed("dismiss");
    }


    /**
     * Dialog item click listener interface
     */
    public interface OnClickedListener {
        void onClicked(View view);
    }


    /**
     * Dialog dismiss listener interface
     */
    public interface DismissListener {
        void onDismissed(String msg);
    }
}
