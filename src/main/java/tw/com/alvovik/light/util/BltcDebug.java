/*
 * Holds debug switches, a log-to-file helper and a lookup from numeric connection status codes to
 * readable names. The file helper picks one timestamped file name on its first call and keeps it
 * in the static logFileName, so every later line in the same process goes to that one file.
 */
package tw.com.alvovik.light.util;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BltcDebug {
    public final static boolean BLTC_DBG = true;
    public final static boolean LOG_TO_FILE_ENABLE = false;
    /**
     * Stays null until the first logToFile call fills it; after that it is reused and never reset.
     */
    private static String logFileName;  // the test log to file use,it is the create time

    public static void DbgLog(String TAG,String log){
    }

    private static String getCurrentTime(){
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:.ss.SSS");
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        String str = formatter.format(curDate);
        return str;
    }

    /**
     * Builds the name from the current time down to the minute, giving twelve digits followed by
     * ".log"; two names made within the same minute are equal.
     */
    public static String getLogFileName(){
        String str;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmm");
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        str = formatter.format(curDate)+".log";
        return str;
    }

    /**
     * Appends one line per call, opening and closing the writer each time so nothing stays
     * buffered between calls; I/O errors are printed and swallowed, so the caller never sees a
     * failure.
     */
    private static void logToFile(String log) {
        // Set file name;
        if((logFileName == null)||(logFileName.isEmpty() == true))
            logFileName = getLogFileName();
        File rootPath = Environment.getExternalStorageDirectory(); // get sd card location ,for example: storage/sdcard0

        // The log folder sits directly under the external storage root, and mkdirs also creates
        // any missing parent folders.
        File dir = new File(rootPath.getAbsolutePath()+ File.separator + "BLTC_LOG");// BLTC LOG file put here!

        if (!dir.exists()) {
            dir.mkdirs(); // if dir not exist ,create it
        }

        File logfile = new File(dir, logFileName);
        if (!logfile.exists()) {
            try {
                logfile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            // The true argument makes FileWriter append, so earlier lines in the file are kept.
            BufferedWriter writer = new BufferedWriter(new FileWriter(logfile, true));
            writer.append(log);
            writer.newLine();
            writer.close();
        } catch (IOException e){
            e.printStackTrace();
        }
    }

    /**
     * Maps each known status code to its constant name; codes outside the listed values, for
     * example 6 or 14, fall to the default and return an empty string rather than null.
     */
    public static String getDeviceInfoStatsuName(int status){
        String name = "";
        switch(status){
            case 0:
                name = "STATUS_CONNECTING";
                break;
            case 1:
                name = "STATUS_CONNECTED";
                break;
            case 2:
                name = "STATUS_LOGINING";
                break;
            case 3:
                name = "STATUS_LOGIN";
                break;
            case 4:
                name = "STATUS_LOGOUT";
                break;
            case 5:
                name = "STATUS_ERROR_N";
                break;
            case 10:
                name = "STATUS_UPDATE_MESH_COMPLETED";
                break;
            case 11:
                name = "STATUS_UPDATING_MESH";
                break;
            case 12:
                name = "STATUS_UPDATE_MESH_FAILURE";
                break;
            case 13:
                name = "STATUS_UPDATE_ALL_MESH_COMPLETED";
                break;
            case 20:
                name = "STATUS_GET_LTK_COMPLETED";
                break;
            case 21:
                name = "STATUS_GET_LTK_FAILURE";
                break;
            case 30:
                name = "STATUS_MESH_OFFLINE";
                break;
            case 40:
                name = "STATUS_MESH_SCAN_COMPLETED";
                break;
            case 41:
                name = "STATUS_MESH_SCAN_TIMEOUT";
                break;
            case 50:
                name = "STATUS_OTA_COMPLETED";
                break;
            case 51:
                name = "STATUS_OTA_FAILURE";
                break;
            case 52:
                name = "STATUS_OTA_PROGRESS";
                break;
            case 60:
                name = "STATUS_GET_FIRMWARE_COMPLETED";
                break;
            case 61:
                name = "STATUS_GET_FIRMWARE_FAILURE";
                break;
            case 70:
                name = "STATUS_DELETE_COMPLETED";
                break;
            case 71:
                name = "STATUS_DELETE_FAILURE";
                break;
            default:
                name = "";
                break;

        }
        return name;
    }
}
