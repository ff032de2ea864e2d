package com.syvivia.mobile.android.libDynamag;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MagTeklibDynamagTest {

	private static final String MASKED_TRACKS = "%B4111111111111111^DOE/JOHN^2512?"
			+ ";4111111111111111=2512?+;0123456789?";

	private final MagTeklibDynamag reader = new MagTeklibDynamag(
			RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));

	@Test
	public void parsesCardDataIntoItsFields() {
		String cardData = MASKED_TRACKS + "|0100|A1B2|C3D4|E5F6|00010203|ABCDEF"
				+ "|B123456789ABCDE|0102030405060708|9011880B123456000001|||0000";
		reader.setCardData(cardData);

		assertEquals(MASKED_TRACKS, reader.getMaskedTracks());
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

		reader.clearCardData();
		assertEquals("", reader.getCardData());
	}

	@Test
	public void cardDataWithTooFewFieldsGivesEmptyFields() {
		reader.setCardData(MASKED_TRACKS + "|0100|A1B2");

		assertEquals("", reader.getMaskedTracks());
		assertEquals("", reader.getEncryptionStatus());
		assertEquals("", reader.getKSN());
	}
}
