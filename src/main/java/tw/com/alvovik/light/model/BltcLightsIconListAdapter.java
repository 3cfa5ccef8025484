/*
 * Builds the light list screen's rows from the BltcLights registry. Row 0 is an all-lights entry
 * whose icon and text follow isAllOn. Available devices follow in three blocks: motion, CO_TH,
 * remote and switch types first, then repeaters, then all others. Icons, names and getShownLights
 * each apply the same filter and order, so position p above 0 maps to shown light p-1.
 * notifyDataSetChanged rebuilds all three and marks only the row of the light at
 * mConnectLightAddr. setAllOn and setDirectConnectLightAddr take effect only on the next
 * notifyDataSetChanged.
 */
package tw.com.alvovik.light.model;

import android.content.Context;

import java.util.ArrayList;

import tw.com.alvovik.light.R;

public class BltcLightsIconListAdapter extends BltcIconListAdapter {
    private final String TAG=this.getClass().getSimpleName();
    public static final int NO_CONNECT_LIGHT_ADDR =0x0000;
    private static final String NO_CONNECT_LIGHT_NAME ="";
    private String mConnectLightName=NO_CONNECT_LIGHT_NAME;
    private Context mContext;
    public int mConnectLightAddr = NO_CONNECT_LIGHT_ADDR;
    /**
     * Arrays from the last rebuild; getItem reads names from here instead of the parent's list.
     */
    private Integer[] mIcons;
    private String[] mNames;
    private boolean isAllOn;
    public BltcLightsIconListAdapter(Context context){
        super(context);
        mContext=context;
        // isAllOn is still false at this point, so row 0 starts in the off state until setAllOn
        // and a refresh.
        mIcons=getLightIcons();
        mNames=getLightNames();
        setData(mIcons,mNames);
        this.setShowSelectedIcon(false);
        // With NO_SELECT, clicks never change the marks; only notifyDataSetChanged places the
        // connected-light mark.
        this.setSelectedMode(SelectMode.NO_SELECT);
        this.setSelectedIcon(R.drawable.icon_ble_top_right);
        this.setShowSelectedIcon(true);
    }
    private String[] getLightNames() {
        BltcLights lights=BltcLights.getInstance();
        ArrayList<String> otherList=new ArrayList<>();
        ArrayList<String> firstList=new ArrayList<>();
        ArrayList<String> secondList=new ArrayList<>();

        // The all entry is prepended before the loop, which is why light rows start at position 1.
        if(isAllOn){
            firstList.add(mContext.getString(R.string.all_on));
        }else{
            firstList.add(mContext.getString(R.string.all_off));
        }
        for(int i=0;i<lights.size();i++){
            BltcLight light=lights.get(i);
            if(BltcLights.getInstance().isNotAvailable(light)) {
                continue;
            }
            if(isFirstSection(light)){
                firstList.add(light.name);
            }else if(isSecondSection(light)){
                secondList.add(light.name);
            }else{
                otherList.add(light.name);
            }
        }
        firstList.addAll(secondList);
        firstList.addAll(otherList);
        return firstList.toArray(new String[firstList.size()]);
    }

    private boolean isFirstSection(BltcLight light){
        if(light.type== BltcLight.LightType.Motion
                ||light.type== BltcLight.LightType.CO_TH
                ||light.type== BltcLight.LightType.Remote
                ||light.type== BltcLight.LightType.Switch
                ){
            return true;
        }

        return false;
    }
    private boolean isSecondSection(BltcLight light){
        if(light.type== BltcLight.LightType.Repeater){
            return true;
        }

        return false;
    }

    private Integer[] getLightIcons() {
        BltcLights lights=BltcLights.getInstance();
        ArrayList<Integer> otherList=new ArrayList<>();
        ArrayList<Integer> firstList=new ArrayList<>();
        ArrayList<Integer> secondList=new ArrayList<>();
        if(isAllOn){
            firstList.add(R.drawable.icon_home_color);
        }else{
            firstList.add(R.drawable.icon_home_gray);
        }
        for(int i=0;i<lights.size();i++){
            BltcLight light=lights.get(i);
            if(BltcLights.getInstance().isNotAvailable(light)) {
                continue;
            }
            // The icon is looked up per light so that icons stay aligned with names in
            // getLightNames.
            int iconBtn= BltcLights.getInstance().getLightIconResourceId(light);
            if(isFirstSection(light)){
                firstList.add(iconBtn);
            }else if(isSecondSection(light)){
                secondList.add(iconBtn);
            }else{
                otherList.add(iconBtn);
            }

        }
        firstList.addAll(secondList);
        firstList.addAll(otherList);
        return firstList.toArray(new Integer[firstList.size()]);
    }

    @Override
    public void notifyDataSetChanged() {
        mIcons=getLightIcons();
        mNames=getLightNames();
        setData(mIcons,mNames);

        // When no light has this address, including the default 0, mConnectLightName becomes empty
        // and getLightPosition returns -1, so no row is marked.
        BltcLight light=BltcLights.getInstance().getByMeshAddress(mConnectLightAddr);
        if(light==null){
            mConnectLightName= NO_CONNECT_LIGHT_NAME;
        }else{
            mConnectLightName=light.name;
        }

        // Rows are matched by position, so only the connected light's row gets marked.
        int connectPos=getLightPosition(light);
        for(int i=0;i<mNames.length;i++){
            if(i==connectPos){
                this.setSelected(i,true);
            }else{
                this.setSelected(i,false);
            }
        }

        super.notifyDataSetChanged();
    }

    @Override
    public String getItem(int position) {
        return mNames[position];
    }

    /**
     * The lights the rows show, in row order from position 1.
     */
    private ArrayList<BltcLight> getShownLights() {
        BltcLights lights=BltcLights.getInstance();
        ArrayList<BltcLight> otherList=new ArrayList<>();
        ArrayList<BltcLight> firstList=new ArrayList<>();
        ArrayList<BltcLight> secondList=new ArrayList<>();
        for(int i=0;i<lights.size();i++){
            BltcLight light=lights.get(i);
            if(BltcLights.getInstance().isNotAvailable(light)) {
                continue;
            }
            if(isFirstSection(light)){
                firstList.add(light);
            }else if(isSecondSection(light)){
                secondList.add(light);
            }else{
                otherList.add(light);
            }
        }
        firstList.addAll(secondList);
        firstList.addAll(otherList);
        return firstList;
    }

    private int getLightPosition(BltcLight target) {
        if(target==null){
            return -1;
        }
        ArrayList<BltcLight> shown=getShownLights();
        for(int i=0;i<shown.size();i++){
            // Matches by reference, so target must be the same object that the registry returns.
            // The +1 skips the all row; for example, with shown [motion, repeater, bulb] and the
            // bulb connected, the result is 3.
            if(shown.get(i)==target){
                return i+1;
            }
        }
        return -1;
    }

    /**
     * The light shown at position (the first light is at 1), or null.
     */
    public BltcLight getLight(int position) {
        ArrayList<BltcLight> shown=getShownLights();
        // Position 0 (the all row) and positions past the end give null.
        return position>=1&&position<=shown.size() ? shown.get(position-1) : null;
    }

    public void setAllOn(boolean allOn) {
        isAllOn=allOn;
    }
    public void setDirectConnectLightAddr(int addr) {
        mConnectLightAddr=addr;
    }
}
