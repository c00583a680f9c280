/*
 * Lists videos on the XHDVdoListActivity screen as list rows, grid cells or native ad slots, with
 * each item's type choosing its layout. Video rows show a name cut at the first dot, a thumbnail
 * through the injected RequestManager, and a mm:ss duration. Ad rows request a native ad on each
 * bind when the device is online and an ad unit id exists. Selection lives in the activity:
 * inSelectionMode decides whether a tap toggles the row's checkbox through toggleSelection or goes
 * to the listener, and selectedVideos drives the tick on bind.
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
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.ad.NativeAdBinder;
import app.ad.NativeAdHolder;
import app.data.VideoItem;
import app.model.AdManager;
import app.ui.callback.ItemClickListener;
import app.util.AppUtils;

import com.bumptech.glide.RequestManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.eltemex.atrsviewer.xhdvideoplayer4k.R;
import com.eltemex.atrsviewer.xhdvideoplayer4k.activity.XHDVdoListActivity;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class VideoListAdapter extends RecyclerView.Adapter {

    /**
     * Held by reference, so removeVideos edits the caller's list in place.
     */
    public ArrayList<VideoItem> videos;
    public Context context;

    private boolean listMode = true;

    /**
     * Used for every thumbnail load; it is whatever RequestManager the caller passes in.
     */
    public RequestManager imageLoader;

    /**
     * The context must be an XHDVdoListActivity. It is cast here, and its inSelectionMode is read
     * on every bind and every tap.
     */
    public VideoListAdapter(ArrayList<VideoItem> videos, Context context, boolean listMode, RequestManager imageLoader) {

        this.videos = videos;
        this.context = context;
        activity = (XHDVdoListActivity) context;
        this.listMode = listMode;
        this.imageLoader = imageLoader;
    }


    @Override
    public int getItemViewType(int position) {

        // Each item carries its own view type, 1 list, 2 ad or 4 grid, and onCreateViewHolder and
        // onBindViewHolder must use the same numbers.
        return videos.get(position).getItemType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder;

        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());


        if (viewType == 1) //List type

            holder = new VideoViewHolder(inflater.inflate(R.layout.xhdrow_vdolist, parent, false));

        else if (viewType == 2) //Ad type

            holder = new NativeAdHolder(inflater.inflate(R.layout.nativad, parent, false));

        else if (viewType == 4) //grid type

            holder = new VideoViewHolder(inflater.inflate(R.layout.xhditem_layout_grid, parent, false));

        else
            holder = new VideoViewHolder(inflater.inflate(R.layout.xhdrow_vdolist, parent, false));

        // Types other than 1, 2 and 4 fall back to the list layout, though the bind switch has no
        // case for them.
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Grid and list holders share one bind path because both are VideoViewHolder, looked up by
        // the same view ids.
        switch (holder.getItemViewType()) {

            case 4: //grid type
            case 1: //List type
                bindVideo(position, holder);
                break;

            case 2: //Ad type
                // No request is made offline or without an ad unit id, and the ad row is left as
                // it is.
                if (AppUtils.isOnline(context) && AdManager.getInstance().getAdUnitId() != null)
                    loadAd(holder);
                break;
        }
    }

    public boolean toggleListMode() {

        // Flips the flag and returns its new value; row layouts still follow each item's type.
        return (listMode = !listMode);
    }


    public XHDVdoListActivity activity;

    private void bindVideo(final int pos, RecyclerView.ViewHolder holder) {

        try {

            final VideoViewHolder viewHolder = (VideoViewHolder) holder;

            VideoItem video = videos.get(pos);


            // The shown name is cut at the first dot, so "my.clip.mp4" shows as "my"; a name with
            // no dot shows whole.
            viewHolder.nameView.setText(video.getName().split("\\.")[0]);

            // Thumbnail loading is skipped while the activity is finishing, leaving the image view
            // as it was. A name such as ".mp4" splits to an empty first part, so it shows blank.
            if (!activity.isFinishing()) {
                imageLoader.load(video.getPath()).into(viewHolder.thumbView);
            }

            String durationStr = video.getDuration();
            if (durationStr != null) {
                // 125000 ms gives 2 minutes and 125 - 120 = 5 seconds, shown as "02:05"; minutes
                // are not wrapped into hours. A value past int range, or a non-numeric one, throws
                // NumberFormatException, which is caught below.
                long millis = Integer.parseInt(durationStr);
                viewHolder.durationView.setText(String.format(Locale.getDefault(), "%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(millis),
                        TimeUnit.MILLISECONDS.toSeconds(millis) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))));
            } else {
                // A missing duration reads "00:00", and setting it also replaces the previous
                // row's text in a recycled view.
                viewHolder.durationView.setText("00:00");
            }


            viewHolder.cardView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    //check if in selection mode
                    if (activity.inSelectionMode) {
                        // The box is flipped first so toggleSelection gets it with its new state,
                        // along with the row's position at tap time.
                        viewHolder.checkBox.setChecked(!viewHolder.checkBox.isChecked());
                        activity.toggleSelection(viewHolder.checkBox, viewHolder.getAdapterPosition());
                    } else {
                        if (listener != null) {
                            // Outside selection mode a plain tap is reported through
                            // onItemLongClick, the same callback the more button uses.
                            listener.onItemLongClick(view, viewHolder.getAdapterPosition());
                        }
                    }

                }
            });


            viewHolder.cardView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    // Returning true consumes the long press so no tap follows; the press reaches
                    // the listener's onItemClick.
                    listener.onItemClick(v, viewHolder.getAdapterPosition());
                    return true;
                }
            });

            //set more button click listener

            viewHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                        listener.onItemLongClick(view, viewHolder.getAdapterPosition());


                }
            });


            //checkbox handling
            if (activity.inSelectionMode) {
                // Both branches run on every completed bind, so a recycled holder shows the
                // current mode's controls.
                viewHolder.checkBox.setVisibility(View.VISIBLE);
                // The tick follows the activity's selection, so a rebind keeps it.
                viewHolder.checkBox.setChecked(activity.selectedVideos.contains(video));
                viewHolder.moreButton.setVisibility(View.GONE);

            } else {
                viewHolder.checkBox.setVisibility(View.GONE);
                viewHolder.moreButton.setVisibility(View.VISIBLE);

            }


        } catch (NumberFormatException e) {

            // Only NumberFormatException is caught. For that row, the listeners and checkbox state
            // set after the parse are skipped and a message is shown.
            e.printStackTrace();
            showError();

        }

    }

    private void showError() {

        AppUtils.showMessage(context, "Some error occur");
    }


    private void loadAd(RecyclerView.ViewHolder holder) {


        // The cast holds because loadAd is only called from the type-2 case.
        final NativeAdHolder adHolder = (NativeAdHolder) holder;

        // A new loader and request are made on every bind of an ad row.
        AdLoader.Builder builder = new AdLoader.Builder(context, AdManager.getInstance().getAdUnitId());


        builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                // The ad is bound into the holder captured at request time.
                NativeAdBinder.bind(adHolder, unifiedNativeAd);

            }
        });

        final AdListener adListener = new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // On failure only a short toast appears, and nothing is bound to the row.
                Toast.makeText(context, "Error", Toast.LENGTH_SHORT).show();

            }
        };
        builder.withAdListener(adListener);
        // Video ads start muted.
        NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(new VideoOptions.Builder().setStartMuted(true).build()).build();
        builder.withNativeAdOptions(adOptions);
        builder.build().loadAd(new AdRequest.Builder().build());

    }


    class VideoViewHolder extends RecyclerView.ViewHolder {

        public TextView nameView;
        public ImageView thumbView;
        public RelativeLayout cardView;
        public ImageView moreButton;
        public TextView durationView;
        public CheckBox checkBox;

        VideoViewHolder(View itemView) {
            super(itemView);

            nameView = itemView.findViewById(R.id.tv_row_videoList_name);
            thumbView = itemView.findViewById(R.id.img_row_videoList_thumb);
            cardView = itemView.findViewById(R.id.cv_row_videoList);
            moreButton = itemView.findViewById(R.id.img_row_more_videoList);
            durationView = itemView.findViewById(R.id.tv_row_videoList_duration);
            checkBox = itemView.findViewById(R.id.ckb_row_videoList);
            checkBox.setClickable(false);

        }

    }


    @Override
    public int getItemCount() {

        return videos.size();
    }

    public ItemClickListener listener;

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }


    public void removeVideos(ArrayList<VideoItem> videoItemsToRemove) {

        // Any error during removal is caught, logged and reported, and removals made before the
        // error stay done.
        try {

            // Each item is removed from this list and from the activity's sourceVideos,
            // videoItems and videoList to keep the four in step. Only the first equal match goes from each list, and absent items are
            // ignored. The view only changes once the caller notifies the adapter.
            for (VideoItem videoToRemove : videoItemsToRemove) {

                videos.remove(videoToRemove);
                activity.sourceVideos.remove(videoToRemove);
                activity.videoItems.remove(videoToRemove);
                activity.videoList.remove(videoToRemove);

            }

        } catch (Exception e) {

            e.printStackTrace();
            showError();
        }

    }


}
