/*
 * Discovers peers that advertise a DNS-SD service of a configured type on the local Wi-Fi network,
 * keeps the matching ones in foundDevices, and manages this device's registration, data listening
 * and command sending with a chosen host. The constructor derives the service type, a name filter,
 * a host id filter and the port from the supplied TXT map. discoverNetworkServices holds a
 * multicast lock while NsdManager reports services; each candidate must pass the name and host id
 * filters before it is resolved and checked for duplicates. Registration, unregistration and
 * commands are handed to background jobs that receive this instance, while obtainServicePortLock
 * and startListeningForData keep a server socket accepting host connections as long as
 * thisDevice.isRegistered is non-zero. The isDiscovering flag, the multicast lock and
 * firstDeviceAlreadyFound are shared between the public calls and the asynchronous NSD callbacks.
 */
package biz.garrivia.sonnet;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.text.format.Formatter;
import android.util.Log;

import biz.garrivia.sonnet.callbacks.SOnNetCallback;

import com.arasthel.asyncjob.AsyncJob;
import com.youview.tinydnssd.DiscoverResolver;
import com.youview.tinydnssd.MDNSDiscover;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Map;

public class SOnNetClient {

    protected static final String TAG = "SOnNetClient";

    /**
     * Holds the DNS-SD type passed to NsdManager; the constructor prefixes the SERVICE_TYPE entry,
     * so a type of _chat becomes _chat._tcp.
     */
    protected String TTP = "._tcp"; //TT => TransportLayer
    private NsdManager manager;
    /**
     * Cleared at the start of each discovery; the resolve path skips any device equal to one
     * already listed.
     */
    public ArrayList<SOnNetDevice> foundDevices;

    /**
     * When callContinously is false, this limits onDeviceFound to the first new device; only
     * stopServiceDiscovery(boolean) resets it.
     */
    private boolean firstDeviceAlreadyFound = false;
    private static final int MAX_SERVER_CONNECTIONS = 3;//max number of connections this server supports
    /**
     * Equals 65536 bytes and is applied as the receive buffer of the listening socket.
     */
    private static final int BUFFER_SIZE = 2 * 32768;//service data buffer size
    private ServerSocket listenerServiceSocket;//socket used to keep the port/registration alive until removed
    private WifiManager.MulticastLock mMulticastLock = null;
    protected DiscoverResolver discoveryResolver;
    protected NsdManager.DiscoveryListener discoveryListener;

    protected String dataFolder;
    protected String hostUniqueId;
    protected SOnNetCallback onDeviceFound;
    protected SOnNetCallback unexpectedDisconnect;
    protected boolean callContinously;
    protected SOnNetDataReceiver dataReceiver;
    /**
     * A non-null value enables unregisterClient and sendCmd; this class only reads it.
     */
    public SOnNetDevice registeredHost;
    public boolean isDiscovering = false;

    public SOnNetDevice thisDevice;
    public int socketTimeOutInSecond = 30;
    /**
     * Set by setForceCmdStop and cleared whenever the listener accepts a new host connection.
     */
    public boolean forceCmdStop = false;

