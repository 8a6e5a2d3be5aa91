package com.aldenor.orpheodroidcontroller.download;

import android.content.Context;

import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;

/**
 * Downloads the application and tour descriptions, saves them and reports through the handler.
 */
public interface IDataDownload {

    /**
     * Success arrives as onDownloadedApplication and failure as onFailure on the handler.
     */
    void downloadApplication(Context context, String url, IDataPersistence dataPersistence, DownloadHandler handler);

    void downloadTour(Context context, String url, IDataPersistence dataPersistence, DownloadHandler handler);
}
