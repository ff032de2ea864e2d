/*
 * Drives a USB card-swipe reader through Android's USB host API and reports its events to a
 * caller's Handler. openDevice registers a receiver for attach, detach and permission broadcasts,
 * and it asks for permission on a matching device if one is present. A grant or an attach calls
 * setDevice, which claims the single interrupt endpoint and starts a reader thread running run().
 * That thread waits for 856-byte reports, flattens each one into a pipe-separated string through
 * toDataString, and posts the string to the Handler. The caller can hand that string back to
 * setCardData so the getters can read single fields. The sendCommand methods exchange hex-encoded
 * commands over control transfers on the same connection.
 */
package com.syvivia.mobile.android.libDynamag;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Handler;
import android.os.Message;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.util.EncodingUtils;

public class MagTeklibDynamag implements Runnable {

	public static final int STATUS_IDLE = 1;
	public static final int STATUS_PROCESSCARD = 2;

	/**
	 * Values for Message.what sent to the Handler. A DEVICE_STATUS_CONNECTED message carries one
	 * of the next three codes, boxed as an Integer, in Message.obj; a DEVICE_STATUS_DISCONNECTED
	 * message carries no obj.
	 */
	public static final int DEVICE_MESSAGE_CARDDATA_CHANGE = 3;
	public static final int DEVICE_STATUS_CONNECTED = 4;
	public static final int DEVICE_STATUS_DISCONNECTED = 5;

	public static final int DEVICE_STATUS_CONNECTED_SUCCESS = 0;
	public static final int DEVICE_STATUS_CONNECTED_FAIL = 1;
	public static final int DEVICE_STATUS_CONNECTED_PERMISSION_DENIED = 2;

	/**
	 * Field indexes into the '|'-split string built by toDataString, read through aryCardData.
	 * That string has 13 fields: indexes 0 to 9 as named here, 10 and 11 empty, and 12 always
	 * "0000".
	 */
	public static final int CARDDATA_MASKEDTRACKS = 0;
	public static final int CARDDATA_DEVICE_ENCRYPTION_STATUS = 1;
	public static final int CARDDATA_ENCRYPTED_TRACK1 = 2;
	public static final int CARDDATA_ENCRYPTED_TRACK2 = 3;
	public static final int CARDDATA_ENCRYPTED_TRACK3 = 4;
	public static final int CARDDATA_MAGNEPRINT_STATUS = 5;
	public static final int CARDDATA_ENCRYPTED_MAGNEPRINT = 6;
	public static final int CARDDATA_DEVICE_SERIAL_NUMBER = 7;
	public static final int CARDDATA_ENCRYPTED_SESSIONID = 8;
	public static final int CARDDATA_DEVICE_KSN = 9;
	public static final int CARDDATA_CRC = 10;
	/**
	 * A field count, not an index. Each getter below returns "" unless setCardData produced at
	 * least this many fields.
	 */
	public static final int CARDDATA_MIN_FIELDCOUNT = 11;
	private Context mContext;
	private Handler mHandler;
	private Thread mThread;
	/**
	 * Loop condition for run(). closeDevice and the detach branch clear it before interrupting the
	 * thread.
	 */
	private boolean mThreadRunning;
	private UsbManager mUsbManager;
	private UsbDevice mUsbDevice;
	private UsbInterface mInterface;
	private UsbEndpoint mEndpointIntr;
	private UsbDeviceConnection mConnection;
	/**
	 * Becomes true after the first successful setDevice. It makes openDevice return early, and it
	 * stops repeat grant or attach broadcasts from posting a second success message.
	 */
	private boolean isConnected = false;
	private static final String ACTION_USB_PERMISSION = "com.android.missilelauncher.USB_PERMISSION";
	/**
	 * A non-null value also marks the receiver as registered; closeDevice relies on this to
	 * unregister only once.
	 */
	private PendingIntent mPermissionIntent;

