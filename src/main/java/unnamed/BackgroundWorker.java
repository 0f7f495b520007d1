/*
 * Runs posted Runnables one at a time in the order they were posted, on whatever thread calls run,
 * and waits on its own monitor while there is nothing to do. post adds a job, clears a pause and
 * wakes the thread; stop makes run return. init must be called before run, since running starts
 * false and run would otherwise return at once.
 */
package unnamed;

import java.util.Vector;

/**
 * The thread YBMidlet starts: it runs the queued jobs (the network requests of AppSettings) one
 * after the other, off the UI thread.
 */
public final class BackgroundWorker implements Runnable {
    private static BackgroundWorker instance;
    private Vector queue = new Vector();
    private boolean running;
    private boolean paused;

    public static BackgroundWorker getInstance() {
        if (instance == null) {
            instance = new BackgroundWorker();
        }
        return instance;
    }

    public final synchronized void init() {
        this.queue.removeAllElements();
        this.running = true;
        this.paused = false;
    }

    public final synchronized void post(Runnable job) {
        this.queue.addElement(job);
        this.paused = false;
        notifyAll();
    }

    public final void run() {
        while (true) {
            Runnable job;
            synchronized (this) {
                // Sleeps while running and either paused or empty; post and stop wake it through
                // notifyAll.
                while (this.running && (this.paused || this.queue.isEmpty())) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (!this.running) {
                    return;
                }
                // The job is taken under the lock but run outside it, so post can add work while a
                // job runs.
                job = (Runnable) this.queue.elementAt(0);
                this.queue.removeElementAt(0);
            }
            try {
                job.run();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Holds the queued jobs until the next one is posted.
     */
    public final synchronized void pause() {
        this.paused = true;
    }

    public final void releaseMemory() {
        System.gc();
    }

    public final synchronized void clearQueue() {
        this.queue.removeAllElements();
    }

    public final synchronized void stop() {
        this.running = false;
        notifyAll();
    }
}
