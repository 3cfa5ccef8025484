package tw.com.alvovik.light.MeshCommand;

import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;

/**
 * This class is a Queue class that holds all the request to mesh network.
 * Every MeshCmdRunnable should call its RunCmdCallback when done,
 * make sure to run next request when last request is done.
 *
 */
public class MeshCmdQueue {

    Queue<MeshCmdRunnable> mQueue = new LinkedList<>();
    private boolean isRunning = false;

    private static volatile MeshCmdQueue meshCmdQueue;

    public static MeshCmdQueue getInstance() {
        if (meshCmdQueue == null) {
            synchronized (MeshCmdQueue.class) {
                if (meshCmdQueue == null) {
                    meshCmdQueue = new MeshCmdQueue();
                }
            }
        }
        return meshCmdQueue;

    }

    /**
     * To add a mesh network request to the end of the queue, get ready to run it.
     *
     * @param meshCmdRunnable MeshCmdRunnable
     */
    public void Offer(MeshCmdRunnable meshCmdRunnable) {
        // Success and failure both start the next command. A runnable that never calls its
        // callback leaves every later command waiting.
        meshCmdRunnable.setRunCmdCallback(new MeshCmdRunnable.RunCmdCallback() {
            @Override
            public void onSuccess() {
                runQueue();
            }

            @Override
            public void onFail() {
                runQueue();
            }
        });

        // The queue starts directly only when idle. Otherwise the running command's completion
        // will poll this one.
        boolean start;
        synchronized (this) {
            mQueue.offer(meshCmdRunnable);
            start = !isRunning;
            isRunning = true;
        }
        if (start) {
            runQueue();
        }
    }

    private void runQueue() {
        MeshCmdRunnable runnable;
        synchronized (this) {
            runnable = mQueue.poll();
            isRunning = runnable != null;
        }
        if (runnable == null) {
            return;
        }
        // run() is called outside the lock: it adds listeners under their lists' locks, and the
        // listeners' replies call runQueue while holding those locks.
        // If run throws, that command is dropped and the next one starts.
        try {
            runnable.run();
        } catch (Exception e) {
            Log.e(MeshCmdQueue.class.getSimpleName(), e.toString());
            runQueue();
        }
    }

    public synchronized boolean isEmpty() {
        return mQueue.isEmpty();
    }

    public synchronized int size() {
        return mQueue.size();
    }
}
