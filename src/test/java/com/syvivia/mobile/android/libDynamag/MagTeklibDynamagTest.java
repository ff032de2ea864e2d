/*
 * Checks the reader library under Robolectric by driving USB events through CardReaderStandIn:
 * plugging and unplugging, the permission answer and swipe reports. The library answers through a
 * Handler on the main looper, and each message it posts is copied into a list. Tests take messages
 * from that list in the order they were posted. They also check the getters that read the card
 * data string. connect() must plug, open and answer permission in that order, because the
 * permission answer goes through the PendingIntent that openDevice's request left with the USB
 * manager.
 */
package com.syvivia.mobile.android.libDynamag;

import static com.syvivia.mobile.android.libDynamag.MagTeklibDynamag.DEVICE_MESSAGE_CARDDATA_CHANGE;
import static com.syvivia.mobile.android.libDynamag.MagTeklibDynamag.DEVICE_STATUS_CONNECTED;
import static com.syvivia.mobile.android.libDynamag.MagTeklibDynamag.DEVICE_STATUS_CONNECTED_FAIL;
import static com.syvivia.mobile.android.libDynamag.MagTeklibDynamag.DEVICE_STATUS_CONNECTED_PERMISSION_DENIED;
import static com.syvivia.mobile.android.libDynamag.MagTeklibDynamag.DEVICE_STATUS_CONNECTED_SUCCESS;
import static com.syvivia.mobile.android.libDynamag.MagTeklibDynamag.DEVICE_STATUS_DISCONNECTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cardreader.CardReaderStandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MagTeklibDynamagTest {

	/**
	 * Three masked tracks. Card data puts them before the first '|' and the remaining fields after
	 * it.
	 */
	private static final String MASKED_TRACKS = "%B4111111111111111^DOE/JOHN^2512?"
			+ ";4111111111111111=2512?+;0123456789?";

	private final Context context = RuntimeEnvironment.getApplication();
	private final UsbDevice device = CardReaderStandIn.reader();
	/**
	 * Holds messages in posting order. It is filled only while a test idles the main looper.
	 */
	private final List<Message> messages = new ArrayList<>();
	private final MagTeklibDynamag reader = new MagTeklibDynamag(context,
			new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					// The looper recycles msg after handleMessage returns, so a copy is kept.
					messages.add(Message.obtain(msg));
				}
			});

	/** Runs the main looper until a message arrives: the reading thread can be a second late. */
	private Message nextMessage() throws InterruptedException {
		// Idles the looper before checking the deadline, so a message already queued is still
		// taken after a slow start; fails only when the list is still empty after about five
		// seconds.
		for (long deadline = System.currentTimeMillis() + 5000; messages.isEmpty(); Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (messages.isEmpty() && System.currentTimeMillis() > deadline)
				fail("no message to the Handler");
		}
		return messages.remove(0);
	}

	private void assertNextMessage(int what, Object obj) throws InterruptedException {
		Message msg = nextMessage();
		assertEquals(what, msg.what);
		// An int obj is boxed to Integer, so this compares status codes by value; disconnection
		// carries null.
		assertEquals(obj, msg.obj);
	}

	/** Opens the attached reader and answers the permission request. */
	private void connect(boolean granted, int status) throws Exception {
		// The device must be listed before openDevice, and answerPermission needs the request
		// openDevice makes, so these calls cannot be reordered.
		CardReaderStandIn.plug(context, device);
		reader.openDevice();
		CardReaderStandIn.answerPermission(context, device, granted);
		assertNextMessage(DEVICE_STATUS_CONNECTED, status);
	}

	private void connect() throws Exception {
		connect(true, DEVICE_STATUS_CONNECTED_SUCCESS);
	}

	@Test
	public void connectsToAnAttachedReaderWhenPermissionIsGranted() throws Exception {
		connect();
		assertTrue(reader.isDeviceConnected());
	}

	@Test
	public void staysDisconnectedWhenPermissionIsDenied() throws Exception {
		// A denied answer yields the PERMISSION_DENIED status and leaves the reader closed.
		connect(false, DEVICE_STATUS_CONNECTED_PERMISSION_DENIED);
		assertFalse(reader.isDeviceConnected());
	}

	@Test
	public void failsToConnectWhenTheReaderCannotBeOpened() throws Exception {
		CardReaderStandIn.plug(context, device);
		reader.openDevice();
		// Unplugged between the request and the answer, so the USB manager refuses to open it even
		// though permission is granted.
		CardReaderStandIn.unplug(context, device);
		CardReaderStandIn.answerPermission(context, device, true);
		// The detach broadcast's message comes before the connect result.
		nextMessage(); // the unplugging
		assertNextMessage(DEVICE_STATUS_CONNECTED, DEVICE_STATUS_CONNECTED_FAIL);
		assertFalse(reader.isDeviceConnected());
	}

	@Test
	public void followsTheReaderBeingPluggedAndUnplugged() throws Exception {
		// Opened with nothing attached; later attach broadcasts alone connect the reader, with no
		// permission answer needed. The loop shows that reconnecting after a detach works.
		reader.openDevice();
		for (int i = 0; i < 2; i++) {
			CardReaderStandIn.plug(context, device);
			assertNextMessage(DEVICE_STATUS_CONNECTED, DEVICE_STATUS_CONNECTED_SUCCESS);
			assertTrue(reader.isDeviceConnected());
			CardReaderStandIn.unplug(context, device);
			assertNextMessage(DEVICE_STATUS_DISCONNECTED, null);
			assertFalse(reader.isDeviceConnected());
		}
		// A device with another vendor id produces no message and no connection.
		CardReaderStandIn.plug(context, CardReaderStandIn.otherDevice());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(messages.isEmpty());
		assertFalse(reader.isDeviceConnected());
	}

	@Test
	public void sendsASwipeAsCardData() throws Exception {
		connect();
		byte[] noTrack = {};
		// Only the second swipe's data is expected as the next message, so this report, whose byte
		// fields are all empty, posts nothing.
		CardReaderStandIn.swipe(context, CardReaderStandIn.report(";4111111111111111=2512?", "", "",
				noTrack, noTrack, noTrack, noTrack, noTrack, "", noTrack, noTrack, noTrack));
		CardReaderStandIn.swipe(context, CardReaderStandIn.report("%B4111111111111111^DOE/JOHN^2512?",
				";4111111111111111=2512?", "", new byte[] { (byte) 0xA1, (byte) 0xB2 }, new byte[] { 0x0C },
				noTrack, new byte[] { 0, 1, 2, 3 }, new byte[] { (byte) 0xAB, (byte) 0xCD }, "B123456789ABCDE",
				new byte[] { 1, 0 }, new byte[] { (byte) 0x90, 0x11, (byte) 0x88, 0x0B, 0x12, 0x34, 0x56, 0, 0, 1 },
				new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }));

		// Byte fields appear as hex in report order: {0xA1, 0xB2} gives A1B2, the empty third
		// track gives an empty field, {0, 1, 2, 3} gives 00010203, and encryption status {1, 0}
		// gives 0001.
		String cardData = "%B4111111111111111^DOE/JOHN^2512?;4111111111111111=2512?+|0001|A1B2|0C||00010203"
				+ "|ABCD|B123456789ABCDE|0102030405060708|9011880B123456000001|||0000";
		assertNextMessage(DEVICE_MESSAGE_CARDDATA_CHANGE, cardData);
		assertEquals(cardData, reader.getCardData());
	}

	@Test
	public void sendsCommandsAndReadsTheAnswers() throws Exception {
		// Before any connection there is no device to talk to, so sendCommand gives null.
		assertNull(reader.sendCommand("0005"));
		connect();
		// The answers show how hex is handled: "0005" gives {0, 1, 5}, "09" gives {9}, and
		// sendCommandWithLength returns the bytes as written. An odd-length or empty string gives
		// {0xFF}.
		assertArrayEquals(new byte[] { 0x00, 0x01, 0x05 }, reader.sendCommand("0005"));
		assertArrayEquals(new byte[] { 0x09 }, reader.sendCommand("09"));
		assertArrayEquals(new byte[] { 0x00, 0x02, 0x05, 0x06 }, reader.sendCommandWithLength("00020506"));
		assertArrayEquals(new byte[] { (byte) 0xFF }, reader.sendCommand("005"));
		assertArrayEquals(new byte[] { (byte) 0xFF }, reader.sendCommandWithLength(""));
	}

	@Test
	public void closesTheConnection() throws Exception {
		connect();
		reader.closeDevice();
		assertFalse(reader.isDeviceConnected());
		// Closing returns sendCommand to its unconnected null answer.
		assertNull(reader.sendCommand("0005"));
	}

	@Test
	public void parsesCardDataIntoItsFields() {
		// Fields are empty strings, not null, before any card data is set.
		assertEquals("", reader.getTrack1());
		assertEquals("", reader.getTrack1Masked());
		// The fields after the masked tracks follow the getter order below: encryption status,
		// three encrypted tracks, MagnePrint status, MagnePrint, serial, session id and KSN.
		String cardData = MASKED_TRACKS + "|0100|A1B2|C3D4|E5F6|00010203|ABCDEF"
				+ "|B123456789ABCDE|0102030405060708|9011880B123456000001|||0000";
		reader.setCardData(cardData);

		assertEquals(MASKED_TRACKS, reader.getMaskedTracks());
		// The track getters drop each track's closing '?'.
		assertEquals("%B4111111111111111^DOE/JOHN^2512", reader.getTrack1Masked());
		assertEquals(";4111111111111111=2512", reader.getTrack2Masked());
		assertEquals(";0123456789", reader.getTrack3Masked());
		assertEquals("0100", reader.getEncryptionStatus());
		assertEquals("A1B2", reader.getTrack1());
		assertEquals("C3D4", reader.getTrack2());
		assertEquals("E5F6", reader.getTrack3());
		assertEquals("00010203", reader.getMagnePrintStatus());
		assertEquals("ABCDEF", reader.getMagnePrint());
		assertEquals("B123456789ABCDE", reader.getDeviceSerial());
		assertEquals("0102030405060708", reader.getSessionID());
		assertEquals("9011880B123456000001", reader.getKSN());
		assertEquals(cardData, reader.getCardData());

		// Clearing resets every field to the empty string.
		reader.clearCardData();
		assertEquals("", reader.getCardData());
		assertEquals("", reader.getKSN());
		assertEquals("", reader.getTrack2Masked());
	}

	@Test
	public void cardDataWithTooFewFieldsGivesEmptyFields() {
		// With too few '|' fields, even the masked tracks present in the string come back empty.
		reader.setCardData(MASKED_TRACKS + "|0100|A1B2");

		assertEquals("", reader.getMaskedTracks());
		assertEquals("", reader.getEncryptionStatus());
		assertEquals("", reader.getKSN());
	}
}
