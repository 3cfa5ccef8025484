/*
 * Converts the mesh's lights, groups, scenes and timers to and from a JSON setting document with
 * Gson, and converts the timer strings inside it to and from BltcAlarmInfo. parse turns a JSON
 * string into a Setting tree, and getSettingString builds a Setting from the current mesh and the
 * light, group and timer singletons and serializes it. A timer string has the form "<date> HH:MM".
 * The date is either "MM/DD" with a 1-based month or the decimal value of a weekday bitmask. All
 * members are static and keep no state between calls.
 */
package tw.com.alvovik.light.ShareSetting;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.model.BltcAlarmInfo;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcTimers;
import tw.com.alvovik.light.model.Mesh;
import tw.com.alvovik.light.util.BltcDebug;

public class ParserSettingData
{
	private static final String	TAG		= ParserSettingData.class.getSimpleName();

	
	public static class TimerData
	{
		public int id;
		/**
		 * These default to empty strings, so a TimerData built without them still has non-null
		 * text.
		 */
		public String start = "";
		public String end = "";
		public String name = "";
		public boolean enable;
		public boolean date;
		
		@Override
		public String toString()
		{
			String str = "id=" + id + ",name=" + name + ",start=" + start + ",end=" + end + ",enable=" + enable + ",date=" + date;
			return str;
		}
	}

	
	static public class Scene
	{
		public int id;
		public SceneData[] scene;
	}

	
	static public class SceneData
	{
		public int scene_id;
		public String name;
	}

	
	static public class Member
	{
		public int id;
	}

	
	static public class Group
	{
		public int id;
		public String name;
		public Member[] list;
	}

	
	static public class LightSetting
	{
		public int id;
		public int type;
		public String name;
		public String mac;
	}

	
	static public class Setting
	{
		public String name;
		public String pw;
		public LightSetting[] light;
		public Scene[] scene;
		public Timer[] timer;
		public Group[] group;
	}

	
	static public class Timer
	{
		public int id;
		/**
		 * This starts as an empty array, so addTimerData can append to a newly created Timer
		 * without a null check.
		 */
		public TimerData[] timer = new TimerData[0];
	}

	
	/**
	 * Returns null on any failure, including a document with no "light" array, because the length
	 * read below throws inside the try.
	 */
	public static Setting parse(String jsonStr)
	{
		// The pretty-printing Gson instance only affects the debug dump; it has no effect on
		// parsing.
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		
		Setting setting;
		try
		{
			setting = gson.fromJson(jsonStr, Setting.class);
			Log.d(TAG, "setting.lights.length=" + setting.light.length);
			BltcDebug.DbgLog(TAG, gson.toJson(setting));
		}
		catch (Exception e)
		{
			Log.d(TAG, "Exception at parse(jsonStr)\n" + e.toString());
			BltcDebug.DbgLog(TAG, "jsonStr=" + jsonStr);
			setting = null;
		}
		
		return setting;
	}

	
	public static String getSettingString()
	{
		Setting setting = new Setting();
		
		Mesh mMesh = TelinkLightApplication.getApp().getMesh();
		setting.name = mMesh.name;
		setting.pw = mMesh.password;
		setting.light = BltcLights.getInstance().convertToLightSettingArray();
		
		// Light scenes come first and group scenes follow them. For example, 3 light scenes and 2
		// group scenes fill indices 0–2 and 3–4.
		Scene[] sceneArrayLight = BltcLights.getInstance().convertToLightSceneArray();
		setting.group = BltcGroups.getInstance().convertToGroupSettingArray();
		Scene[] sceneArrayGroup = BltcGroups.getInstance().convertToGroupSceneSettingArray();
		
		Scene[] sceneArray = new Scene[sceneArrayLight.length + sceneArrayGroup.length];
		
		for (int i = 0; i < sceneArrayLight.length; i++)
		{
			sceneArray[i] = sceneArrayLight[i];
		}
		
		for (int i = 0; i < sceneArrayGroup.length; i++)
		{
			sceneArray[sceneArrayLight.length + i] = sceneArrayGroup[i];
		}
		
		setting.scene = sceneArray;
		setting.timer = BltcTimers.getInstance().convertToTimerSettingArray();
		
		// The indented JSON is only logged; the returned string uses a compact Gson instance.
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		BltcDebug.DbgLog(TAG, "getSettingString\n" + gson.toJson(setting));
		
		return new GsonBuilder().create().toJson(setting);
	}

	
	/**
	 * Replaces timer.timer with a copy one element longer that has data at the end. For example, 2
	 * existing entries give a length-3 array with data at index 2.
	 */
	public static void addTimerData(Timer timer, TimerData data)
	{
		TimerData[] timerData = new TimerData[timer.timer.length + 1];
		
		for (int i = 0; i < timerData.length; i++)
		{
			if (i < timer.timer.length)
			{
				timerData[i] = timer.timer[i];
			}
			else
			{
				timerData[i] = data;
			}
		}
		timer.timer = timerData;
	}

	
	/**
	 * Reverses convertStringToUTF8: each char is taken as one byte and the bytes are decoded as
	 * UTF-8. Returns null only if a charset is unsupported.
	 */
	public static String convertUTF8ToString(String str)
	{
		try
		{
			String strISO88591 = new String(str.getBytes("ISO-8859-1"), "UTF-8");
			return strISO88591;
		}
		catch (UnsupportedEncodingException e)
		{
			return null;
		}
	}

	
	/**
	 * Encodes the string as UTF-8 and reads each byte back as one ISO-8859-1 char, so "é" becomes
	 * two chars.
	 */
	public static String convertStringToUTF8(String str)
	{
		try
		{
			String strISO88591 = new String(str.getBytes("UTF-8"), "ISO-8859-1");
			return strISO88591;
		}
		catch (UnsupportedEncodingException e)
		{
			return null;
		}
	}

	
	/**
	 * Splits the string into two-character pairs joined by colons, so "A1B2C3" becomes "A1:B2:C3".
	 * A trailing odd character is dropped, and an empty string gives "".
	 */
	public static String settingMacToLightMac(String strSrc)
	{
		String[] subString = new String[strSrc.length() / 2];
		
		for (int i = 0; i < strSrc.length() / 2; i++)
		{
			subString[i] = strSrc.substring(i * 2, i * 2 + 2);
		}
		
		StringBuilder strBuilder = new StringBuilder();
		for (int i = 0; i < subString.length; i++)
		{
			strBuilder.append(subString[i]);
			
			if (i < subString.length - 1)
			{
				strBuilder.append(":");
			}
		}
		return strBuilder.toString();
	}

	
	/**
	 * Parse errors are only logged, so any field that fails keeps whatever value the new
	 * BltcAlarmInfo starts with.
	 */
	public static BltcAlarmInfo timerDataSettingToAlarmInfo(String timerSetting)
	{
		BltcAlarmInfo tmp = new BltcAlarmInfo();
		
		String[] datesString = timerSetting.split(" ");
		
		String strDate = "";
		String strTime = "";
		
		// With fewer than two space-separated fields, both parts stay empty. The date then goes to
		// the week branch and yields all-false days, and the time check below logs a failure.
		if (datesString.length >= 2)
		{
			strDate = datesString[0];
			strTime = datesString[1];
		}
		else
		{
			Log.e(TAG, "Parse date or week selected error, timerSetting string is \"" + timerSetting + "\"");
		}
		
		if (strDate.contains("/"))
		{
			// Only reached when strDate contains "/", so datesString[0] is the same as strDate
			// here. A missing day part throws and is caught below.
			String[] mmdd = datesString[0].split("/");
			
			try
			{
				tmp.setMonth(Integer.parseInt(mmdd[0]) - 1); // mm需先減一
				tmp.setDay(Integer.parseInt(mmdd[1]));
			}
			catch (Exception e)
			{
				Log.e(TAG, e.toString());
			}
		}
		else
		{
			boolean[] selected = timerDataToWeekSelected(strDate);
			tmp.setWeekSelected(selected);
		}
		
		String[] hhmm = strTime.split(":");
		
		if (hhmm.length >= 2)
		{
			try
			{
				tmp.setHour(Integer.parseInt(hhmm[0]));
				tmp.setMinute(Integer.parseInt(hhmm[1]));
			}
			catch (Exception e)
			{
				Log.e(TAG, e.toString());
			}
		}
		else
		{
			Log.e(TAG, "Parse time fail, timerSetting string is \"" + timerSetting + "\"");
		}
		
		return tmp;
	}

	
	public static String alarmInfoToTimerSettingString(BltcAlarmInfo mAlarmInfo)
	{
		// Example: 7:30 on day 5 of stored month 0 gives "01/05 07:30", which parses back to month
		// 0.
		String strHHMM = String.format("%02d:%02d", mAlarmInfo.getHour(), mAlarmInfo.getMinute());
		
		String strDate = "";
		
		if (mAlarmInfo.isWeekMode())
		{
			strDate = booleanArrayToDecimalString(mAlarmInfo.getWeekSelected());
		}
		else
		{
			strDate = String.format("%02d/%02d", mAlarmInfo.getMonth() + 1, mAlarmInfo.getDay());
		}
		
		return strDate + " " + strHHMM;
	}

	
	private static String booleanArrayToDecimalString(boolean[] week)
	{
		return String.valueOf(booleanArrayToDecimal(week));
	}

	
	/**
	 * Bit i is set when week[i] is true. For example, {true, false, true} gives 1 + 4 = 5.
	 */
	private static int booleanArrayToDecimal(boolean[] week)
	{
		int decimal = 0;
		int selected = 0x01;
		
		for (int i = 0; i < week.length; i++)
		{
			if (week[i])
				decimal += selected;
			selected = selected << 1;
		}
		
		return decimal;
	}

	
	/**
	 * This is the inverse of booleanArrayToDecimal for the low 7 bits. For example, "5" marks days
	 * 0 and 2. A non-numeric string leaves all seven days false.
	 */
	public static boolean[] timerDataToWeekSelected(String timerDate)
	{
		boolean[] week = new boolean[7];
		Arrays.fill(week, false);
		
		try
		{
			int data = Integer.parseInt(timerDate);
			
			int b = 0x01;
			for (int i = 0; i < 7; i++)
			{
				if ((data & b) > 0)
				{
					week[i] = true;
				}
				else
				{
					week[i] = false;
				}
				b = b << 1;
			}
		}
		catch (Exception e)
		{
			Log.d(TAG, e.toString());
		}
		
		return week;
	}

	
}
