/*
 * Asks one device for its list of group addresses through getG8, as a MeshCmdRunnable step,
 * resending on each 3 s timeout. run() registers the listener, schedules the timeout and sends the
 * request. A reply for this address hands the list to getG8Success; after three resends go
 * unanswered, getG8Fail is called. mTimer is the "still active" flag: endGetG8 nulls it under the
 * instance lock, and both the listener and TimeoutTask check it there, so a run reports one
 * outcome.
 */
package tw.com.alvovik.light.MeshCommand;

import android.os.AsyncTask;
import android.util.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GetG8Runnable extends MeshCmdRunnable {
    private String TAG = GetG8Runnable.this.getClass().getSimpleName();
    private BltcMeshCommand bltcMeshCommand = BltcMeshCommand.getInstance();
    private int mDeviceAddr;
    private Timer mTimer;
    private GetG8DoneCallback mGetG8DoneCallback;
    private int retryCnt = 0;

    private Runnable timeOutRunnable = new Runnable() {
        @Override
        public void run() {
            // Trace: timeouts at about 3, 6 and 9 s resend with retryCnt 1, 2 and 3, and the one
            // at about 12 s fails. That makes four requests in all.
            if (retryCnt < 3) {
                retryCnt++;
                bltcMeshCommand.getG8(mDeviceAddr);
                // A TimerTask cannot be scheduled twice, so each wait gets a new one.
                if(mTimer != null){mTimer.schedule(new TimeoutTask(),3000L);}
                Log.d(TAG, "Get G8 of " + mDeviceAddr + ",Time-out, retryCnt=" + retryCnt);
            }else{
                Log.d(TAG, "Get G8 of " + mDeviceAddr + ",Time-out, Retry count over");
                if(mGetG8DoneCallback != null){mGetG8DoneCallback.getG8Fail(mDeviceAddr);}
                if(mCallback != null){mCallback.onFail();}
                endGetG8();
            }
        }
    };

    public interface GetG8DoneCallback{
        void getG8Success(int meshAddr, List<Integer> groupAddrs);
        void getG8Fail(int meshAddr);
    }

    public GetG8Runnable(int deviceAddr, GetG8DoneCallback getG8DoneCallback){
        mDeviceAddr = deviceAddr;
        mGetG8DoneCallback = getG8DoneCallback;
        // The Timer is created here, so mTimer is non-null from construction until the run ends.
        mTimer = new Timer();
    }

    @Override
    public void run() {
        super.run();
        getG8();
    }

    private void getG8() {
        // The listener is registered before the request is sent, so an early reply is not missed.
        bltcMeshCommand.addReceiveGroupAddressListener(mListener);
        mTimer.schedule(new TimeoutTask(), 3000L);
        bltcMeshCommand.getG8(mDeviceAddr);
        Log.d(TAG, "Start get G8 of " + mDeviceAddr);
    }

    private void removeListener(){
        // Removal is handed to AsyncTask's executor, so endGetG8 does not wait for it. A reply
        // that arrives meanwhile is dropped by the null mTimer check.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                bltcMeshCommand.removeReceiveGroupAddressListener(mListener);
            }
        });
    }

    private void endGetG8() {
        removeListener();
        if(mTimer != null){
            mTimer.cancel();
            mTimer = null;
        }
    }

    private BltcMeshCommand.ReceiveGroupAddressListener mListener = new BltcMeshCommand.ReceiveGroupAddressListener() {
        @Override
        public void receiveGroupAddr(int deviceAddr, List<Integer> addrs) {
            // Replies for other devices are ignored before the lock is taken.
            if(deviceAddr != mDeviceAddr){
                return;
            }
            synchronized (GetG8Runnable.this) {
                // A run already ended by its timeout reports nothing more.
                if (mTimer == null) {return;}
                if(mGetG8DoneCallback != null){mGetG8DoneCallback.getG8Success(mDeviceAddr, addrs);}
                if(mCallback != null){mCallback.onSuccess();}
                endGetG8();
            }
        }
    };

    /**
     * Runs on the Timer's thread and checks mTimer under the lock, so a task firing after the run
     * has ended does nothing.
     */
    private class TimeoutTask extends TimerTask {
        @Override
        public void run() {
            synchronized (GetG8Runnable.this) {
                if (mTimer != null) {timeOutRunnable.run();}
            }
        }
    }
}
