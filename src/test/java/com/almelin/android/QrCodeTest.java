/*
 * Robolectric tests for QrUtils: the size and content of images made from text and maps, null for
 * empty, null or overlong text, and an in-shop code that depends on login state. hasBlack scans
 * every pixel until it finds pure black.
 */
package com.almelin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.almelin.android.field.AccountField;
import com.almelin.android.utils.QrUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** QR codes. */
@RunWith(RobolectricTestRunner.class)
public class QrCodeTest {

	@Test
	public void textAndMapGiveAQrBitmapAndEmptyTextNone() {
		// The image always takes the fixed QR_WIDTH by QR_HEIGHT size, whatever the text length.
		Bitmap bitmap = QrUtils.createImage("http://www.film-share.example/");
		assertEquals(QrUtils.QR_WIDTH, bitmap.getWidth());
		assertEquals(QrUtils.QR_HEIGHT, bitmap.getHeight());
		// a QR code has dark modules in its top-left finder pattern and a light quiet zone
		assertEquals(Color.WHITE, bitmap.getPixel(0, 0));
		assertTrue(hasBlack(bitmap));

		Map<String, String> map = new HashMap<String, String>();
		map.put("QD", "1");
		map.put("MD", "2");
		map.put("CT", "3");
		// Each entry becomes its key followed by its value, and the entries are joined by
		// underscores in the order QD, MD, CT.
		assertEquals("QD1_MD2_CT3", QrUtils.createStre(map));
		assertEquals(QrUtils.QR_WIDTH, QrUtils.createImage(map).getWidth());

		// text too long for any QR code gives no image, not the last one made
		assertNull(QrUtils.createImage(new String(new char[8000]).replace('\0', '9')));
		assertNull(QrUtils.createImage(""));
		assertNull(QrUtils.createImage((String) null));
	}

	@Test
	public void inShopCodeNeedsALoggedInAccount() {
		// With no one logged in the code is the empty string.
		SinhaApplication.sharedPrefManager.Logout();
		assertEquals("", QrUtils.createInshopCallbackCode());

		SinhaApplication.sharedPrefManager.setLogin(true, "13800138000");
		SinhaApplication.sharedPrefManager.setAccountConfig(new AccountField());
		String code = QrUtils.createInshopCallbackCode();
		// Once logged in the code is 03, then the phone digits, then five more digits, as in
		// 0313800138000 followed by 5 digits.
		assertTrue(code, code.matches("0313800138000\\d{5}"));
	}

	/**
	 * Returns at the first black pixel; a bitmap with none is read in full, width times height
	 * pixels.
	 */
	private static boolean hasBlack(Bitmap bitmap) {
		for (int y = 0; y < bitmap.getHeight(); y++) {
			for (int x = 0; x < bitmap.getWidth(); x++) {
				if (bitmap.getPixel(x, y) == Color.BLACK) {
					return true;
				}
			}
		}
		return false;
	}
}
