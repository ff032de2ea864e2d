// A stand-in for the USB magnetic-stripe card reader, a device, and for what Android does around it
// (the attach and detach broadcasts, the permission dialog's answer), built on Robolectric's USB shadows.
package cardreader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Named in robolectric.properties: the UsbManager that keeps the connection it opened and the permission request.
 * Like Android's, it opens no device that has been unplugged.
 */
@Implements(UsbManager.class)
public class CardReaderStandIn extends ShadowUsbManager {

	private static final int REPORT_LENGTH = 856;

	private UsbDeviceConnection connection;
	private PendingIntent permissionIntent;

	/** The reader: vendor 0x0801, product 0x0011, one HID interface with one interrupt IN endpoint. */
	public static UsbDevice reader() {
		return device("/dev/bus/usb/001/002", 0x0801, 0x0011);
	}

	/** Another vendor's device, built the same way. */
	public static UsbDevice otherDevice() {
		return device("/dev/bus/usb/001/003", 0x046d, 0x0011);
	}

	private static UsbDevice device(String name, int vendorId, int productId) {
		UsbInterface hid = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_HID, 0, 0);
		hid.setEndpoints(new Parcelable[] {
				new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1) });
		UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
		configuration.setInterfaces(new Parcelable[] { hid });
		return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "Stand-in", "Card reader", "1.0",
				new UsbConfiguration[] { configuration }, null, false, false, false, false, false)
				.build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return name;
					}
				});
	}

	private static CardReaderStandIn usbManager(Context context) {
		return Shadow.extract(context.getSystemService(UsbManager.class));
	}

	/** Plugs the device in: it joins the device list, and Android broadcasts that it is attached. */
	public static void plug(Context context, UsbDevice device) {
		usbManager(context).addOrUpdateUsbDevice(device, false);
		context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
				.putExtra(UsbManager.EXTRA_DEVICE, device));
	}

	/** Unplugs the device: it leaves the device list, and Android broadcasts that it is detached. */
	public static void unplug(Context context, UsbDevice device) {
		usbManager(context).removeUsbDevice(device);
		context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
				.putExtra(UsbManager.EXTRA_DEVICE, device));
	}

	/** The user's answer in Android's permission dialog, sent through the PendingIntent of the request. */
	public static void answerPermission(Context context, UsbDevice device, boolean granted) throws Exception {
		usbManager(context).permissionIntent.send(context, 0, new Intent()
				.putExtra(UsbManager.EXTRA_DEVICE, device)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
	}

	/** The reader sends one report on its interrupt endpoint, once the library reads it. */
	public static void swipe(Context context, byte[] report) throws InterruptedException {
		ShadowUsbDeviceConnection connection = Shadow.extract(usbManager(context).connection);
		for (long deadline = System.currentTimeMillis() + 5000;; Thread.sleep(10)) {
			try {
				connection.writeIncomingData(report);
				return;
			} catch (IllegalStateException notYetReading) {
				if (System.currentTimeMillis() > deadline)
					throw notYetReading;
			}
		}
	}

	/** A swipe report: masked tracks as ASCII, the rest as the reader lays it out. */
	public static byte[] report(String track1, String track2, String track3, byte[] encryptedTrack1,
			byte[] encryptedTrack2, byte[] encryptedTrack3, byte[] magnePrintStatus, byte[] magnePrint,
			String serial, byte[] encryptionStatus, byte[] ksn, byte[] sessionId) {
		byte[] report = new byte[REPORT_LENGTH];
		report[3] = (byte) encryptedTrack1.length;
		report[4] = (byte) encryptedTrack2.length;
		report[5] = (byte) encryptedTrack3.length;
		put(report, 7, encryptedTrack1);
		put(report, 119, encryptedTrack2);
		put(report, 231, encryptedTrack3);
		put(report, 344, magnePrintStatus);
		report[348] = (byte) magnePrint.length;
		put(report, 349, magnePrint);
		put(report, 477, serial.getBytes(StandardCharsets.US_ASCII));
		put(report, 493, encryptionStatus);
		put(report, 495, ksn);
		put(report, 508, track1.getBytes(StandardCharsets.US_ASCII));
		put(report, 620, track2.getBytes(StandardCharsets.US_ASCII));
		put(report, 732, track3.getBytes(StandardCharsets.US_ASCII));
		put(report, 844, sessionId);
		return report;
	}

	private static void put(byte[] report, int offset, byte[] field) {
		System.arraycopy(field, 0, report, offset, field.length);
	}

	@Override
	@Implementation
	protected UsbDeviceConnection openDevice(UsbDevice device) {
		connection = getDeviceList().containsValue(device) ? super.openDevice(device) : null;
		return connection;
	}

	@Implementation
	protected void requestPermission(UsbDevice device, PendingIntent intent) {
		permissionIntent = intent;
	}
}
