/*
 * Builds settings rows for OverlayType items in three layouts chosen by each item's type: a title
 * and value with a checkbox, the same with an edit button, and a title with an image, a checkbox
 * and an edit button. One shared listener writes checkbox changes back to the item. It finds the
 * item through a position tag, and the row kind through the holder stored as the checkbox's plain
 * tag. Tapping a row toggles its checkbox, which reaches the same listener. The edit button opens
 * a text dialog for text rows, or starts an image pick through the hosting Activity with request
 * code Constant.SELECT_IMAGE.
 */
package com.belleria.video.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belleria.video.R;
import com.belleria.video.common.Constant;
import com.belleria.video.data.OverlayType;

import java.util.ArrayList;

public class TextView2CheckBoxAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<OverlayType> mOverlayTypes;

    public TextView2CheckBoxAdapter(Context context, ArrayList<OverlayType> data) {
        mContext = context;
        mOverlayTypes = data;
    }

    @Override
    public int getItemViewType(int position) {
        // ListView needs view types from 0 to getViewTypeCount() minus one, so getType must return
        // a value from 0 to 2 that matches one of the cases in getView.
        return mOverlayTypes.get(position).getType();
    }

    @Override
    public int getViewTypeCount() {
        // One type for each layout handled in getView.
        return 3;
    }

    @Override
    public Object getItem(int position) {
        return mOverlayTypes.get(position);
    }

    @Override
    public long getItemId(int id) {
        // The id is just the position.
        return id;
    }

    @Override
    public int getCount() {
        return mOverlayTypes.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final int type = getItemViewType(position);
        switch (type){
            case OverlayType.ITEM_TEXT2:
                // ListView only hands back a convertView built for the same view type, so the tag
                // cast matches the layout.
                ViewHolder viewHolder = null;
                if (convertView == null) {
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.item_view_person_settings_1, parent, false);
                    viewHolder = new ViewHolder(convertView);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }
                viewHolder.tv_tip.setText(mOverlayTypes.get(position).getTitle());
                viewHolder.tv_value.setText(mOverlayTypes.get(position).getValue());
                // The listener is detached while the check state is set and attached again after.
                // A recycled row still holds it with its old position tag, and it would write
                // this item's state into that item.
                viewHolder.checkBox.setOnCheckedChangeListener(null);
                viewHolder.checkBox.setChecked(mOverlayTypes.get(position).isChecked());
                viewHolder.checkBox.setOnCheckedChangeListener(mOnCheckedChangeListener);
                // The plain tag holds the holder so the listener can tell the row kind; the keyed
                // tag holds the position and is refreshed on every bind because rows are reused.
                viewHolder.checkBox.setTag(viewHolder);
                viewHolder.checkBox.setTag(R.id.tag_position, position);
                break;
            case OverlayType.ITEM_TEXT2_EDIT:
                ViewHolder_Edit viewHolderEdit;
                if (convertView == null) {
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.item_view_person_settings_2, parent, false);
                    viewHolderEdit = new ViewHolder_Edit(convertView);
                    convertView.setTag(viewHolderEdit);
                } else {
                    viewHolderEdit = (ViewHolder_Edit) convertView.getTag();
                }
                viewHolderEdit.tv_tip.setText(mOverlayTypes.get(position).getTitle());
                viewHolderEdit.tv_value.setText(mOverlayTypes.get(position).getValue());
                viewHolderEdit.checkBox.setOnCheckedChangeListener(null);
                viewHolderEdit.checkBox.setChecked(mOverlayTypes.get(position).isChecked());
                // The edit button is shown only while the item is checked, and the listener keeps
                // it in step when the box changes.
                viewHolderEdit.edit.setVisibility(mOverlayTypes.get(position).isChecked() ? View.VISIBLE : View.GONE);
                viewHolderEdit.checkBox.setOnCheckedChangeListener(mOnCheckedChangeListener);
                viewHolderEdit.checkBox.setTag(viewHolderEdit);
                viewHolderEdit.checkBox.setTag(R.id.tag_position, position);
                // The edit button carries the same two tags, which mEditerClickListener uses to
                // choose between the dialog and the image picker and to find the item.
                viewHolderEdit.edit.setOnClickListener(mEditerClickListener);
                viewHolderEdit.edit.setTag(viewHolderEdit);
                viewHolderEdit.edit.setTag(R.id.tag_position, position);
                break;
            case OverlayType.ITEM_IMAGE_EDIT:
                ViewHolder_Image viewHolderImage;
                if (convertView == null) {
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.item_view_person_settings_3, parent, false);
                    viewHolderImage = new ViewHolder_Image(convertView);
                    convertView.setTag(viewHolderImage);
                } else {
                    viewHolderImage = (ViewHolder_Image) convertView.getTag();
                }
                viewHolderImage.tv_tip.setText(mOverlayTypes.get(position).getTitle());
                // Image rows show the item's bitmap instead of a value text.
                viewHolderImage.iv_logo.setImageBitmap(mOverlayTypes.get(position).getBitmap());
                viewHolderImage.checkBox.setOnCheckedChangeListener(null);
                viewHolderImage.checkBox.setChecked(mOverlayTypes.get(position).isChecked());
                viewHolderImage.edit.setVisibility(mOverlayTypes.get(position).isChecked() ? View.VISIBLE : View.GONE);
                viewHolderImage.checkBox.setOnCheckedChangeListener(mOnCheckedChangeListener);
                viewHolderImage.checkBox.setTag(viewHolderImage);
                viewHolderImage.checkBox.setTag(R.id.tag_position, position);
                viewHolderImage.edit.setOnClickListener(mEditerClickListener);
                viewHolderImage.edit.setTag(viewHolderImage);
                viewHolderImage.edit.setTag(R.id.tag_position, position);
                break;
        }

        // Set for every kind of row, so a tap anywhere on the row toggles its checkbox.
        convertView.setOnClickListener(mListOnClickListener);

        return convertView;
    }

    private View.OnClickListener mListOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // All three layouts hold a view with id checkBox, as each holder looks it up; toggling
            // it fires mOnCheckedChangeListener, which saves the new state.
            CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkBox);
            checkBox.setChecked(!checkBox.isChecked());
        }
    };

    private View.OnClickListener mEditerClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            // Only edit buttons get this listener, and their tag is a ViewHolder_Edit or a
            // ViewHolder_Image; the two are unrelated classes, so only one test can match.
            if(v.getTag() instanceof ViewHolder_Edit){
                final ViewHolder_Edit viewHolder = (ViewHolder_Edit) v.getTag();
                View editerView = LayoutInflater.from(mContext).inflate(R.layout.view_user_text_input, null);
                final EditText userinput = (EditText) editerView.findViewById(R.id.userinput);
                // The dialog starts from the text the row currently shows.
                userinput.setText(viewHolder.tv_value.getText());
                userinput.setSelection(userinput.getText().length());/*set the EditText cursor at last index*/
                new AlertDialog.Builder(mContext).setView(editerView)
                        .setCancelable(true)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The position is read from the tag when OK is pressed; the item
                                // gets the new value and the row text is set directly, so no
                                // rebind is needed.
                                final int position = (Integer) v.getTag(R.id.tag_position);
                                mOverlayTypes.get(position).setValue(userinput.getText());
                                viewHolder.tv_value.setText(userinput.getText());
                            }
                        }).show();
            }else if(v.getTag() instanceof ViewHolder_Image){
                pickImage();
            }
        }
    };

    /**
     * mContext must be an Activity, or the cast fails; the picked image comes back to that
     * Activity under Constant.SELECT_IMAGE, not to this adapter.
     */
    private void pickImage(){
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        ((Activity)mContext).startActivityForResult(intent, Constant.SELECT_IMAGE);
    }

    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The position tag is set in every bind, before any tap can fire this.
            final int position = (Integer) buttonView.getTag(R.id.tag_position);
            mOverlayTypes.get(position).setChecked(isChecked);
            // Plain ViewHolder rows only store the state; the other two kinds also show or hide
            // their edit button to match.
            if(buttonView.getTag() instanceof ViewHolder_Edit){
                if(isChecked){
                    ((ViewHolder_Edit) buttonView.getTag()).edit.setVisibility(View.VISIBLE);
                }else{
                    ((ViewHolder_Edit) buttonView.getTag()).edit.setVisibility(View.GONE);
                }
            }else if(buttonView.getTag() instanceof ViewHolder_Image){
                if(isChecked){
                    ((ViewHolder_Image) buttonView.getTag()).edit.setVisibility(View.VISIBLE);
                }else{
                    ((ViewHolder_Image) buttonView.getTag()).edit.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * Holder for the plain text row; ViewHolder_Edit extends it with the edit button.
     */
    private class ViewHolder {

        TextView tv_tip;
        TextView tv_value;
        CheckBox checkBox;

        ViewHolder(View convertView) {
            tv_tip = (TextView) convertView.findViewById(R.id.tv_type_tip);
            tv_value = (TextView) convertView.findViewById(R.id.tv_type_value);
            checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
        }
    }

    private class ViewHolder_Edit extends ViewHolder {

        TextView edit;

        ViewHolder_Edit(View convertView) {
            super(convertView);
            edit = (TextView) convertView.findViewById(R.id.tv_edit);
        }
    }
    /**
     * Not a subclass of ViewHolder, since image rows have no value text, so the listeners test for
     * it separately.
     */
    private class ViewHolder_Image {

        TextView tv_tip;
        CheckBox checkBox;
        ImageView iv_logo;
        TextView edit;

        ViewHolder_Image(View convertView) {
            tv_tip = (TextView) convertView.findViewById(R.id.tv_type_tip);
            checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
            iv_logo = (ImageView) convertView.findViewById(R.id.iv_logo);
            edit = (TextView) convertView.findViewById(R.id.tv_edit);
        }
    }
}
