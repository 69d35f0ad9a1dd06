/*
 * Shows a confirm/cancel dialog whose title, message and button labels come from string resource
 * ids. The ids are stored by setText, which must be called before the view is created.
 * onCreateView then shows or hides each view depending on whether its id is zero. A click reports
 * to the listener and closes the dialog. onStart sizes the dialog to the screen width minus two
 * margins.
 */
package com.belleria.video.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.belleria.video.R;
import com.belleria.video.common.VideoLog;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class CustomDialogFragment extends DialogFragment implements View.OnClickListener {

    private final String TAG = CustomDialogFragment.class.getSimpleName();

    private Button mConfirm, mCancel;
    private TextView mTitle, mMsg;
    private DialogListener mListener;
    /**
     * A value of zero means "not set" and hides the matching title or button. Only rIdMsg has no
     * zero check.
     */
    private int rIdTitle, rIdMsg, rIdConfirm, rIdCancel;

    /**
     * The cancel id is left as it was, so it stays zero and the cancel button is hidden, unless an
     * earlier five-argument call set it.
     */
    public void setText(DialogListener listener, int title, int msg, int confirm) {
        mListener = listener;
        rIdTitle = title;
        rIdMsg = msg;
        rIdConfirm = confirm;
    }

    public void setText(DialogListener listener, int title, int msg, int confirm, int cancel) {
        mListener = listener;
        rIdTitle = title;
        rIdMsg = msg;
        rIdConfirm = confirm;
        rIdCancel = cancel;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removes the window's own title bar; the layout provides its own title view.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog exists from onStart on, so the sizing is done here.
        Dialog dialog = getDialog();
        int width;

        if (dialog != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            dialog.getWindow().setBackgroundDrawableResource(R.color.colorTranslucent);

            // For example, with a screen 1080 px wide and a 24 px margin, the width is 1080 - 48 =
            // 1032.
            width = metrics.widthPixels -
                        getResources().getDimensionPixelSize(R.dimen.dialog_margin) * 2;

            dialog.getWindow().setLayout(width, WRAP_CONTENT);
            dialog.getWindow().getAttributes().alpha = 0.7f;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog, container);
        mTitle = (TextView) view.findViewById(R.id.title);
        mMsg = (TextView) view.findViewById(R.id.msg);
        mConfirm = (Button) view.findViewById(R.id.confirm);
        mCancel = (Button) view.findViewById(R.id.cancel);

        mConfirm.setOnClickListener(this);
        mCancel.setOnClickListener(this);

        if (rIdTitle != 0) {
            mTitle.setText(rIdTitle);
            mTitle.setVisibility(View.VISIBLE);
        } else {
            mTitle.setVisibility(View.GONE);
        }
        // The message is always set, so rIdMsg must be a valid resource id.
        mMsg.setText(rIdMsg);
        if (rIdConfirm != 0) {
            mConfirm.setText(rIdConfirm);
        } else {
            mConfirm.setVisibility(View.GONE);
        }
        if (rIdCancel != 0) {
            mCancel.setText(rIdCancel);
        } else {
            mCancel.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        // Without a listener, either button just closes the dialog.
        if(mListener == null){ dismiss(); return; }

        if (v == mConfirm) {
            mListener.onConfirm();
        } else if (v == mCancel) {
            mListener.onCancel();
        }
        // The dialog closes after either callback, so listeners need not dismiss it themselves.
        dismiss();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            super.show(manager, tag);
        } catch (IllegalStateException exception) {
            VideoLog.e(TAG, "IllegalStateException" + exception.getMessage());
        }
    }

    public interface DialogListener {
        void onConfirm();
        void onCancel();
    }

}
