/*
 * Presenter for a drag-and-drop matching game at a tour stop, driving a GameView it never creates
 * itself. loadGame starts the stop's question audio, sets the question text and downloads the
 * stop's images, turning them into a GameAsset that MyObserver hands to the view on the main
 * thread. newAnswer checks each dropped option, asks the view to show the result, redirects once
 * every option is matched, and undoes wrong drops after 500 ms. setView must run first because
 * view and dataPersistence are lateinit, and destroy disposes the audio and player subscriptions
 * held in compositeDisposable.
 */
package com.aldenor.orpheodroidui.stop.draganddrop.view.game

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.util.Log
import android.widget.ImageView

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
import com.aldenor.orpheodroidui.stop.draganddrop.model.AnswerImage
import com.aldenor.orpheodroidui.stop.draganddrop.model.GameAsset
import com.aldenor.orpheodroidui.stop.draganddrop.model.TargetImage
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageAnswer
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageOption

import io.reactivex.Completable
import io.reactivex.CompletableObserver
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.observers.DisposableSingleObserver
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

class GamePresenter {

    private lateinit var view: GameView

    private lateinit var dataPersistence: IDataPersistence

    /**
     * Holds the audio download and media player subscriptions; disposing it runs
     * createMediaPlayer's disposable, which releases the player.
     */
    private val compositeDisposable: CompositeDisposable = CompositeDisposable()

    /**
     * Set inside init's subscription just before createMediaPlayer is called, which passes it to
     * setDataSource.
     */
    private var audioFilePath: String? = null
    var mediaPlayer: MediaPlayer? = null

    /**
     * Must be called before loadGame or newAnswer, since both read the lateinit view and
     * dataPersistence.
     */
    fun setView(view: GameView) {
        this.view = view
        dataPersistence = DataFilesPersistence(this.view.context())
    }

    fun newAnswer(option: ImageOption, options: List<ImageOption>, imageView: ImageView) {

        // option.userAnswer must already be set; the !! throws otherwise.
        val result = option.answerIndex == option.userAnswer!!.optionIndex
        // Captured now so the delayed revert uses the answer that was dropped, even if the option
        // changes within the 500 ms.
        val userAnswer = option.userAnswer!!
        view.renderResult(result, option.answerIndex)
        // Runs for wrong drops too, but a wrong option is not counted as matched, so it cannot
        // trigger the redirect.
        this.checkGameStatus(options)

        if (!result) {
            // If the user's answer is wrong
            view.freeze()
            // The view stays frozen until revertResult runs on the main thread after the delay.
            Completable.complete().delay(500, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : CompletableObserver {
                        override fun onSubscribe(d: Disposable) {}
                        override fun onComplete() {
                            view.revertResult(option, userAnswer, imageView)
                        }

                        override fun onError(e: Throwable) {
                            Log.e("GamePresenter", e.message)
                        }
                    })
        }
    }

    private fun checkGameStatus(options: List<ImageOption>) {

        // An option counts only when it has an answer whose optionIndex equals its answerIndex.
        // With 4 options and 3 matched nothing happens; at 4 the view redirects. An empty list
        // gives 0 == 0 and redirects at once.
        val validesImages = options.filter { it.userAnswer != null && it.answerIndex == it.userAnswer!!.optionIndex }

        if (validesImages.size == options.size) {
            // Si il a répondu à toutes les questions il est redirigé vers l'ecran de succes
            view.redirectToBravo()
        }
    }

    fun checkAnswer(option: ImageOption, answer: ImageAnswer): Boolean {
        return answer.optionIndex == option.answerIndex
    }

    fun loadGame(mStop: Stop, mTour: Tour, previousPosition: Int) {
        // init and loadImages finish asynchronously while loadQuestion sets the text at once;
        // hideProgress is left to MyObserver.
        view.showProgress()
        init(mStop, mTour, previousPosition)
        loadQuestion(mStop)
        loadImages(mStop, mTour)
    }

