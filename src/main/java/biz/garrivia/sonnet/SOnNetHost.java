/*
 * Runs the host end of a one-client link. The constructor reads the service port out of the
 * service data. startNetworkService opens a register socket and a service socket, announces the
 * register port through NSD, and starts two background loops. One loop answers registration
 * requests one at a time and records the client in registeredDevice. The other loop hands each
 * command connection to its own BackgroundServerDataJob. sendCmd reads registeredDevice to reach
 * the client. stopNetworkService clears the running flag and closes both sockets, which ends both
 * loops.
 */
package biz.garrivia.sonnet;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import biz.garrivia.sonnet.callbacks.SOnNetCallback;
import biz.garrivia.sonnet.callbacks.SOnNetDeviceCallback;

import com.arasthel.asyncjob.AsyncJob;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

/**
 * The host side: announces the service through NSD as "name--uniqueId" at its register port,
 * takes one client's registration there (see BackgroundClientRegistrationJob), receives that
 * client's commands on the service port and sends it data.
 */
public class SOnNetHost {
    protected static final String TAG = "SOnNetHost";

    protected SOnNetDataReceiver dataReceiver;
    /**
     * Both listener loops test this flag before each accept. It is set only after both ports are
     * open.
     */
    public boolean isRunningAsHost = false;

    private final SOnNetHostData serviceData;
    private final int registerPort;
    private final int servicePort;
    private final String dataFolder;
    private final NsdManager manager;
    private NsdManager.RegistrationListener registrationListener;
    private ServerSocket registerSocket;
    private ServerSocket serviceSocket;
    /**
     * Holds the client from the latest REGISTER, so a new registration replaces the earlier one.
     * The registration loop writes it, and sendCmd and stopNetworkService read or clear it.
     */
    private SOnNetDevice registeredDevice;

    public SOnNetHost(SOnNetDataReceiver dataReceiver, SOnNetHostData serviceData, int registerPort, String pathToData) {
        this.dataReceiver = dataReceiver;
        this.serviceData = serviceData;
        this.registerPort = registerPort;
        // SOnNetHostData stores the port as a decimal string, so parsing it gives back the int
        // that was passed in.
        this.servicePort = Integer.parseInt(serviceData.serviceData.get(SOnNetConsts.SERVICE_PORT));
        this.dataFolder = pathToData;
        this.manager = (NsdManager) dataReceiver.context.getSystemService(Context.NSD_SERVICE);
    }

