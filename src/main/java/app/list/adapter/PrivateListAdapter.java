/*
 * Lists the private screen's videos as list rows, grid cells or native ad slots, with each item's
 * own type picking its layout. Video rows show a name, a Glide thumbnail and a duration parsed
 * from milliseconds. Ad rows start a fresh native ad request on each bind when the device is
 * online and an ad unit id is set. Selection state lives in the XHDPrivateListActivity passed as
 * context: in selection mode a tap flips the row's checkbox and calls onCheckChanged, otherwise
 * taps, long presses and the more button go to the listener. removeVideos edits the given list in
 * place.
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.eltemex.atrsviewer.xhdvideoplayer4k.R;
import com.eltemex.atrsviewer.xhdvideoplayer4k.activity.XHDPrivateListActivity;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class PrivateListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<VideoItem> videos;
    private Context context;
    /**
     * Flipped by toggleListMode; the layout of each row comes from the item's type in
     * getItemViewType, not from this flag.
     */
    private boolean listMode = true;

    /**
     * The context must be an XHDPrivateListActivity. It is cast here, and its selectionMode is
     * read on every bind and every tap (its selectedVideos on a bind in selection mode), so any
     * other context throws ClassCastException.
     */
    public PrivateListAdapter(ArrayList<VideoItem> videos, Context context, boolean listMode, RequestManager imageLoader) {
        this.videos = videos;
        this.context = context;
        activity = (XHDPrivateListActivity) context;
        this.listMode = listMode;
    }


    @Override
    public int getItemViewType(int position) {

        // The item decides its own view type, so moving a row between list, grid and ad means
        // changing the item. The numbers must match the cases in onCreateViewHolder and
        // onBindViewHolder: 1 list, 2 ad, 4 grid.
        return videos.get(position).getItemType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder;

        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        if (viewType == 1) //List type
            holder = new PrivateViewHolder(inflater.inflate(R.layout.xhdrow_vdolist, parent, false));

        else if (viewType == 2) //Ad type

            holder = new NativeAdHolder(inflater.inflate(R.layout.nativad, parent, false));


        else if (viewType == 4) //grid type
            holder = new PrivateViewHolder(inflater.inflate(R.layout.xhditem_layout_grid, parent, false));
        else
            holder = new PrivateViewHolder(inflater.inflate(R.layout.xhdrow_vdolist, parent, false));


        // Any type other than 1, 2 or 4 still gets a list-layout holder, but onBindViewHolder has
        // no case for it, so such a row is left as inflated.
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The switch uses the holder's type, which is the type it was created for, so grid and
        // list rows share one bind path while ad rows skip video binding.
        switch (holder.getItemViewType()) {

            case 4: //grid type
            case 1: //List type
                bindVideo(position, holder);
                break;

            case 2: //Ad type
                // With no network or no ad unit id, no request is made and the ad row is left as
                // it is.
                if (AppUtils.isOnline(context) && AdManager.getInstance().getAdUnitId() != null)
                    loadAd(holder);
                break;

        }

    }

    public boolean toggleListMode() {
        // Flips the flag and returns the new value, so a true flag becomes false and false is
        // returned.
        return (listMode = !listMode);
    }


    public XHDPrivateListActivity activity;
    private void bindVideo(final int pos, RecyclerView.ViewHolder holder) {

        try {

            final PrivateViewHolder viewHolder = (PrivateViewHolder) holder;

            VideoItem video = videos.get(pos);


            viewHolder.nameView.setText(video.getName());

            // The thumbnail is loaded straight from the video's file path through Glide, tied to
            // the adapter's context.
            Glide.with(context).load(video.getPath()).into(viewHolder.thumbView);

            String durationStr = video.getDuration();
            if (durationStr != null) {
                // Integer.parseInt limits durations to int range. A longer or non-numeric string
                // throws NumberFormatException, which the catch below handles after the name and
                // thumbnail are set. Minutes are not wrapped into hours: 3725000 ms gives 62
                // minutes and 3725 - 3720 = 5 seconds, shown as "62:05".
                long millis = Integer.parseInt(durationStr);
                viewHolder.durationView.setText(String.format(Locale.getDefault(), "%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(millis),
                        TimeUnit.MILLISECONDS.toSeconds(millis) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
                ));
            } else {
                // Setting text here as well keeps a recycled view from showing the previous row's
                // duration; a missing duration reads "00:30".
                viewHolder.durationView.setText("00:30");
            }


            viewHolder.cardView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // Selection mode is read when the tap happens, so rows bound before the mode
                    // changed still act on the current mode.
                    if (activity.selectionMode) {

                        viewHolder.checkBox.setChecked(!viewHolder.checkBox.isChecked());
                        // The checkbox is flipped before the call so onCheckChanged receives it
                        // with its new state, along with the row's position at tap time.
                        activity.onCheckChanged(viewHolder.checkBox, viewHolder.getAdapterPosition());


                    } else {


                        // Outside selection mode a plain tap is reported through onItemLongClick,
                        // the same callback the more button below uses.
                        if (listener != null)
                            listener.onItemLongClick(view, holder.getAdapterPosition());

                    }


                }
            });

            viewHolder.cardView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    listener.onItemClick(v, holder.getAdapterPosition());
                    // Returning true consumes the long press so no click follows; the press itself
                    // reaches the listener's onItemClick.
                    return true;
                }
            });

            //set more button click listener

            viewHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (listener != null)
                        listener.onItemLongClick(view, holder.getAdapterPosition());

                }
            });


            //checkbox handling
            if (activity.selectionMode) {
                // Visibility is set on both branches because holders are reused between modes.
                viewHolder.checkBox.setVisibility(View.VISIBLE);
                // The tick follows the activity's selection, so a rebind keeps a ticked row ticked.
                viewHolder.checkBox.setChecked(activity.selectedVideos.contains(video));
                viewHolder.moreButton.setVisibility(View.GONE);

            } else {
                viewHolder.checkBox.setVisibility(View.GONE);
                viewHolder.moreButton.setVisibility(View.VISIBLE);

            }


        } catch (NumberFormatException e) {
            // Only number parsing errors are caught. For that row, the listeners and checkbox
            // state that come after the parse are not set.
            e.printStackTrace();
            showError();
        }

    }

    public void showError() {
        AppUtils.showMessage(context, "Some error occurs");
    }


    private void loadAd(RecyclerView.ViewHolder holder) {


        // The cast holds because loadAd is only reached from the type-2 case, whose holders are
        // created as NativeAdHolder.
        final NativeAdHolder adHolder = (NativeAdHolder) holder;

        // A new loader is built on each bind, so scrolling an ad row back into view requests
        // another ad.
        AdLoader.Builder builder = new AdLoader.Builder(context, AdManager.getInstance().getAdUnitId());


        builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {

                // The loaded ad is bound into the holder captured when the request started.
                NativeAdBinder.bind(adHolder, unifiedNativeAd);

            }
        });

        AdListener adListener = new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // A failed load only shows a short toast, and nothing is bound to the row.
                Toast.makeText(context, "Error", Toast.LENGTH_SHORT).show();

            }
        };
        builder.withAdListener(adListener);
        // Video ads in the slot start muted.
        NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(new VideoOptions.Builder().setStartMuted(true).build()).build();
        builder.withNativeAdOptions(adOptions);
        builder.build().loadAd(new AdRequest.Builder().build());
    }


    class PrivateViewHolder extends RecyclerView.ViewHolder {

        public TextView nameView;
        public ImageView thumbView;
        public RelativeLayout cardView;
        public ImageView moreButton;
        public TextView durationView;
        public CheckBox checkBox;

        PrivateViewHolder(View itemView) {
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

    /**
     * ArrayList.remove matches by equals, taking only the first equal item and ignoring absent
     * ones. The caller must notify the adapter afterwards for the rows to update.
     */
    public void removeVideos(ArrayList<VideoItem> videoItemsToRemove) {

        try {

            for (VideoItem videoToRemove : videoItemsToRemove) {

                videos.remove(videoToRemove);

            }

        } catch (Exception e) {

            e.printStackTrace();
            showError();
        }

    }


}
