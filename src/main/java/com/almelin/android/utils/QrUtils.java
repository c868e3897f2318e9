/*
 * Builds QR code bitmaps and the strings put into them. createStre packs shop fields into a code
 * string, and createImage encodes text as a black-and-white bitmap of QR_WIDTH×QR_HEIGHT, 250×250
 * by default. createInshopCallbackCode makes the logged-in user's in-shop code.
 */
package com.almelin.android.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.almelin.android.SinhaApplication;

import java.util.Hashtable;
import java.util.Map;

public class QrUtils {
	
	/** 支付请求 **/
	public final static String ACTION_EXCHANGE_GOODS = "02";
	/** 商家扫用户二维码回调 **/
	public final static String ACTION_INSHOP_CALLBACK = "03";
	/** 订单详情 **/
	public final static String ACTION_ORDER_DETAIL = "04";
	public static int QR_WIDTH = 250;
	public static int QR_HEIGHT = 250;
	private static int[] pixels;
	private static Bitmap bitmap;
	
	/**
	 * Fields are appended in the order QD, MD, TP, CT, each prefixed by its key and skipped when
	 * absent; {QD:1, CT:9} gives "QD1_CT9", while {QD:1} alone leaves "QD1_".
	 */
	public static String createStre(Map<String, String> mapStr) {
		StringBuilder sb = new StringBuilder();
		String qd = mapStr.get("QD");
		String mdid = mapStr.get("MD");
		String ctid = mapStr.get("CT");
		String tpid = mapStr.get("TP");
		if (qd != null) {
			sb.append("QD" + qd + "_");
		}
		if (mdid != null) {
			sb.append("MD" + mdid + "_");
		}
		if (tpid != null) {
			sb.append("TP" + tpid + "_");
		}
		if (ctid != null) {
			sb.append("CT" + ctid);
		}
		return sb.toString();
	}
	
	public static Bitmap createImage(Map<String, String> mapStr) {
		return createImage(createStre(mapStr));
	}
	
	/**
	 * 生成二维码图
	 * @param qrstr 二维码内容
	 */
	public static Bitmap createImage(String qrstr) {
		QRCodeWriter writer = new QRCodeWriter();
		// Null or empty text returns null, so an empty map passed through createStre yields no
		// bitmap.
		if (qrstr == null || "".equals(qrstr) || qrstr.length() < 1) {
			return null;
		}
		try {
			// 把输入的文本转为二维码
			BitMatrix martix = writer.encode(qrstr, BarcodeFormat.QR_CODE, QrUtils.QR_WIDTH, QrUtils.QR_HEIGHT);
			// The matrix from this first encode, made without hints, is only printed; the drawn
			// image comes from the UTF-8 encode below.
			System.out.println("w:" + martix.getWidth() + "h:"
					+ martix.getHeight());
			
			Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
			hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
			BitMatrix bitMatrix = new QRCodeWriter().encode(qrstr,
					BarcodeFormat.QR_CODE, QrUtils.QR_WIDTH, QrUtils.QR_HEIGHT, hints);
			// pixels and bitmap are static fields replaced on each call, and each call returns a
			// newly created Bitmap.
			pixels = new int[QR_WIDTH * QR_HEIGHT];
			for ( int y = 0; y < QrUtils.QR_HEIGHT; y++ ) {
				for ( int x = 0; x < QrUtils.QR_WIDTH; x++ ) {
					if (bitMatrix.get(x, y)) {
						// The index is row-major: module (x, y) lands at y·QR_WIDTH + x.
						pixels[y * QR_WIDTH + x] = Color.BLACK;
					} else {
						pixels[y * QR_WIDTH + x] = Color.WHITE;
					}
				}
			}
			// 二维矩阵转为一维像素数组,也就是一直横着排了
			bitmap = Bitmap.createBitmap(QR_WIDTH, QR_HEIGHT, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, QR_WIDTH, 0, 0, QR_WIDTH,
					QR_HEIGHT);
		} catch (WriterException e) {
			e.printStackTrace();
			// Text that can't be encoded yields no image, not the last one made.
			return null;
		}
		return bitmap;
	}
	
	public static String createInshopCallbackCode() {
		String code = "";
		if (SinhaApplication.sharedPrefManager.getLogin()) {
			String time = System.currentTimeMillis() + "";
			// Only the last five characters are kept, and these come from the millisecond time, so
			// the code is '03' + mobile + five digits; a time ending in 98765 gives
			// '03<mobile>98765'.
			String str = "287364" + time;
			code = QrUtils.ACTION_INSHOP_CALLBACK+SinhaApplication.sharedPrefManager.getAccountMobile()
				+ str.substring(str.length() - 5);
		}
		// Returns an empty string when no user is logged in.
		return code;
	}
	
}
