package tw.com.alvovik.light.activity;

/**
 * BltcLightSettingActivity used for a whole group; "meshAddress" holds the group address, which
 * the base class shows through a synthetic RGBWW light and copies to the members. It hides and
 * returns as the member setting screen does, since the group setting screen owns the group's name,
 * scenes and timers and clears its scene selection when the result says so.
 */
public class BltcGroupColorSettingActivity extends BltcGroupMemberSettingActivity {
}
