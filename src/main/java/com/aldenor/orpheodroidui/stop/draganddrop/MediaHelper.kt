/*
 * Wraps callback-based source loading, asset downloading and audio playback in RxJava streams.
 * getLoadSource and downloadAsset each emit the one result their handler receives, and emit
 * nothing if that callback is never called. createMediaPlayer prepares, optionally seeks, starts
 * and emits a player. It then completes when playback ends or fails through the error listener,
 * and disposing releases the player.
 */
package com.aldenor.orpheodroidui.stop.draganddrop

import android.content.Context
import android.media.MediaPlayer
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler
import com.aldenor.orpheodroidmodel.SourceDB
import com.aldenor.orpheodroidmodel.tourml.Asset
import com.aldenor.orpheodroidui.exception.MediaPlayerException
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable

class MediaHelper {

    /**
     * Only the first entry of asset.sourceList is looked up; an empty list throws inside create,
     * which the Single reports through onError.
     */
    companion object { fun getLoadSource(dataPersistence : IDataPersistence, asset : Asset) : Single<SourceDB> {
            return Single.create<SourceDB> { subscriber ->
                dataPersistence.getSourceByUri(
                    asset.sourceList[0].uri,
                    object : PersistenceHandler() {
                        override fun onSuccessLoadSource(source: SourceDB) {
                            subscriber.onSuccess(source)
                        }
                    })
            }
        }

        fun downloadAsset(context : Context, asset: Asset, dataPersistence: IDataPersistence) : Single<DownloadAsset> {
            return Single.create<DownloadAsset> { subscriber ->
                DownloadManager.getInstance()
                    .downloadAsset(context, asset, dataPersistence, object : DownloadAssetHandler() {
                        override fun onDownloadedAsset(downloadAsset: DownloadAsset) {
                            subscriber.onSuccess(downloadAsset)
                        }
                    })
            }
        }

        /**
         * A previousPosition of -1 plays from the start; any other value is a millisecond offset
         * for seekTo, so 15000 resumes 15 seconds in.
         */
        fun createMediaPlayer(audioFilePath : String, previousPosition : Int = -1) : Observable<MediaPlayer> {
            return Observable.create<MediaPlayer> { subscriber ->
                val player = MediaPlayer()
                // Releases the player when the subscription is disposed
                subscriber.setDisposable(object : Disposable {
                    private var disposed = false

                    override fun isDisposed(): Boolean = disposed

                    override fun dispose() {
                        player.release()
                        disposed = true
                    }
                })

                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                player.setOnErrorListener { mp, what, extra ->
                    subscriber.onError(MediaPlayerException(mp,what,extra))
                    true
                }

                player.setOnCompletionListener { subscriber.onComplete() }

                // setDataSource and prepare block the subscribing thread and may throw; create
                // turns such exceptions into onError, and since the disposable is already set,
                // error and completion both release the player.
                player.setDataSource(audioFilePath)
                player.prepare()

                if(previousPosition != -1) {
                    player.seekTo(previousPosition)
                }

                player.start()

                subscriber.onNext(player)
            }
        }
    }
}
