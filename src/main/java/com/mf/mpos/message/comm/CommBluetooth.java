/*
 * Implements IComm over a Bluetooth RFCOMM socket. connect looks up the device from the address's
 * "mac" entry and picks a socket type, tries it first, and then tries the others until one
 * connects or MessageComm.iscancel is set. A successful connectsocket starts a ConnectedThread
 * that queues incoming bytes, so available, clear and recv delegate to it and need a prior
 * successful connect; send writes straight to the socket. init registers a BluetoothReceiver whose
 * isACL_DISCONNECTED flag, together with mSocket, decides isConnected.
 */
package com.mf.mpos.message.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mf.mpos.message.MessageComm;
import com.mf.mpos.pub.ModelConnectInfo;
import com.mf.mpos.util.Misc;
import com.newwmlab.bluetoothconn.BluetoothConnSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;

public class CommBluetooth implements IComm {
	String TAG = "CommBlue";
	private String serror;
	private static final UUID CUSTOM_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");		//SPP
	private static final UUID BT_UUID_SECURE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	private BluetoothSocket mSocket = null;
	Context mActivity;
	/**
	 * Time in ms of the last connect attempt or disconnect, used by connect to space attempts
	 * apart.
	 */
	long stick = 0;
	/**
	 * Socket kind: 0 is an insecure service-record socket, 1 a secure service-record socket, and 2
	 * a socket made by reflection; after a fallback it holds the kind that connected.
	 */
	int type = 0;
	ConnectedThread thrrecv = null;
	boolean isACL_DISCONNECTED;
	/**
	 * Loop flag for ConnectedThread.run, set by its start and cleared by its stop.
	 */
	boolean isrecv;
	boolean bfinddevice =false;
	BluetoothDevice mCurrentDevice;
	public int available() {
		return thrrecv.available();
	}		

	public void clear() {
		thrrecv.clear();
	}			

