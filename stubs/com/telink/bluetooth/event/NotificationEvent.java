/*
 * Stand-in for the Bluetooth mesh SDK, a device layer that talks to the lights over Bluetooth and
 * can't be had here. Written from the app's calls alone.
 */
package com.telink.bluetooth.event;

import com.telink.bluetooth.light.GetAlarmNotificationParser;
import com.telink.bluetooth.light.NotificationInfo;
import com.telink.bluetooth.light.OnlineStatusNotificationParser;
import com.telink.bluetooth.light.Opcode;
import com.telink.util.Event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A notification from the mesh. Its type follows from its opcode. A response carries the opcode
 * of its request plus one, as the query status pair 0xDA/0xDB does:
 * <pre>
 * 0xC1 GET_SCENE              (request 0xC0)
 * 0xC8 GET_DEVICE_STATE       (request 0xC7)
 * 0xDE GET_GROUP              (request 0xDD)
 * 0xE7 GET_ALARM              (request 0xE6)
 * 0xE9 GET_TIME               (request 0xE8)
 * 0xEB USER_ALL_NOTIFY        (request 0xEA)
 * 0xF5, 0xF6 USER_ALL_NOTIFY_EXPAND (requests 0xF4, 0xF5)
 * 0xDC ONLINE_STATUS          (sent unasked)
 * </pre>
 * register adds an opcode with a type of the caller's own.
 */
public class NotificationEvent extends Event<String> {
    public static final String ONLINE_STATUS = "com.telink.bluetooth.light.EVENT_ONLINE_STATUS";
    public static final String GET_DEVICE_STATE = "com.telink.bluetooth.light.GET_DEVICE_STATE";
    public static final String GET_TIME = "com.telink.bluetooth.light.EVENT_GET_TIME";
    public static final String USER_ALL_NOTIFY = "com.telink.bluetooth.light.USER_ALL_NOTIFY";
    public static final String USER_ALL_NOTIFY_EXPAND = "com.telink.bluetooth.light.USER_ALL_NOTIFY_EXPAND";
    public static final String GET_SCENE = "com.telink.bluetooth.light.EVENT_GET_SCENE";
    public static final String GET_GROUP = "com.telink.bluetooth.light.EVENT_GET_GROUP";
    public static final String GET_ALARM = "com.telink.bluetooth.light.EVENT_GET_ALARM";

    private static final Map<Integer, String> eventTypes = new HashMap<>();

    static {
        eventTypes.put(0xC1, GET_SCENE);
        eventTypes.put(0xC8, GET_DEVICE_STATE);
        eventTypes.put(0xDE, GET_GROUP);
        eventTypes.put(0xE7, GET_ALARM);
        eventTypes.put(0xE9, GET_TIME);
        eventTypes.put(0xEB, USER_ALL_NOTIFY);
        eventTypes.put(0xF5, USER_ALL_NOTIFY_EXPAND);
        eventTypes.put(0xF6, USER_ALL_NOTIFY_EXPAND);
        eventTypes.put(0xDC, ONLINE_STATUS);
    }

    private final NotificationInfo args;

    public NotificationEvent(Object sender, String type, NotificationInfo args) {
        super(sender, type);
        this.args = args;
    }

    /**
     * Notifications with this opcode come as events of eventType, that very String.
     */
    public static void register(Opcode opcode, String eventType) {
        synchronized (eventTypes) {
            eventTypes.put(opcode.getValue() & 0xFF, eventType);
        }
    }

    /**
     * The event type for a notification opcode (0 to 255), or null for one with none.
     */
    public static String getEventType(int opcode) {
        synchronized (eventTypes) {
            return eventTypes.get(opcode & 0xFF);
        }
    }

    public NotificationInfo getArgs() {
        return args;
    }

    /**
     * The params decoded: for ONLINE_STATUS a List of
     * OnlineStatusNotificationParser.DeviceNotificationInfo (never null), for GET_GROUP a
     * List&lt;Integer&gt; of group addresses, for GET_ALARM a GetAlarmNotificationParser.AlarmInfo
     * (null for an empty slot); null for other types.
     */
    public Object parse() {
        switch (type) {
            case ONLINE_STATUS:
                return OnlineStatusNotificationParser.parse(args.params);
            case GET_GROUP:
                return parseGroups(args.params);
            case GET_ALARM:
                return GetAlarmNotificationParser.parse(args.params);
            default:
                return null;
        }
    }

    /**
     * One group number per byte; 0x00 and 0xFF mark unused slots. Group number n is group
     * address 0x8000 | n, so {0x01, 0x03, 0xFF} gives [0x8001, 0x8003].
     */
    private static List<Integer> parseGroups(byte[] params) {
        List<Integer> groups = new ArrayList<>();
        for (byte b : params) {
            int number = b & 0xFF;
            if (number != 0x00 && number != 0xFF) {
                groups.add(0x8000 | number);
            }
        }
        return groups;
    }
}
