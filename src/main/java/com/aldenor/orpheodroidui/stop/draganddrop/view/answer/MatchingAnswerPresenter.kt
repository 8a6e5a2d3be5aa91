/*
 * Plays a stop's audio answer and shows its image on a matching screen. loadAnswer looks up the
 * audio asset, downloads it, resolves its stored source to a file path and starts a MediaPlayer
 * from that path, optionally resuming at an earlier position. Separately, it downloads the stop's
 * assets and renders the first one whose usage matches the image key. Download-manager and
 * persistence callbacks are wrapped as RxJava Observables and Singles. setView must be called
 * first, since it sets the view and the persistence object that every other method reads.
 */
package com.aldenor.orpheodroidui.stop.draganddrop.view.answer

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.util.Log

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence
import com.aldenor.orpheodroidmodel.SourceDB
import com.aldenor.orpheodroidmodel.tourml.Asset
import com.aldenor.orpheodroidmodel.tourml.Stop
import com.aldenor.orpheodroidmodel.tourml.Tour
import com.aldenor.orpheodroidui.exception.MediaPlayerException
import com.aldenor.orpheodroidui.stop.draganddrop.Optional
import com.aldenor.orpheodroidutils.ImageFactory

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.observers.DisposableSingleObserver
import io.reactivex.schedulers.Schedulers

class MatchingAnswerPresenter {

    /**
     * Holds the audio download and player subscriptions so destroy can cancel them; disposing the
     * player subscription stops and releases the MediaPlayer.
     */
    private val compositeDisposable = CompositeDisposable()
    /**
     * Set from the resolved source record just before createMediaPlayer runs, which passes it to
     * setDataSource.
     */
    private var audioFilePath: String? = null

    private lateinit var view: MatchingAnswerView
    private lateinit var dataPersistence: DataFilesPersistence

    /**
     * The persistence object is built from the view's context, so the view must be set before any
     * loading starts.
     */
    fun setView(view: MatchingAnswerView) {
        this.view = view
        dataPersistence = DataFilesPersistence(this.view.context())
    }

    fun destroy() {
        compositeDisposable.dispose()
    }


    /**
     * previousPosition is a playback offset in milliseconds handed to seekTo; -1 starts from the
     * beginning. The audio and image paths run independently, so either may finish first.
     */
    fun loadAnswer(mStop: Stop, mTour: Tour, previousPosition: Int) {
        val asset = TourMLManager.getInstance().getAsset(mTour, mStop, view.getPropKey("audio"))

        // When the tour has no audio asset for this stop, only the image is loaded.
        asset?.let {
            compositeDisposable.add(downloadAsset(view.context(), asset)
                    .flatMap { getLoadSource(dataPersistence, asset) }
                     .subscribe { audioFile ->
                            audioFilePath = audioFile.filePath

                            // The player's subscription is tracked so destroy can stop it.
                            // Completion ends it without any action, and errors are only logged.
                            compositeDisposable.add(createMediaPlayer(previousPosition).subscribe({}, { e ->
                                Log.e("MatchingAnswerPresenter", "Audio playback error", e)
                            }))
                     })
        }

        loadImage(mStop, mTour)
    }

    private fun loadImage(mStop: Stop, mTour: Tour) {
        // Only the first downloaded asset whose usage equals the image key becomes a bitmap; if
        // none matches, nothing is rendered. Work is subscribed on the io scheduler and the result
        // is delivered on the main thread.
        downloadAnswerAssets(view.context(), mTour, mStop)
                .filter { downloadAsset -> downloadAsset.assetRef.usage == view.getPropKey("image") }
                .firstElement()
                .flatMapSingle { asset -> geImageFromAsset(asset)}
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(AnswerObserver())
    }

    /**
     * Download assets.
     */
    fun downloadAnswerAssets(context: Context, mTour: Tour, mStop: Stop): Observable<DownloadAsset> {
        // Emits each asset as the download manager reports it, and completes once the manager
        // reports that all assets are downloaded.
        return Observable.create { subscriber ->
            DownloadManager.getInstance()
                    .downloadStopAssets(context, mTour, mStop, dataPersistence,
                            object : DownloadAssetHandler() {

                                override fun onDownloadedAsset(downloadAsset: DownloadAsset) {
                                    subscriber.onNext(downloadAsset)
                                }

                                override fun onDownloadedAllAssets() {
                                    subscriber.onComplete()
                                }
                            })
        }
    }


