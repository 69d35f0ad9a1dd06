package com.youview.tinydnssd;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the tinydnssd library, which no registry serves. SOnNetClient only builds one in a
 * method that nothing calls, and never starts it, so this keeps what it is given and does nothing.
 */
public class DiscoverResolver {

    public interface Listener {
        void onServicesChanged(Map<String, MDNSDiscover.Result> services);
    }

    private final Context context;
    private final String serviceType;
    private final Listener listener;

    public DiscoverResolver(Context context, String serviceType, Listener listener) {
        this.context = context;
        this.serviceType = serviceType;
        this.listener = listener;
    }
}
