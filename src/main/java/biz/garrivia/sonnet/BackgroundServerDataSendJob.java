/*
 * Sends one command from the host to a device over a new TCP connection in a background job,
 * holding a partial wake lock throughout. The command's genData chunks are written until it
 * returns null, and the cumulative byte count is passed to the host's onDataSending. onSuccess
 * runs when that count equals cmdLen, and onFailure when it differs or any exception is thrown.
 * The host is held strongly, so callbacks fire without a reachability check.
 */
package biz.garrivia.sonnet;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import biz.garrivia.sonnet.callbacks.SOnNetCallback;

import com.arasthel.asyncjob.AsyncJob;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class BackgroundServerDataSendJob implements AsyncJob.OnBackgroundJob
{
	private SOnNetHost host;
	private SOnNetCmd cmd;
	private SOnNetDevice device;
	private PowerManager.WakeLock wakeLock;
	private SOnNetCallback onSuccess;
	private SOnNetCallback onFailure;

	public BackgroundServerDataSendJob(SOnNetDevice initDevice, final SOnNetHost host, final SOnNetCmd cmd, final SOnNetCallback onSuccess, final SOnNetCallback onFailure) 
	{
		this.cmd = cmd;
		this.device = initDevice;
		this.host = host;
		this.onSuccess = onSuccess;
		this.onFailure = onFailure;

		PowerManager pm = (PowerManager)host.dataReceiver.context.getSystemService(Context.POWER_SERVICE);
		this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
	}

	@Override
	public void doOnBackground() 
	{
		this.wakeLock.acquire();
		Log.d("SOnNetHost", "\nAttempting to send data to a device.");
		
		Socket dataSocket = new Socket();
		try
		{
			dataSocket.connect(new InetSocketAddress(this.device.ipAddress, this.device.servicePort));
			dataSocket.setKeepAlive(true);
			// A 5 second read timeout; only writes follow on this socket.
			dataSocket.setSoTimeout(5000);

			OutputStream os = dataSocket.getOutputStream();
			int sum = 0;
			byte[] sndData = this.cmd.genData();
			while (sndData != null)
			{
				sum += sndData.length;
				os.write(sndData);
				this.host.dataReceiver.dataCallback.onDataSending(sum);
				sndData = this.cmd.genData();
			}
			
			os.flush();
			os.close();

			// E.g. chunks of 1024 and 476 bytes give a sum of 1500, which succeeds only if cmdLen
			// is 1500.
			if (sum == this.cmd.cmdLen)
			{
				Log.d("SOnNetClient", "Successfully sent data.");
				if (this.onSuccess != null)
				{
					this.onSuccess.call();
				}
			}
			else
			{
				// something was wrong
				Log.d("SOnNetClient", "An error occurred while sending data to a device.");
				if (this.onFailure != null)
				{
					this.onFailure.call();
				}
			}
		}
		catch (Exception ex)
		{
			Log.d("SOnNetHost", "An error occurred while sending data to a device.");
			// This path also covers connect errors, such as an unreachable device address, before
			// any byte is sent.
			if (this.onFailure != null)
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
				Log.e("SOnNetHost", "Failed to close data socket.");
			}

			// Released last, after the close attempt, whether sending succeeded or not.
			this.wakeLock.release();
		}
	}
}
