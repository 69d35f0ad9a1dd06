/*
 * Receives one incoming command on an already accepted socket in a background job, holding a
 * partial wake lock meanwhile. Chunks read into a buffer sized from the socket's receive buffer go
 * to the command's fillData with the target file path, and progress goes to the client's data
 * callback. A separate thread logs throughput while the socket is open. The loop also stops on an
 * idle timeout, a cleared client reference or the client's forceCmdStop flag. The finally block
 * closes the socket and, while the client is reachable, reports either the filled command or a
 * fresh unknown-type one.
 */
package biz.garrivia.sonnet;

import android.content.Context;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.arasthel.asyncjob.AsyncJob;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.Socket;

public class BackgroundClientDataJob implements AsyncJob.OnBackgroundJob 
{
	/**
	 * Lower bound for the receive buffer and the read array; larger system defaults are kept as
	 * they are.
	 */
	private static final int SOCEKT_BUFFER_MIN = 64*1024;
	private SOnNetCmd cmd = new SOnNetCmd(SOnNetCmd.CMD_TYPE_UNKNOW);
	private WeakReference<SOnNetClient> clientRef;
	private String filePath;
	private Socket clientSocket;
	private PowerManager.WakeLock wakeLock;
	/**
	 * Running byte count, written by the reading loop and sampled by the monitor thread.
	 */
	private int totalLen = 0;

	public BackgroundClientDataJob(SOnNetClient client, Socket socket, String filePath) 
	{
		this.clientRef = new WeakReference<SOnNetClient>(client);
		this.clientSocket = socket;
		this.filePath = filePath;

		PowerManager pm = (PowerManager)client.dataReceiver.context.getSystemService(Context.POWER_SERVICE);
		this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
	}

	@Override
	public void doOnBackground() 
	{
		this.wakeLock.acquire();
		boolean success = false;
		InputStream is = null;
		SOnNetClient client = clientRef.get();
		int soBufSize = SOCEKT_BUFFER_MIN;
		try
		{
			Log.v("SOnNetClient", "A device is sending data...");
			client.dataReceiver.dataCallback.onDataStart();

			// socketTimeOutInSecond is in seconds, e.g. 30 becomes 30000 ms, used both as the
			// socket read timeout and as the idle limit in the loop.
			int timeout = client.socketTimeOutInSecond*1000;

			this.clientSocket.setKeepAlive(true);
			this.clientSocket.setSoTimeout(timeout);

			// get the buffer size
			soBufSize = this.clientSocket.getReceiveBufferSize();
			// E.g. a default of 16384 bytes is raised to 65536, and the read array below is sized
			// to match.
			if (soBufSize < SOCEKT_BUFFER_MIN)
			{
				this.clientSocket.setReceiveBufferSize(SOCEKT_BUFFER_MIN);
				soBufSize = SOCEKT_BUFFER_MIN;
			}

			is = this.clientSocket.getInputStream();

			byte[] data = new byte[soBufSize];
			long start = System.currentTimeMillis();
			int len = 0;
			this.totalLen = 0;

			// monitor the speed
			new Thread(new Runnable()
			{
				@Override
				public void run() 
				{
					long lastTime = System.currentTimeMillis();
					long lastLen = 0;
					// The thread ends once the finally block closes the socket.
					while (!clientSocket.isClosed())
					{
						long curTime = System.currentTimeMillis();
						
						if (curTime != lastTime)
						{
							// Bytes since the last sample divided by elapsed milliseconds, e.g.
							// 65536 bytes over 1000 ms logs 65.54.
							Log.d("SOnNetClient", String.format("%.2f", (double)(totalLen-lastLen)/(curTime-lastTime))+"kbps, totalLen: "+totalLen);
						}
						
						lastTime = curTime;
						lastLen = totalLen;
						
						SystemClock.sleep(998);
					}
				}
			}).start();

			while (!success && len == 0) 
			{
				len = is.read(data);
				if (len > 0)
				{
					this.totalLen += len;
					client.dataReceiver.dataCallback.onDataReceiving(this.totalLen);

					// A true result from fillData ends the loop as a completed transfer.
					success = this.cmd.fillData(data, len, this.filePath);
					if (success)
					{
						break; // done
					}

					// The idle clock restarts only when bytes arrive, so the timeout measures
					// silence rather than total duration.
					start = System.currentTimeMillis();
				}
				else if (System.currentTimeMillis() - start > timeout)
				{
					// no data within the timeout
					break;
				}

				// check if it should finish
				client = clientRef.get();
				// Checked after every read, so a stop request or a collected client takes effect
				// between chunks.
				if (client == null || client.forceCmdStop)
				{
					break;
				}
				len = 0;
			}
			is.close();
			Log.d("SOnNetClient", "\nSuccessfully received data.\n");
		}
		catch (Exception ex)
		{
			Log.e("SOnNetClient", "An error occurred while trying to receive data.");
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
				Log.e("SOnNetClient", "Failed to close data socket.");
			}

			client = clientRef.get();
			if (client != null)
			{
				if (success)
				{
					client.dataReceiver.dataCallback.onDataReceived(this.cmd);
				}
				else
				{
					// On failure or stop, a fresh unknown-type command replaces any partially
					// filled one before it is reported.
					this.cmd = new SOnNetCmd(SOnNetCmd.CMD_TYPE_UNKNOW);
					client.dataReceiver.dataCallback.onDataReceived(this.cmd);
				}
			}

			this.wakeLock.release();
		}
	}
}
