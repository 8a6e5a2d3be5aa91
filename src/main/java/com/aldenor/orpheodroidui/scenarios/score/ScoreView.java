/*
 * Renders a stop's score page. The constructor binds the inflated widgets, reads the two optional
 * button colours once and calls refresh. refresh fills the description, label, score value, image
 * and the bag and restart buttons. Every text comes from a property of the stop. A missing
 * property hides its widget, except for the description, which keeps its previous content. The
 * score is read from ScenarioManager by tour id, so calling refresh again picks up a changed
 * score.
 */
package com.aldenor.orpheodroidui.scenarios.score;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.presenters.AssetPresenter;
import com.aldenor.orpheodroidui.scenarios.ScenarioManager;
import com.aldenor.orpheodroidui.scenarios.bag.BagActivity;

public class ScoreView extends FrameLayout {
    private final TourMLManager tourMLManager = TourMLManager.getInstance();
    private final AssetPresenter assetPresenter = new AssetPresenter();

    private final Tour tour;
    private final Stop stop;
    private final WebView descriptionView;
    private final TextView scoreLabel;
    private final TextView scoreView;
    private final ImageView imageView;
    private final Button bagButton;
    private final Button restartButton;

    /**
     * Null when the stop defines no such colour; styleButton then leaves the shared chaining style
     * in place.
     */
    private final Integer btnTextColor;
    private final Integer btnBgColor;

    public ScoreView(Context context, Tour tour, Stop stop) {
        super(context);

        this.tour = tour;
        this.stop = stop;

        LayoutInflater.from(context).inflate(R.layout.stop_score, this, true);

        descriptionView = findViewById(R.id.score_description);
        scoreLabel = findViewById(R.id.score_label);
        scoreView = findViewById(R.id.score_unit);
        imageView = findViewById(R.id.score_image);
        bagButton = findViewById(R.id.score_bag);
        restartButton = findViewById(R.id.score_restart);

        btnTextColor = tourMLManager.getColorProperty(stop, "score_btn_text_color");
        btnBgColor = tourMLManager.getColorProperty(stop, "score_btn_bg_color");

        // Rendering in the constructor means the view is already filled before its host first
        // calls refresh.
        refresh();
    }

    public void refresh() {
        Log.d(getClass().getSimpleName(), "refresh()");

        populateDescription();
        populateLabel();
        populateValue();

        populateImage();
        populateBag();
        populateRestart();
    }

    private void populateDescription() {
        String strDescription = tourMLManager.getProperty(stop, "score_description");
        if (strDescription != null) {
            // A null base URL means the HTML is rendered on its own, with no page to resolve
            // relative links against; when the property is null, the earlier content stays.
            descriptionView.loadDataWithBaseURL(null, strDescription, "text/html", "UTF-8", null);
        }
    }

    private void populateLabel() {
        final String strLabel = tourMLManager.getProperty(stop, "score_label");
        scoreLabel.setText(strLabel);
        // A null or empty label collapses the TextView, so it takes no space in the layout.
        scoreLabel.setVisibility(TextUtils.isEmpty(strLabel) ? View.GONE : View.VISIBLE);
    }

    private void populateValue() {
        if (getContext() == null)
            return;

        // The score is keyed by tour id, not stop id, so every score stop of the same tour shows
        // the same number, formatted according to this stop.
        int score = ScenarioManager.getScore(this.getContext(), tour.getId());
        scoreView.setText(ScenarioManager.formatScore(stop, score));
    }

    private void populateImage() {
        if (getContext() == null)
            return;

        Asset imageAsset = tourMLManager.getAsset(tour, stop, "score_image");
        // Visibility is set before the asynchronous load, so a missing image is hidden at once,
        // while an existing one appears when its bitmap arrives.
        imageView.setVisibility(imageAsset != null ? View.VISIBLE : View.GONE);
        if(imageAsset != null) {
            assetPresenter.getBitmapFromAsset(this.getContext(), imageAsset, imageView::setImageBitmap);
        }
    }

    private void populateBag() {
        Stop bagStop = ScenarioManager.findBagStop(tour);
        String bagStopButton = tourMLManager.getProperty(stop, "score_bag");
        // Both conditions are needed: a tour without a bag stop hides the button even when
        // score_bag is set, and an empty score_bag hides it even when the tour has a bag.
        if (bagStop != null && !TextUtils.isEmpty(bagStopButton)) {
            bagButton.setVisibility(View.VISIBLE);
            bagButton.setText(bagStopButton);
            // The click opens the tour's bag stop, not this score stop.
            bagButton.setOnClickListener(v -> BagActivity.startActivity(getContext(), bagStop.getId()));
            styleButton(bagButton);
        } else {
            bagButton.setVisibility(View.GONE);
        }
    }

    private void populateRestart() {
        // This property supplies the button's label; clicking hands the confirmation and the
        // restart of the whole tour to ScenarioManager.
        String confirmMessage = tourMLManager.getProperty(stop, "score_restart");
        if (!TextUtils.isEmpty(confirmMessage)) {
            restartButton.setVisibility(View.VISIBLE);
            restartButton.setText(confirmMessage);
            restartButton.setOnClickListener(v -> ScenarioManager.confirmRestartTour(this.getContext(), tour));
            styleButton(restartButton);
        } else {
            restartButton.setVisibility(View.GONE);
        }
    }

    private void styleButton(Button button){
        // The shared chaining style is applied first, so the score-specific colours below override
        // it.
        ScenarioManager.styleChainingButton(getContext(), tour, stop, button);

        // Specific style of the button for the Score activity.
        if (btnTextColor != null) {
            button.setTextColor(btnTextColor);
            // Tinting compound drawables needs API 23, so older devices only get the new text
            // colour.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                button.setCompoundDrawableTintList(ColorStateList.valueOf(btnTextColor));
            }
        }
        if (btnBgColor != null) {
            // On API 21 and above the tint keeps the button's background drawable and its shape;
            // below that the background is replaced by a flat colour.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                button.setBackgroundTintList(ColorStateList.valueOf(btnBgColor));

            } else {
                button.setBackgroundColor(btnBgColor);
            }
        }
    }
}
