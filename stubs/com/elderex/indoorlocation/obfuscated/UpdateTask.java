// Stand-in for the SDK's content-update task. The download from the vendor's content manager is not
// rebuilt: a run only records its time and schedules the next one.
package com.elderex.indoorlocation.obfuscated;

public class UpdateTask implements Runnable {
    private final ContentUpdateManager manager;

    public UpdateTask(ContentUpdateManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        ContentUpdateManager.saveUpdateTimeAndReschedule(manager);
    }
}
