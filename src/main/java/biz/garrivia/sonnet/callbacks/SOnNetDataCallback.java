/*
 * Callback with four hooks: data start, sending progress, receiving progress, and the received
 * contents.
 */
package biz.garrivia.sonnet.callbacks;

public interface SOnNetDataCallback {
    void onDataStart();
    void onDataSending(int progress);
    void onDataReceiving(int progress);
    void onDataReceived(Object contents);
}
