/*
 * Maps lamp shape ids to a display name and four drawable icons (off, color temperature, color,
 * offline), and picks the icon that matches a light's type and connection state. All shapes live
 * in one static table. A shape's position in that table is not its id. List-style callers work
 * with positions through getId, getName, getPosition and size, while getResIcon looks a shape up
 * by id. Failed lookups return idDefault, null or NOT_EXIST rather than throwing.
 */
package tw.com.alvovik.light.model;

import com.telink.bluetooth.light.ConnectionStatus;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;

public class DevicesShape {
    public static final int idDefault = 0;  // 保留未定義的燈形
    public static final int idCandle = 1;
    public static final int idDownlight = 2;
    public static final int idE11 = 3;
    public static final int idG45 = 4;
    public static final int idGU10 = 5;
    public static final int idGX53 = 6;
    public static final int idLinearlight = 7;
    public static final int idMR16 = 8;
    public static final int idSmallDownlight = 9;   // 小直下燈
    public static final int idTracklight = 10;     // 軌道燈
    /**
     * Sentinel returned by getResIcon and getPosition when nothing matches, so callers compare
     * against it instead of treating the result as a resource id or index.
     */
    public static int NOT_EXIST = -667; // 不存在要特殊處理的值

    /**
     * Table order defines positions: position 0 holds idCandle (1) and position 9 holds
     * idTracklight (10), so position equals id minus 1, and idDefault has no entry. The names are
     * resolved once, when the class is initialized.
     */
    private static final Shape[] mShapes = new Shape[]{
            new Shape(idCandle, BltcUtil.getStringResource(R.string.shape_candle),
                    R.drawable.icon_candle_off,
                    R.drawable.icon_candle_cct,
                    R.drawable.icon_candle_colors,
                    R.drawable.icon_candle_offline),
            new Shape(idDownlight, BltcUtil.getStringResource(R.string.shape_downlight),
                    R.drawable.icon_downlight_off,
                    R.drawable.icon_downlight_cct,
                    R.drawable.icon_downlight_colors,
                    R.drawable.icon_downlight_offline),
            new Shape(idE11, BltcUtil.getStringResource(R.string.shape_e11),
                    R.drawable.icon_e11_off,
                    R.drawable.icon_e11_cct,
                    R.drawable.icon_e11_colors,
                    R.drawable.icon_e11_offline),
            new Shape(idG45, BltcUtil.getStringResource(R.string.shape_g45),
                    R.drawable.icon_g45_off,
                    R.drawable.icon_g45_cct,
                    R.drawable.icon_g45_colors,
                    R.drawable.icon_g45_offline),
            new Shape(idGU10, BltcUtil.getStringResource(R.string.shape_gu10),
                    R.drawable.icon_gu10_off,
                    R.drawable.icon_gu10_cct,
                    R.drawable.icon_gu10_colors,
                    R.drawable.icon_gu10_offline),
            new Shape(idGX53, BltcUtil.getStringResource(R.string.shape_gx53),
                    R.drawable.icon_gx53_off,
                    R.drawable.icon_gx53_cct,
                    R.drawable.icon_gx53_colors,
                    R.drawable.icon_gx53_offline),
            new Shape(idLinearlight, BltcUtil.getStringResource(R.string.shape_linearlight),
                    R.drawable.icon_linearlight_off,
                    R.drawable.icon_linearlight_cct,
                    R.drawable.icon_linearlight_colors,
                    R.drawable.icon_linearlight_offline),
            new Shape(idMR16, BltcUtil.getStringResource(R.string.shape_mr16),
                    R.drawable.icon_mr16_off,
                    R.drawable.icon_mr16_cct,
                    R.drawable.icon_mr16_colors,
                    R.drawable.icon_mr16_offline),
            new Shape(idSmallDownlight, BltcUtil.getStringResource(R.string.shape_small_downlight),
                    R.drawable.icon_small_downlight_off,
                    R.drawable.icon_small_downlight_cct,
                    R.drawable.icon_small_downlight_colors,
                    R.drawable.icon_small_downlight_offline),
            new Shape(idTracklight, BltcUtil.getStringResource(R.string.shape_tracklight),
                    R.drawable.icon_tracklight_small_off,
                    R.drawable.icon_tracklight_small_cct,
                    R.drawable.icon_tracklight_small_colors,
                    R.drawable.icon_tracklight_small_offline),
    };