	public MagTeklibDynamag(Context context, Handler handler) {
		this.mContext = context;
		this.mHandler = handler;
	}

	/**
	 * Connection is asynchronous: this only registers for broadcasts and requests permission. The
	 * actual connect happens later in mUsbReceiver, and the Handler learns the outcome through a
	 * DEVICE_STATUS_CONNECTED message.
	 */
	public void openDevice() {
		if (isConnected == true)
			return;
		
		mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
		mUsbDevice = this.GetDevice();

		this.mPermissionIntent = PendingIntent.getBroadcast(this.mContext, 0,
				new Intent(ACTION_USB_PERMISSION), 0);

		IntentFilter filter = new IntentFilter();
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		filter.addAction(ACTION_USB_PERMISSION);

		mContext.registerReceiver(this.mUsbReceiver, filter);

		// If no matching reader is plugged in yet, no request is made, and the connection waits
		// for an ATTACHED broadcast.
		if (mUsbDevice != null) {
			mUsbManager.requestPermission(mUsbDevice, this.mPermissionIntent);
		}
	}
	
	public boolean isDeviceConnected() {
		return isConnected;
	}
	
	/**
	 * Stops the reader thread before releasing the interface and closing the connection, so run()
	 * is told to stop before the connection it uses is torn down. It can be called when not open:
	 * each step is guarded by its own null check.
	 */
	public void closeDevice() {
		if (mPermissionIntent != null) {
			mContext.unregisterReceiver(mUsbReceiver);
			mPermissionIntent = null;
		}
		
		if (mUsbDevice != null) {
			mThreadRunning = false;
			if (mThread != null) {
				// The field is cleared before the interrupt. The interrupt cuts short the 100 ms
				// sleep in run(), so the loop sees mThreadRunning as false sooner.
				Thread tempTd = mThread;
				mThread = null;
				tempTd.interrupt();
			}
			
			if (mConnection != null) {
				if (mInterface != null) {
					mConnection.releaseInterface(mInterface);
					mInterface = null;
				}
				mConnection.close();
				mUsbDevice = null;
				mConnection = null;
			}
		}
		isConnected = false;
	}

