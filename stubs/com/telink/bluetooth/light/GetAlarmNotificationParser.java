/*
 * Stand-in for the Bluetooth mesh SDK, a device layer that talks to the lights over Bluetooth and
 * can't be had here. Written from the app's calls alone.
 */
package com.telink.bluetooth.light;

/**
 * Decodes a get-alarm notification. The params hold one alarm slot in at least 10 bytes:
 * <pre>
 * [0] 0xA5 when the slot holds an alarm
 * [1] alarm id
 * [2] bits 0-3 action (AlarmAction), bits 4-6 type (AlarmType), bit 7 enabled
 * [3] month, 1 to 12 (day alarms)
 * [4] day of month (day alarms) or week mask, bit 0 = Sunday to bit 6 = Saturday (week alarms)
 * [5] hour  [6] minute  [7] second  [8] scene id  [9] number of alarms on the device
 * </pre>
 */
public class GetAlarmNotificationParser {
    public static final int DATA_LENGTH = 10;
    private static final byte SLOT_IN_USE = (byte) 0xA5;

    public enum AlarmAction {
        OFF(0), ON(1), SCENE(2);

        private final int value;

        AlarmAction(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * The action with this value; a value that names none (3 to 15 from a 4-bit field)
         * gives OFF.
         */
        public static AlarmAction valueOf(int value) {
            for (AlarmAction action : values()) {
                if (action.value == value) {
                    return action;
                }
            }
            return OFF;
        }
    }

    public enum AlarmType {
        DAY(0), WEEK(1);

        private final int value;

        AlarmType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * The type with this value; a value that names none gives DAY.
         */
        public static AlarmType valueOf(int value) {
            for (AlarmType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return DAY;
        }
    }

    public enum AlarmStatus {
        ENABLE, DISABLE
    }

    public static class AlarmInfo {
        public int index;
        public AlarmAction action;
        public AlarmType type;
        public AlarmStatus status;
        private int month;

        /**
         * As the device sends it, 1 to 12.
         */
        public int getMonth() {
            return month;
        }
    }

    /**
     * The alarm in params, or null when the slot is empty or params are too short.
     */
    public static AlarmInfo parse(byte[] params) {
        if (params == null || params.length < DATA_LENGTH || params[0] != SLOT_IN_USE) {
            return null;
        }
        AlarmInfo info = new AlarmInfo();
        info.index = params[1] & 0xFF;
        info.action = AlarmAction.valueOf(params[2] & 0x0F);
        info.type = AlarmType.valueOf((params[2] >> 4) & 0x07);
        info.status = (params[2] & 0x80) != 0 ? AlarmStatus.ENABLE : AlarmStatus.DISABLE;
        info.month = params[3] & 0xFF;
        return info;
    }
}
