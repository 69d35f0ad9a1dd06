package com.youview.tinydnssd;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the tinydnssd library, which no registry serves: the result records that
 * DiscoverResolver.Listener hands on (TXT record, address and service record).
 */
public class MDNSDiscover {

    public static class TXT {
        public Map<String, String> dict = new HashMap<>();
    }

    public static class A {
        public String ipaddr;
    }

    public static class SRV {
        public int port;
    }

    public static class Result {
        public TXT txt;
        public A a;
        public SRV srv;
    }
}
