/*
 * Base for commands run one at a time by MeshCmdQueue; run must end by calling mCallback's
 * onSuccess or onFail, or the queue stops advancing.
 */
package tw.com.alvovik.light.MeshCommand;

public class MeshCmdRunnable implements Runnable {
    protected RunCmdCallback mCallback;
    public final int TIME_OUT_MS = 3000;
    public final int RETRY_CNT_LIMIT = 3;

    public void setRunCmdCallback(RunCmdCallback callback) {
        mCallback = callback;
    }

    public interface RunCmdCallback {
        void onSuccess();

        void onFail();
    }

    @Override
    public void run() {

    }
}
