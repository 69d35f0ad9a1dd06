/*
 * Lists remote recorder files, one row per RFile showing recorder type, size and name. Taps and
 * long presses go to a listener along with the tapped file. setFiles swaps the whole list and
 * rebinds every row.
 */
package com.belleria.video.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import biz.garrivia.xcamnetlib.NewRemoteFiles;

import com.belleria.video.R;

import java.util.ArrayList;

public class FileAdapter extends RecyclerView.Adapter<FileAdapter.MyHolder> {

    /**
     * Held by reference as given, so changes the caller makes show up only after a notify or
     * setFiles.
     */
    private ArrayList<NewRemoteFiles.RFile> mList;
    public OnItemClickListener mOnItemClickListener;

    public interface OnItemClickListener {
        void OnItemClick(View view, NewRemoteFiles.RFile rfile);
        void OnItemLongClick(View view, NewRemoteFiles.RFile rfile);
    }

    public void SetOnItemClickListener(OnItemClickListener l) {
        mOnItemClickListener = l;
    }

    public FileAdapter(ArrayList<NewRemoteFiles.RFile> list) {
        mList = list;
    }

    @Override
    public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.file_item_2, parent, false);
        MyHolder holder = new MyHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(final MyHolder holder, final int position) {
        holder.tv_recorder_type.setText("Recorder Type: " + String.valueOf(mList.get(position).recorder_type));
        holder.tv_file_size.setText("File Size: " + String.valueOf(mList.get(position).file_size));
        holder.tv_file_name.setText(mList.get(position).file_name);

        // Listeners are attached only if one is set at bind time, so rows bound before
        // SetOnItemClickListener stay inert until rebound.
        if (null != mOnItemClickListener) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the position captured at bind time, not the holder's current one.
                    mOnItemClickListener.OnItemClick(holder.itemView, mList.get(position));
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    mOnItemClickListener.OnItemLongClick(holder.itemView, mList.get(position));
                    // Returning false leaves the long press unconsumed, so the click listener also
                    // fires on release.
                    return false;
                }
            });
        }
    }

    public void setFiles(ArrayList<NewRemoteFiles.RFile> list) {
        mList = list;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Looks up the three text views once per holder so each bind avoids findViewById.
     */
    class MyHolder extends RecyclerView.ViewHolder {

        public TextView tv_recorder_type;
        public TextView tv_file_size;
        public TextView tv_file_name;

        public MyHolder(View itemView) {
            super(itemView);
            tv_recorder_type = (TextView) itemView.findViewById(R.id.recorder_type);
            tv_file_size = (TextView) itemView.findViewById(R.id.file_size);
            tv_file_name = (TextView) itemView.findViewById(R.id.file_name);

        }
    }
}
