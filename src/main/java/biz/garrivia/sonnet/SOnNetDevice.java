package biz.garrivia.sonnet;

import android.net.nsd.NsdServiceInfo;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A device on the network: a host found through NSD, the registered host, or this device.
 * A host announces itself as "name--uniqueId"; once resolved, its port is the one registration
 * goes to, and its TXT record holds the service data.
 */
public class SOnNetDevice {
    public String serviceName;
    public String serviceType;
    public String instanceName;
    public String uniqueId;
    public String ipAddress;
    public int servicePort;
    public int registerPort;
    public Map<String, String> txtRecord = new HashMap<>();
    public int isRegistered = 0;

    public SOnNetDevice() {
    }

    /**
     * found: the service as discovery reports it (name and type only); otherwise as resolved.
     */
    public SOnNetDevice(NsdServiceInfo info, boolean found) {
        String name = info.getServiceName();
        int connect = name.indexOf(SOnNetConsts.HOST_SERVICE_INFO_NAME_CONNECT);
        serviceName = connect < 0 ? name : name.substring(0, connect);
        uniqueId = connect < 0 ? "" : name.substring(connect + SOnNetConsts.HOST_SERVICE_INFO_NAME_CONNECT.length());
        serviceType = info.getServiceType();
        if (!found) {
            ipAddress = info.getHost().getHostAddress();
            servicePort = info.getPort();
            registerPort = info.getPort();
            for (Map.Entry<String, byte[]> attribute : info.getAttributes().entrySet()) {
                byte[] value = attribute.getValue();
                txtRecord.put(attribute.getKey(), value == null ? null : new String(value, StandardCharsets.UTF_8));
            }
            instanceName = txtRecord.get(SOnNetConsts.INSTANCE_NAME);
        }
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public int getServicePort() {
        return servicePort;
    }

    /**
     * The same device: the same unique id at the same address and port.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SOnNetDevice)) {
            return false;
        }
        SOnNetDevice other = (SOnNetDevice) o;
        return servicePort == other.servicePort && equal(uniqueId, other.uniqueId) && equal(ipAddress, other.ipAddress);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        return (uniqueId == null ? 0 : uniqueId.hashCode()) * 31 + servicePort;
    }
}
