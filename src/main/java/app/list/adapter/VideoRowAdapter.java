/*
 * Shows a plain list of videos with a name, thumbnail and mm:ss duration, and no selection, ad
 * rows or more button. Every row uses the same list layout and a single holder type. A tap on the
 * card is passed to the listener's onItemLongClick with the row's position at tap time. The list
 * is held as given and is not changed here.
 */
package app.list.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import app.data.VideoItem;
import app.ui.callback.ItemClickListener;
import app.util.AppUtils;

import com.eltemex.atrsviewer.xhdvideoplayer4k.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class VideoRowAdapter extends RecyclerView.Adapter<VideoRowAdapter.VideoRowHolder> {

    private ArrayList<VideoItem> videos;
    private Context context;


    public VideoRowAdapter(ArrayList<VideoItem> videos, Context context) {

        this.videos = videos;
        this.context = context;

    }


    @Override
    public int getItemCount() {
        return videos.size();
    }

    @Override
    public void onBindViewHolder(final VideoRowHolder holder, int position) {

        // The shared row layout includes a more button, so it is hidden on every bind, and this
        // adapter attaches no handler to it.
        try {


            //hide "more" button
            holder.moreButton.setVisibility(View.GONE);

            holder.nameView.setText(videos.get(position).getName());

            // Glide loads the thumbnail straight from the file path, tied to the adapter's
            // context.
            Glide.with(context).load(videos.get(position).getPath()).into(holder.thumbView);


            holder.cardView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    if (listener != null) {
                        // A tap is only reported when a listener is set; this adapter registers no
                        // long-press handler.
                        listener.onItemLongClick(view, holder.getAdapterPosition());

                    }
                }
            });


            // A missing or non-numeric duration throws NumberFormatException. The row then keeps
            // the name, thumbnail and click listener set above, with no duration shown. For
            // example, 125000 ms shows "02:05".
            long millis = Integer.parseInt(videos.get(position).getDuration());
            holder.durationView.setText(String.format(Locale.getDefault(), "%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(millis),
                    TimeUnit.MILLISECONDS.toSeconds(millis) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
            ));


        } catch (NumberFormatException e) {
            e.printStackTrace();
            // Clearing the text keeps a recycled row from showing the previous video's duration.
            holder.durationView.setText("");
            // The message appears on each bind of such a row, so scrolling past it again shows it
            // again.
            showError();
        }

    }


    public ItemClickListener listener;

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public VideoRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.xhdrow_vdolist, parent, false);
        // The viewType argument is ignored because every row is the same kind.
        return new VideoRowHolder(view);
    }


    public void showError() {

        AppUtils.showMessage(context, "Some error occurs");
    }

    /**
     * Holds the row's views by the ids of the shared video row layout; unlike the other video
     * holders, it looks up no checkbox.
     */
    class VideoRowHolder extends RecyclerView.ViewHolder {

        public TextView nameView;
        public ImageView thumbView;
        public RelativeLayout cardView;
        public ImageView moreButton;
        public TextView durationView;

        VideoRowHolder(View itemView) {

            super(itemView);

            nameView = itemView.findViewById(R.id.tv_row_videoList_name);
            thumbView = itemView.findViewById(R.id.img_row_videoList_thumb);
            cardView = itemView.findViewById(R.id.cv_row_videoList);
            moreButton = itemView.findViewById(R.id.img_row_more_videoList);
            durationView = itemView.findViewById(R.id.tv_row_videoList_duration);


        }

    }

}
