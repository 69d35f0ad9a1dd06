/*
 * Binds a mixed list of section headers and video cells into a grid, where each header spans the
 * full row and each cell takes one column. Thumbnails come from a shared BitmapCache. While
 * loading is switched on, a Handler loop runs every 3 seconds. It walks the visible positions and
 * sends each cache miss to a thread pool. Each pool job decodes a thumbnail, stores it in the
 * cache and hands it to the UI thread, but only if the cell's image view still carries that item's
 * key. Position and child views are stored as tags on each cell, so the shared click listeners can
 * read them.
 */
package com.belleria.video.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.belleria.video.R;
import com.belleria.video.common.BitmapCache;
import com.belleria.video.common.Constant;
import com.belleria.video.common.Utils;
import com.belleria.video.data.GridItem;
import com.belleria.video.data.Item;
import com.belleria.video.data.LifoBlockingDeque;
import com.belleria.video.data.VideoItem;

import java.io.File;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

// TODO: improve bitmap caching and removing mechanism.
public class CacheGridSectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Cast to Activity when a finished thumbnail is posted to the UI thread, so the adapter
     * expects an Activity here.
     */
    private final Context mContext;
    private final List<Item> mItemList;
    /**
     * A selected cell's serial number is its index in this list plus one, so the third item
     * selected shows "3".
     */
    private final List<GridItem> mItemSelectedList;
    private final GridLayoutManager mGridLayoutManager;
    private final ThreadPoolExecutor mExecutor;
    /**
     * Span width given to header rows so a header always fills its whole grid row.
     */
    private int mDefaultSpanCount = 0;
    private final View.OnClickListener mItemClickListener;
    private final View.OnLongClickListener mItemLongClickListener;
    private String mKeyPrefix;
    /**
     * Read by mScheduledUpdate on every tick; setting it false ends the refresh loop at the next
     * run.
     */
    private boolean bBitmapLoading = true;
    private final Handler mHandler = new Handler();
    private final BitmapCache mBitmapCache;
    private RecyclerView mRecycleview;

    public CacheGridSectionAdapter(Context context, List<Item> items, List<GridItem> itemSelectedList, GridLayoutManager layoutManager,
                                   int spanCount, String keyPrefix, View.OnClickListener itemClickListener, View.OnLongClickListener itemLongClickListener) {
        mContext = context;

        mBitmapCache = new BitmapCache();

        mItemList = items;
        mItemSelectedList = itemSelectedList;
        mDefaultSpanCount = spanCount;
        mKeyPrefix = keyPrefix;
        mItemClickListener = itemClickListener;
        mItemLongClickListener = itemLongClickListener;
        // With a span count of 4, a header position gets 4 columns and every grid cell gets 1, so
        // headers start a fresh row.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return isHeaderType(position) ? mDefaultSpanCount : 1;
            }
        });
        mGridLayoutManager = layoutManager;
        int cpuCoreNumber = Runtime.getRuntime().availableProcessors();
        // Core and max size are both the CPU count, so the pool never grows; the deque hands
        // queued thumbnail jobs out newest first, so cells that scrolled into view last get their
        // thumbnails first. Idle threads end after 10 s, so a dropped adapter leaves none.
        mExecutor = new ThreadPoolExecutor(cpuCoreNumber, cpuCoreNumber, 10, TimeUnit.SECONDS, new LifoBlockingDeque<Runnable>());
        mExecutor.allowCoreThreadTimeOut(true);
        // Threads start at once so the first thumbnail jobs don't wait for thread creation.
        mExecutor.prestartAllCoreThreads();
    }

    /**
     * Rebinds every cell; each bind reads the cache, so thumbnails already decoded appear at once.
     */
    public void reflashList() {
        notifyDataSetChanged();
    }

    /**
     * Posts the first tick on the handler's thread; ticks then repeat every 3000 ms until
     * stopUpdateThumbnail clears the flag.
     */
    public void startUpdateThumbnail() {
        bBitmapLoading = true;
        mHandler.post(mScheduledUpdate);
    }

    public void stopUpdateThumbnail() {
        bBitmapLoading = false;
    }

    /**
     * Each run, while loading is on, refreshes the visible thumbnails and reposts itself 3 s
     * later. Once the flag is off, it stops reposting and drops any pending copy of itself.
     */
    private final Runnable mScheduledUpdate = new Runnable() {
        @Override
        public void run() {
            if (bBitmapLoading) {
                // An empty list skips only the refresh, not the repost, so thumbnails start
                // loading once items arrive.
                if (mItemList.size() != 0) {
                    updateGridImage();
                }
                mHandler.postDelayed(this, 3000);
            } else {
                mHandler.removeCallbacks(this);
            }
        }
    };

    public boolean isGridType(int pos) {
        return mItemList.get(pos).getItemType() == Item.GRID_ITEM_TYPE;
    }

    private void addBitmapToCache(String key, Bitmap b) {
        mBitmapCache.putBitmapCache(key, b);
    }

    /**
     * Clears the selected flag on each given item, then rebinds every cell so that serial numbers
     * and selection borders update; neither list is changed here.
     */
    public void removeSelectedItems(List<GridItem> selectedItems) {
        for (GridItem item : selectedItems) {
            item.setSelected(false);
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // View type 0 marks a header, as getItemViewType returns it; every other position inflates
        // the grid cell layout.
        if (viewType == 0) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_type_layout, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_type_layout, parent, false);
        }
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (isHeaderType(position)) {
            bindHeaderItem(holder, position);
        } else {
            bindGridItem(holder, position);
        }
    }

    private void bindHeaderItem(RecyclerView.ViewHolder holder, int position) {
        View v = holder.itemView;
        TextView text = (TextView) v.findViewById(R.id.headerTitle);
        text.setText(mItemList.get(position).getItemTitle());
    }

    private void bindGridItem(RecyclerView.ViewHolder holder, int position) {
        View v = holder.itemView;
        // Positions reaching here are not type 0 and are treated as GridItem.
        GridItem gridItem = (GridItem) mItemList.get(position);
        final TextView duration = (TextView) v.findViewById(R.id.tv_video_duration);
        final TextView serialNumber = (TextView) v.findViewById(R.id.video_number);
        final CheckBox checkBox = (CheckBox) v.findViewById(R.id.video_checkbox);
        final ImageView image =(ImageView)v.findViewById(R.id.video_thumb_image);
        final ImageView tlSource = (ImageView) v.findViewById(R.id.video_tl_source);
        final ImageView videoCut = (ImageView) v.findViewById(R.id.video_cut);
        final ImageView videoFit = (ImageView) v.findViewById(R.id.video_fit);

        // Clears the image first, so that a recycled view does not show the previous item's
        // thumbnail.
        image.setImageDrawable(null);
        String key = gridItem.getCacheKey();
        // The tag records which item this view now shows; pool jobs compare against it before
        // setting their bitmap.
        image.setTag(key);
        Bitmap bm = mBitmapCache.getBitmapCache(key);
        // On a miss the image stays blank until the next updateGridImage tick queues a decode job.
        if (bm != null) {
            image.setImageBitmap(bm);
            gridItem.getVideoItem().setBitmap(bm);
        }
        //video fit image.
        if (gridItem.getVideoItem().getFitPath() != null){
            videoFit.setVisibility(View.VISIBLE);
        }else {
            videoFit.setVisibility(View.GONE);
        }
        //video cut image.
        if (gridItem.getVideoItem().getStatus() == 1) {
            videoCut.setVisibility(View.VISIBLE);
        } else {
            videoCut.setVisibility(View.GONE);
        }
        //source icon replaces the duration for recorder type 3.
        if(gridItem.getVideoItem().getRecorderType() == Constant.Video_Timelapse_Recoder_id){
            tlSource.setVisibility(View.VISIBLE);
            duration.setVisibility(View.GONE);
        }else{
            tlSource.setVisibility(View.GONE);
            duration.setVisibility(View.VISIBLE);
        }
        //show time of video.
        duration.setText(gridItem.getItemTitle());
        if (gridItem.isSelected()) {
            serialNumber.setVisibility(View.VISIBLE);
            serialNumber.setText(String.valueOf(mItemSelectedList.indexOf(gridItem) + 1));
            image.setBackgroundResource(R.drawable.shape_griditem_select);
        } else {
            serialNumber.setVisibility(View.GONE);
            image.setBackgroundResource(R.drawable.shape_griditem_unselect);
        }
        // These tags let the shared click listeners find the position, serial number, checkbox and
        // image without a holder lookup.
        final int index = position;
        v.setTag(R.id.tag_position, index);
        v.setTag(R.id.tag_number, serialNumber);
        v.setTag(R.id.tag_checkbox, checkBox);
        v.setTag(R.id.tag_imageview, image);
        v.setOnClickListener(mItemClickListener);
        v.setOnLongClickListener(mItemLongClickListener);
    }



    @Override
    public int getItemViewType(int position) {
        return mItemList.get(position).getItemType() == Item.HEADER_ITEM_TYPE ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        return mItemList.size();
    }

    /**
     * Used by both the span lookup and onBindViewHolder to route a position to header handling.
     */
    private boolean isHeaderType(int position) {
        int itemType = mItemList.get(position).getItemType();
        return itemType == 0;
    }

    /**
     * Pool job that builds one cell's thumbnail off the UI thread.
     */
    private class CreateVideoThumbnail implements Runnable {
        final String mTag;
        final ImageView mIv;
        final VideoItem videoItem;

        private CreateVideoThumbnail(ImageView iv, String tag, GridItem sectionItem) {
            mTag = tag;
            mIv = iv;
            videoItem = sectionItem.getVideoItem();
        }

        @Override
        public void run() {
            // A null result caches nothing, so the cell is still a miss on the next tick and a new
            // job is queued for it.
            Bitmap thumbnailBmp = getThumbnail();
            if (thumbnailBmp != null) {
                addBitmapToCache(mKeyPrefix + videoItem.getId(),thumbnailBmp);
                videoItem.setBitmap(thumbnailBmp);
                setImageView(thumbnailBmp);
            }
        }

        private void setImageView(final Bitmap bm) {
            // Runs on a pool thread; the bitmap is set only if the view's tag still holds this
            // item's cache key, so a view recycled for another cell in the meantime is not
            // overwritten. The view update itself goes to the UI thread through the Activity.
            if (mIv.getTag().equals(mTag)) {
                ((Activity)mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mIv.setImageBitmap(bm);
                    }
                });
            }
        }

        /**
         * Prefers the stored thumbnail file, scaled down. Without one, it grabs a frame from the
         * video file and squares it to 96 px. Any Throwable in that path yields null.
         */
        private Bitmap getThumbnail() {
            final int size = 96;
            if (videoItem.getThumbPath() != null) {
                return getScaledBitmap(videoItem.getThumbPath());
            } else {
                try {
                    Bitmap bm = Utils.getSquireBitmap(Utils.retriveVideoFrameFromVideo(videoItem.getFilePath()),size);
                    return bm;
                } catch (Throwable e) {
                    return null;
                }
            }
        }

        private Bitmap getScaledBitmap(String filePath) {
            if (filePath == null) {
                return null;
            }
            File file = new File(filePath);
            if (!file.exists()) {
                return null;
            }
            int size = 96;
            // The sample size is computed for a 96 by 96 target; -1 means no decode is attempted.
            int sampleSize = Utils.calculateBitmapSampleSize(mContext, file, size, size);
            if (sampleSize == -1) {
                return null;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            // BitmapFactory decodes at 1/n of each dimension, so a value of 4 turns a 1920x1080
            // image into 480x270, which saves memory.
            options.inSampleSize = sampleSize;
            return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        }
    }

    private class Holder extends RecyclerView.ViewHolder {
        Holder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Walks the positions from the first to the last visible one. A cache hit sets the image
     * directly; a miss queues a CreateVideoThumbnail job. Positions without a laid-out view are
     * passed over.
     */
    private void updateGridImage() {
        int firstPosition = mGridLayoutManager.findFirstVisibleItemPosition();
        int lastPosition = mGridLayoutManager.findLastVisibleItemPosition();
        Bitmap bitmap = null;
        // findFirstVisibleItemPosition returns -1 when nothing is laid out, so the loop is
        // skipped.
        while (firstPosition != -1 && firstPosition <= lastPosition) {
            if (isGridType(firstPosition)) {
                GridItem gridItem = (GridItem)mItemList.get(firstPosition);
                View view = mGridLayoutManager.findViewByPosition(firstPosition);
                if (view != null) {
                    // This is the image view that bindGridItem stored on the cell.
                    ImageView iv = (ImageView) view.getTag(R.id.tag_imageview);
                    String tag = gridItem.getCacheKey();
                    bitmap = mBitmapCache.getBitmapCache(tag);
                    if (bitmap == null) {
                        // Tags the view with the same key handed to the job, so the job's check in
                        // setImageView matches.
                        iv.setTag(tag);
                        mExecutor.execute(new CreateVideoThumbnail(iv, tag, gridItem));
                    } else {
                        iv.setImageBitmap(bitmap);
                        gridItem.getVideoItem().setBitmap(bitmap);
                    }
                }
            }
            firstPosition++;
        }
    }

    /**
     * Gives listeners the item behind a position, such as the one read from the tag_position tag.
     */
    public Item getItem(int pos) {
        return mItemList.get(pos);
    }
}
