// The library's example: a caller's part, run by Robolectric with the stand-in card reader of stubs/.
// Run it with: mvn -q test -Dtest=ReadCardExample
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cardreader.CardReaderStandIn;

import com.syvivia.mobile.android.libDynamag.MagTeklibDynamag;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ReadCardExample {

	/**
	 * Set in openDevice's Handler and read by the card-data branch below.
	 */
	private MagTeklibDynamag reader;
	/**
	 * connected and cardRead are written by the Handler during idle() on the test thread and
	 * polled by runMainLooperUntil.
	 */
	private boolean connected;
	private boolean cardRead;

	@Test
	public void readCard() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		reader = new MagTeklibDynamag(context, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == MagTeklibDynamag.DEVICE_STATUS_CONNECTED) {
					// obj carries a boxed status code, so the int constant is boxed for equals.
					connected = msg.obj.equals(MagTeklibDynamag.DEVICE_STATUS_CONNECTED_SUCCESS);
					System.out.println(connected ? "Reader connected" : "Reader not connected: " + msg.obj);
				} else if (msg.what == MagTeklibDynamag.DEVICE_MESSAGE_CARDDATA_CHANGE) {
					// The getters read fields split from this string at '|', so it is stored
					// before they are called.
					reader.setCardData((String) msg.obj);
					System.out.println("Masked tracks:     " + reader.getMaskedTracks());
					System.out.println("Track 1 (masked):  " + reader.getTrack1Masked());
					System.out.println("Track 2 (masked):  " + reader.getTrack2Masked());
					System.out.println("Track 1 encrypted: " + reader.getTrack1());
					System.out.println("Track 2 encrypted: " + reader.getTrack2());
					System.out.println("Encryption status: " + reader.getEncryptionStatus());
					System.out.println("MagnePrint status: " + reader.getMagnePrintStatus());
					System.out.println("MagnePrint:        " + reader.getMagnePrint());
					System.out.println("Device serial:     " + reader.getDeviceSerial());
					System.out.println("Session ID:        " + reader.getSessionID());
					System.out.println("KSN:               " + reader.getKSN());
					// Set last, so the wait below ends only after every field is printed.
					cardRead = true;
				}
			}
		});

		// The device is listed before openDevice, whose permission request answerPermission then
		// answers through its PendingIntent.
		UsbDevice device = CardReaderStandIn.reader();
		CardReaderStandIn.plug(context, device);
		reader.openDevice();
		CardReaderStandIn.answerPermission(context, device, true);
		runMainLooperUntil(() -> connected);

		// swipe retries for up to five seconds until the library's reading thread takes the
		// report; the arguments follow report's parameter order.
		CardReaderStandIn.swipe(context, CardReaderStandIn.report("%B4111111111111111^DOE/JOHN^2512?",
				";4111111111111111=2512?", "", new byte[] { 0x3A, 0x7F, 0x21, 0x05 }, new byte[] { 0x5C, 0x19 },
				new byte[0], new byte[] { 0, 0, 0, 1 }, new byte[] { 0x11, 0x22, 0x33 }, "B0123456789ABCD",
				new byte[] { 0, 0 }, new byte[] { (byte) 0x90, 0x11, (byte) 0x88, 0, 0, 0, 0, 0, 0, 1 },
				new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }));
		// Waits for the card-data message, which the reading thread posts later.
		runMainLooperUntil(() -> cardRead);

		reader.closeDevice();
		// After closeDevice this prints false.
		System.out.println("Reader closed, connected: " + reader.isDeviceConnected());
	}

	/** Delivers the Handler's messages until the condition holds, a few seconds at most. */
	private static void runMainLooperUntil(BooleanSupplier condition) throws InterruptedException {
		// The condition is checked before the deadline, so a condition that already holds returns
		// at once; each pass drains queued messages, then sleeps 10 ms so the reading thread can
		// post.
		for (long deadline = System.currentTimeMillis() + 5000; !condition.getAsBoolean()
				&& System.currentTimeMillis() < deadline; Thread.sleep(10)) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
