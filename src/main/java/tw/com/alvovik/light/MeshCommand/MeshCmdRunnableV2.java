/*
 * Sends one mesh command on a fixed retry schedule. go() queues it on the shared MeshCmdQueue, and
 * run() sends once right away and then schedules a 3000 ms Timer task after each send. Subclasses
 * supply the send and fail actions through setRunnable() before it runs, and end() cancels the
 * timer so that no further retries are scheduled.
 */
package tw.com.alvovik.light.MeshCommand;

import java.util.Timer;
import java.util.TimerTask;

import tw.com.alvovik.light.util.BltcDebug;

public class MeshCmdRunnableV2 extends MeshCmdRunnable {

    private int retryCnt = 0;

    private Runnable mRunnableSendCmd;
    private Runnable mRunnableHandleFail;

    protected Timer mTimer = new Timer();

    public void setRunnable(Runnable runnableSend, Runnable runnableFailHandle) {
        mRunnableSendCmd = runnableSend;
        mRunnableHandleFail = runnableFailHandle;
    }

    public void go() {
        MeshCmdQueue.getInstance().Offer(this);
    }


    @Override
    public void run() {
        BltcDebug.DbgLog("MeshCmdRunnableV2", "run()");
        (new TimeoutTask()).run();
    }


    protected void end() {
        BltcDebug.DbgLog("MeshCmdRunnableV2", "end");
        synchronized (this) {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }
    }

    private class TimeoutTask extends TimerTask {

        @Override
        public void run() {

            // Three sends are allowed, at 0, 3000 and 6000 ms, with retryCnt becoming 1, 2 and 3;
            // the task at 9000 ms takes the fail branch.
            if (retryCnt < 3) {
                retryCnt++;
                mRunnableSendCmd.run();
                // end() can clear mTimer from another thread, so the null check and the schedule
                // share its lock, and once end() has run no new retry is scheduled.
                synchronized (MeshCmdRunnableV2.this) {
                    if (mTimer != null) {
                        mTimer.schedule(new TimeoutTask(), 3000);
                    }
                }
                BltcDebug.DbgLog("MeshCmdRunnableV2", "TimeoutTask.run(),retryCnt=" + retryCnt);
            }

            else {
                BltcDebug.DbgLog("MeshCmdRunnableV2", "TimeoutTask.run(), retryCnt=" + retryCnt + ",over limit");
                mRunnableHandleFail.run();
                if (mCallback != null)
                    mCallback.onFail();
                end();

            }
        }
    }

}
