/*
 * Shows a list of video folders, each row with the folder's label and a count of its videos, and
 * turns taps into either selection toggles or listener callbacks. The adapter keeps the list it
 * was given by reference. It reads selectionMode and selectedFolders from the XHDMainActivity it
 * was built with, so the activity owns selection state and the adapter mirrors it on each bind. In
 * selection mode a tap flips the row's checkbox and hands it to the activity's toggleSelection.
 * Otherwise taps, long presses and the more button go to the listener set by setListener.
 */
package app.list.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.VideoFolder;
import app.ui.callback.ItemClickListener;
import app.util.AppUtils;

import com.eltemex.atrsviewer.xhdvideoplayer4k.R;
import com.eltemex.atrsviewer.xhdvideoplayer4k.activity.XHDMainActivity;

import java.util.ArrayList;

public class FolderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public ArrayList<VideoFolder> folders;
    private Context context;


    public FolderAdapter(ArrayList<VideoFolder> folders, Context context) {

        this.folders = folders;
        this.context = context;
        // The cast makes an XHDMainActivity a precondition: any other context throws
        // ClassCastException here, before the adapter can be used.
        activity = (XHDMainActivity) context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Every row uses the same layout, whatever view type is passed in.
        return new FolderViewHolder(inflater.inflate(R.layout.xhdrow_main, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {

        bindFolder(viewHolder, i);

    }


    public XHDMainActivity activity;


    /**
     * Any exception in the bind, such as a position outside the list, is caught, logged and shown
     * as a message. The holder is then left only partly bound instead of ending the whole bind
     * pass.
     */
    private void bindFolder(final RecyclerView.ViewHolder holder, int pos) {

        try {
            final FolderViewHolder viewHolder = (FolderViewHolder) holder;


            viewHolder.titleView.setText(folders.get(pos).getLabel());
            // The count is the size of the folder's video list, so a folder holding 12 videos
            // shows "12 videos".
            viewHolder.countView.setText(String.format("%s videos", folders.get(pos).getVideos().size()));

            viewHolder.cardView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {


                    // The activity's flag is read when the tap happens, not at bind time, so a row
                    // bound before selection mode began still toggles once the mode is on.
                    if (activity.selectionMode) {

                        // The box is flipped first so toggleSelection receives it already showing
                        // the new state.
                        viewHolder.checkBox.setChecked(!viewHolder.checkBox.isChecked());
                        // getAdapterPosition gives the row's position at the moment of the tap,
                        // which stays right after earlier rows are removed without a rebind. It
                        // can be RecyclerView.NO_POSITION while a layout update is pending.
                        activity.toggleSelection(viewHolder.checkBox, viewHolder.getAdapterPosition());


                    } else {

                        if (listener != null) {

                            listener.onItemLongClick(view, viewHolder.getAdapterPosition());

                        }
                    }
                }
            });

            viewHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (listener != null)
                        listener.onItemLongClick(view, viewHolder.getAdapterPosition()); //we are using onItemLongClick as onMoreClick

                }
            });


            viewHolder.cardView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {


                    // A long press goes to the listener's onItemClick, while plain taps outside
                    // selection mode and the more button use onItemLongClick.
                    listener.onItemClick(view, viewHolder.getAdapterPosition());

                    // Returning true consumes the long press, so no plain click follows it.
                    return true;
                }
            });

            //if selection mode
            if (activity.selectionMode) {
                // Both branches set visibility on every bind because holders are reused. Without
                // the else, a recycled row could keep a checkbox from selection mode.
                viewHolder.checkBox.setVisibility(View.VISIBLE);
                // The tick follows the activity's selection, so a rebind keeps it.
                viewHolder.checkBox.setChecked(activity.selectedFolders.contains(folders.get(pos)));
                viewHolder.moreButton.setVisibility(View.GONE);
            } else {
                viewHolder.checkBox.setVisibility(View.GONE);
                viewHolder.moreButton.setVisibility(View.VISIBLE);
            }


        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showMessage(context, "some error occurs");
        }
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }


    public ItemClickListener listener;

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Each folder is removed from the shared list by equals, first match only, and folders not in
     * the list are ignored. The caller must notify the adapter for the rows to change.
     */
    public void removeFolders(ArrayList<VideoFolder> mMediaItemSelected) {

        for (VideoFolder del : mMediaItemSelected) {
            folders.remove(del);
        }
    }


    class FolderViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;
        public ImageView moreButton;
        public RelativeLayout cardView;
        public CheckBox checkBox;
        public TextView countView;

        FolderViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.tv_row_main);
            moreButton = itemView.findViewById(R.id.img_row_more);
            cardView = itemView.findViewById(R.id.cv_roe_main);
            checkBox = itemView.findViewById(R.id.ckb_row_main);
            countView = itemView.findViewById(R.id.tv_row_main_videoCount);
            // The checkbox is made non-clickable so its tick changes only when the code sets it:
            // from the card's tap handler, and from the activity's selection on bind.
            checkBox.setClickable(false);
        }

    }

}
