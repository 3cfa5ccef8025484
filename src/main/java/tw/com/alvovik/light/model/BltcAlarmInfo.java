/*
 * Holds one alarm read back from a mesh device. update decodes it from a notification byte array,
 * the getters and setters edit it, getDetailString describes it and compare checks it against
 * another alarm. Month, day, hour, minute and second live in a single Calendar, while weekday
 * choices live in weekSelected, indexed SUN=0 through SAT=6. The type field decides which of the
 * two counts: DAY uses the calendar date, WEEK uses the weekday flags.
 */
package tw.com.alvovik.light.model;

import android.util.Log;

import com.telink.bluetooth.light.GetAlarmNotificationParser.AlarmAction;
import com.telink.bluetooth.light.GetAlarmNotificationParser.AlarmType;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;

public class BltcAlarmInfo implements Serializable, Cloneable {
    public static final int SUN = 0;
    public static final int MON = 1;
    public static final int TUS = 2;
    public static final int WED = 3;
    public static final int THU = 4;
    public static final int FRI = 5;
    public static final int SAT = 6;
    public String TAG = getClass().getSimpleName();
    public int id;
    public boolean valid = false;
    public boolean enable;
    public AlarmAction action;
    public AlarmType type;

    public int totalCount;
    /**
     * Index i is weekday i as given by the constants above; update fills it from the bitmask in
     * byte 4.
     */
    public boolean[] weekSelected = new boolean[7];

    /**
     * Created with the current time, so fields that neither update nor the setters touch, such as
     * the year, keep that value.
     */
    public Calendar cal = Calendar.getInstance();
    public int sceneId;

