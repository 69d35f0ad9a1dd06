/*
 * Lists Audio names as checkable rows with a play icon and keeps a single selection across them.
 * Two boolean lists run parallel to the audio list: the caller's checked list, held and changed in
 * place, and an icon-style list copied from it at construction. setChecked sets one index in both
 * and clears the rest, while resetPlayStyle clears only the icon styles, so the two lists can
 * differ. Each bind reads both lists by position, so all three lists must keep the same length.
 */
package com.belleria.video.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.belleria.video.R;
import com.belleria.video.data.Audio;

import java.util.ArrayList;
import java.util.List;

public class ListAdapter extends BaseAdapter {

    private Context mContext;
    private List<Audio> mList;
    private List<Boolean> mCheckedList;//记录每一项是否被选中
    /**
     * Static, so every instance shares one inflater and each constructor replaces it.
     */
    private static LayoutInflater inflater = null;
    private List<Boolean> mIvStyleList;//记录每一项播放图标是否为选中样式

    public ListAdapter(Context context, List<Audio> list, List<Boolean> checkedList) {
        mContext = context;
        mList = list;
        mCheckedList = checkedList;
        // This is a separate copy, so icon-style changes never reach the caller's list.
        mIvStyleList = new ArrayList<>(checkedList);
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Audio getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void addAudioItem(Audio audio, boolean checked){
        mList.add(audio);
        mCheckedList.add(checked);
        mIvStyleList.add(checked);
        // Appending to all three lists first keeps them the same length; the new last row then
        // becomes the only checked one.
        setChecked(getCount()-1);
    }

    public void setChecked(int position) {
        // Loops over the checked list's length and writes the icon list at the same index, so the
        // icon list must be at least as long.
        for (int i = 0; i < mCheckedList.size(); i++) {
            if (position == i) {
                mCheckedList.set(i, true);
                mIvStyleList.set(i,true);
            } else {
                mCheckedList.set(i, false);
                mIvStyleList.set(i,false);
            }
        }
        notifyDataSetChanged();
    }

    public void resetPlayStyle(){
        for (int i = 0; i < mIvStyleList.size(); i++) {
            mIvStyleList.set(i, false);
        }
        notifyDataSetChanged();
    }

    /**
     * Marks only the icon at this position and leaves the checked states as they are.
     */
    private void setPlayIconStyle(int position){
        for (int i = 0; i < mIvStyleList.size(); i++) {
            if (position == i) {
                mIvStyleList.set(i, true);
            } else {
                mIvStyleList.set(i, false);
            }
        }
        notifyDataSetChanged();
    }



    class ViewHolder {
        public CheckedTextView checkedtv;
        public ImageView iv_play;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {//这里进行了优化，convertView重用
        final ViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_view_setting_check, null);
            viewHolder = new ViewHolder();
            viewHolder.checkedtv = (CheckedTextView) convertView.findViewById(R.id.checkedtv);
            viewHolder.iv_play = (ImageView) convertView.findViewById(R.id.iv_play_icon);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.checkedtv.setText(mList.get(position).getAudioName());
        viewHolder.checkedtv.setChecked(mCheckedList.get(position));
        viewHolder.iv_play.setSelected(mIvStyleList.get(position));

        return convertView;
    }

    //点击播放按钮的回调事件
    public interface OnItemClickListener {
        void  OnItemImageClick(int position);
    }

}
