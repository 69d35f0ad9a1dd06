package biz.garrivia.sonnet;

import android.util.Log;

import biz.garrivia.sonnet.callbacks.SOnNetCallback;

import com.arasthel.asyncjob.AsyncJob;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Registers the client with a host, or unregisters it when it already has one.
 * The exchange on the host's register port, answered by SOnNetHost:
 * the client writes the request (REGISTER or UNREGISTER), its unique id, its address and the port
 * it listens on for data; the host answers whether it accepts and, to a registration, its unique
 * id, its command port and its register port.
 */
public class BackgroundClientRegistrationJob implements AsyncJob.OnBackgroundJob {
    static final String REGISTER = "REGISTER";
    static final String UNREGISTER = "UNREGISTER";
    static final int TIMEOUT = 5 * 1000;

    public static SOnNetCallback onRegistered;
    public static SOnNetCallback onRegistrationFail;

    private final SOnNetClient client;
    private final InetSocketAddress host;

    public BackgroundClientRegistrationJob(SOnNetClient client, InetSocketAddress host) {
        this.client = client;
        this.host = host;
    }

    @Override
    public void doOnBackground() {
        if (client.registeredHost != null) {
            unregister();
            return;
        }
        SOnNetCallback registered = onRegistered;
        SOnNetCallback failed = onRegistrationFail;
        client.obtainServicePortLock();
        try (Socket socket = connect(REGISTER)) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            if (!in.readBoolean()) {
                throw new IOException("Registration refused by " + host);
            }
            SOnNetDevice hostDevice = new SOnNetDevice();
            hostDevice.ipAddress = host.getAddress().getHostAddress();
            hostDevice.uniqueId = in.readUTF();
            hostDevice.servicePort = in.readInt();
            hostDevice.registerPort = in.readInt();
            client.registeredHost = hostDevice;
            client.thisDevice.isRegistered = 1;
            client.startListeningForData();
            Log.d(SOnNetClient.TAG, "Registered with " + host);
            if (registered != null) registered.call();
        } catch (IOException e) {
            Log.e(SOnNetClient.TAG, "Failed to register with " + host + ": " + e);
            client.closeDataSocket();
            if (failed != null) failed.call();
        }
    }

    /**
     * The client leaves the host whether or not the host still answers; the callbacks that
     * unregisterClient set tell which it was.
     */
    private void unregister() {
        SOnNetCallback unregistered = onRegistered;
        SOnNetCallback failed = onRegistrationFail;
        boolean answered = false;
        try (Socket socket = connect(UNREGISTER)) {
            new DataInputStream(socket.getInputStream()).readBoolean();
            answered = true;
        } catch (IOException e) {
            Log.e(SOnNetClient.TAG, "Failed to unregister from " + host + ": " + e);
        } finally {
            client.registeredHost = null;
            client.thisDevice.isRegistered = 0;
            client.closeDataSocket();
        }
        SOnNetCallback done = answered ? unregistered : failed;
        if (done != null) done.call();
    }

    private Socket connect(String request) throws IOException {
        Socket socket = new Socket();
        try {
            socket.connect(host, TIMEOUT);
            socket.setSoTimeout(TIMEOUT);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeUTF(request);
            out.writeUTF(client.thisDevice.uniqueId);
            out.writeUTF(client.thisDevice.ipAddress);
            out.writeInt(client.thisDevice.servicePort);
            out.flush();
            return socket;
        } catch (IOException e) {
            socket.close();
            throw e;
        }
    }
}