    private fun loadImages(stop: Stop, tour: Tour) {
        // Each asset is paired with its decoded bitmap, and toList waits until the download source
        // completes before building the game; conversion runs before the switch to the main
        // thread.
        downloadStopAssets(view.context(), tour, stop)
                .flatMapSingle { downloadAsset -> getImageFromAsset(downloadAsset).map { bitmap -> Pair(downloadAsset, bitmap) } }
                .toList()
                .map { list -> convertToGameAsset(list) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(MyObserver())
    }

    /**
     * Only indexes 1 to 4 are scanned, and targets come out in index order because the index loop
     * is the outer one. For usage matching_2_image_to_drag the result is AnswerImage(drag bitmap,
     * bitmap of matching_2_found_image, 2), falling back to the drag bitmap when no found image
     * exists.
     */
    private fun convertToGameAsset(list: List<Pair<DownloadAsset, Optional<Bitmap>>>): GameAsset {
        val shuffledList = list.shuffled()
        val answerImages = mutableListOf<AnswerImage>()
        val targetImages = mutableListOf<TargetImage>()
        for (optionIndex in 1..4) {
            shuffledList.forEach {
                val usage = it.first.assetRef.usage
                // Si on trouve l'image cible du bon index
                if (usage.contains("matching_${optionIndex}_target_image")) {
                    targetImages.add(TargetImage(it.second.value, optionIndex))
                }

                //si c'est l'image qui sert quand le joueur rate la bonne reponse
                if (usage.contains("matching_image${optionIndex}_without_matching")) {
                    // The negative index (-3 for image3) never equals a positive target index, so
                    // this image can never be matched; the same bitmap fills both image slots.
                    answerImages.add(AnswerImage(it.second.value, it.second.value, optionIndex * -1))
                }


                // Si on trouve l'image a déplacer ou celle qui est utilisé quand la bonne réponse est trouvée
                // pour le paire
                if (usage.contains("matching_${optionIndex}_image_to_drag")) {
                    val whenFoundImage = list.firstOrNull { imageOption ->
                        val currentUsage = imageOption.first.assetRef.usage
                        // Matched by exact equality against the unshuffled list, unlike the
                        // contains checks above.
                        currentUsage == "matching_${optionIndex}_found_image"
                    }
                    answerImages.add(AnswerImage(it.second.value, whenFoundImage?.second?.value ?: it.second.value, optionIndex))
                }
            }
        }
        // Shuffled so the draggable images do not appear in index order.
        val shuffleAnswerImages = answerImages.shuffled()

        return GameAsset(targetImages, shuffleAnswerImages)
    }

    private fun getImageFromAsset(asset: DownloadAsset): Single<Optional<Bitmap>> {
        return Single.create { source ->
            try {
                val model = asset.asset
                // An empty sourceList makes the [0] lookup throw; the catch turns that into
                // onError, which fails the whole toList.
                if (model.sourceList != null && model.sourceList[0] != null) {
                    dataPersistence.getSourceByUri(model.sourceList[0].uri, object : PersistenceHandler() {
                        override fun onSuccessLoadSource(sourceDB: SourceDB) {
                            // BitmapFactory.decodeFile returns null when the file cannot be
                            // decoded; the Single emits only when persistence calls back.
                            source.onSuccess(Optional(BitmapFactory.decodeFile(sourceDB.filePath)))
                        }
                    })
                } else {
                    source.onSuccess(Optional())
                }
            } catch (e: Throwable) {
                source.onError(e)
            }
        }
    }

    private fun loadQuestion(stop: Stop) {
        // Stays empty if no property matches; because the loop never breaks, the last property
        // named matching_question_text, in any case, wins.
        var question = ""

        if (stop.propertySet != null && stop.propertySet.list != null) {
            for (property in stop.propertySet.list) {
                if (property.name.equals("matching_question_text", ignoreCase = true)) {
                    if (property.property != null) {
                        question = property.property
                    }
                }
            }
        }
        view.setQuestion(question)
    }

    fun destroy() {
        compositeDisposable.dispose()
    }

    fun init(mStop: Stop, mTour: Tour, previousPosition: Int) {
        // Without a matching_question_audio asset no player is created and mediaPlayer stays null.
        val asset = TourMLManager.getInstance().getAsset(mTour, mStop, "matching_question_audio")

        if (asset != null) {
            val sub = downloadAsset(view.context(), asset)
                    .flatMap { downloadedAsset -> getLoadSource(dataPersistence, asset) }
                    .subscribe { sourceDB ->
                        audioFilePath = sourceDB.filePath
                        // previousPosition is passed on so playback resumes from the saved
                        // position.
                        val mediaPlayerSub = createMediaPlayer(previousPosition)
                                .subscribe({ player -> mediaPlayer = player },
                                        { e -> Log.e("GamePresenter", e.message) })
                        compositeDisposable.add(mediaPlayerSub)
                    }
            compositeDisposable.add(sub)
        }
    }

    /**
     * The default -1 means start from the beginning. The player is created, prepared and started
     * synchronously on the subscribing thread, then emitted once.
     */
    internal fun createMediaPlayer(previousPosition: Int = -1): Observable<MediaPlayer> {
        return Observable.create { source ->
            val mediaPlayer = MediaPlayer()
            source.setDisposable(object : Disposable {
                private var disposed = false

                override fun dispose() {
                    // Also runs when the emitter completes or errors, so the player is released
                    // after playback ends.
                    mediaPlayer.release()
                    disposed = true
                }

                override fun isDisposed(): Boolean = disposed
            })
            mediaPlayer.setOnErrorListener(MediaPlayer.OnErrorListener { mp, what, extra ->
                source.onError(MediaPlayerException(mp, what, extra))
                // Returning true marks the error handled, so it surfaces only through onError.
                true
            })
            mediaPlayer.setOnCompletionListener(MediaPlayer.OnCompletionListener { source.onComplete() })
            mediaPlayer.setDataSource(audioFilePath)
            mediaPlayer.prepare()

            if (previousPosition != -1) {
                mediaPlayer.seekTo(previousPosition)
            }
            mediaPlayer.start()
            source.onNext(mediaPlayer)
        }
    }


    /**
     * Emits once the download handler reports the asset; the handler passes no failure to the
     * Single.
     */
    fun downloadAsset(context: Context, asset: Asset): Single<DownloadAsset> {
        return Single.create { source ->
            DownloadManager.getInstance().downloadAsset(context, asset, dataPersistence, object : DownloadAssetHandler() {
                override fun onDownloadedAsset(downloadAsset: DownloadAsset) {
                    source.onSuccess(downloadAsset)
                }
            })
        }
    }

    /**
     * Emits each asset as it finishes and completes on onDownloadedAllAssets, which is what lets
     * toList in loadImages emit.
     */
    fun downloadStopAssets(context: Context, mTour: Tour, mStop: Stop): Observable<DownloadAsset> {
        return Observable.create { source ->
            DownloadManager.getInstance().downloadStopAssets(context, mTour, mStop, dataPersistence, object : DownloadAssetHandler() {
                override fun onDownloadedAsset(downloadAsset: DownloadAsset) {
                    source.onNext(downloadAsset)
                }

                override fun onDownloadedAllAssets() {
                    source.onComplete()
                }
            })
        }
    }

    /**
     * Uses only the first source's URI.
     */
    fun getLoadSource(dataPersistence: IDataPersistence, asset: Asset): Single<SourceDB> {
        return Single.create { subscriber ->
            dataPersistence.getSourceByUri(asset.sourceList[0].uri, object : PersistenceHandler() {
                override fun onSuccessLoadSource(source: SourceDB) {
                    subscriber.onSuccess(source)
                }
            })
        }
    }

    private fun renderGameInView(gameAsset: GameAsset) {
        view.renderGame(gameAsset)
    }

    /**
     * Progress is hidden on both paths; on error nothing is rendered and the failure is only
     * logged.
     */
    inner class MyObserver : DisposableSingleObserver<GameAsset>() {
        override fun onSuccess(gameAsset: GameAsset) {
            view.hideProgress()
            renderGameInView(gameAsset)
        }

        override fun onError(e: Throwable) {
            view.hideProgress()
            Log.e("GamePresenter", e.message)
        }
    }
}
