/*
 * Stores an Android context and a data callback in protected fields for subclasses; the
 * constructor takes both.
 */
package biz.garrivia.sonnet;

import android.app.Activity;
import android.content.Context;

import biz.garrivia.sonnet.callbacks.SOnNetDataCallback;

public class SOnNetDataReceiver {
    protected Activity activity;
    protected Context context;
    protected SOnNetDataCallback dataCallback;

    public SOnNetDataReceiver(Context context,SOnNetDataCallback dataCallback)
    {
        this.dataCallback = dataCallback;
        this.context = context;
    }




}