    /**
     * onDeviceRegistered gets each client that registers, onDeviceUnregistered is called when it
     * leaves, onFailed when the ports cannot be opened.
     */
    public void startNetworkService(final SOnNetDeviceCallback onDeviceRegistered, final SOnNetCallback onDeviceUnregistered, SOnNetCallback onFailed) {
        try {
            registerSocket = new ServerSocket(registerPort);
            serviceSocket = new ServerSocket(servicePort);
        } catch (IOException e) {
            Log.e(TAG, "Failed to open the host's ports: " + e);
            // If the second port fails to open, the first one is already open. closeSockets closes
            // every socket that is not null.
            closeSockets();
            if (onFailed != null) onFailed.call();
            return;
        }
        // This must be set before the loops start. Otherwise their while conditions would be false
        // at once and both threads would end.
        isRunningAsHost = true;
        registerService();
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                while (isRunningAsHost) {
                    // Try-with-resources closes the socket after one answer, so a slow client
                    // holds up the registrations behind it for at most the read timeout.
                    try (Socket socket = registerSocket.accept()) {
                        answerRegistration(socket, onDeviceRegistered, onDeviceUnregistered);
                    } catch (IOException e) {
                        // Once stopNetworkService closes the server socket, a blocked accept
                        // throws here. The error is logged, and the loop then exits because the
                        // flag is already false.
                        Log.e(TAG, "Registration listener: " + e);
                    }
                }
            }
        });
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                while (isRunningAsHost) {
                    try {
                        // Each accepted connection goes to its own background job, so this loop
                        // returns to accept at once and does not close the socket itself.
                        AsyncJob.doInBackground(new BackgroundServerDataJob(SOnNetHost.this, serviceSocket.accept(), dataFolder));
                    } catch (IOException e) {
                        Log.e(TAG, "Command listener: " + e);
                    }
                }
            }
        });
    }

    private void answerRegistration(Socket socket, SOnNetDeviceCallback onDeviceRegistered, SOnNetCallback onDeviceUnregistered) throws IOException {
        // Uses the client's five-second timeout. If a read stalls past it, a
        // SocketTimeoutException ends this answer in the loop's catch.
        socket.setSoTimeout(BackgroundClientRegistrationJob.TIMEOUT);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        // The reads follow the order that BackgroundClientRegistrationJob.connect writes: request,
        // unique id, address, data port.
        String request = in.readUTF();
        SOnNetDevice device = new SOnNetDevice();
        device.uniqueId = in.readUTF();
        device.ipAddress = in.readUTF();
        device.servicePort = in.readInt();
        // Every request is accepted. The client treats a false answer as a refusal.
        out.writeBoolean(true);
        // Any request string other than REGISTER is handled as an unregistration.
        if (BackgroundClientRegistrationJob.REGISTER.equals(request)) {
            // The client reads these three values back in the same order: unique id, service port,
            // register port.
            out.writeUTF(serviceData.serviceData.get(SOnNetConsts.UNIQUE_ID));
            out.writeInt(servicePort);
            out.writeInt(registerPort);
            out.flush();
            device.isRegistered = 1;
            registeredDevice = device;
            if (onDeviceRegistered != null) onDeviceRegistered.call(device);
        } else {
            out.flush();
            registeredDevice = null;
            if (onDeviceUnregistered != null) onDeviceUnregistered.call();
        }
    }

    private void registerService() {
        NsdServiceInfo info = new NsdServiceInfo();
        // For example, SERVICE_NAME "cam" and UNIQUE_ID "a1" join around the connector.
        // SOnNetDevice later splits the name at the first connector back into "cam" and "a1".
        info.setServiceName(serviceData.serviceData.get(SOnNetConsts.SERVICE_NAME)
                + SOnNetConsts.HOST_SERVICE_INFO_NAME_CONNECT + serviceData.serviceData.get(SOnNetConsts.UNIQUE_ID));
        // A type such as "_xonnet" becomes "_xonnet._tcp", the DNS-SD form for a TCP service.
        info.setServiceType(serviceData.serviceData.get(SOnNetConsts.SERVICE_TYPE) + "._tcp");
        info.setPort(registerPort);
        for (Map.Entry<String, String> entry : serviceData.serviceData.entrySet()) {
            // Entries with a null value are left out of the TXT record.
            if (entry.getValue() != null) info.setAttribute(entry.getKey(), entry.getValue());
        }
        // The register port is also written into the TXT record, next to the port the service is
        // announced at.
        info.setAttribute(SOnNetConsts.REGISTER_PORT, String.valueOf(registerPort));
        registrationListener = new NsdManager.RegistrationListener() {
            @Override
            public void onServiceRegistered(NsdServiceInfo serviceInfo) {
                Log.d(TAG, "Service registered: " + serviceInfo.getServiceName());
            }

            @Override
            public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Log.e(TAG, "Service registration failed: " + errorCode);
            }

            @Override
            public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
                Log.d(TAG, "Service unregistered.");
            }

            @Override
            public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Log.e(TAG, "Service unregistration failed: " + errorCode);
            }
        };
        // Registration with NSD is asynchronous. Its outcome is only logged by the listener above,
        // and startNetworkService does not wait for it.
        manager.registerService(info, NsdManager.PROTOCOL_DNS_SD, registrationListener);
    }

    public void stopNetworkService() {
        // The flag is cleared before the sockets close, so each loop sees it as false once its
        // accept fails.
        isRunningAsHost = false;
        registeredDevice = null;
        if (registrationListener != null) {
            manager.unregisterService(registrationListener);
            // Clearing the listener means a second stop skips the unregistration.
            registrationListener = null;
        }
        closeSockets();
    }

    private void closeSockets() {
        // Either socket may be null if start failed early or was never called.
        for (ServerSocket socket : new ServerSocket[]{registerSocket, serviceSocket}) {
            try {
                if (socket != null) socket.close();
            } catch (IOException e) {
                Log.e(TAG, "Failed to close a listening socket.");
            }
        }
    }

    /**
     * Sends the command to the registered client; onFail when there is none.
     */
    public void sendCmd(SOnNetCmd cmd, SOnNetCallback onOk, SOnNetCallback onFail) {
        // The field is read once into a local, so an unregistration on the listener thread cannot
        // null it between the check and the send.
        SOnNetDevice device = registeredDevice;
        if (device == null) {
            if (onFail != null) onFail.call();
            return;
        }
        AsyncJob.doInBackground(new BackgroundServerDataSendJob(device, this, cmd, onOk, onFail));
    }
}
