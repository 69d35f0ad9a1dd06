/*
 * Receives one command from a connected peer on the host side in a background job under a partial
 * wake lock. Each chunk read into a 1024-byte buffer goes to the command's fillData with the file
 * path, and the running byte count goes to the host's data callback. Reading continues until
 * fillData signals completion or no data arrives for five seconds. onDataReceived fires only on
 * success, and the socket is closed and the wake lock released whatever the outcome.
 */
package biz.garrivia.sonnet;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import com.arasthel.asyncjob.AsyncJob;

import java.io.InputStream;
import java.net.Socket;

public class BackgroundServerDataJob implements AsyncJob.OnBackgroundJob 
{
	private SOnNetCmd cmd = new SOnNetCmd(SOnNetCmd.CMD_TYPE_UNKNOW);
	private String filePath;
	private Socket clientSocket;
	private SOnNetHost host;
	private PowerManager.WakeLock wakeLock;

	public BackgroundServerDataJob(SOnNetHost host, Socket socket, String filePath) 
	{
		this.clientSocket = socket;
		this.host = host;
		this.filePath = filePath;

		PowerManager pm = (PowerManager)host.dataReceiver.context.getSystemService(Context.POWER_SERVICE);
		this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
	}

	@Override
	public void doOnBackground() 
	{
		this.wakeLock.acquire();
		InputStream is = null;
		boolean success = false;

		try
		{
			Log.v("SOnNetHost", "A device is sending data...");
			this.host.dataReceiver.dataCallback.onDataStart();

			// The same 5000 ms serves as the socket read timeout and as the idle limit checked in
			// the loop.
			int timeout = 5 * 1000;
			this.clientSocket.setKeepAlive(true);
			this.clientSocket.setSoTimeout(timeout);
			is = this.clientSocket.getInputStream();

			byte[] data = new byte[1024];
			long start = System.currentTimeMillis();
			int len = 0;
			int dataLen = 0;
			while (!success) 
			{
				len = is.read(data);
				if (len > 0)
				{
					dataLen += len;
					this.host.dataReceiver.dataCallback.onDataReceiving(dataLen);

					success = this.cmd.fillData(data, len, this.filePath);
					if (success)
					{
						break; // done
					}

					// Resets the idle clock after each received chunk, so only a silent gap longer
					// than the timeout ends the loop.
					start = System.currentTimeMillis();
				}
				else if (System.currentTimeMillis() - start > timeout)
				{
					// no data within the timeout
					break;
				}
			}
			is.close();
			// A timeout or incomplete command skips onDataReceived entirely.
			if (success) 
			{
				this.host.dataReceiver.dataCallback.onDataReceived(this.cmd);
			}
			Log.d("SOnNetHost", "\nSuccessfully received data.\n");
		}
		catch (Exception ex)
		{
			Log.e("SOnNetHost", "An error occurred while trying to receive data.");
			ex.printStackTrace();
		}
		finally
		{
			try
			{
				this.clientSocket.close();
			}
			catch (Exception ex)
			{
				Log.e("SOnNetHost", "Failed to close data socket.");
			}

			this.wakeLock.release();
		}
	}
}
