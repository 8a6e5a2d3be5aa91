/*
 * Shows a quiz question with four image propositions and turns each image into a clickable answer
 * once its picture arrives. initStopActivity inflates the layout and calls animateGreen on slots
 * whose answer is already true. It then shows a spinner over every slot and asks DownloadManager
 * for the stop's assets. Each downloaded asset whose usage holds "quizz_proposition_image_" goes
 * to initializedImageBitmap on the UI thread. That method maps the usage suffix 1 to 4 to a slot,
 * loads the bitmap through setBitmapFromAsset into the shared bitmaps map, shows it, makes the
 * slot clickable and hides its spinner.
 */
package com.aldenor.orpheodroidui.stop.quizz;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidutils.ImageFactory;

import java.util.HashMap;

public class StopQuizzImagesActivity extends StopQuizzActivity {

    private ImageView imageView1;
    private ImageView imageView2;
    private ImageView imageView3;
    private ImageView imageView4;
    private ProgressBar pg1;
    private ProgressBar pg2;
    private ProgressBar pg3;
    private ProgressBar pg4;
    /**
     * Bitmaps keyed by proposition number "1" to "4"; the persistence callback in
     * setBitmapFromAsset fills it and initializedImageBitmap reads it.
     */
    private HashMap<String, Bitmap> bitmaps = new HashMap<>();

    @Override
    protected void initStopActivity(Bundle savedInstanceState) {
        super.initStopActivity(savedInstanceState);

        setContentView(R.layout.stop_quizz_images);

        questionTextView = (TextView) findViewById(R.id.stop_quizz_images_question);


        imageView1 = (ImageView) findViewById(R.id.stop_quizz_images_image1);
        imageView2 = (ImageView) findViewById(R.id.stop_quizz_images_image2);
        imageView3 = (ImageView) findViewById(R.id.stop_quizz_images_image3);
        imageView4 = (ImageView) findViewById(R.id.stop_quizz_images_image4);

        // answers comes from the superclass and uses the same "1" to "4" keys as the view tags;
        // the null checks skip absent keys, since unboxing a missing Boolean would throw.
        if (answers != null && !answers.isEmpty()) {
            if (answers.get("1") != null && answers.get("1")) {
                animateGreen(imageView1);
            }

            if (answers.get("2") != null && answers.get("2")) {
                animateGreen(imageView2);
            }

            if (answers.get("3") != null && answers.get("3")) {
                animateGreen(imageView3);
            }

            if (answers.get("4") != null && answers.get("4")) {
                animateGreen(imageView4);
            }
        }


        pg1 = (ProgressBar) findViewById(R.id.stop_quizz_images_pg1);
        pg2 = (ProgressBar) findViewById(R.id.stop_quizz_images_pg2);
        pg3 = (ProgressBar) findViewById(R.id.stop_quizz_images_pg3);
        pg4 = (ProgressBar) findViewById(R.id.stop_quizz_images_pg4);

        // Spinners start visible and each is hidden only when its matching image asset is handled,
        // so a proposition whose asset never arrives keeps spinning.
        pg1.setVisibility(View.VISIBLE);
        pg2.setVisibility(View.VISIBLE);
        pg3.setVisibility(View.VISIBLE);
        pg4.setVisibility(View.VISIBLE);

        questionTextView.setMovementMethod(new ScrollingMovementMethod());
        questionTextView.setText(question);

        //Change background color, if preference exists
        LinearLayout container = (LinearLayout) findViewById(R.id.stop_quizz_images_layout_images);
        if (ThemeManager.getInstance().getProperty("theme_quizz_color_tabs_propositions") != null) {
            container.setBackgroundColor(ThemeManager.getInstance().getProperty("theme_quizz_color_tabs_propositions"));
        }

        // Each downloaded asset reaches onDownloadedAsset separately, and only those calls fill
        // the image slots, so the slots are filled independently of each other.
        DownloadManager.getInstance().downloadStopAssets(this, mTour, mStop, dataPersistence, new DownloadAssetHandler() {
            @Override
            public void onStartDownload() {
                Log.d(this.getClass().getSimpleName(), "DOWNLOAD Started Stop quizz");
            }

            @Override
            public void onDownloadedAsset(final DownloadAsset downloadAsset) {
                if (downloadAsset.getAssetRef().getUsage().contains("quizz_proposition_image_")) {
                    Log.d(this.getClass().getSimpleName(), "onDownloadedAsset UI    quizz_proposition_image_");
                    // Views may only be changed on the UI thread, so the slot update is posted
                    // there whatever thread delivers the callback.
                    StopQuizzImagesActivity.this.runOnUiThread(() -> initializedImageBitmap(downloadAsset.getAssetRef(), downloadAsset.getAsset()));
                }
            }
        });
    }

    /**
     * Matches the exact usage string, so a usage that holds the prefix but ends in anything other
     * than 1 to 4 changes nothing. Example: "quizz_proposition_image_3" fills imageView3, tags it
     * "3" and hides pg3.
     */
    private void initializedImageBitmap(AssetRef assetRef, Asset asset) {
        if (assetRef.getUsage().equals("quizz_proposition_image_1")) {
            setBitmapFromAsset(asset, "1");
            imageView1.setImageBitmap(bitmaps.get("1"));
            // The tag carries the same key as answers and bitmaps.
            imageView1.setTag("1");
            imageView1.setOnClickListener(this::onAnswerViewClicked);
            pg1.setVisibility(View.INVISIBLE);
        }

        if (assetRef.getUsage().equals("quizz_proposition_image_2")) {
            setBitmapFromAsset(asset, "2");
            imageView2.setImageBitmap(bitmaps.get("2"));
            imageView2.setTag("2");
            imageView2.setOnClickListener(this::onAnswerViewClicked);
            pg2.setVisibility(View.INVISIBLE);
        }

        if (assetRef.getUsage().equals("quizz_proposition_image_3")) {
            setBitmapFromAsset(asset, "3");
            imageView3.setImageBitmap(bitmaps.get("3"));
            imageView3.setTag("3");
            imageView3.setOnClickListener(this::onAnswerViewClicked);
            pg3.setVisibility(View.INVISIBLE);
        }

        if (assetRef.getUsage().equals("quizz_proposition_image_4")) {
            setBitmapFromAsset(asset, "4");
            imageView4.setImageBitmap(bitmaps.get("4"));
            imageView4.setTag("4");
            imageView4.setOnClickListener(this::onAnswerViewClicked);
            pg4.setVisibility(View.INVISIBLE);

        }
    }


    /**
     * Only the first source of the asset is used: its URI is looked up in persistence and the
     * stored file is decoded into a bitmap. A null record or a bitmap that fails to decode leaves
     * the map entry for that index unset.
     */
    protected void setBitmapFromAsset(Asset asset, String indexBitmap) {
        if (asset.getSourceList() != null && asset.getSourceList().get(0) != null) {
            dataPersistence.getSourceByUri(asset.getSourceList().get(0).getUri(),  new PersistenceHandler() {
                @Override
                public void onSuccessLoadSource(SourceDB sourceDB) {
                    if (sourceDB == null) {
                        return;
                    }
                    Bitmap bm = ImageFactory.createBitmapFromFilePath(StopQuizzImagesActivity.this, sourceDB.getFilePath());
                    if (bm != null) {
                        bitmaps.put(indexBitmap, bm);
                    }
                }
            });
        }
    }

}
