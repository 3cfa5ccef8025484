/*
 * Static helpers for dialogs, resources, toasts, unit conversion, byte and bit conversions, BLE
 * advertisement parsing and CRC. Several helpers read the static mContext, which is set only by
 * constructing a BltcUtil, so an instance must be created before getStringResource,
 * getIntegerResource, getColorResource, pxToDp, dpToPx, showToastMsg or getMonthString. Of these,
 * only getStringResource checks for a missing context; the rest dereference it directly. The
 * advertisement getters share a private parser that splits raw bytes into length/type/data
 * records, then each reads one byte from the 30-length record of type 0xFF.
 */
package tw.com.alvovik.light.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.widget.BltcDialogConfirm;

public class BltcUtil {
	private static Context mContext;
	/**
	 * Holds a single toast that is reused, so a new message replaces the text on screen instead of
	 * queuing another toast.
	 */
	private static Toast toast = null;

	public BltcUtil(Context context) {
		mContext = context;
	}

	/**
	 * The confirm button runs go and the cancel button runs noGo; either Runnable may be null, and
	 * the button then just closes without an action.
	 */
	public static void showOffLineWarning(Context context, String name,
			final Runnable go, final Runnable noGo) {
		BltcDialogConfirm dialog = new BltcDialogConfirm(context);
		dialog.setTitle(context.getString(R.string.target_offline_title));
		dialog.setMessage(String.format(
				context.getString(R.string.target_offline_message), name));
		dialog.setButtonName(context.getString(R.string.button_confirm),
				context.getString(R.string.button_cancel));
		dialog.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {

			@Override
			public void onPositiveButtonClick(View v) {
				if (go != null)
					go.run();

			}

			@Override
			public void onNegativeButtonClick(View v) {
				if (noGo != null)
					noGo.run();
			}
		});
		dialog.show();
	}

	public static void showGroupMemberOffLineWarning(Context context,
			String groupName, String memberName, final Runnable go,
			final Runnable noGo) {
		BltcDialogConfirm dialog = new BltcDialogConfirm(context);
		dialog.setTitle(context.getString(R.string.target_offline_title));
		dialog.setMessage(String.format(
				context.getString(R.string.target_offline_message), memberName));
		dialog.setButtonName(context.getString(R.string.button_confirm),
				context.getString(R.string.button_cancel));
		dialog.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {

			@Override
			public void onPositiveButtonClick(View v) {
				if (go != null)
					go.run();

			}

			@Override
			public void onNegativeButtonClick(View v) {
				if (noGo != null)
					noGo.run();
			}
		});
		dialog.show();
	}

	/**
	 * Returns a placeholder text instead of throwing when no context has been set.
	 */
	public static String getStringResource(int id) {

		String result = null;
		if (mContext == null)
			result = "GET EMPTY";
		else {
			result = mContext.getResources().getString(id);
			if (result == null) {
				result = "GET EMTPY";
			}
		}
		return result;
	}

	public static int getIntegerResource(int id) {
		return mContext.getResources().getInteger(id);
	}

	public static int getColorResource(int id) {
		return mContext.getResources().getColor(id);
	}

	/**
	 * Encodes each element as 1 or 0, separated by commas, for example {true,false,true} gives
	 * "1,0,1"; stringToBooleanArray reverses this.
	 */
	public static String booleanArrayToString(boolean[] array) {

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < array.length; i++) {
			if (array[i])
				sb.append("1");
			else
				sb.append("0");
			if (i < array.length - 1)
				sb.append(",");
		}
		return sb.toString();
	}

	/**
	 * Only the exact token "1" becomes true and anything else is false; an empty text splits into
	 * one empty token and so yields a one-element array holding false.
	 */
	public static boolean[] stringToBooleanArray(String text) {
		String[] array = text.split(",");
		boolean[] result = new boolean[array.length];
		for (int i = 0; i < array.length; i++) {
			if (array[i].equals("1"))
				result[i] = true;
			else
				result[i] = false;
		}
		return result;
	}

	/**
	 * Any length other than 4 returns 0. Byte 0 is the least significant, so {0x01,0x02,0x03,0x04}
	 * gives 0x04030201.
	 */
	public static int bytesToInt(byte[] bytes) {
		int addr = 0;

		if (bytes.length != 4) {
			return 0;
		}

		// little-endian
		addr = bytes[0] & 0xFF;
		addr |= ((bytes[1] << 8) & 0xFF00);
		addr |= ((bytes[2] << 16) & 0xFF0000);
		addr |= ((bytes[3] << 24) & 0xFF000000);

		return addr;
	}

	/**
	 * Produces the Arrays.toString form with brackets and spaces, for example "[1, 2, 3]".
	 */
	public static String intListToString(List<Integer> list) {
		if (list == null)
			return "";
		else
			return Arrays.toString(list.toArray(new Integer[list.size()]));
	}

	/**
	 * Parses a plain comma-separated text; tokens that Integer.parseInt rejects, such as ones with
	 * spaces or brackets, are silently dropped, so the result may be shorter than the token count.
	 */
	public static List<Integer> stringToIntList(String text) {
		String[] array = text.split(",");
		List<Integer> result = new ArrayList<Integer>();
		for (int i = 0; i < array.length; i++) {
			try {
				result.add(Integer.parseInt(array[i]));
			}
			catch (Exception e) {
			}
		}
		return result;
	}

	private final static char[] hexArray = "0123456789ABCDEF".toCharArray();

	/**
	 * For n bytes the output is 3n-1 characters, for example {0x0A,0xFF} with ':' gives "0A:FF";
	 * Math.max keeps the size at 0 for an empty array.
	 */
	public static String bytesToHex(byte[] bytes, char s) {
		// two hex digits per byte plus one separator between bytes
		char[] hexChars = new char[Math.max(0, bytes.length * 2 + (bytes.length - 1))];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 3] = hexArray[v >>> 4];
			hexChars[j * 3 + 1] = hexArray[v & 0x0F];
			if (j < bytes.length - 1) {
				hexChars[j * 3 + 2] = s;
			}
		}
		return new String(hexChars);
	}

	/**
	 * Returns a new array and leaves the input unchanged.
	 */
	public static byte[] byteArrayReverse(byte[] bytes) {
		byte[] result = new byte[bytes.length]; // reverse byte array

		for (int i = 0; i < bytes.length; i++) {
			result[bytes.length - 1 - i] = bytes[i];
		}
		return result;
	}

	/**
	 * Reads the bytes as big-endian, with the last byte least significant: {0x01,0x02} gives
	 * 0x0102 = 258.
	 */
	public static long bytesToLong(byte[] b) {

		long sum = 0;
		long factor = 1;

		for (int i = 0; i < b.length; i++) {
			sum += (b[(b.length - i - 1)] & 0xFFL) * factor;
			factor <<= 8;
		}
		return sum;
	}

	/**
	 * Ids start at 1 and are shifted down by offset before mapping to a bit; with position 10 and
	 * offset 1, bit 9 is set, which is bit 1 (0x02) of byte 1. Positions below 1 or below offset,
	 * and positions past the end of bitMap, are ignored without error.
	 */
	public static void setBitMap(byte[] bitMap, int position, int offset) {

		byte bitPosition = 0;
		int byteNo = 0;
		if (position < 1)
			return; // ids start from 1
		if (position < offset)
			return;
		position = position - offset;
		if (position < 0)
			return;

		byteNo = position / 8;
		bitPosition = (byte) (1 << (position % 8));

		if (byteNo < bitMap.length) {
			bitMap[byteNo] = (byte) (bitMap[byteNo] | bitPosition);
		}

		return;
	}

	/**
	 * Inverse of setBitMap: each set bit at index byteNo*8+bitNo is reported as that index plus
	 * offset, so bit 1 of byte 1 with offset 1 gives 10. Results come out in ascending order.
	 */
	public static ArrayList<Integer> bitMapToIntList(byte[] bitMap, int offset) {

		ArrayList<Integer> result = new ArrayList<Integer>();

		byte bitPosition = 0;
		int byteNo = 0;
		int value = 0;
		for (byteNo = 0; byteNo < bitMap.length; byteNo++) {
			for (int bitNo = 0; bitNo < 8; bitNo++) {
				bitPosition = (byte) (1 << bitNo);
				if ((bitPosition & bitMap[byteNo]) != 0) {
					value = byteNo * 8 + bitNo;
					result.add(value + offset);
				}
			}
		}
		return result;
	}

	public static String listToString(List<?> list) {
		StringBuilder builder = new StringBuilder();
		Object data;

		for (int i = 0; i < list.size(); i++) {
			data = list.get(i);
			if (i == 0)
				builder.append(data);
			else {
				builder.append(",");
				builder.append(data);
			}
		}
		return builder.toString();
	}

	public static boolean isExistInStringArray(String[] array, String value) {

		for (int i = 0; i < array.length; i++) {
			if (array[i].equals(value))
				return true;
		}
		return false;
	}

	/**
	 * Scales by the horizontal dpi over the 160 dpi baseline; with xdpi 320 the factor is 2, so
	 * 100 px gives 50 dp. dpToPx uses the same factor in the other direction.
	 */
	public static int pxToDp(int px) {

		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		float scale = dm.xdpi;
		return Math.round(px / (scale / 160));
	}

	public static int dpToPx(int dp) {
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		float scale = dm.xdpi;
		return Math.round(dp * (scale / 160));
	}

	public static void showToastMsg(String msg) {

		// reuse a single toast instance

		if (toast == null) {
			toast = Toast.makeText(mContext.getApplicationContext(), msg,
					Toast.LENGTH_LONG);
		} else {
			toast.setText(msg);
			toast.setDuration(Toast.LENGTH_LONG);
		}

		toast.show();

	}

	/**
	 * Removes colons and compares only the last 8 hex digits, ignoring case: "AA:BB:CC:DD:EE:FF"
	 * is reduced to "CCDDEEFF". Either argument being null gives false.
	 */
	public static boolean isMacMatch(String mac1, String mac2) {
		String buffer1;
		String buffer2;

		if ((mac1 == null) || (mac2 == null))
			return false;

		buffer1 = mac1.replace(":", "");
		buffer2 = mac2.replace(":", "");

		// compare only the last 8 hex digits
		int len1 = buffer1.length();
		if (len1 > 8) {
			buffer1 = buffer1.substring(len1 - 8, len1);
		}

		int len2 = buffer2.length();
		if (len2 > 8) {
			buffer2 = buffer2.substring(len2 - 8, len2);
		}

		return buffer1.equalsIgnoreCase(buffer2);
	}

	public static int getBooleanCount(boolean[] bool, boolean value) {

		int count = 0;
		for (int i = 0; i < bool.length; i++) {
			if (bool[i] == value)
				count++;
		}
		return count;
	}

	public static int spToPx(float spValue, Context context) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
				spValue, context.getResources().getDisplayMetrics());
	}

	/**
	 * One advertisement record: size is the length byte, which counts the type byte plus the data,
	 * so data holds size-1 bytes.
	 */
	private static class AdvData {
		int size;
		byte type;
		byte data[];
	}

	// splits advertisement data into [length][type][data...] records
	private static ArrayList<AdvData> advertiseDataToTypePacket(
			byte[] advertisementData) {
		int index = 0;
		ArrayList<AdvData> result = new ArrayList<AdvData>();

		while (index < advertisementData.length) {
			AdvData packet = new AdvData();

			// A zero length byte ends parsing, and no more records are read after it.
			if (advertisementData[index] == 0)
				break;

			packet.size = advertisementData[index++] & 0xFF;
			if (index >= advertisementData.length)
				break;

			packet.type = advertisementData[index++];
			packet.data = new byte[packet.size - 1];
			// If a record claims more bytes than remain, the missing tail of data stays zero.
			for (int i = 0; i < packet.data.length; i++) {
				if (index + i < advertisementData.length)
					packet.data[i] = advertisementData[index + i];
			}
			result.add(packet);

			index += packet.data.length;
			if (index >= advertisementData.length)
				break;
		}
		return result;
	}

	/**
	 * Takes the first record of type 0xFF with length 30, whose data is 29 bytes, and returns
	 * data[25]; it returns 0 when no such record exists.
	 */
	public static byte getOtaCodeFromAdvertise(byte[] advertiseData) {

		byte result = 0;
		ArrayList<AdvData> advDataList = advertiseDataToTypePacket(advertiseData);

		for (int i = 0; i < advDataList.size(); i++) {
			AdvData packet = advDataList.get(i);
			if ((packet.type == (byte) 0xff) && (packet.size == 30)) {
				result = packet.data[25];
				break;
			}
		}
		return result;

	}

	/**
	 * Uses the same record as getOtaCodeFromAdvertise but returns data[27].
	 */
	public static byte getChipTypeFromAdvertise(byte[] advertiseData) {

		byte result = 0;
		ArrayList<AdvData> advDataList = advertiseDataToTypePacket(advertiseData);

		for (int i = 0; i < advDataList.size(); i++) {
			AdvData packet = advDataList.get(i);
			if ((packet.type == (byte) 0xff) && (packet.size == 30)) {
				result = packet.data[27];
				break;
			}
		}
		return result;

	}

	/**
	 * Reads data[28] as an unsigned value and lets BltcLights map it; it returns UNKNOW when no
	 * matching record exists.
	 */
	public static BltcLight.SType getSTypeFromAdvertise(byte[] advertiseData) {

		BltcLight.SType result = BltcLight.SType.UNKNOW;
		ArrayList<AdvData> advDataList = advertiseDataToTypePacket(advertiseData);

		for (int i = 0; i < advDataList.size(); i++) {
			AdvData packet = advDataList.get(i);
			if ((packet.type == (byte) 0xff) && (packet.size == 30)) {
				int stype = packet.data[28] & 0xFF;
				result = BltcLights.getInstance().getStype(stype);
				break;
			}
		}
		return result;

	}

	/**
	 * The month index selects directly from the resource array, so it must fall within that
	 * array's range.
	 */
	public static String getMonthString(int month) {
		String[] months = mContext.getResources().getStringArray(
				R.array.array_month_simple);
		return months[month];
	}

	/**
	 * Reflected CRC-16 with polynomial 0xA001, initial value 0xFFFF and no final XOR (the Modbus
	 * variant); the result is always between 0 and 0xFFFF.
	 */
	public static int crc16(byte[] buf) {
		int poly = 0xA001;
		int reg = 0xFFFF;

		for (byte b : buf) {
			reg ^= b & 0xFF;

			for (int i = 0; i < 8; i++) {
				if ((reg & 0x01) == 0x01) {
					reg = (reg >> 1) ^ poly;
				} else {
					reg = (reg >> 1);
				}
			}
		}
		// The hex string in the log call is built on every call, whether or not anything is
		// logged.
		BltcDebug.DbgLog(
				"crc16",
				"buf=" + bytesToHex(buf, ',') + ",crc=0x"
						+ Integer.toHexString(reg).toUpperCase());
		return reg;
	}

	/**
	 * Writes each value in lowercase hex without padding, for example {10,255} gives "0xa,0xff".
	 */
	public static String intArrayToHexString(int[] intArray) {

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < intArray.length; i++) {
			sb.append("0x" + Integer.toHexString(intArray[i]));
			if (i != (intArray.length - 1)) {
				sb.append(",");
			}
		}

		return sb.toString();
	}

	public static int booleanToInt(boolean value) {

		if (value)
			return 1;
		else
			return 0;
	}

	/**
	 * Only 1 maps to true; 0, 2 and negative values all give false.
	 */
	public static boolean intToBoolean(int value) {
		if (value == 1)
			return true;
		else
			return false;
	}
}
