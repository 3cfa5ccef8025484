/*
 * Builds fixed sample lists of lights, groups, scenes and schedules, serializes each list to JSON
 * with Gson, and logs the JSON with its UTF-8 byte size. Everything runs from the constructor, so
 * creating an instance performs the whole test. Its output appears only in the log under the
 * "TestGson" tag.
 */
package tw.com.alvovik.light.model;

import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;

public class ShareDataTest {
    private class DummyLight {
        int meshAddr;
        String name;
    }
    private class DummyGroup {
        int meshAddr;
        String name;
    }
    private class DummyScene {
        int sceneId;
        String name;
    }
    private class DummySchedule {
        int startId;
        int stopId;
        String name;
    }
    private ArrayList<DummyLight> dummyLights = new ArrayList<>();
    private ArrayList<DummyGroup> dummyGroups = new ArrayList<>();
    private ArrayList<DummyScene> dummyScenes = new ArrayList<>();
    private ArrayList<DummySchedule> dummySchedules = new ArrayList<>();


    public ShareDataTest(){
        setDummyData();
        testGsonSerialize();
    }

    /**
     * Each name is a zero-padded number followed by 12 Chinese characters. For example, the name
     * starting "001_" is 16 chars long but 40 UTF-8 bytes (4 ASCII bytes plus 12 times 3).
     */
    private void setDummyData() {
        for (int i=1; i<=30; i++){
            String name = String.format("%03d", i) + "_燈名稱範例一二三四五六七";
            DummyLight dl = new DummyLight();
            dl.meshAddr = i;
            dl.name = name;
            dummyLights.add(dl);
        }

        for (int i=1; i<=8; i++){
            String name = String.format("%03d", i) + "_群組名稱範例一二三四五六七";
            DummyGroup dg = new DummyGroup();
            dg.meshAddr = i;
            dg.name = name;
            dummyGroups.add(dg);
        }

        for (int i=1; i<=16; i++){
            String name = String.format("%03d", i) + "_場景名稱範例一二三四五六七";
            DummyScene ds = new DummyScene();
            ds.sceneId = i;
            ds.name = name;
            dummyScenes.add(ds);
        }

        // Pairs consecutive ids: schedule i gets start 2i-1 and stop 2i, so i=1 gives 1 and 2, and
        // i=8 gives 15 and 16.
        for (int i=1; i<=8; i++){
            String name = String.format("%03d", i) + "_時程名稱範例一二三四五六七";
            DummySchedule dschedule = new DummySchedule();
            dschedule.startId = (i-1)*2+1;
            dschedule.stopId = (i-1)*2+2;
            dschedule.name = name;
            dummySchedules.add(dschedule);
        }
    }

    private void testGsonSerialize() {
        Gson gson = new Gson();
        String jsonLights = gson.toJson(dummyLights);
        String jsonGroups = gson.toJson(dummyGroups);
        String jsonScenes = gson.toJson(dummyScenes);
        String jsonSchedules = gson.toJson(dummySchedules);

        // getBytes with a charset name declares the checked UnsupportedEncodingException, which is
        // why this catch is needed; it only logs the exception.
        try {
            byte[] bufLights = jsonLights.getBytes("UTF-8");
            byte[] bufGroups = jsonGroups.getBytes("UTF-8");
            byte[] bufScenes = jsonScenes.getBytes("UTF-8");
            byte[] bufSchedules = jsonSchedules.getBytes("UTF-8");

            jsonLights.toCharArray();

            // For lights, the UTF-8 byte count exceeds the character count because each Chinese
            // character is one char but three bytes.
            Log.d("TestGson", "bufLights=" + bufLights.length + ", jsonLights.length="+ jsonLights.length());
            Log.d("TestGson", "bufGroups=" + bufGroups.length);
            Log.d("TestGson", "bufScenes=" + bufScenes.length);
            Log.d("TestGson", "bufSchedules=" + bufSchedules.length);

            Log.d("TestGson", "Lights,"+jsonLights );
            Log.d("TestGson", "Groups,"+jsonGroups );
            Log.d("TestGson", "Scenes,"+jsonScenes );
            Log.d("TestGson", "Schedules,"+jsonSchedules );
            Log.d("TestGson", "test");
        } catch (Exception e){
            Log.d("TestGson", e.toString());
        }


    }


}
