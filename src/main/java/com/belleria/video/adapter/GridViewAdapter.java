/*
 * Shows VideoItem titles and thumbnails as grid cells and tracks selection in a boolean array
 * indexed by list position. Callers set flags with setItemSelected, read them with isItemSelected,
 * and drop flagged items with removeSelectedItems. Each bind resizes the array if the list length
 * has changed, then picks the selected or unselected background. Every cell gets its position
 * under tag_position and the shared click and long-click listeners from the constructor, so those
 * listeners can find the item through the tag and getItem.
 */
package com.belleria.video.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belleria.video.R;
import com.belleria.video.data.VideoItem;

import java.util.Arrays;
import java.util.List;

public class GridViewAdapter extends RecyclerView.Adapter<GridViewAdapter.ViewHolder> {

    private Context mContext;
    private List<VideoItem> mItemList;
    private View.OnClickListener mItemClickListener;
    private View.OnLongClickListener mItemLongClickListener;

    /**
     * One flag per list position. It stays null when the constructor gets a null list, and its
     * length can lag the list length until the next bind.
     */
    private boolean[] bSelected;

    public GridViewAdapter(Context context, List<VideoItem> list, View.OnClickListener itemClickListener, View.OnLongClickListener itemLongClickListener) {
        mItemClickListener = itemClickListener;
        mItemLongClickListener = itemLongClickListener;
        mContext = context;
        // With a null list, both the list and the flag array stay null, and getItemCount then
        // reports 0.
        if(list != null) {
            mItemList = list;
            bSelected = new boolean[mItemList.size()];
        }
    }

    /**
     * There is no bounds check: position must be below the array length, which can be shorter than
     * the list after items were added.
     */
    public boolean isItemSelected(int position) {
        return bSelected[position];
    }

    public void setItemSelected(int position, boolean s) {
        bSelected[position] = s;
    }

    /**
     * Clears every selection. On an empty list the array becomes empty, and the next bind rebuilds
     * it.
     */
    public void unSelectedAll() {
        if(mItemList.size()>0) {
            bSelected = new boolean[mItemList.size()];
        } else {
            bSelected = new boolean[0];
        }
        notifyDataSetChanged();
    }

    public void removeSelectedItems() {
        // Walks from the end so that removing index i never shifts an index still to be visited;
        // with flags at 1 and 3 in five items, 3 is removed first, then 1.
        for(int i=bSelected.length-1; i >=0; i--) {
            if( bSelected[i] ) {
                mItemList.remove(i);
                notifyItemRemoved(i);
                bSelected[i] = false;
            }
        }
        if(mItemList.size()>0) {
            bSelected = new boolean[mItemList.size()];
        } else {
            bSelected = new boolean[0];
        }
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.video_item, parent,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        View view = holder.itemView;
        holder.textView.setText(mItemList.get(position).getTitle());
        holder.imageView.setImageBitmap(mItemList.get(position).getBitmap());

        // Three cases keep the array matching the list. An empty array beside a non-empty list
        // becomes a fresh all-false array. Otherwise a length mismatch copies the old flags and
        // pads with false or truncates, so an array of 3 for 5 items gains false at indices 3 and
        // 4.
        if(mItemList.size() != 0 && bSelected.length == 0) {
            bSelected = new boolean[mItemList.size()];
        } else if(mItemList.size() != bSelected.length) {
            bSelected = Arrays.copyOf(bSelected, mItemList.size());
            holder.selected = bSelected[position];
        } else if(bSelected.length > 0){
            holder.selected = bSelected[position];
        }
        if(holder.selected) {
            holder.imageView.setBackgroundResource(R.drawable.shape_griditem_select);
        } else {
            holder.imageView.setBackgroundResource(R.drawable.shape_griditem_unselect);
        }
        // The position tag lets the shared listeners map a clicked cell back to its item.
        view.setTag(R.id.tag_position,position);
        view.setOnClickListener(mItemClickListener);
        view.setOnLongClickListener(mItemLongClickListener);
    }


    @Override
    public int getItemCount() {
        if (mItemList != null) {
            return mItemList.size();
        } else {
            return 0;
        }
    }

    public VideoItem getItem(int position) {
        return mItemList.get(position);
    }

    protected class ViewHolder extends RecyclerView.ViewHolder {

        private TextView textView;
        private ImageView imageView;
        private boolean selected;
        public ViewHolder(View v) {
            super(v);
            textView = (TextView) v.findViewById(R.id.video_title);
            imageView = (ImageView) v.findViewById(R.id.thumb_image);
            selected = false;
        }
    }

}