	public boolean connect(String address) {
		// When the last attempt or disconnect was under 2000 ms ago, it sleeps a full 2000 ms, not
		// the remainder; for example, 500 ms since stick still waits 2 s. A zero or negative
		// difference skips the wait.
		if(System.currentTimeMillis()-stick<2000&&System.currentTimeMillis()-stick>0)
		{
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}
		disconnect();
		
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (!mBluetoothAdapter.isEnabled())
			mBluetoothAdapter.enable();
		Map map = ModelConnectInfo.connectparse(address);
		mCurrentDevice = mBluetoothAdapter.getRemoteDevice(map.get("mac").toString());	//获取蓝牙设备
		boolean ret = false;
		// BluetoothConnSettings choices take precedence. Only when neither applies does the
		// address's "type" entry pick the socket, defaulting to 0.
		if(BluetoothConnSettings.useReflectionSocket())
		{
			type =2;
		}
		else
		if(BluetoothConnSettings.useSecureSocket())
		{
			type =1;
		}
		else
		{
			type =0;
			if(map.containsKey("type"))
			{
				type = Integer.parseInt((String) map.get("type"));;
			}
		}
		ret = connectsocket(type);
		if(ret  == false)
		{
			int i;
			Log.w(TAG,"connect test MessageComm.iscancel="+MessageComm.iscancel);
			// fall back to the other socket types
			for(i=0;i<=2&&MessageComm.iscancel==false;i++)
			{
				if(i!=type)
				{
					// For example, when type 1 fails, this tries 0 and then 2. If every attempt
					// fails, type keeps the first choice.
					ret = connectsocket(i);
					if(ret == true)
					{
						type = i;
						break;
					}
				}
			}
		}
		
		
		return ret;
	}
	boolean connectsocket(int ntype)
	{
		Log.w(TAG,"connectsocket "+ntype);
		boolean bret = false;
		try {
			BluetoothSocket tmp = null;
			if(ntype == 2)
			{
				tmp = null;
				try { 
					// hidden API, RFCOMM channel 6
	                Method m = mCurrentDevice.getClass().getMethod("createInsecureRfcommSocket", new Class[] {int.class}); 
	                tmp = (BluetoothSocket) m.invoke(mCurrentDevice, new Object[] { Integer.valueOf(6) }); 
	                Log.i(TAG, ntype+" createInsecureRfcommSocket");
	            } catch (SecurityException e) { 
	                e.printStackTrace(); 
	            } catch (NoSuchMethodException e) { 
	                e.printStackTrace(); 
	            } catch (IllegalArgumentException e) { 
	                e.printStackTrace(); 
	            } catch (IllegalAccessException e) { 
	                e.printStackTrace(); 
	            } catch (InvocationTargetException e) {
	                e.printStackTrace();             
	            }
			}
			else if(ntype == 1)
			{
				tmp = mCurrentDevice.createRfcommSocketToServiceRecord(CUSTOM_UUID);
				Log.i(TAG, ntype+" createRfcommSocketToServiceRecord");
			}
			else
			{
				tmp = mCurrentDevice.createInsecureRfcommSocketToServiceRecord(CUSTOM_UUID);
				Log.i(TAG, ntype+" createInsecureRfcommSocketToServiceRecord");
			}
			
            Log.i(TAG, "[SocketThread] Constructure: Get a BluetoothSocket for a connection, create Rfcomm");
            // mSocket now holds the new socket; if creation threw, it is null instead.
            mSocket = tmp;
            tmp = null;
        } catch (Exception e) {
            Log.e(TAG, "create() failed", e);
            mSocket = null;
        }
		try {
			if(mSocket != null)
			{
				// Discovery is cancelled first because an ongoing discovery slows a socket
				// connect.
				BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
				BluetoothConnSettings.beforeConnect();
				mSocket.connect();
				Log.d(TAG, ntype + " connected " + mCurrentDevice.getAddress() + " " + mCurrentDevice.getName() );
				// Clears the disconnect flag and stamps the time, replaces any previous reader,
				// starts a new one, and waits 1 s before reporting success.
				isACL_DISCONNECTED = false;
				stick = System.currentTimeMillis();
				if(thrrecv!=null)
				{
					thrrecv.stop();
					thrrecv = null;
				}
				thrrecv = new ConnectedThread(CommBluetooth.this,mSocket);
				thrrecv.start();
				Misc.Sleep(1000);
				bret = true;
				Log.w(TAG,"connectsocket "+ntype+" "+bret);
				return bret;
			}
		} catch (IOException e) {
			
			// A failed connect closes and drops the socket, so isConnected returns false and the
			// next socket type can be tried.
			try {
				mSocket.close();
				mSocket = null;
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
			if(e.getMessage().startsWith("Service discovery") || e.getMessage().startsWith("Host is down"))
			{
				Log.e(TAG, e.toString());
			}
			Log.e(TAG, "Bluetooth connected " + mCurrentDevice.getName() + " Failed." + e.getMessage());
		}
		// Failures also refresh stick, so a connect call within 2 s of this attempt waits first.
		stick = System.currentTimeMillis();
		Log.w(TAG,"connectsocket "+ntype+" "+bret);
		return bret;
	}

	/**
	 * Only unregisters the receiver, posted to the main thread; the socket is left as it is.
	 */
	public void destory() {
		if(mActivity!=null)
		{
			new Handler(Looper.getMainLooper()).post(new Runnable(){
				public void run() {
					try{
						mActivity.unregisterReceiver(bluetoothReceiver);
			        }
					catch(Exception e){
						e.printStackTrace();
					}
				}
			});
		}
	}

	public void disconnect() {
		// Nothing happens when no socket exists, and stick is then not refreshed. Otherwise the
		// streams are closed, then the socket, and the reader thread is stopped last.
		if (mSocket!=null)
		{
			try {
				InputStream tmpIn = mSocket	.getInputStream();
				OutputStream tmpOut = mSocket.getOutputStream();

				if (tmpIn != null) {
					tmpIn.close();
					Log.w(TAG, "[disconnectSocket] Close the input stream");
				}
				if (tmpOut != null) {
					tmpOut.close();
					Log.w(TAG, "[disconnectSocket] Close the output stream");
				}
				
				if (mSocket != null) {
					mSocket.close();
					Log.w(TAG, "[disconnectSocket] Close bluetooth socket " + mSocket.toString() 
							+ " ; device name is " + mSocket.getRemoteDevice().getName());
				}
				mSocket = null;
				if(thrrecv!=null)
				{
					thrrecv.stop();
					thrrecv = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			stick = System.currentTimeMillis();
		}
	}

	public void init(Context context) {
		try{
			// Any context will do; the receiver is (re)registered on the main thread.
			mActivity = context;
			if(mActivity!=null)
				new Handler(Looper.getMainLooper()).post(new Runnable(){
					public void run() {
						if(bluetoothReceiver!=null)
						{
							try{
								mActivity.unregisterReceiver(bluetoothReceiver);
					        }
							catch(Exception e){
								e.printStackTrace();
							}
						}
						
						try{
							bluetoothReceiver= new BluetoothReceiver(CommBluetooth.this);
							IntentFilter ifilter = new IntentFilter();
							ifilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
							ifilter.addAction(BluetoothDevice.ACTION_FOUND);
							mActivity.registerReceiver(bluetoothReceiver, ifilter);
				        }
						catch(Exception e){
							e.printStackTrace();
						}
					}
				});
		}
		catch(Exception e)
		{
			
		}
	}

	/**
	 * True only when a socket exists and no ACL disconnect has been seen since the last successful
	 * connect. That flag is set by the receiver or by a failed read in the reader thread.
	 */
	public boolean isConnected() {
		if(mSocket==null)
			return false;
		if(isACL_DISCONNECTED== true)
			return false;
		return true;
	}

	public int recv(byte[] buf, int offset, int len) {
		return thrrecv.read(buf, offset, len);
	}

	/**
	 * Writes synchronously and returns len on success or 0 on IOException; no partial count is
	 * reported.
	 */
	public int send(byte[] data, int offset, int len) {
		int ret = len;
		try {
			OutputStream tmpOut;
			tmpOut = mSocket.getOutputStream();
			tmpOut.write(data, offset, len);
		} catch (IOException e) {
			ret =0;
			e.printStackTrace();
		}
		
		return ret;
	}

	BluetoothReceiver bluetoothReceiver;
	
}
