/*
 * Shows a sectioned grid of video items: header rows span every column, and grid cells show a
 * thumbnail bitmap, the item title and a selection number. Caller-supplied View listeners handle
 * taps. They can tell cells apart through the position and child views tagged onto each cell.
 * removeAll clears selections and prunes headers left without items.
 */
package com.belleria.video.adapter;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.belleria.video.R;
import com.belleria.video.data.GridItem;
import com.belleria.video.data.Item;

import java.util.List;

public class GridSectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private List<Item> mItemList;
    /**
     * Selection order: a selected cell shows its index here plus one.
     */
    private List<GridItem> mItemSelectedList;
    private GridLayoutManager mGridLayoutManager;
    private int mDefaultSpanCount = 0;
    private View.OnClickListener mItemClickListener;
    private View.OnLongClickListener mItemLongClickListener;

    public GridSectionAdapter(Context context, List<Item> itemList, List<GridItem> itemSelectedList,
                              GridLayoutManager gridLayoutManager, int defaultSpanCount,View.OnClickListener itemClickListener, View.OnLongClickListener itemLongClickListener) {
        this.mContext = context;
        this.mItemList = itemList;
        this.mItemSelectedList = itemSelectedList;
        this.mDefaultSpanCount = defaultSpanCount;
        this.mItemClickListener=itemClickListener;
        this.mItemLongClickListener=itemLongClickListener;
        // Only headers take the full width; every other row takes one column.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (isHeaderType(position)) return mDefaultSpanCount;
                else return 1;
            }
        });

        mGridLayoutManager = gridLayoutManager;
    }

    public boolean isGridType(int position){
        return (mItemList.get(position).getItemType()==Item.GRID_ITEM_TYPE);
    }

    public void reflashList() {
        notifyDataSetChanged();
    }

    // drops headers that have no items left under them and clears all selections
    public void removeAll(){
        // Trace for [H1, H2, G, H3]: H1 is followed by a header and is removed, giving [H2, G,
        // H3]. H2 stays, G is deselected, and H3 is last and removed, leaving [H2, G]. Grid items
        // are only deselected, never removed.
        int position=0;
        while (position < mItemList.size()) {
            if(mItemList.get(position).getItemType()==Item.HEADER_ITEM_TYPE){
                int nextPosition = position + 1;
                // After removing the last row, position++ makes position equal the size, so the
                // loop ends.
                if(position==mItemList.size()-1) mItemList.remove(position);
                else if((nextPosition<mItemList.size())&&(mItemList.get(nextPosition).getItemType()==Item.HEADER_ITEM_TYPE)) {
                    // The next header shifts into this index and is checked in its turn.
                    mItemList.remove(position);
                    continue;
                }
            }else ((GridItem) mItemList.get(position)).setSelected(false);
            position++;
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //set type of item
        View mView;

        // Type 0 is header and anything else is grid, as set by getItemViewType.
        if (viewType == 0) {
            mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_type_layout, parent, false);

        } else {
            mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_type_layout, parent, false);
        }
        return new Holder(mView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (isHeaderType(position)) {
            //bind header type
            bindHeaderItem(holder, position);
        } else {
            //bind grid type
                bindGridItem(holder, position);
        }

    }

    private void bindHeaderItem(RecyclerView.ViewHolder holder, int position) {
        View itemView = holder.itemView;
        TextView headerView = (TextView) itemView.findViewById(R.id.headerTitle);
        Item headerItem = mItemList.get(position);
        headerView.setText(headerItem.getItemTitle());
    }

    private void bindGridItem(RecyclerView.ViewHolder holder, int position) {
        View itemView = holder.itemView;
        GridItem gridItem = (GridItem) mItemList.get(position);
        TextView tv_video_duration = (TextView) itemView.findViewById(R.id.tv_video_duration);
        TextView tv_video_number = (TextView) itemView.findViewById(R.id.video_number);
        CheckBox checkBox = (CheckBox) itemView.findViewById(R.id.video_checkbox);
        ImageView iv_thumb = (ImageView) itemView.findViewById(R.id.video_thumb_image);
        // The bitmap comes straight from the video item when binding, with no background loading.
        iv_thumb.setImageBitmap(gridItem.getVideoItem().getBitmap());

        // The duration text view shows the item's title here.
        tv_video_duration.setText(gridItem.getItemTitle());
        if (gridItem.isSelected()) {
            tv_video_number.setVisibility(View.VISIBLE);
            tv_video_number.setText(String.valueOf(mItemSelectedList.indexOf(gridItem) + 1));
            iv_thumb.setBackgroundResource(R.drawable.shape_griditem_select);
        } else {
            tv_video_number.setVisibility(View.GONE);
            iv_thumb.setBackgroundResource(R.drawable.shape_griditem_unselect);
        }
        //将点击事件的监听传递到ViewHolder的itemView上
        itemView.setTag(R.id.tag_position, position);
        itemView.setTag(R.id.tag_number, tv_video_number);
        itemView.setTag(R.id.tag_checkbox, checkBox);
        itemView.setTag(R.id.tag_imageview, iv_thumb);
        // The same listener instances serve every cell, so the tags set above are how they tell
        // which cell was touched.
        itemView.setOnClickListener(mItemClickListener);
        itemView.setOnLongClickListener(mItemLongClickListener);

    }

    @Override
    public int getItemViewType(int position) {
        // Anything not a header gets the grid layout and is cast to GridItem in bindGridItem.
        return mItemList.get(position).getItemType() == Item.HEADER_ITEM_TYPE ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        return mItemList.size();
    }


    private boolean isHeaderType(int position) {
        return (mItemList.get(position).getItemType() == Item.HEADER_ITEM_TYPE);
    }


    private class Holder extends RecyclerView.ViewHolder {

        Holder(View itemView) {
            super(itemView);
        }
    }

    public Item getItem(int position){
        return mItemList.get(position);
    }
}
