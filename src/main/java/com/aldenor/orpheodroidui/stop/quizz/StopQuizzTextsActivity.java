/*
 * Shows a quizz stop with a question, an optional question image and up to four text propositions.
 * initStopActivity builds the view and highlights propositions already marked as correct in
 * answers. It then reads the proposition texts from the stop's properties into texts and starts
 * the stop's asset download. initQuizz binds those texts to the four proposition views. When the
 * question image asset arrives, initializeBitmap decodes its file into bitmapQuestion on the UI
 * thread, and displayImage swaps the progress bar for the image or hides it.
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
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidutils.ImageFactory;

import java.util.HashMap;

public class StopQuizzTextsActivity extends StopQuizzActivity {

    private TextView textView1;
    private TextView textView2;
    private TextView textView3;
    private TextView textView4;

    private ImageView questionImageView;
    private ProgressBar pg;

    /**
     * Decoded question image; if it is still null when displayImage runs, the image view is hidden
     * instead of left empty.
     */
    private Bitmap bitmapQuestion = null;

    /**
     * Proposition texts keyed "1" to "4", filled from the stop properties and read by initQuizz; a
     * missing key leaves that view without text or click listener.
     */
    private HashMap<String, String> texts;

    public StopQuizzTextsActivity() {
        texts = new HashMap<String, String>();
    }

    @Override
    protected void initStopActivity(Bundle savedInstanceState) {
        // The superclass setup runs before the layout is inflated and before inherited fields such
        // as mStop, answers and question are read below.
        super.initStopActivity(savedInstanceState);

        setContentView(R.layout.stop_quizz_texts);

        questionTextView = findViewById(R.id.stop_quizz_texts_question);
        questionImageView = findViewById(R.id.stop_quizz_texts_question_image);

        textView1 = findViewById(R.id.stop_quizz_texts_text1);
        textView2 = findViewById(R.id.stop_quizz_texts_text2);
        textView3 = findViewById(R.id.stop_quizz_texts_text3);
        textView4 = findViewById(R.id.stop_quizz_texts_text4);

        // answers maps a proposition key to whether it is correct, and only keys mapped to true
        // are animated; a null or false entry leaves the view as is. For example, {"2": true}
        // animates only textView2.
        if (answers != null && !answers.isEmpty()) {
            if (answers.get("1") != null && answers.get("1").booleanValue()) {
                animateGreen(textView1);
            }
            if (answers.get("2") != null && answers.get("2").booleanValue()) {
                animateGreen(textView2);
            }
            if (answers.get("3") != null && answers.get("3").booleanValue()) {
                animateGreen(textView3);
            }
            if (answers.get("4") != null && answers.get("4").booleanValue()) {
                animateGreen(textView4);
            }
        }

        LinearLayout linearLayout = findViewById(R.id.stop_quizz_texts_layout_propositions);
        // The theme property is fetched once to test presence and again to cast it to an int
        // color; with no such property the layout keeps its own background.
        if (ThemeManager.getInstance().getProperty("theme_quizz_color_tabs_propositions") != null) {
            linearLayout.setBackgroundColor((int) ThemeManager.getInstance().getProperty("theme_quizz_color_tabs_propositions"));
        }

        pg = findViewById(R.id.stop_quizz_texts_pg);
        // The spinner stays visible until displayImage runs for a downloaded question image.
        pg.setVisibility(View.VISIBLE);

        questionTextView.setMovementMethod(new ScrollingMovementMethod());

        // Names are matched ignoring case, so "QUIZZ_PROPOSITION_TEXT_1" also fills key "1"; if a
        // name appears twice, the later property wins because put overwrites.
        if (mStop.getPropertySet() != null && mStop.getPropertySet().getList() != null) {
            for (Property p : mStop.getPropertySet().getList()) {
                if (p.getName().equalsIgnoreCase("quizz_proposition_text_1")) {
                    texts.put("1", p.getProperty());

                } else if (p.getName().equalsIgnoreCase("quizz_proposition_text_2")) {
                    texts.put("2", p.getProperty());

                } else if (p.getName().equalsIgnoreCase("quizz_proposition_text_3")) {
                    texts.put("3", p.getProperty());

                } else if (p.getName().equalsIgnoreCase("quizz_proposition_text_4")) {
                    texts.put("4", p.getProperty());

                }
            }
        }

        // Without a question image asset, the whole image area is hidden up front.
        if (TourMLManager.getInstance().getAsset(mTour, mStop, "quizz_question_image") == null) {
            findViewById(R.id.stop_quizz_texts_question_layout_image).setVisibility(View.GONE);

        }

        DownloadManager.getInstance().downloadStopAssets(this, mTour, mStop, dataPersistence, new DownloadAssetHandler() {
            @Override
            public void onStartDownload() {
            }

            @Override
            public void onDownloadedAsset(DownloadAsset downloadAsset) {
                // The handler fires for each downloaded asset, and only assets whose usage
                // contains the question image name are decoded. That work is posted to the UI
                // thread because it ends by changing views.
                if (downloadAsset.getAssetRef().getUsage().contains("quizz_question_image")) {
                    StopQuizzTextsActivity.this.runOnUiThread(() -> {
                        StopQuizzTextsActivity.this.initializeBitmap(downloadAsset.getAsset());

                    });
                }
            }
        });

        // Binds the texts collected above to the proposition views.
        initQuizz();

    }

    /**
     * Loads the persisted source for the asset's first source URI and decodes the file at its path
     * into bitmapQuestion; a null source returns early and leaves the bitmap unchanged.
     */
    public void initializeBitmap(Asset asset) {
        if (asset.getSourceList() != null && asset.getSourceList().get(0) != null) {
            dataPersistence.getSourceByUri(asset.getSourceList().get(0).getUri(), new PersistenceHandler() {
                @Override
                public void onSuccessLoadSource(SourceDB source) {
                    if (source == null) {
                        return;
                    }

                    Log.d(getClass().getSimpleName(), "asset.getFilePath() " + source.getFilePath());
                    bitmapQuestion = ImageFactory.createBitmapFromFilePath(StopQuizzTextsActivity.this, source.getFilePath());
                }
            });
        }

        displayImage();
    }

    /**
     * Each present proposition gets its text, a tag equal to its key and the shared click handler,
     * so onAnswerViewClicked receives a view whose tag names the chosen proposition.
     */
    private void initQuizz() {
        questionTextView.setText(question);

        if (texts.get("1") != null) {
            textView1.setText(texts.get("1"));
            textView1.setTag("1");
            textView1.setOnClickListener(this::onAnswerViewClicked);

        }

        if (texts.get("2") != null) {
            textView2.setText(texts.get("2"));
            textView2.setTag("2");
            textView2.setOnClickListener(this::onAnswerViewClicked);

        }

        if (texts.get("3") != null) {
            textView3.setText(texts.get("3"));
            textView3.setTag("3");
            textView3.setOnClickListener(this::onAnswerViewClicked);

        }

        if (texts.get("4") != null) {
            textView4.setText(texts.get("4"));
            textView4.setTag("4");
            textView4.setOnClickListener(this::onAnswerViewClicked);

        }

    }

    /**
     * The spinner is hidden in either case; a null bitmap collapses the image view.
     */
    public void displayImage() {
        pg.setVisibility(View.GONE);

        if (bitmapQuestion != null) {
            questionImageView.setImageBitmap(bitmapQuestion);
        } else {
            questionImageView.setVisibility(View.GONE);
        }
    }

}