    public SOnNetClient(String uniqueID, SOnNetDataReceiver dataReceiver, SOnNetHostData serviceData, String pathTodata) {
        // The Wi-Fi manager is used here only to read the current IPv4 address for thisDevice.
        WifiManager wm = (WifiManager) dataReceiver.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        this.dataReceiver = dataReceiver;

        this.TTP = serviceData.serviceData.get("SERVICE_TYPE") + this.TTP;

        thisDevice = new SOnNetDevice();
        String serviceName = serviceData.serviceData.get("SERVICE_NAME");
        // A service name of "_" means no name filter, so onServiceFound then accepts any name.
        if (serviceName.compareTo("_") == 0)
            thisDevice.serviceName = null;
        else
            thisDevice.serviceName = serviceName;
        thisDevice.serviceType = serviceData.serviceData.get("SERVICE_TYPE");
        thisDevice.instanceName = serviceData.serviceData.get("INSTANCE_NAME");
        thisDevice.uniqueId = uniqueID;
        if(thisDevice.uniqueId == null) thisDevice.uniqueId = "";
        // formatIpAddress turns the int from WifiInfo into dotted form; with no Wi-Fi address the
        // int is 0, giving 0.0.0.0.
        thisDevice.ipAddress = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
        // SERVICE_PORT must hold a decimal integer, otherwise Integer.valueOf throws
        // NumberFormatException and construction fails.
        thisDevice.servicePort = Integer.valueOf(serviceData.serviceData.get("SERVICE_PORT"));
        // The TXT map is the same object as serviceData.serviceData, so port updates made in
        // obtainServicePortLock are visible through serviceData too.
        thisDevice.txtRecord = serviceData.serviceData;
        // An empty host id means discovery accepts services from any host id.
        this.hostUniqueId = serviceData.serviceData.get("UNIQUE_ID");
        if(this.hostUniqueId == null) this.hostUniqueId = "";
        this.setDataFolder(pathTodata);

        this.foundDevices = new ArrayList<>();
        this.manager = (NsdManager)  dataReceiver.context.getSystemService(Context.NSD_SERVICE);
    }

    public void setSocketTimeOut(int timeInSeconds) {
        this.socketTimeOutInSecond = timeInSeconds;
    }

    public void setForceCmdStop() {
        this.forceCmdStop = true;
    }

    public void setDataFolder(String dataFolderPath ) {
        this.dataFolder = dataFolderPath;
        // A null or empty path falls back to the download folder on external storage.
        if(this.dataFolder == null || this.dataFolder.isEmpty())
            this.dataFolder = Environment.getExternalStorageDirectory().getPath() + "/download/";
        // Ensures a trailing slash so file names can be appended directly; for example
        // /sdcard/data becomes /sdcard/data/, while /sdcard/data/ is left unchanged.
        if(this.dataFolder.lastIndexOf('/') != this.dataFolder.length()-1) this.dataFolder += "/";
        // The result of mkdirs is ignored, so an already existing folder is fine.
        new File(this.dataFolder).mkdirs();
    }

    public String getDataFolder() { return this.dataFolder; }

    //Searches for services of this type on the network
    public void discoverNetworkServices(SOnNetCallback onDeviceFound, boolean continuosDiscovery){
        // A second call during a running search is ignored and keeps the earlier callback and
        // continuity mode.
        if(isDiscovering) return;
        isDiscovering = true;
        // Results from a previous search are dropped, so duplicate checking starts fresh.
        this.foundDevices.clear();
        this.onDeviceFound = onDeviceFound;
        this.callContinously = continuosDiscovery;

        // Multicast lock so that discovery packets are received.
        WifiManager wifi = (WifiManager) this.dataReceiver.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi != null) {
            mMulticastLock = wifi.createMulticastLock(TAG);
            // Stays held until discovery stops or fails, when releaseMulticastLock lets it go.
            mMulticastLock.acquire();
        }

