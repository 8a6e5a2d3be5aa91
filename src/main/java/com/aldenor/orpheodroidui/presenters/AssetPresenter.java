/*
 * Turns a tour asset into either its stored source record or a decoded bitmap, and reports the
 * result only through caller-supplied callbacks. Each entry point builds a new file-based
 * persistence for the given context. It asks the shared DownloadManager to fetch the asset, then
 * looks up the first source's record by URI. The bitmap path ends in getBitmapFromUri, which
 * decodes the stored file with a subsampling factor that both public overloads set to 1.
 */
package com.aldenor.orpheodroidui.presenters;

import android.content.Context;
import android.graphics.Bitmap;

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidutils.ImageFactory;

public class AssetPresenter {

    public interface ISourceHandler {
        void onSourceLoaded(SourceDB source);
    }

    /**
     * The handler is never called when the first source or its URI is null, or when the stored
     * record comes back null, so callers cannot count on a reply.
     */
    public void getSourceFromAsset(Context context, Asset asset, ISourceHandler handler) {
        final IDataPersistence dataPersistence = new DataFilesPersistence(context);

        DownloadManager.getInstance().downloadAsset(context, asset, dataPersistence, new DownloadAssetHandler() {
            @Override
            public void onDownloadedAsset(DownloadAsset computedDownload) {
                // Only the first entry of the asset's source list is consulted; any other sources
                // are ignored.
                Source source = computedDownload.getAsset().getSourceList().get(0);

                if(source != null && source.getUri() != null) {
                    // The lookup uses the same persistence instance that was handed to the
                    // download, so it reads from the store the download was given.
                    dataPersistence.getSourceByUri(source.getUri(), new PersistenceHandler() {
                        @Override
                        public void onSuccessLoadSource(SourceDB source) {
                            if(source!=null) {
                                handler.onSourceLoaded(source);
                            }
                        }
                    });
                }
            }

        });
    }

    public interface IBitmapHandler {
        void onBitmapLoaded(Bitmap bitmap);
    }

    public void getBitmapFromAsset(final Context context, Asset asset, final IBitmapHandler handler) {
        getBitmapFromAsset(context, asset, 1, handler);
    }

    /**
     * Unlike getBitmapFromUri, this path sends nothing at all, not even a null bitmap, when the
     * first source or its URI is null.
     */
    private void getBitmapFromAsset(final Context context, Asset asset, final int subSampling, final IBitmapHandler handler) {
        final DataFilesPersistence dataPersistence = new DataFilesPersistence(context);

        DownloadManager.getInstance().downloadAsset(context, asset, dataPersistence, new DownloadAssetHandler() {
            @Override
            public void onDownloadedAsset(DownloadAsset computedDownload) {
                Source source = computedDownload.getAsset().getSourceList().get(0);

                if(source != null && source.getUri() != null) {
                    getBitmapFromUri(context, source.getUri(), subSampling, handler);
                }
            }

        });
    }

    public void getBitmapFromUri(final Context context, String uri, final IBitmapHandler handler) {
        getBitmapFromUri(context, uri, 1, handler);
    }

    private void getBitmapFromUri(final Context context, String uri, final int subSampling, final IBitmapHandler handler) {
        DataFilesPersistence dataPersistence = new DataFilesPersistence(context);
        dataPersistence.getSourceByUri(uri, new PersistenceHandler() {
            @Override
            public void onSuccessLoadSource(SourceDB source) {
                // A missing record is reported as a null bitmap rather than dropped, so the
                // handler gets a reply for every lookup reply.
                if(source==null) {
                    handler.onBitmapLoaded(null);
                } else {
                    // subSampling is passed through to ImageFactory unchanged; both public
                    // overloads pass 1.
                    Bitmap bitmap = ImageFactory.createBitmapFromFilePath(context, source.getFilePath(), subSampling);
                    handler.onBitmapLoaded(bitmap);
                }
            }
        });
    }

}