	/**
	 * Accepts only a device with exactly one interface holding exactly one interrupt endpoint. It
	 * opens and claims that interface with force set to true, then starts the reader thread. If a
	 * connection is already held, it opens nothing new and returns true, so a repeated grant or
	 * attach does not start a second thread. Any exception yields false.
	 */
	private boolean setDevice(UsbDevice device) {
		boolean ret = false;
		try {
			if (device.getInterfaceCount() != 1) {
				return false;
			}

			UsbInterface intf = device.getInterface(0);
			mInterface = intf;

			if (intf.getEndpointCount() != 1) {
				return false;
			}

			UsbEndpoint ep = intf.getEndpoint(0);
			if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_INT) {
				return false;
			}

			mEndpointIntr = ep;

			if (device != null) {
				UsbDeviceConnection connection = null;
				if (mConnection == null) {
					connection = mUsbManager.openDevice(device);
					if (connection != null
							&& connection.claimInterface(intf, true)) {
						mConnection = connection;
						mUsbDevice = device;

						mThread = new Thread(this);
						mThreadRunning = true;
						mThread.start();
					} else {
						// The connection is closed here when the claim fails, so it is not left
						// open.
						if (connection != null)
							connection.close();
						mConnection = null;
					}
				}
			}
			ret = mConnection != null;
		} catch (Exception e) {
			ret = false;
		}
		return ret;
	}

	/**
	 * Handles three broadcasts, each filtered to vendor ID 0x801 with product ID 0x11 or 0x13. A
	 * permission result connects or reports denial. An attach calls setDevice directly. A detach
	 * runs the same teardown as closeDevice, but the receiver stays registered so a later attach
	 * can reconnect.
	 */
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (ACTION_USB_PERMISSION.equals(action)) {
				// This locks the receiver object itself, not the outer class, so it does not
				// serialise with sendCommand.
				synchronized (this) {
					UsbDevice device = intent
							.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (device.getVendorId() == 0x801
							&& (device.getProductId() == 0x00011 || device
									.getProductId() == 0x00013)) {
						if (intent.getBooleanExtra(
								UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
							if (device != null) {
								if (setDevice(device)) {
									// Success is posted only on the transition to connected. A
									// failure is posted every time.
									if (isConnected == false) {
										Message msg = new Message();
										msg.what = DEVICE_STATUS_CONNECTED;
										msg.obj =DEVICE_STATUS_CONNECTED_SUCCESS;
										mHandler.sendMessage(msg);
									}
									isConnected = true;
								} else {
									Message msg = new Message();
									msg.what = DEVICE_STATUS_CONNECTED;
									msg.obj = DEVICE_STATUS_CONNECTED_FAIL;
									mHandler.sendMessage(msg);
								}
							}
						} else {
							Message msg = new Message();
							msg.what = DEVICE_STATUS_CONNECTED;
							msg.obj = DEVICE_STATUS_CONNECTED_PERMISSION_DENIED;
							mHandler.sendMessage(msg);
						}
					}
				}
			} else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				UsbDevice device = intent
						.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if (device.getVendorId() == 0x801
						&& (device.getProductId() == 0x00011 || device
								.getProductId() == 0x00013)) {
					if (device != null) {
						if (setDevice(device)) {
							if (isConnected == false) {
								Message msg = new Message();
								msg.what = DEVICE_STATUS_CONNECTED;
								msg.obj = DEVICE_STATUS_CONNECTED_SUCCESS;
								mHandler.sendMessage(msg);
							}
							isConnected = true;
						} else {
							Message msg = new Message();
							msg.what = DEVICE_STATUS_CONNECTED;
							msg.obj = DEVICE_STATUS_CONNECTED_FAIL;
							mHandler.sendMessage(msg);
						}
					}
				}
			} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				UsbDevice device = intent
						.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if (device.getVendorId() == 0x801
						&& (device.getProductId() == 0x00011 || device
								.getProductId() == 0x00013)) {
					// Only acts when a reader is currently held; otherwise the detach is ignored
					// and no message is sent.
					if (mUsbDevice != null) {
						mThreadRunning = false;
						if (mThread != null) {
							Thread tempTd = mThread;
							mThread = null;
							tempTd.interrupt();
						}
						if (mConnection != null) {
							if (mInterface != null) {
								mConnection.releaseInterface(mInterface);
								mInterface = null;
							}
							mConnection.close();
							mUsbDevice = null;
							mConnection = null;
						}
						Message msg = new Message();
						msg.what = DEVICE_STATUS_DISCONNECTED;
						mHandler.sendMessage(msg);
						isConnected = false;
					}
				}

			}
		}
	};

	/**
	 * Returns the first listed device that passes IsDeviceAttached, or null. run() also calls it
	 * after each report to detect that the reader has gone.
	 */
	private UsbDevice GetDevice() {
		UsbDevice ret = null;
		UsbDevice temp = null;
		HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

		while (deviceIterator.hasNext()) {
			temp = deviceIterator.next();
			if (IsDeviceAttached(temp)) {
				ret = temp;
				break;
			}
		}
		return ret;
	}

	private boolean IsDeviceAttached(UsbDevice device) {
		if (device.getVendorId() == 0x801
				&& (device.getProductId() == 0x00011 || device.getProductId() == 0x00013)) {
			return true;
		}
		return false;
	}

	/**
	 * Each byte becomes two lowercase hex digits. Adding 0x100 forces a three-digit result whose
	 * first digit is dropped, which keeps the leading zero. For example, byte 0x0A gives 10 + 256
	 * = 266, then "10a", then "0a". It stops at the smaller of length and b.length.
	 */
	private String getHexString(byte[] b, int length) {
		String result = "";
		for (int i = 0; i < length && i < b.length; i++) {
			result += Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
		}
		return result;
	}

	/**
	 * Always returns a new 256-byte array. The requested range is copied to its start only when it
	 * lies inside the source and len is at most 256; otherwise all zeros are returned. Callers
	 * pass the same len to getHexString, so only the copied bytes are printed.
	 */
	private byte[] getSubArray(byte[] bytearray, int offset, int len) {
		byte[] temp = new byte[256];
		Arrays.fill(temp, (byte) 0);
		if (offset >= 0 && len >= 0 && len <= temp.length
				&& bytearray.length >= offset + len) {
			System.arraycopy(bytearray, offset, temp, 0, len);
		}
		return temp;
	}

	String m_strCardData;
	String m_strMaskedTracks;
	String[] aryCardData = new String[0];
	String[] aryMaskedTracks = new String[0];
	String mStrMaskedTrack1;
	String mStrMaskedTrack2;
	String mStrMaskedTrack3;
	String mStrEncryptedTrack1;
	String mStrEncryptedTrack2;
	String mStrEncryptedTrack3;
	String mDeviceSerial;
	String mEncryptedStatus;
	String mKSN;
	String mMagnePrint;
	String mMagnePrintStatus;
	String mSessionID;
	/**
	 * Slices fixed offsets of one report. Masked tracks are 112-byte ASCII blocks at 508, 620 and
	 * 732. Encrypted tracks start at 7, 119 and 231, with their lengths in bytes 3, 4 and 5. The
	 * four-byte MagnePrint status is at 344, its length is at 348 and its data at 349. The serial
	 * is 16 ASCII bytes at 477, the session ID 8 bytes at 844 and the KSN 10 bytes at 495.
	 */
	private void toDataString(byte[] bytearray) {
		m_strCardData = "";
		String strMaskedTrack1 = "";
		String strMaskedTrack2 = "";
		String strMaskedTrack3 = "";
		String strEncryptedTrack1 = "";
		String strEncryptedTrack2 = "";
		String strEncryptedTrack3 = "";
		String strEncryptedStatus = "";
		String strMagnePrintStatus = "";
		String strMagnePrint = "";
		String strDeviceSerial = "";
		String strSessionID = "";
		String strKSN = "";

		strMaskedTrack1 = EncodingUtils.getAsciiString(bytearray, 508, 112)
				.trim();
		strMaskedTrack2 = EncodingUtils.getAsciiString(bytearray, 620, 112)
				.trim();
		strMaskedTrack3 = EncodingUtils.getAsciiString(bytearray, 732, 112)
				.trim();
		// Byte 494 is printed before byte 493, so the two status bytes appear in reverse of their
		// buffer order.
		strEncryptedStatus = getHexString(getSubArray(bytearray, 494, 1), 1)
				+ getHexString(getSubArray(bytearray, 493, 1), 1);
		strEncryptedTrack1 = getHexString(getSubArray(bytearray, 7, bytearray[3]), bytearray[3]).toUpperCase();
		strEncryptedTrack2 = getHexString(getSubArray(bytearray, 119, bytearray[4]), bytearray[4]).toUpperCase();
		strEncryptedTrack3 = getHexString(getSubArray(bytearray, 231, bytearray[5]), bytearray[5]).toUpperCase();
		strMagnePrintStatus = getHexString(getSubArray(bytearray, 344, 4),4);
		strMagnePrint = getHexString(getSubArray(bytearray, 349, bytearray[348]),bytearray[348]).trim().toUpperCase();
		strDeviceSerial = EncodingUtils.getAsciiString(bytearray, 477, 16).trim();
		strSessionID = getHexString(getSubArray(bytearray, 844, 8), 8).toUpperCase();
		strKSN = getHexString(getSubArray(bytearray, 495, 10), 10).toUpperCase();

		// Tracks 1 and 2 are joined without a separator, and track 3 is prefixed with '+'.
		// setCardData later splits this first field on '?', and getTrack3Masked finds the piece
		// that starts with '+'.
		m_strCardData = strMaskedTrack1 + strMaskedTrack2 + "+"
				+ strMaskedTrack3 + "|" + strEncryptedStatus + "|"
				+ strEncryptedTrack1 + "|" + strEncryptedTrack2 + "|"
				+ strEncryptedTrack3 + "|" + strMagnePrintStatus + "|"
				+ strMagnePrint + "|" + strDeviceSerial + "|" + strSessionID + "|"
				+ strKSN + "|" + "|" + "|" + "0000";
	}

	/**
	 * Reader thread body: one UsbRequest is queued repeatedly on the interrupt endpoint.
	 * requestWait blocks until a request completes. Any result other than this request, such as
	 * null, ends the loop, and so does the reader vanishing from the device list.
	 */
	public void run() {
		int capacity = 1024;
		ByteBuffer buffer = ByteBuffer.allocate(capacity);
		UsbRequest request = new UsbRequest();
		final int ioLen = 856;

		request.initialize(mConnection, mEndpointIntr);
		
		while (mThreadRunning) {
			request.queue(buffer, ioLen);

			if (mConnection == null)
				continue;

			if (mConnection.requestWait() == request) {
				UsbDevice device = this.GetDevice();
				if (device == null) {
					request.cancel();
					request.close();
					request = null;
					break;
				}

				// flip sets position 0 and the limit to the bytes received, so bytearray is sized
				// to the actual report.
				buffer.flip();
				byte[] bytearray = new byte[buffer.remaining()];

				// Only handle reports whose masked track 1 starts with '%'
				if (buffer.get(508) != 0x25) {
					continue;
				}
				buffer.get(bytearray);

				toDataString(bytearray);

				// closeDevice may have run during parsing. In that case the parsed data stays in
				// m_strCardData but no message is posted.
				if (mConnection == null)
					continue;
				
				Message msg = new Message();
				msg.what = DEVICE_MESSAGE_CARDDATA_CHANGE;
				msg.obj = m_strCardData;
				mHandler.sendMessage(msg);
				
				// Resets position and limit so the next queue can fill the full buffer again.
				buffer.clear();
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			} else {
				break;
			}
		}
		if (request != null)
			request.close();
	}
	
	// Inserts the payload length byte after the command byte
	private byte[] hexStringToByteArray(String s) {
		int len = 0;
		String strTempCommand = s.substring(0,2);
		// The inserted length counts the bytes after the command byte, padded to two hex digits.
		// For example, "0100" is 2 bytes, giving a length of 1 and the string "010100", which
		// packs to bytes 01 01 00.
		String strTempLen = String.format("%2s", Integer.toHexString((s.length()/2) - 1)).replace(' ', '0');
		s = strTempCommand + strTempLen + s.substring(2);
		len = s.length();
		// The packet is always 48 bytes, zero-filled past the command. The whole buffer is sent,
		// and the reply is read back into it.
		byte[] data = new byte[48];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character
					.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

	/**
	 * Same packing as hexStringToByteArray, but the caller's string must already include the
	 * length byte after the command byte.
	 */
	private byte[] hexStringToByteArrayWithLength(String s) {
		int len = 0;
		len = s.length();
		byte[] data = new byte[48];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character
					.digit(s.charAt(i + 1), 16));
		}
		return data;
	}
	
	/**
	 * Hex string in, reply bytes out, serialised on this object. The string must be non-empty and
	 * of even length. The buffer is written with class request 0x09, then read back with request
	 * 0x01, both with value 0x300 and index 0. Byte 1 of the reply is its payload length: 0
	 * returns only byte 0, and n returns bytes 0 to n+1 (n = 3 gives 5 bytes). Any failure returns
	 * the single byte 0xFF. With no connection, the result is null.
	 */
	public byte[] sendCommand(CharSequence cscmd) {
		synchronized (this) {
			byte[] response = null;
			try {
				String cmd = cscmd.toString();
				if ((cmd.length() % 2 != 0) || cmd.length() == 0) {
					throw new Exception();
				}
				byte[] buffer = hexStringToByteArray(cmd);
				if (mConnection != null) {
					int byteSend = 0;

					byteSend = mConnection.controlTransfer(
							UsbConstants.USB_TYPE_CLASS | 0x01, 0x09, 0x300, 0, buffer, buffer.length, 0);
					if (byteSend < 0) {
						throw new Exception();
					}
					
					byteSend = mConnection.controlTransfer(
							UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_CLASS | 0x01, 0x01, 0x300, 0, buffer, buffer.length, 0);
					if (byteSend < 0) {
						throw new Exception();
					}
					
					if (buffer[1] == 0) {
						response = new byte[1];
						response[0] = buffer[0];
					} else {
						response = new byte[buffer[1] + 2];
						System.arraycopy(buffer, 0, response, 0, response.length);
					}
				}
			} catch (Exception e) {
				response = new byte[1];
				response[0] = (byte) 0xFF;
			}
			return response;
		}
	}
	
	/**
	 * Identical exchange to sendCommand, except that the input is packed as given, with no length
	 * byte inserted.
	 */
	public byte[] sendCommandWithLength(CharSequence cscmd) {
		synchronized (this) {
			byte[] response = null;
			try {
				String cmd = cscmd.toString();
				if ((cmd.length() % 2 != 0) || cmd.length() == 0) {
					throw new Exception();
				}
				byte[] buffer = hexStringToByteArrayWithLength(cmd);
				if (mConnection != null) {
					int byteSend = 0;

					byteSend = mConnection.controlTransfer(
							UsbConstants.USB_TYPE_CLASS | 0x01, 0x09, 0x300, 0, buffer, buffer.length, 0);
					if (byteSend < 0) {
						throw new Exception();
					}
					
					byteSend = mConnection.controlTransfer(
							UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_CLASS | 0x01, 0x01, 0x300, 0, buffer, buffer.length, 0);
					if (byteSend < 0) {
						throw new Exception();
					}
					
					if (buffer[1] == 0) {
						response = new byte[1];
						response[0] = buffer[0];
					} else {
						response = new byte[buffer[1] + 2];
						System.arraycopy(buffer, 0, response, 0, response.length);
					}
				}
			} catch (Exception e) {
				response = new byte[1];
				response[0] = (byte) 0xFF;
			}
			return response;
		}
	}

	/**
	 * Set by the reader thread on each accepted report, or by setCardData. The field getters do
	 * not read this value directly.
	 */
	public String getCardData() {
		return m_strCardData;
	}
	
	/**
	 * After this, every getter returns "" until setCardData is called again.
	 */
	public void clearCardData() {
		m_strCardData = "";
		m_strMaskedTracks = "";
		aryCardData = new String[0];
		aryMaskedTracks = new String[0];
	}

	/**
	 * The field getters read only aryCardData, which setCardData fills. A freshly swiped report is
	 * not visible to them until the caller passes its string back in.
	 */
	public String getEncryptionStatus() {
		String strResult = "";
		if (aryCardData.length >= CARDDATA_MIN_FIELDCOUNT) {
			 strResult = aryCardData[CARDDATA_DEVICE_ENCRYPTION_STATUS];
		}	
		return strResult;
	}
	public String getTrack1() {
		String strResult = "";
		if (aryCardData.length >= CARDDATA_MIN_FIELDCOUNT) {
			 strResult = aryCardData[CARDDATA_ENCRYPTED_TRACK1];
		}
		return strResult;
	}
	
	public String getTrack2() {
		String strResult = "";
		if (aryCardData.length >= CARDDATA_MIN_FIELDCOUNT) {
			 strResult = aryCardData[CARDDATA_ENCRYPTED_TRACK2];
		}	
		return strResult;
	}
	public String getTrack3() {
		String strResult = "";
		if (aryCardData.length >= CARDDATA_MIN_FIELDCOUNT) {
			 strResult = aryCardData[CARDDATA_ENCRYPTED_TRACK3];
		}	
		return strResult;
	}
	
	/**
	 * Searches the '?'-split masked tracks for the first piece that starts with '%'. The '?'
	 * separators are not part of the split pieces.
	 */
	public String getTrack1Masked() {
		String strResult = "";
		String strTemp = "";
		for (int i = 0; i < aryMaskedTracks.length; i++) {
			strTemp = aryMaskedTracks[i];
			if (strTemp.startsWith("%")) {
				strResult = strTemp;
				break;
			}
		}
		return strResult;
	}

	/**
	 * Returns the first masked piece that starts with ';', or "" if none does.
	 */
	public String getTrack2Masked() {
		String strResult = "";
		String strTemp = "";
		for (int i = 0; i < aryMaskedTracks.length; i++) {
			strTemp = aryMaskedTracks[i];
			if (strTemp.startsWith(";")) {
				strResult = strTemp;
				break;
			}
		}
		return strResult;
	}
	
	/**
	 * The leading '+' added by toDataString is stripped from the result.
	 */
	public String getTrack3Masked() {
		String strResult = "";
		String strTemp = "";
		for (int i = 0; i < aryMaskedTracks.length; i++) {
			strTemp = aryMaskedTracks[i];
			if (strTemp.startsWith("+")) {
				strResult = strTemp.substring(1);
				break;
			}
		}
		return strResult;
	}
	
	public String getMaskedTracks() {
		String strResult = "";
		if (aryCardData.length >= CARDDATA_MIN_FIELDCOUNT) {
			 strResult = aryCardData[CARDDATA_MASKEDTRACKS];
		}
		return strResult;
	}
		
	public String getMagnePrint() {
		String strResult = "";
		if (aryCardData.length >= CARDDATA_MIN_FIELDCOUNT) {
			 strResult = aryCardData[CARDDATA_ENCRYPTED_MAGNEPRINT];
		}
		return strResult;
	}
	
	public String getMagnePrintStatus() {
		String strResult = "";
		if (aryCardData.length >= CARDDATA_MIN_FIELDCOUNT) {
			 strResult = aryCardData[CARDDATA_MAGNEPRINT_STATUS];
		}
		return strResult;
	}
	
	public String getKSN() {
		String strResult = "";
		if (aryCardData.length >= CARDDATA_MIN_FIELDCOUNT) {
			 strResult = aryCardData[CARDDATA_DEVICE_KSN];
		}
		return strResult;
	}
	
	public String getDeviceSerial() {
		String strResult = "";
		if (aryCardData.length >= CARDDATA_MIN_FIELDCOUNT) {
			 strResult = aryCardData[CARDDATA_DEVICE_SERIAL_NUMBER];
		}
		return strResult;
	}
	
	public String getSessionID() {
		String strResult = "";
		if (aryCardData.length >= CARDDATA_MIN_FIELDCOUNT) {
			 strResult = aryCardData[CARDDATA_ENCRYPTED_SESSIONID];
		}
		return strResult;
	}
	
	/**
	 * A null or empty input is ignored and earlier data is kept. The input is split on a literal
	 * '|', escaped because split takes a regex. If there are fewer than 11 fields, the string and
	 * the field array are still replaced but the masked-track pieces keep their old values. An
	 * empty masked field also leaves them as they were.
	 */
	public void setCardData(String lpCardData) {
		if (lpCardData != null && lpCardData.length() > 0) {
			m_strCardData = lpCardData;
			aryCardData = m_strCardData.split("\\|");
			if (aryCardData.length >= CARDDATA_MIN_FIELDCOUNT) {
				m_strMaskedTracks = aryCardData[CARDDATA_MASKEDTRACKS];
				if (m_strMaskedTracks.length() > 0)
				{
					aryMaskedTracks = m_strMaskedTracks.split("\\?");
				}
			}
		}
	}
}
