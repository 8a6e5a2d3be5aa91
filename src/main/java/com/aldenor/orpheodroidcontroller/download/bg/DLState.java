/*
 * Download states that a DownloadAsset can be set to during its task.
 */
package com.aldenor.orpheodroidcontroller.download.bg;

public enum DLState {
    WAITING_IN_QUEUE,
    DOWNLOADING,
    DOWNLOADED,
    PAUSED
}
