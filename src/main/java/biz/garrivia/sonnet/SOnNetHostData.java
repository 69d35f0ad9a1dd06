package biz.garrivia.sonnet;

import java.util.HashMap;
import java.util.Map;

/**
 * The data a service is announced and looked for with, under the SOnNetConsts keys. The service
 * type gets the leading "_" that DNS-SD types carry, e.g. "xonnet" becomes "_xonnet".
 */
public class SOnNetHostData {
    public Map<String, String> serviceData = new HashMap<>();

    public SOnNetHostData(String hostName, String serviceType, String instanceName, String hostUniqueId, int servicePort) {
        serviceData.put(SOnNetConsts.SERVICE_NAME, hostName);
        serviceData.put(SOnNetConsts.SERVICE_TYPE, serviceType.startsWith("_") ? serviceType : "_" + serviceType);
        serviceData.put(SOnNetConsts.INSTANCE_NAME, instanceName);
        serviceData.put(SOnNetConsts.UNIQUE_ID, hostUniqueId);
        serviceData.put(SOnNetConsts.SERVICE_PORT, String.valueOf(servicePort));
    }
}
