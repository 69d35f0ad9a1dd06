/*
 * Sends one command to a remote device over a new TCP connection in a background job, holding a
 * partial wake lock meanwhile. doOnBackground connects, writes the chunks from the command's
 * genData until it returns null, and reports the running byte count through the client's data
 * callback. It then fires onSuccess when the total equals cmdLen, and onFailure when it differs or
 * an exception is thrown, but only while the weakly held client is still reachable.
 */
package biz.garrivia.sonnet;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import biz.garrivia.sonnet.callbacks.SOnNetCallback;

import com.arasthel.asyncjob.AsyncJob;

import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;

public class BackgroundClientCmdSendJob implements AsyncJob.OnBackgroundJob
{
	private SOnNetCmd cmd;
	/**
	 * Held weakly so a pending job does not keep the client alive; each callback checks get()
	 * before firing.
	 */
	private WeakReference<SOnNetClient> clientRef;
	private SOnNetDevice device;
	private PowerManager.WakeLock wakeLock;
	private SOnNetCallback onSuccess;
	private SOnNetCallback onFailure;

	public BackgroundClientCmdSendJob(SOnNetDevice initDevice, final SOnNetClient client, final SOnNetCmd cmd, final SOnNetCallback onSuccess, final SOnNetCallback onFailure) 
	{
		this.clientRef = new WeakReference<SOnNetClient>(client);
		this.cmd = cmd;
		this.device = initDevice;
		this.onSuccess = onSuccess;
		this.onFailure = onFailure;

		PowerManager pm = (PowerManager)client.dataReceiver.context.getSystemService(Context.POWER_SERVICE);
		this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
	}

	@Override
	public void doOnBackground() 
	{
		this.wakeLock.acquire();
		Log.d("SOnNetClient", "\nAttempting to send data to a device.");

		SOnNetClient client = clientRef.get();

		Socket dataSocket = new Socket();
		try
		{
			dataSocket.connect(new InetSocketAddress(this.device.ipAddress, this.device.servicePort));
			dataSocket.setKeepAlive(true);
			dataSocket.setSoTimeout(30*1000);

			Log.d("SOnNetClient", "Connected, transferring data...");

			OutputStream os = dataSocket.getOutputStream();
			int sum = 0;
			byte[] sndData = this.cmd.genData();
			// genData yields successive chunks and then null; sum is cumulative, e.g. chunks of
			// 1024 and 300 bytes report 1024 then 1324 to onDataSending.
			while (sndData != null)
			{
				sum += sndData.length;
				os.write(sndData);
				client.dataReceiver.dataCallback.onDataSending(sum);
				sndData = this.cmd.genData();
			}

			os.flush();
			os.close();

			// Re-read the weak reference, since the client may have been collected while data was
			// being written.
			client = clientRef.get();
			// A shortfall, e.g. 1324 bytes written for a cmdLen of 2048, takes the failure path
			// even though no exception was thrown.
			if (sum == this.cmd.cmdLen)
			{
				Log.d("SOnNetClient", "Successfully sent data.");
				if (client != null && this.onSuccess != null)
				{
					this.onSuccess.call();
				}
			}
			else
			{
				// something was wrong
				Log.d("SOnNetClient", "An error occurred while sending data to a device.");
				if (client != null && this.onFailure != null)
				{
					this.onFailure.call();
				}
			}
		}
		catch (Exception ex)
		{
			Log.d("SOnNetClient", "An error occurred while sending data to a device.");
			client = clientRef.get();
			if (client != null && this.onFailure != null)
			{
				this.onFailure.call();
			}
			ex.printStackTrace();
		}
		finally
		{
			try
			{
				dataSocket.close();
			}
			catch (Exception ex)
			{
				Log.e("SOnNetClient", "Failed to close data socket.");
			}

			// Released after the close attempt so the device stays awake until cleanup ends.
			this.wakeLock.release();
		}
	}
}
