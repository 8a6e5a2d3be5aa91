package com.aldenor.orpheodroidcontroller.download.tourml;

/**
 * Pause, resume and cancel flags shared between a download worker and the UI thread.
 */
public class ThreadControl {

    private boolean paused;
    private boolean cancelled;

    /**
     * No notify is needed, since a waiting worker only has to wake on resume or cancel.
     */
    public synchronized void pause() {
        paused = true;
    }

    public synchronized void resume() {
        paused = false;
        notifyAll();
    }

    public synchronized void cancel() {
        cancelled = true;
        notifyAll();
    }

    public synchronized boolean isCancelled() {
        return cancelled;
    }

    /**
     * Blocks the calling worker while paused; returns at once on resume or cancel.
     */
    public synchronized void waitIfPaused() throws InterruptedException {
        // The loop rechecks the flags after every wakeup, including spurious ones. Cancel ends the
        // wait even while still paused.
        while (paused && !cancelled) {
            // An interrupt leaves through InterruptedException with the flags unchanged.
            wait();
        }
    }
}
