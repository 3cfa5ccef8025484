/*
 * Reads four 16-bit remote-control group values from one mesh device and reports them through
 * GetRemoteControlGroupCallback. run() schedules a 3000 ms one-shot timeout, subscribes to
 * USER_ALL_NOTIFY events and sends the request without waiting for an acknowledgement. performed()
 * accepts only a USER_ALL_NOTIFY from the target address whose first byte is 0x65, decodes it and
 * reports success. Each timeout resends the request and reschedules itself, up to 3 retries, and
 * then reports failure. The reply handler, the timeout and endGetRemoteControlGroup lock on this
 * instance, and a null mTimer marks a finished run, so success and failure can never both be
 * reported.
 */
package tw.com.alvovik.light.MeshCommand;

import android.util.Log;

import com.telink.bluetooth.event.NotificationEvent;
import com.telink.bluetooth.light.NotificationInfo;
import com.telink.util.Event;
import com.telink.util.EventListener;

import java.util.Timer;
import java.util.TimerTask;

import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.TelinkLightService;

public class GetRemoteControlGroupRunnable extends MeshCmdRunnable implements EventListener<String> {
    private String TAG = getClass().getSimpleName();
    private int mDeviceAddr;
    private int retryCnt = 0;
    private Timer mTimer;
    /**
     * Expected value of params[0] in the reply; it identifies the notification as the answer to
     * this request.
     */
    public static final byte USER_ALL_RESPONSE_GET_REMOTE_CONTROL_GROUP = 0x65;
    private GetRemoteControlGroupCallback mGetRemoteControlGroupCallback = null;

    public interface GetRemoteControlGroupCallback {
        void onSuccess(int meshAddress, int[] remoteControlGroup);
        void onFail(int meshAddress);
    }

    public GetRemoteControlGroupRunnable(int meshAddress, GetRemoteControlGroupCallback getRemoteControlGroupCallback) {
        mDeviceAddr = meshAddress;
        mGetRemoteControlGroupCallback = getRemoteControlGroupCallback;
        mTimer = new Timer();
    }


    /**
     * The send needs no response, so a lost request or reply is recovered only by the timeout's
     * resend.
     */
    private void getRemoteControlGroupCmd() {
        // 送出取得遙控群組指令
        byte opcode = (byte) 0xEA;
        byte[] params = new byte[2];
        params[0] = 0x0A;
        params[1] = 0x64;
        TelinkLightService.Instance().sendCommandNoResponse(opcode, mDeviceAddr, params);
    }

    @Override
    public void performed(Event<String> event)
    {
        NotificationEvent notificationEvent = (NotificationEvent) event;
        NotificationInfo notificationInfo = notificationEvent.getArgs();
        // The source byte is masked to 0..255 so it compares as an unsigned value with
        // mDeviceAddr.
        int src = notificationInfo.src & 0xFF;
        byte[] data = notificationInfo.params;

        if (src != mDeviceAddr) {
            return;
        }

        if (!"com.telink.bluetooth.light.USER_ALL_NOTIFY".equals(event.getType())) {
            return;
        }

        if (data[0] != USER_ALL_RESPONSE_GET_REMOTE_CONTROL_GROUP) {
            return;
        }

        // 8 byte 遙控控制群組
        int[] remoteControlGroup = new int[4];

        for (int i = 0; i < 4; i++) {
            int byteIndex = i * 2;
            // Each group is stored little-endian in two bytes starting at data[1]. For example,
            // data[1]=0x01 and data[2]=0x80 give group 0 = 0x8001. The reply must therefore carry
            // at least 9 bytes.
            remoteControlGroup[i] = (data[byteIndex + 1] & 0xFF) + ((data[byteIndex + 2] & 0xFF) << 8);
        }

        // This takes the same lock as the timeout path, so a reply and a timeout that arrive
        // together cannot both report a result.
        synchronized (this) {
            // mTimer is null once the run has ended, so a late reply is not reported.
            if (mTimer == null) {
                return;
            }

            if (mGetRemoteControlGroupCallback != null) {
                mGetRemoteControlGroupCallback.onSuccess(mDeviceAddr, remoteControlGroup);
            }

            if (mCallback != null) {
                mCallback.onSuccess();
            }

            endGetRemoteControlGroup();
        }
    }

    @Override
    public void run() {
        super.run();

        // Scheduled before the listener is added: run() may hold MeshCmdQueue's lock, which a
        // reply holding this lock would wait for in onSuccess.
        synchronized (this) {
            if (mTimer != null) {
                // A single 3000 ms timeout; each firing schedules the next one itself.
                mTimer.schedule(new TimeoutTask(), 3000);
            }
        }

        // 監聽 USER_ALL_NOTIFY 事件
        TelinkLightApplication.getApp().addEventListener("com.telink.bluetooth.light.USER_ALL_NOTIFY", this);

        // The request goes out only after the listener is registered, so a fast reply is not
        // missed.
        getRemoteControlGroupCmd();
    }

    private Runnable timeOutRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (GetRemoteControlGroupRunnable.this) {
                // mTimer is null once the run has ended, so a late timeout does nothing.
                if (mTimer == null) {
                    return;
                }
                // Timeline: the first send happens at 0 s, with resends at 3, 6 and 9 s. At 12 s
                // the retry count is 3 and failure is reported, after four sends in total.
                if (retryCnt < 3) {
                    retryCnt++;

                    getRemoteControlGroupCmd();

                    if (mTimer != null) {
                        mTimer.schedule(new TimeoutTask(), 3000);
                    }
                    Log.d(TAG, "mDeviceAddr=" + mDeviceAddr + ",Time-out, retryCnt="+retryCnt);
                } else {
                    Log.d(TAG, "mDeviceAddr=" + mDeviceAddr + ",Time-out, Retry count over");
                    if (mGetRemoteControlGroupCallback != null) {
                        mGetRemoteControlGroupCallback.onFail(mDeviceAddr);
                    }
                    if (mCallback != null) {
                        mCallback.onFail();
                    }

                    endGetRemoteControlGroup();
                }
            }
        }
    };

    private class TimeoutTask extends TimerTask {
        @Override
        public void run() {
            timeOutRunnable.run();
        }
    }

    /**
     * This is synchronized because both the reply and timeout paths call it. Setting mTimer to
     * null is the ended marker that both paths check.
     */
    private synchronized void endGetRemoteControlGroup() {
        // 移除事件
        TelinkLightApplication.getApp().removeEventListener(this);

        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }
}