    /**
     * Yields an empty Optional when the asset has no first source or the store finds no record;
     * otherwise it yields the decoded bitmap. Any exception from the lookup or the decoding
     * becomes an error.
     */
    private fun geImageFromAsset(asset: DownloadAsset): Single<Optional<Bitmap>> = Single.create { subscriber ->
        try {
            if (asset.asset.sourceList == null || asset.asset.sourceList[0] == null) {
                subscriber.onSuccess(Optional())
                return@create
            }

            dataPersistence.getSourceByUri(asset.asset.sourceList[0].uri ,
                object : PersistenceHandler() {
                    override fun onSuccessLoadSource(source: SourceDB?) {
                        try {
                            if (source != null) {
                                subscriber.onSuccess(Optional(
                                        ImageFactory.createBitmapFromFilePath(view.context(), source.getFilePath())))
                            } else {
                                subscriber.onSuccess(Optional())
                            }
                        } catch (e: Throwable) {
                            subscriber.onError(e)
                        }
                    }
                })
        } catch (e: Throwable) {
            subscriber.onError(e)
        }
    }


    private fun createMediaPlayer(previousPosition: Int = -1): Observable<MediaPlayer> {
        return Observable.create { subscriber ->

            val player = MediaPlayer()

            // Ties the player's lifetime to the subscription. RxJava also disposes after onError
            // or onComplete, so every ending releases the player.
            subscriber.setDisposable(object: Disposable {

                private var disposed: Boolean = false

                override fun isDisposed(): Boolean {
                    return disposed
                }

                // Disposal stops the player and releases it.
                override fun dispose() {
                    disposed = true
                    // The finally block releases the player even if stop throws in the player's
                    // current state.
                    try {
                        player.stop()
                    } finally {
                        player.release()
                    }
                }

            })

            player.setOnErrorListener { mp, what, extra ->
                subscriber.onError(MediaPlayerException(mp, what, extra))
                // Returning true marks the error as handled, so the completion listener is not
                // also invoked for it.
                true
            }

            player.setOnCompletionListener { subscriber.onComplete() }

            player.setDataSource(audioFilePath)
            // prepare is synchronous and blocks the subscribing thread until the file is ready.
            player.prepare()
            if (previousPosition != -1) player.seekTo(previousPosition)
            player.start()

            // Emits the started player; the stream stays open until playback completes or fails.
            subscriber.onNext(player)
        }
    }


    /**
     * Looks up only the first source's uri and emits the stored record once the persistence layer
     * reports success.
     */
    fun getLoadSource(dataPersistence: IDataPersistence, asset: Asset): Single<SourceDB> {
        return Single.create { subscriber ->
            dataPersistence.getSourceByUri(asset.sourceList[0].uri,
                    object: PersistenceHandler() {
                        override fun onSuccessLoadSource(source: SourceDB) {
                            subscriber.onSuccess(source)
                        }
                    })
        }
    }


    /**
     * Download asset.
     */
    private fun downloadAsset(context: Context, asset: Asset): Single<DownloadAsset> {
        // Emits the first downloaded asset reported for this one asset.
        return Single.create { subscriber ->
            DownloadManager.getInstance()
                    .downloadAsset(context, asset, dataPersistence,
                            object : DownloadAssetHandler() {
                                override fun onDownloadedAsset(downloadAsset: DownloadAsset) {
                                    subscriber.onSuccess(downloadAsset)
                                }
                            })
        }
    }

    /**
     * On success, passes the optional image, which may be empty, to the view; loading errors are
     * only logged.
     */
    inner class AnswerObserver : DisposableSingleObserver<Optional<Bitmap>>() {
        override fun onSuccess(t: Optional<Bitmap>) {
            view.renderImage(t)
        }

        override fun onError(e: Throwable) {
            Log.e("MatchingAnswerPresenter", "Image loading error", e)
        }
    }
}