        // A new listener is created for each search, and stopServiceDiscovery later passes this
        // same object to the manager, so it must not be replaced while a search runs.
        initializeDiscoveryListener();
        this.manager.discoverServices(this.TTP, NsdManager.PROTOCOL_DNS_SD, this.discoveryListener);
    }

    //Stop device search
    public void stopServiceDiscovery(boolean unRegisterNetService) {
        // Unregistering starts first and runs in the background; it does nothing when no host is
        // registered.
        if(unRegisterNetService) this.unregisterClient(null, null);
        if(this.isDiscovering) this.stopServiceDiscovery();
        this.isDiscovering = false;
        // Resetting this lets the next non-continuous discovery report its first device again.
        this.firstDeviceAlreadyFound = false;
    }

    //Stop device search
    public void stopServiceDiscovery() {
        if(this.isDiscovering) {
            if (this.manager != null && this.isDiscovering) {
                this.manager.stopServiceDiscovery(this.discoveryListener);
                // If discovery stops by itself, onDiscoveryStopped releases the lock.
                releaseMulticastLock();
            }
            // Cleared here as well as in onDiscoveryStopped, so a second stop call right away does
            // not call the manager again.
            this.isDiscovering = false;
        }
    }

    private void releaseMulticastLock() {
        // Called from several stop and failure paths; the isHeld check keeps a repeated call from
        // releasing a lock that was already released.
        if (mMulticastLock != null && mMulticastLock.isHeld()) mMulticastLock.release();
    }

    //DeviceDiscoveryListener for "this" device
    private void initializeDiscoveryListener() {
        this.discoveryListener = new NsdManager.DiscoveryListener() {
            public void onDiscoveryStarted(String regType) {
                Log.d(SOnNetClient.TAG, "Service discovery initiated.");
            }

            public void onServiceFound(NsdServiceInfo service) {
                // A new service was found, resolve it if it matches the wanted service name and host id
                if(thisDevice.isRegistered == 0) {
                    // Built from the unresolved service info so that its name and unique id can be
                    // filtered before resolving.
                    SOnNetDevice foundDevice = new SOnNetDevice(service, true);
                    boolean condition = false;
                    // The name filter is a prefix match: an own name of Printer accepts Printer 2
                    // but not My Printer, and having no own name accepts every name.
                    if(thisDevice.serviceName == null || thisDevice.serviceName.isEmpty() || foundDevice.serviceName.indexOf(thisDevice.serviceName) == 0) condition = true;
                    if(condition == true) {
                        condition = false;
                        // The host id must match exactly, and an empty hostUniqueId accepts any
                        // id.
                        if(hostUniqueId == null || hostUniqueId.isEmpty() || hostUniqueId.equals(foundDevice.uniqueId)) condition = true;
                    }
                    if (condition) {
                        toResolving(service);
                    }
                }
            }

            @Override
            public void onServiceLost(NsdServiceInfo service) {
            }

            public void onDiscoveryStopped(String serviceInfo) {
                Log.v(SOnNetClient.TAG, "Successfully removed service discovery request.");
                // Marks the search as over, so the next call to stopServiceDiscovery skips
                // stopping the manager; the lock is released here.
                isDiscovering = false;
                releaseMulticastLock();
            }

            @Override
            public void onStartDiscoveryFailed(String serviceInfo, int errorCode) {
                Log.e(SOnNetClient.TAG, "Service discovery has failed. Reason Code: "+ errorCode);
                // A failed start leaves no search running, so the flag is cleared to allow
                // discoverNetworkServices to run again.
                isDiscovering = false;
                releaseMulticastLock();
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                Log.v(SOnNetClient.TAG, "Failed to remove service discovery request.");
            }
        };
    }

    //Sub-method within DiscoveryListener of "this" device
    private void toResolving(NsdServiceInfo service) {

        this.manager.resolveService(service, new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Log.e(SOnNetClient.TAG, "Resolve failed" + errorCode);
                switch (errorCode) {
                    // Another resolve is already in progress, so the service is retried at once
                    // with a new resolve request.
                    case NsdManager.FAILURE_ALREADY_ACTIVE:
                        Log.e(SOnNetClient.TAG, "FAILURE_ALREADY_ACTIVE");
                        toResolving(serviceInfo);
                        break;
                    // Other failures are only logged, and the service is not added to
                    // foundDevices.
                    case NsdManager.FAILURE_MAX_LIMIT:
                        Log.e(SOnNetClient.TAG, "FAILURE_MAX_LIMIT");
                        break;
                    case NsdManager.FAILURE_INTERNAL_ERROR:
                        Log.e(SOnNetClient.TAG, "FAILURE_INTERNAL_ERROR");
                        break;
                }
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                Log.e(SOnNetClient.TAG, "Resolve Succeeded. " + serviceInfo);
                SOnNetDevice newDevice = new SOnNetDevice(serviceInfo, false);
                // Duplicates by SOnNetDevice.equals are dropped without calling onDeviceFound, so
                // a repeated report of the same service stays silent.
                if (!foundDevices.isEmpty()) {
                    for (SOnNetDevice device : foundDevices){
                        if(device.equals(newDevice)){
                            return;
                        }
                    }
                }

                foundDevices.add(newDevice);
                // Continuous mode calls back for each new device; otherwise only the first one
                // since the last reset triggers it, so if three devices resolve, onDeviceFound
                // runs once.
                if(callContinously) {
                    onDeviceFound.call();
                } else {
                    if(!firstDeviceAlreadyFound) {
                        onDeviceFound.call();
                        firstDeviceAlreadyFound = true;
                    }
                }
            }
        });
    }

    private void initializeDiscovryResolver() {
        // Offers an alternative discovery through the tinydnssd library over ._tcp.local services,
        // filling devices directly from the A, SRV and TXT records without NsdManager.
        this.discoveryResolver = new DiscoverResolver(dataReceiver.context, "._tcp.local", new DiscoverResolver.Listener() {
            @Override
            public void onServicesChanged(Map<String, MDNSDiscover.Result> map) {
                for (MDNSDiscover.Result res : map.values()) {
                    SOnNetDevice newDevice = new SOnNetDevice();
                    newDevice.serviceName = res.txt.dict.get("SERVICE_NAME");
                    newDevice.serviceType = thisDevice.serviceType;
                    newDevice.ipAddress = res.a.ipaddr;
                    newDevice.servicePort = res.srv.port;
                    newDevice.uniqueId = res.txt.dict.get("UNIQUE_ID");
                    boolean condition = false;
                    // Unlike onServiceFound, the found name must equal the own name exactly, not
                    // merely start with it.
                    if(thisDevice.serviceName == null || thisDevice.serviceName.isEmpty() || thisDevice.serviceName.compareTo(newDevice.serviceName) ==0) condition = true;
                    // A mismatch returns from onServicesChanged, so later results in the same map
                    // are not examined in this call.
                    if(condition == false) return;
                    condition = false;
                    if(hostUniqueId == null || hostUniqueId.isEmpty() || hostUniqueId.compareTo(newDevice.uniqueId) ==0) condition = true;
                    if(condition == false) return;
                    foundDevices.add(newDevice);
                    if(callContinously) {
                        onDeviceFound.call();
                    } else {
                        if(!firstDeviceAlreadyFound) {
                            onDeviceFound.call();
                            firstDeviceAlreadyFound = true;
                        }
                    }
                }
            }
        });
    }


    /*########### METHODS USED ONLY BY THE CLIENT ##############*/

    protected void obtainServicePortLock() {
        // A socket is opened only when none is open, so repeated calls keep the current port.
        if (this.listenerServiceSocket == null || this.listenerServiceSocket.isClosed()) {
            try {
                // Binds the advertised port with a backlog of 3 pending connections.
                this.listenerServiceSocket = new ServerSocket(this.thisDevice.servicePort, MAX_SERVER_CONNECTIONS);
                this.listenerServiceSocket.setReuseAddress(true);
                this.listenerServiceSocket.setReceiveBufferSize(BUFFER_SIZE);
                // The TXT record is rewritten with the port in use so that the advertised and
                // bound ports agree.
                this.thisDevice.txtRecord.put("SERVICE_PORT", "" + this.thisDevice.servicePort);
            } catch (IOException e) {
                Log.e(SOnNetClient.TAG, "Failed to use standard port, another will be used instead.");
                try { //If the port happens to be already used by something else we get a new one
                    // Port 0 lets the system pick a free port; if 5000 is taken the system might
                    // give 40123, which then becomes servicePort.
                    this.listenerServiceSocket = new ServerSocket(0, MAX_SERVER_CONNECTIONS);
                    this.listenerServiceSocket.setReuseAddress(true);
                    this.listenerServiceSocket.setReceiveBufferSize(BUFFER_SIZE);
                    this.thisDevice.servicePort = this.listenerServiceSocket.getLocalPort();
                    this.thisDevice.txtRecord.put("SERVICE_PORT", "" + this.listenerServiceSocket.getLocalPort());
                } catch (IOException ee) {
                    // If both binds fail, listenerServiceSocket is left as it was and the failure
                    // is only logged with the service name and host id.
                    String errorMess = "";
                    if (thisDevice.serviceName != null)
                        errorMess += "" + thisDevice.serviceName;
                    if (this.hostUniqueId != null)
                        errorMess += this.hostUniqueId;
                    Log.e(SOnNetClient.TAG, "Failed to get a random port, " + errorMess + " will not work correctly.");
                }
            }
        }
    }

    protected void closeDataSocket() {
        try {
            // Closing makes a blocked accept in startListeningForData throw, which ends its loop
            // through the catch; any exception here, including one from a socket never opened, is
            // only logged.
            this.listenerServiceSocket.close();
            Log.v(SOnNetClient.TAG, "Stopped listening for service data.");
        } catch (Exception e) {
            Log.e(SOnNetClient.TAG, "Failed to close listening socket.");
        }
    }

    //While this device is registered with a host, listens in the background for data sent from the host.
    //Each accepted connection is handled by its own BackgroundClientDataJob.
    protected void startListeningForData() {
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                try {
                    // isRegistered is rechecked only after each accept returns, so clearing it
                    // alone does not end a blocked accept, but closing the socket does.
                    while (thisDevice.isRegistered != 0) {

                        Log.d(TAG, "\nListening for service data...");

                        // Needs obtainServicePortLock to have opened listenerServiceSocket first;
                        // otherwise the exception ends the listener.
                        Socket socket = listenerServiceSocket.accept();
                        // Each new host connection clears any stop request set by setForceCmdStop.
                        forceCmdStop = false;
                        // Handing each connection to its own job lets the loop return to accept at
                        // once.
                        AsyncJob.doInBackground(new BackgroundClientDataJob(SOnNetClient.this, socket, dataFolder));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "An error has occurred within the data listening server thread.");
                    e.printStackTrace();
                }
            }
        });
    }

    //Used to register this service with a host. The host must be within the same network/Wi-Fi as "this" device for it to work.
    public void registerWithHost(SOnNetDevice hostInfo, @Nullable SOnNetCallback onRegistered, @Nullable SOnNetCallback onRegistrationFail) {
        // The callbacks go into static fields of the job class, so every client instance shares
        // them and the next register or unregister call replaces them.
        BackgroundClientRegistrationJob.onRegistered = onRegistered;
        BackgroundClientRegistrationJob.onRegistrationFail =onRegistrationFail;
        this.unexpectedDisconnect = onRegistrationFail;
        // The failure callback is also kept as unexpectedDisconnect, and the host is contacted at
        // its advertised service port.
        this.startRegistrationForClient(new InetSocketAddress(hostInfo.getIpAddress(), hostInfo.getServicePort()));
    }

    //Used to remove the registration with the current host.
    public void unregisterClient(@Nullable SOnNetCallback onUnregistered, @Nullable SOnNetCallback onUnregistrationFail) {
        // Unregistering contacts the host's registerPort rather than its service port; with no
        // host registered nothing happens and neither callback runs.
        if (this.registeredHost != null) {
            BackgroundClientRegistrationJob.onRegistered = onUnregistered;
            BackgroundClientRegistrationJob.onRegistrationFail = onUnregistrationFail;
            this.startRegistrationForClient(new InetSocketAddress( registeredHost.ipAddress, registeredHost.registerPort));
        }
    }

    //Sends a command to the registered host; calls onFailed if no host is registered
    public void sendCmd(SOnNetCmd cmd, @Nullable SOnNetCallback onCompleted, @Nullable SOnNetCallback onFailed) {
        if (this.registeredHost != null) {
            // When a host is registered, sending runs in the background and the job receives both
            // callbacks.
            AsyncJob.doInBackground(new BackgroundClientCmdSendJob(this.registeredHost, this, cmd, onCompleted, onFailed));
        }  else if (onFailed != null) {
            // Without a host, onFailed runs at once on the caller's thread.
            onFailed.call();
        }
    }

    //Starts a job which will attempt to register the client with a host
    private void startRegistrationForClient(InetSocketAddress host) {
        AsyncJob.doInBackground(new BackgroundClientRegistrationJob(this, host));
    }

}
