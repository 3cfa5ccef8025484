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

        mQueue.offer(meshCmdRunnable);

        // The queue starts directly only when idle. Otherwise the running command's completion
        // will poll this one.
        if (!isRunning) {
            runQueue();
        }
    }

    private void runQueue() {
        if (mQueue.isEmpty()) {
            isRunning = false;
        }
        else {
            // If run throws, that command is dropped and isRunning keeps its previous value.
            try {
                MeshCmdRunnable runnable = mQueue.poll();
                runnable.run();
                isRunning = true;
            } catch (Exception e) {
                Log.e(MeshCmdQueue.class.getSimpleName(), e.toString());
            }
        }
    }

    public boolean isEmpty() {
        return mQueue.isEmpty();
    }

    public int size() {
        return mQueue.size();
    }
}
