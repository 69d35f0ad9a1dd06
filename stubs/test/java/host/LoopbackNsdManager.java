/*
 * Shadows NsdManager within this process: registered services, kept in static maps that the
 * resetter clears, are found by each discovery of their type, with a trailing dot ignored, and
 * resolve at the loopback address.
 */
package host;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the phone's NSD under Robolectric (which only records the calls): a service that a
 * process registers is found by every discovery of its type, and resolves at 127.0.0.1 with its
 * port and TXT record. No multicast leaves this machine.
 */
@Implements(NsdManager.class)
public class LoopbackNsdManager {
    private static final Map<NsdManager.RegistrationListener, NsdServiceInfo> registered = new ConcurrentHashMap<>();
    private static final Map<NsdManager.DiscoveryListener, String> discoveries = new ConcurrentHashMap<>();

    @Resetter
    public static void reset() {
        registered.clear();
        discoveries.clear();
    }

    private static String type(String serviceType) {
        return serviceType.endsWith(".") ? serviceType.substring(0, serviceType.length() - 1) : serviceType;
    }

    private static NsdServiceInfo found(NsdServiceInfo service) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(service.getServiceName());
        info.setServiceType(service.getServiceType());
        return info;
    }

    /**
     * Listeners run at once on the caller's thread, unlike Android, which calls them later on its
     * own handler; a listener already in use is overwritten here, where Android throws
     * IllegalArgumentException.
     */
    @Implementation
    protected void registerService(NsdServiceInfo service, int protocolType, NsdManager.RegistrationListener listener) {
        registered.put(listener, service);
        listener.onServiceRegistered(service);
        for (Map.Entry<NsdManager.DiscoveryListener, String> discovery : discoveries.entrySet()) {
            if (discovery.getValue().equals(type(service.getServiceType()))) {
                discovery.getKey().onServiceFound(found(service));
            }
        }
    }

    @Implementation
    protected void unregisterService(NsdManager.RegistrationListener listener) {
        NsdServiceInfo service = registered.remove(listener);
        if (service != null) {
            listener.onServiceUnregistered(service);
            for (Map.Entry<NsdManager.DiscoveryListener, String> discovery : discoveries.entrySet()) {
                if (discovery.getValue().equals(type(service.getServiceType()))) {
                    discovery.getKey().onServiceLost(found(service));
                }
            }
        }
    }

    @Implementation
    protected void discoverServices(String serviceType, int protocolType, NsdManager.DiscoveryListener listener) {
        discoveries.put(listener, type(serviceType));
        listener.onDiscoveryStarted(serviceType);
        for (NsdServiceInfo service : registered.values()) {
            if (type(service.getServiceType()).equals(type(serviceType))) {
                listener.onServiceFound(found(service));
            }
        }
    }

    @Implementation
    protected void stopServiceDiscovery(NsdManager.DiscoveryListener listener) {
        String serviceType = discoveries.remove(listener);
        if (serviceType != null) {
            listener.onDiscoveryStopped(serviceType);
        }
    }

    @Implementation
    protected void resolveService(NsdServiceInfo service, NsdManager.ResolveListener listener) {
        for (NsdServiceInfo candidate : registered.values()) {
            if (candidate.getServiceName().equals(service.getServiceName())
                    && type(candidate.getServiceType()).equals(type(service.getServiceType()))) {
                NsdServiceInfo resolved = found(candidate);
                resolved.setHost(InetAddress.getLoopbackAddress());
                resolved.setPort(candidate.getPort());
                for (Map.Entry<String, byte[]> attribute : candidate.getAttributes().entrySet()) {
                    resolved.setAttribute(attribute.getKey(), attribute.getValue());
                }
                listener.onServiceResolved(resolved);
                return;
            }
        }
        listener.onResolveFailed(service, NsdManager.FAILURE_INTERNAL_ERROR);
    }
}
