/*
 * Shows a sectioned RecyclerView grid of remote video items. Directory rows fold and unfold the
 * rows beneath them. Header rows span the full width, and grid cells show a thumbnail, title,
 * duration and selection number. Thumbnails load lazily: startUpdateThumbnail posts a repeating
 * main-thread task that every 3 seconds scans visible grid cells, shows cached bitmaps, queues
 * decodes of on-disk thumbnail files on a thread pool, and asks the listener to fetch missing
 * files. Positions index straight into mItemList, which is held as passed in.
 */
package com.belleria.video.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.belleria.video.R;
import com.belleria.video.common.BitmapCache;
import com.belleria.video.common.FileManager;
import com.belleria.video.common.Utils;
import com.belleria.video.data.Item;
import com.belleria.video.data.LifoBlockingDeque;
import com.belleria.video.data.RemoteGridItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CollapseGridSectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context mContext;
    private final ArrayList<Item> mItemList;
    /**
     * Selection order: a selected cell shows its index in this list plus one as its number.
     */
    private ArrayList<RemoteGridItem> mItemSelectedList;
    private RecyclerView mRecycleview;
    private final GridLayoutManager mGridLayoutManager;
    /**
     * Column count of the grid; directory and header rows claim all of it so they sit alone on a
     * row.
     */
    private int mDefaultSpanCount = 0;
    private final BitmapCache mBitmapCache;
    private final ThreadPoolExecutor mExecutor;
    /**
     * Gate for the repeating refresh; once false, the next run of mScheduledUpdate stops reposting
     * itself.
     */
    private boolean bBitmapLoading = true;
    private final Handler mHandler = new Handler();
    /**
     * Upper bound on grid cells handled in one refresh pass.
     */
    private final int VIEW_MAX_LOADING_IMAGE_COUNT = 21;
    /**
     * Called without a null check on grid clicks and when a thumbnail file is missing, so it must
     * be set before either can happen.
     */
    public OnItemClickListener mOnItemClickListener;

    public void setOnItemClickListener(OnItemClickListener l) {
        mOnItemClickListener = l;
    }

    public CollapseGridSectionAdapter(Context context, RecyclerView recyclerView, ArrayList<Item> itemList, ArrayList<RemoteGridItem> itemSelectedList, GridLayoutManager gridLayoutManager, int defaultSpanCount) {
        mContext = context;
        mRecycleview = recyclerView;
        mBitmapCache = new BitmapCache();
        mItemList = itemList;
        mItemSelectedList = itemSelectedList;
        mDefaultSpanCount = defaultSpanCount;
        // With a default span of 3, a directory or header row returns 3 and fills a whole row,
        // while each grid cell returns 1, so three cells share a row.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (isHeaderType(position) || isDirectoryType(position)) {
                    return mDefaultSpanCount;
                }
                return 1;
            }
        });

        mGridLayoutManager = gridLayoutManager;
        final int nThreadNum = Runtime.getRuntime().availableProcessors();
        // Fixed pool of one thread per core; the LIFO queue makes the most recently queued
        // thumbnail decode run first, so the latest visible rows load before older requests.
        // Idle threads end after 10 s, so a dropped adapter leaves none.
        mExecutor = new ThreadPoolExecutor(nThreadNum, nThreadNum, 10, TimeUnit.SECONDS, new LifoBlockingDeque<Runnable>());
        mExecutor.allowCoreThreadTimeOut(true);
        // Starting the workers now means the first decode does not wait for a thread to be
        // created.
        mExecutor.prestartAllCoreThreads();
    }

    /**
     * Reposts itself every 3 s on the main thread while the flag is set; an empty list skips the
     * scan but keeps the polling alive.
     */
    private final Runnable mScheduledUpdate = new Runnable() {
        @Override
        public void run() {
            if (bBitmapLoading) {
                if (mItemList.size() != 0) {
                    updateGridImage();
                }
                mHandler.postDelayed(this, 3000);//for every 3 seconds
            } else {
                // Also drops any pending post of this runnable, so no run is left queued after
                // stopping.
                mHandler.removeCallbacks(this);
            }
        }
    };

    /**
     * Each call posts another run; calling it while a chain is already running starts a second
     * chain that reposts on its own schedule.
     */
    public void startUpdateThumbnail() {
        bBitmapLoading = true;
        mHandler.post(mScheduledUpdate);
    }

    /**
     * Only clears the flag, so the chain ends at its next run, up to 3 s later.
     */
    public void stopUpdateThumbnail() {
        bBitmapLoading = false;
    }

    private void addBitmapToCache(String key, Bitmap bitmap) {
        mBitmapCache.putBitmapCache(key, bitmap);
    }

    public void reflashList() {
        notifyDataSetChanged();
    }

    /**
     * Clears each item's selected flag but leaves mItemSelectedList untouched, then rebinds every
     * row.
     */
    public void removeSelectedItems(List<RemoteGridItem> mList) {
        for (RemoteGridItem mItem : mList) {
            mItem.setSelected(false);
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //set type of item
        View mView;
        // View types come from getItemViewType: 0 is directory, 1 is header, anything else is
        // grid.
        if (viewType == 0) {
            mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.directory_type_layout, parent, false);

        } else if (viewType == 1) {
            mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_type_layout, parent, false);

        } else {
            mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_type_layout, parent, false);
        }
        return new Holder(mView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (isDirectoryType(position)) {
            //bind directory type
            bindDirectoryItem(holder, position);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is the one captured at bind time, so the listener relies on the
                    // list not shifting without a rebind.
                    int lastPosition = getLastItemInGroup(position);
                    // Every row in the group takes the opposite of the directory's current state.
                    // Example: a directory at 4 with the next directory at 9 toggles rows 4 to 8
                    // and notifies a range of 5.
                    setVisibileInGroup(position, lastPosition, !getItem(position).isVisible());

                    // Starting the transition before the notify makes the cards animate as they
                    // switch between GONE and VISIBLE.
                    TransitionManager.beginDelayedTransition(mRecycleview);
                    notifyItemRangeChanged(position, lastPosition - position + 1);


                }
            });
        } else if (isHeaderType(position)) {
            //bind Header_Type
            bindHeaderItem(holder, position);
        } else {
            //bind grid type
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnItemClickListener.OnItemClick(holder.itemView, (RemoteGridItem) mItemList.get(position));
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    mOnItemClickListener.OnItemLongClick(holder.itemView, (RemoteGridItem) mItemList.get(position));
                    // Returning false leaves the long press unconsumed, so lifting the finger
                    // afterwards also fires the click listener.
                    return false;
                }
            });

            bindGridItem(holder, position);
        }

    }

    private void bindDirectoryItem(RecyclerView.ViewHolder holder, int position) {
        View itemView = holder.itemView;
        TextView headerTitle = (TextView) holder.itemView.findViewById(R.id.headerTitle);
        Item directoryItem = mItemList.get(position);
        headerTitle.setText(directoryItem.getItemTitle());

        ImageView iv_directory = (ImageView) itemView.findViewById(R.id.iv_directory);

        // The folder icon follows the directory row's own visibility flag, which the click toggles
        // along with its group.
        if (getItem(position).isVisible()) {
            iv_directory.setImageDrawable(mContext.getResources().getDrawable(R.drawable.folder_open));
        } else {
            iv_directory.setImageDrawable(mContext.getResources().getDrawable(R.drawable.folder_close));
        }
    }

    private void bindHeaderItem(RecyclerView.ViewHolder holder, int position) {
        View itemView = holder.itemView;
        TextView headerTitle = (TextView) itemView.findViewById(R.id.headerTitle);
        Item headerItem = mItemList.get(position);
        headerTitle.setText(headerItem.getItemTitle());

        // A collapsed group hides its header title too.
        headerTitle.setVisibility(getItem(position).isVisible() ? View.VISIBLE : View.GONE);
    }

    private void bindGridItem(RecyclerView.ViewHolder holder, int position) {
        View itemView = holder.itemView;
        RemoteGridItem rgridItem = (RemoteGridItem) mItemList.get(position);

        CardView mCardView = (CardView) itemView.findViewById(R.id.grid_cardview);
        // A hidden card is GONE, but the cell itself stays in the grid and still takes one span.
        if (rgridItem.isVisible()) {
            mCardView.setVisibility(View.VISIBLE);

        } else {
            mCardView.setVisibility(View.GONE);
        }
        TextView tv_video_title = (TextView) itemView.findViewById(R.id.tv_video_title);
        TextView tv_video_duration = (TextView) itemView.findViewById(R.id.tv_video_duration);
        TextView tv_video_number = (TextView) itemView.findViewById(R.id.video_number);
        CheckBox checkBox = (CheckBox) itemView.findViewById(R.id.video_checkbox);
        ImageView iv_thumb = (ImageView) itemView.findViewById(R.id.video_thumb_image);
        ImageView iv_download = (ImageView) itemView.findViewById(R.id.video_downloaded);
        ImageView iv_fit = (ImageView) itemView.findViewById(R.id.video_fit);


        // Holders are reused, so the old image is cleared and the tag reset. That way the previous
        // cell's thumbnail never lingers, and a pending decode can tell whether the view still
        // belongs to this key.
        iv_thumb.setImageDrawable(null);
        String cacheKey = rgridItem.getCacheKey();
        iv_thumb.setTag(cacheKey);
        Bitmap cacheBitmap = mBitmapCache.getBitmapCache(cacheKey);
        if (cacheBitmap != null) {
            iv_thumb.setImageBitmap(cacheBitmap);
        }
        tv_video_title.setText(rgridItem.getVideoTitle());

        iv_fit.setVisibility((rgridItem.getRFitfile() != null) ? View.VISIBLE : View.GONE);
        iv_download.setVisibility((rgridItem.isDownloaded())? View.VISIBLE:View.GONE);
        if (rgridItem.getDurationString() != null) {
            tv_video_duration.setText(rgridItem.getDurationString());
        } else tv_video_duration.setText(null);

        if (rgridItem.isSelected()) {
            tv_video_number.setVisibility(View.VISIBLE);
            // An item flagged selected but absent from the list would get indexOf -1 and show 0.
            tv_video_number.setText(String.valueOf(mItemSelectedList.indexOf(rgridItem) + 1));
            iv_thumb.setBackgroundResource(R.drawable.shape_griditem_select);
        } else {
            tv_video_number.setVisibility(View.GONE);
            iv_thumb.setBackgroundResource(R.drawable.shape_griditem_unselect);
        }
        // keep the views on the itemView for later lookup
        itemView.setTag(R.id.tag_position, position);
        // updateGridImage reads the tag_imageview entry back to find the thumbnail view of a
        // visible cell.
        itemView.setTag(R.id.tag_number, tv_video_number);
        itemView.setTag(R.id.tag_checkbox, checkBox);
        itemView.setTag(R.id.tag_imageview, iv_thumb);

    }

    @Override
    public int getItemViewType(int position) {
        // Any type other than directory or header maps to 2 and so gets the grid layout.
        return (mItemList.get(position).getItemType() == Item.DIRECTION_ITEM_TYPE) ? 0 : (mItemList.get(position).getItemType() == Item.HEADER_ITEM_TYPE ? 1 : 2);
    }

    @Override
    public int getItemCount() {
        return mItemList.size();
    }


    private boolean isDirectoryType(int position) {
        return (mItemList.get(position).getItemType() == Item.DIRECTION_ITEM_TYPE);
    }

    private boolean isHeaderType(int position) {
        return (mItemList.get(position).getItemType() == Item.HEADER_ITEM_TYPE);
    }

    private boolean isGridType(int position) {
        return (mItemList.get(position).getItemType() == Item.GRID_ITEM_TYPE);
    }


    private class Holder extends RecyclerView.ViewHolder {

        Holder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Both ends are inclusive, so the directory row itself is toggled along with its items.
     */
    private void setVisibileInGroup(int heaidPosition, int lastPosition, boolean showOrhide) {
        for (int i = heaidPosition; i <= lastPosition; i++) {
            getItem(i).setVisibility(showOrhide);
        }
    }

    // last position before the next directory or the end of the list
    private int getLastItemInGroup(int headerPosition) {
        // getItem returns null past the end, which stops the walk there. With 10 items and the
        // last directory at 6, this returns 9.
        int lastPosition = headerPosition;
        while (getItem(lastPosition + 1) != null && !isDirectoryType(lastPosition + 1)) {
            lastPosition++;
        }
        return lastPosition;
    }

    /**
     * Runs on the pool: decodes a scaled thumbnail, caches it under the file name, and sets it on
     * the UI thread only if the ImageView's tag equals that name. This keeps a recycled view bound
     * to another item from being overwritten. mContext must be an Activity for the cast to
     * succeed.
     */
    private class CreateVideoThumbnail implements Runnable {
        final File mThumbFile;
        final ImageView mIv;
        final String mTag;

        private CreateVideoThumbnail(ImageView iv, String tag, File file) {
            mThumbFile = file;
            mTag = tag;
            mIv = iv;
        }

        @Override
        public void run() {
            final Bitmap bitmap = getScaledBitmap(mThumbFile);
            if (bitmap != null) {
                String cacheKey = mThumbFile.getName();
                addBitmapToCache(cacheKey, bitmap);
                if (mIv.getTag().equals(cacheKey))
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mIv.setImageBitmap(bitmap);
                        }
                    });

            }
        }

        private Bitmap getScaledBitmap(File file) {
            // 96 is the target width and height passed to the sample-size calculation; a result of
            // -1 skips decoding, and so does a missing file.
            final int REQ_SIZE = 96;

            if ((file != null) && (file.exists())) {
                int inSampleSize = Utils.calculateBitmapSampleSize(mContext, file, REQ_SIZE, REQ_SIZE);
                if (inSampleSize != -1) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // An inSampleSize of 4, for example, decodes a quarter of the width and
                    // height, so much less memory is used.
                    options.inSampleSize = inSampleSize;
                    return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                }
            }

            return null;
        }
    }

    private void updateGridImage() {
        // Both return -1 when nothing is visible, which the loop condition checks before scanning.
        int firstVisiblePosition = mGridLayoutManager.findFirstVisibleItemPosition();
        int lastVisiblePosition = mGridLayoutManager.findLastVisibleItemPosition();
        int count = 0;

        while (firstVisiblePosition != -1 && firstVisiblePosition <= lastVisiblePosition && count < VIEW_MAX_LOADING_IMAGE_COUNT) {
            // Only visible grid cells count toward the limit of 21; headers, directories and
            // collapsed cells are passed over without counting.
            if (isGridType(firstVisiblePosition) && getItem(firstVisiblePosition).isVisible()) {
                count++;
                RemoteGridItem gridItem = (RemoteGridItem) mItemList.get(firstVisiblePosition);
                View itemView = mGridLayoutManager.findViewByPosition(firstVisiblePosition);
                // A cell with no laid-out view still counted above but gets no work.
                if (itemView != null) {
                    ImageView iv_thumb = (ImageView) itemView.getTag(R.id.tag_imageview);
                    String cacheKey = gridItem.getCacheKey();
                    Bitmap cacheBitmap = mBitmapCache.getBitmapCache(cacheKey);
                    if (cacheBitmap == null) {
                        // The tag is set before queuing, so the worker's check compares against
                        // this cell's current key.
                        iv_thumb.setTag(cacheKey);
                        File cacheRoot = FileManager.getFolderWithRecorderType(gridItem.getRfile().recorder_type);
                        // Items with no thumbnail record get neither a decode nor a fetch request.
                        if (gridItem.getThumbnail() != null) {
                            String fileName = gridItem.getThumbnail().file_name;
                            File file = new File(cacheRoot, fileName);
                            if (file.exists())
                                mExecutor.execute(new CreateVideoThumbnail(iv_thumb, cacheKey, file));
                            else {
                                // thumbnail not on disk yet, ask the listener to fetch it
                                mOnItemClickListener.OnGetThumbnail(gridItem);
                            }
                        }

                    } else {
                        iv_thumb.setImageBitmap(cacheBitmap);
                    }
                }
            }
            firstVisiblePosition++;
        }
    }


    /**
     * Out-of-range positions past the end give null rather than throwing, which getLastItemInGroup
     * uses to find the end of the list.
     */
    public Item getItem(int position) {
        if (position < mItemList.size()) {
            return mItemList.get(position);
        } else return null;
    }

    private boolean isItemVisible(int index) {

        int firstVisiblePosition = mGridLayoutManager.findFirstVisibleItemPosition();
        int lastVisiblePosition = mGridLayoutManager.findLastVisibleItemPosition();
        // Both bounds are inclusive; when nothing is visible both are -1, so only an index of -1
        // matches.
        return (index >= firstVisiblePosition && index <= lastVisiblePosition);
    }

    /**
     * OnGetThumbnail is the request for a thumbnail file not yet on disk; the refresh picks the
     * file up once it exists.
     */
    public interface OnItemClickListener {
        void OnItemClick(View itemView, RemoteGridItem rgItem);

        void OnItemLongClick(View itemView, RemoteGridItem rgItem);

        void OnGetThumbnail(RemoteGridItem rgItem);
    }
}
