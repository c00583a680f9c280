/*
 * Builds the option list in code: a title row with the video's name, then one tappable text row
 * per action.
 */
package app.video.player.core.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Options of one row. Arguments: FROM ("video_list" or "private"), name and click_position. The
 * host must implement ActionListener; the tapped action and the row's position go to it and the
 * sheet closes.
 */
public class OptionsBottomSheet extends BottomSheetDialogFragment {

    /**
     * Each pair holds the action key sent to the host, then the label shown.
     */
    private static final String[][] VIDEO_LIST_ACTIONS = {{"hide", "Lock"}, {"properties", "Properties"},
            {"rename_video_list", "Rename"}, {"share_video", "Share"}};
    private static final String[][] PRIVATE_ACTIONS = {{"unlock_private", "Unlock"},
            {"properties_private", "Properties"}, {"delete_private", "Delete"}};

    private ActionListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement ActionListener fails here with a ClassCastException.
        listener = (ActionListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle args = getArguments();
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(inflater.getContext());
        title.setText(args.getString("name"));
        title.setPadding(48, 32, 48, 16);
        layout.addView(title);
        // Any FROM other than "private", including a missing one, gets the video list actions.
        String[][] actions = "private".equals(args.getString("FROM")) ? PRIVATE_ACTIONS : VIDEO_LIST_ACTIONS;
        for (final String[] action : actions) {
            TextView row = new TextView(inflater.getContext());
            row.setText(action[1]);
            row.setTextSize(16);
            row.setPadding(48, 32, 48, 32);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The key, not the label, goes to the host, with the row position read from
                    // the arguments at tap time.
                    listener.onDialogAction(action[0], args.getInt("click_position"));
                    // Closes the sheet after the host has handled the action.
                    dismiss();
                }
            });
            layout.addView(row);
        }
        return layout;
    }

    /**
     * Implemented by the host activity; action is one of the keys in the two tables above.
     */
    public interface ActionListener {
        void onDialogAction(String action, int position);
    }
}