    /**
     * One shape's id, display name and four drawable resource ids; getResIcon chooses among the
     * icons by power and connection state.
     */
    public static class Shape {
        int id;
        String name;
        int iconOff;
        int iconCCT;
        int iconRGB;
        int iconOffLine;

        public Shape(int id, String name, int iconOff, int iconCCT, int iconRGB, int iconOffLine) {
            this.id = id;
            this.name = name;
            this.iconOff = iconOff;
            this.iconCCT = iconCCT;
            this.iconRGB = iconRGB;
            this.iconOffLine = iconOffLine;
        }
    }

    /**
     * Maps a position to an id: getId(0) gives idCandle (1) and getId(9) gives idTracklight (10).
     * Out-of-range positions such as -1 or 10 fall back to idDefault.
     */
    public static int getId(int position){
        if (position<0 || position >=mShapes.length)
            return idDefault;
        return mShapes[position].id;
    }
    /**
     * Uses the same bounds as getId, but an out-of-range position gives null, so callers must
     * check before using the name.
     */
    public static String getName(int position) {
        if (position<0 || position >=mShapes.length)
            return null;
        return mShapes[position].name;
    }

    public static int size(){
        return mShapes.length;
    }

    /**
     * Searches linearly by id rather than by index, and returns null for ids with no entry,
     * including idDefault and any value above idTracklight.
     */
    private static Shape getShape(int id){
        for (int i=0; i<size(); i++){
            if (mShapes[i].id == id){
                return mShapes[i];
            }
        }
        return null;
    }

    /**
     * Resolves an icon in two steps: find the shape by id, then choose by status and, when the
     * light is on, by light type. Example: shapeId 5 with status ON and type RGBW returns the GU10
     * color icon, while the same call with OFF returns the GU10 off icon whatever the type.
     */
    public static int getResIcon(int shapeId, BltcLight.LightType type, ConnectionStatus status, int triacMode){
        // idDefault has no table entry, so it is answered here and does not trigger the logged
        // lookup failure below.
        if (shapeId == idDefault)
            return NOT_EXIST;

        Shape selectedShape = getShape(shapeId);
        if (selectedShape == null) {
            BltcDebug.DbgLog(DevicesShape.class.getSimpleName(), "shapeId is null, id="+shapeId);
            return NOT_EXIST;
        }

        switch (status){
            case ON:
                // Single-channel and color-temperature types share the CCT icon.
                if (type == BltcLight.LightType.SC || type == BltcLight.LightType.CCT || type == BltcLight.LightType.DL_CCT) {
                    return selectedShape.iconCCT;
                } else if (type == BltcLight.LightType.RGB || type == BltcLight.LightType.RGBW || type == BltcLight.LightType.RGBWW) {
                    return selectedShape.iconRGB;
                } else if (type == BltcLight.LightType.Triac1_10V || type == BltcLight.LightType.Triac0_10V) {
                    // triac mode 5 shows the color icon
                    if (triacMode == 5)
                        return selectedShape.iconRGB;
                    else
                        return selectedShape.iconCCT;
                } else
                    break;
            case OFF:
                return selectedShape.iconOff;
            case OFFLINE:
                return selectedShape.iconOffLine;
            default:
                break;
        }
        // Reached when an ON light's type matches none of the branches, and for statuses other
        // than ON, OFF and OFFLINE.
        return NOT_EXIST;
    }

    /**
     * Overload that reads the four inputs from the light; light must be non-null.
     */
    public static int getResIcon(BltcLight light){
        return getResIcon(light.shapeId, light.type, light.status, light.mTriacMode);
    }

    /**
     * Reverses getName: it matches display names with exact, case-sensitive equals and returns the
     * first matching position, or NOT_EXIST.
     */
    public static int getPosition(String name){
        for (int i=0; i<mShapes.length; i++){
            if (mShapes[i].name.equals(name))
                return i;
        }
        return NOT_EXIST;
    }

}
