/*
 * Row model for an overlay option: a type code, a title and either a text value or a bitmap, plus
 * flags for whether the user can edit the row and whether it is checked.
 */
package com.belleria.video.data;

import android.graphics.Bitmap;

public class OverlayType {
    /**
     * Type codes stored in mType; the constructors accept any int and do not check it against
     * these values.
     */
    public static final int ITEM_TEXT2 = 0;
    public static final int ITEM_TEXT2_EDIT = 1;
    public static final int ITEM_IMAGE_EDIT = 2;

    private int mType;
    private CharSequence mTitle;
    private CharSequence mValue;
    private Bitmap mBitmap;
    private boolean mEditable; // a flag indicated the item is editable
    private boolean mChecked; // indicated the item is selected by user

    /**
     * Title with text value.
     */
    public OverlayType(int type, CharSequence title, String value, boolean checked, boolean isEditable) {
        // The text constructor leaves mBitmap null.
        mType = type;
        mTitle = title;
        mValue = value;
        mChecked = checked;
        mEditable = isEditable;
    }

    /**
     * Title with bitmap.
     */
    public OverlayType(int type, CharSequence title, Bitmap bitmap, boolean checked, boolean isEditable) {
        // The bitmap constructor leaves mValue null until setValue is called.
        mType = type;
        mTitle = title;
        mBitmap = bitmap;
        mChecked = checked;
        mEditable = isEditable;
    }

    /**
     * Accepts any CharSequence, while the text constructor takes only a String.
     */
    public void setValue(CharSequence value) {
        mValue = value;
    }

    public int getType() {
        return mType;
    }

    public CharSequence getTitle() {
        return mTitle;
    }

    public CharSequence getValue() {
        return mValue;
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public boolean isEditable() {
        return mEditable;
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
    }

    public boolean isChecked() {
        return mChecked;
    }
}
