/*
 * Shows a confirm/cancel dialog as an activity and returns the choice as its result. onCreate
 * reads the title and message extras, finds the views in R.layout.dialog, fills them and wires
 * both buttons to onClick. onClick sets RESULT_OK or RESULT_CANCELED and then finishes.
 */
package com.belleria.video.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belleria.video.R;

public class CustomDialogActivity extends AppCompatActivity implements
		View.OnClickListener {

    private String mTitle = null;
    private String mMessage = null;

    private TextView tv_title;
    private TextView tv_msg;
    private Button mConfirm;
    private Button mCancel;
    
    private void getIntentdata() {
    	mTitle = getIntent().getStringExtra("extra_param_dialog_title");
    	mMessage = getIntent().getStringExtra("extra_param_dialog_message");
    }
    
    private void configViews(){
        tv_title = (TextView) findViewById(R.id.title);
        tv_msg = (TextView) findViewById(R.id.msg);
        mConfirm = (Button) findViewById(R.id.confirm);
        mCancel = (Button) findViewById(R.id.cancel);
    }
    
    private void setData(){
    	tv_title.setVisibility(View.VISIBLE);
        tv_title.setText(mTitle);
        tv_msg.setText(mMessage);
    }

    private void configListener(){
        mConfirm.setOnClickListener(this); 
        mCancel.setOnClickListener(this); 
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog);
        // This order is required: the layout must be set before configViews can find views, and
        // the views must exist before setData and configListener use them.
        getIntentdata();
        configViews();
        setData();
        configListener();
    }

	@Override
	public void onClick(View v) {
		// Only the two buttons register this listener, so every click sets a result before
		// finish() closes the dialog.
		if (v == mConfirm) {
			setResult(Activity.RESULT_OK);
		} else if (v == mCancel) {
			setResult(Activity.RESULT_CANCELED);
		}
		finish();
	}
}
