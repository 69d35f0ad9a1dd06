/*
 * Callback whose single method, call, is handed an SOnNetDevice instance.
 */
package biz.garrivia.sonnet.callbacks;

import biz.garrivia.sonnet.SOnNetDevice;

public interface SOnNetDeviceCallback {
    void call(SOnNetDevice device);
}