    /**
     * Reads indexes 0 to 6, 8 and 9, so the array needs at least ten bytes; index 7 is not read.
     */
    public void update(byte[] notificationData) {
        // Only a leading 0xA5 marks the record valid; the other fields are decoded either way.
        if (notificationData[0] == (byte) 0xA5) {
            valid = true;
        } else {
            valid = false;
        }
        id = notificationData[1];
        // Byte 2 packs three fields: low four bits action, bits 4 to 6 type, bit 7 enable; for
        // example 0xA1 gives action code 1, type code 2 and enable true.
        action = AlarmAction.valueOf(notificationData[2] & 0x0F);
        type = AlarmType.valueOf((notificationData[2] >> 4) & 0x07);
        enable = (notificationData[2] & 0x80) > 0;
        if (type == AlarmType.DAY) {
            // The device sends a one-based month while Calendar counts from zero, so 12 becomes
            // 11.
            cal.set(Calendar.MONTH, (notificationData[3] - 1));
            cal.set(Calendar.DAY_OF_MONTH, notificationData[4]);
            Arrays.fill(weekSelected, false);
        } else {
            for (int i = 0; i < 7; i++) {
                // Bit i of byte 4 selects weekday i; mask 0x41 sets bits 0 and 6, selecting SUN
                // and SAT.
                weekSelected[i] = ((byte) (0x01 << i) & notificationData[4]) > 0;
            }
        }
        cal.set(Calendar.HOUR_OF_DAY, notificationData[5]);
        cal.set(Calendar.MINUTE, notificationData[6]);
        // Seconds are forced to zero since the notification carries none.
        cal.set(Calendar.SECOND, 0);

        sceneId = (int) notificationData[8];
        totalCount = (int) notificationData[9];

        Log.d(TAG, "Alarm:" + Integer.toString(id) + " updated");
        Log.d(TAG, String.format("calendar time=%d:%d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)));

    }

    /**
     * Joins the seven flags with breaker; Sunday alone with "1", "0" and "_" gives 1_0_0_0_0_0_0.
     */
    private String getWeekSelectString(String selected, String unSelected, String breaker) {
        int dayWeek = 0;
        StringBuilder builder = new StringBuilder();
        while (dayWeek <= 6) {
            if (weekSelected[dayWeek]) {
                builder.append(selected);
            } else {
                builder.append(unSelected);
            }
            if (dayWeek < 6) {
                builder.append(breaker);
            }
            dayWeek++;
        }
        return builder.toString();
    }

    public String getDetailString() {
        StringBuilder builder = new StringBuilder();
        builder.append("AlarmId=" + Integer.toString(id));
        if (valid) {
            builder.append(",valid,");
        } else {
            builder.append(",invalid,");
        }
        if (enable) {
            builder.append("Enable, ");
        } else {
            builder.append("Disable, ");
        }
        builder.append("Action=" + action.toString() + ", ");
        if (action == AlarmAction.SCENE) {
            builder.append("SceneId=" + Integer.toString(sceneId) + ", ");
        }
        builder.append(type.toString() + ":");
        if (type == AlarmType.WEEK) {
            builder.append(getWeekSelectString("1", "0", "_") + ", ");
        } else if (type == AlarmType.DAY) {
            // MONTH is Calendar's zero-based value, so a December date prints as 11.
            builder.append(Integer.toString(cal.get(Calendar.MONTH)) + "/" + cal.get(Calendar.DAY_OF_MONTH) + ", ");
        }
        builder.append("Time=" + Integer.toString(cal.get(Calendar.HOUR_OF_DAY)) + ":" + Integer.toString(cal.get(Calendar.MINUTE)) + ":" + Integer.toString(cal.get(Calendar.SECOND)) + ", ");
        builder.append("Total Alarm conut=" + Integer.toString(totalCount));
        return builder.toString();
    }

    public boolean[] getWeekSelected() {
        return weekSelected;
    }

    public int getMonth() {
        return cal.get(Calendar.MONTH);
    }

    public int getDay() {
        return cal.get(Calendar.DAY_OF_MONTH);
    }

    public int getHour() {
        return cal.get(Calendar.HOUR_OF_DAY);
    }

    public int getMinute() {
        return cal.get(Calendar.MINUTE);
    }

    public int getScenod() {
        return cal.get(Calendar.SECOND);
    }

    public void setMonth(int month) {
        cal.set(Calendar.MONTH, month);
    }

    public void setDay(int day) {
        cal.set(Calendar.DAY_OF_MONTH, day);
    }

    public void setHour(int hour) {
        cal.set(Calendar.HOUR_OF_DAY, hour);
    }

    public void setMinute(int minute) {
        cal.set(Calendar.MINUTE, minute);
    }

    public void setSecond(int second) {
        cal.set(Calendar.SECOND, second);
    }

    public void setWeekSelected(boolean[] weekSelected) {
        // Stores the caller's array itself, so later changes to that array show up here.
        this.weekSelected = weekSelected;
    }

    public boolean isWeekMode() {
        return this.type == AlarmType.WEEK;
    }

    /**
     * false selects DAY, the only other type this setter produces.
     */
    public void setWeekMode(boolean isRepeatMode) {
        if(isRepeatMode) {
            this.type = AlarmType.WEEK;
        } else {
            this.type = AlarmType.DAY;
        }
    }

    /**
     * Compares only enable, mode, then either the weekday flags or month and day, then hour,
     * minute, action, and sceneId only for SCENE actions; id, valid, seconds and totalCount are
     * ignored.
     */
    public boolean compare(BltcAlarmInfo other) {
        if (this.enable != other.enable) {
            return false;
        }

        if (this.isWeekMode() != other.isWeekMode()) {
            return false;
        }

        if (this.isWeekMode()) {
            if (!Arrays.equals(this.weekSelected, other.weekSelected)) {
                return false;
            }
        } else {
            if (this.getMonth() != other.getMonth()) {
                return false;
            }

            if (this.getDay() != other.getDay()) {
                return false;
            }
        }

        if (this.getHour() != other.getHour()) {
            return false;
        }

        if (this.getMinute() != other.getMinute()) {
            return false;
        }

        if(this.action != other.action) {
            return false;
        }

        if(this.action == AlarmAction.SCENE) {
            if(this.sceneId != other.sceneId) {
                return false;
            }
        }

        return true;
    }
}
