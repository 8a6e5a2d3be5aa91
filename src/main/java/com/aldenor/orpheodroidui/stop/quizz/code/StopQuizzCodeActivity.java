/*
 * Shows a quizz stop answered by typing a code on an on-screen keyboard, configured from the
 * stop's properties. initStopActivity reads the expected answer and closes the activity before
 * building anything if none is set. Otherwise it sets up the question and optional image, then the
 * input field patterned on the answer, then the keyboard, then the validate button. Each key press
 * appends to the field and refreshes the validate button, which is enabled only when the typed
 * text is as long as the answer. Validation ignores case and either opens the answer screen or
 * clears the field for another try.
 */
package com.aldenor.orpheodroidui.stop.quizz.code;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.presenters.AssetPresenter;
import com.aldenor.orpheodroidui.stop.quizz.StopQuizzActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/*
 * Quizz stop whose answer is a code typed on an on-screen keyboard.
 * The keyboard shows the distinct characters of the answer plus optional extra keys.
 */
public class StopQuizzCodeActivity extends StopQuizzActivity {

    private static final String LOG_TAG = StopQuizzCodeActivity.class.getSimpleName();

    // properties
    private static final String PROP_ANSWER = "quizz_code_answer";
    /**
     * Extra keys are appended to the answer before duplicates are removed, so they only add
     * characters the answer lacks.
     */
    private static final String PROP_EXTRA_KEYS = "quizz_code_extra_keys";
    /**
     * Only the exact value "CROP" selects center-crop; any other value, or none, falls back to
     * fit-center.
     */
    private static final String PROP_IMAGE_SCALING = "quizz_question_image_scaling";

    private static final String PROP_FIELD_BG_COLOR = "quizz_code_field_bg_color";
    private static final String PROP_FIELD_TEXT_COLOR = "quizz_code_field_text_color";

    private static final String PROP_KEY_BG_COLOR = "quizz_code_key_bg_color";
    private static final String PROP_KEY_TEXT_COLOR = "quizz_code_key_text_color";

    private static final String PROP_VALIDATE_TEXT = "quizz_code_validate_text";
    private static final String PROP_VALIDATE_BG_COLOR = "quizz_code_validate_bg_color";
    private static final String PROP_VALIDATE_TEXT_COLOR = "quizz_code_validate_text_color";

    private static final String PROP_IMAGE = "quizz_question_image";

    private CodeField inputField;
    private TextView validateButton;
    /**
     * Expected code; it is non-null once initStopActivity passes its check, and its length decides
     * when validation is allowed.
     */
    private String answerText;

    @Override
    protected void initStopActivity(Bundle savedInstanceState) {
        super.initStopActivity(savedInstanceState);

        setContentView(R.layout.stop_quizz_code);

        // easy access
        answerText = TourMLManager.getInstance().getProperty(mStop, PROP_ANSWER);
        // Without an answer there is nothing to build the field, keyboard or check against, so the
        // activity finishes and skips all setup.
        if (answerText == null) {
            Log.w(LOG_TAG, "No answer text defined in field '" + PROP_ANSWER + "'");
            finish();
            return;
        }

        // Order matters: the keyboard listener writes to inputField, and setupValidateButton calls
        // updateValidateButton, which reads both inputField and validateButton.
        setupQuestion();
        setupInputField();
        setupKeyboard();
        setupValidateButton();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-evaluates the button state when the activity returns to the foreground.
        updateValidateButton();

    }

    private void setupQuestion() {
        // display the question
        TextView questionText = findViewById(R.id.stop_quizz_code_question);
        questionText.setText(question);

        // Image
        ImageView questionImageView = findViewById(R.id.stop_quizz_code_image);
        String imageScaling = TourMLManager.getInstance().getProperty(mStop, PROP_IMAGE_SCALING);
        if ("CROP".equals(imageScaling)) {
            questionImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        } else {
            questionImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        }

        com.aldenor.orpheodroidmodel.tourml.Asset asset = TourMLManager.getInstance().getAsset(mTour, mStop, PROP_IMAGE);
        if (asset == null) {
            questionImageView.setVisibility(View.GONE);

        } else {
            // The bitmap arrives through a callback and is set on the image view when delivered.
            new AssetPresenter().getBitmapFromAsset(this, asset, bitmap -> questionImageView.setImageBitmap(bitmap));

        }

    }

    private void setupInputField() {
        // setup the input field
        inputField = findViewById(R.id.stop_quizz_code_field);

        // set pattern
        inputField.setPattern(answerText);

        int areaBackgroundColor = TourMLManager.getInstance().getColorProperty(mStop, PROP_FIELD_BG_COLOR);
        inputField.setAreaBackgroundColor(areaBackgroundColor);

        int textColor = TourMLManager.getInstance().getColorProperty(mStop, PROP_FIELD_TEXT_COLOR);
        inputField.setTextColor(textColor);

    }

    private void setupKeyboard() {
        // setup the keyboard
        CodeKeyboard keyboard = findViewById(R.id.stop_quizz_code_keyboard);

        String keys = answerText;
        String extraKeys = TourMLManager.getInstance().getProperty(mStop, PROP_EXTRA_KEYS);
        if (extraKeys != null) {
            keys += extraKeys;
        }

        char[] sortedKeys = sortAndCleanKeys(keys);

        int keyBackground = TourMLManager.getInstance().getColorProperty(mStop, PROP_KEY_BG_COLOR);
        int keyTextColor = TourMLManager.getInstance().getColorProperty(mStop, PROP_KEY_TEXT_COLOR);
        keyboard.setKeys(sortedKeys, keyBackground, keyTextColor);

        // Each key press appends one character and then re-checks the length, so the button
        // enables as soon as the last character is typed.
        keyboard.setKeyListener(ch -> {
            inputField.appendCharacter(ch);
            updateValidateButton();

        });

    }

    private void setupValidateButton() {
        // setup the validate button
        validateButton = findViewById(R.id.stop_quizz_code_validate);

        String buttonText = TourMLManager.getInstance().getProperty(mStop, PROP_VALIDATE_TEXT);
        if (buttonText != null) {
            validateButton.setText(buttonText);
        }

        int bgColor = TourMLManager.getInstance().getColorProperty(mStop, PROP_VALIDATE_BG_COLOR);
        ColorUtils.setBackgroundColor(validateButton, bgColor);

        int textColor = TourMLManager.getInstance().getColorProperty(mStop, PROP_VALIDATE_TEXT_COLOR);
        ColorUtils.setTextColor(validateButton, textColor);

        validateButton.setOnClickListener(v -> {
            // The comparison ignores case, so "abc" typed for answer "ABC" counts as correct. A
            // wrong code opens the answer screen as a failure only when isDefeatEnabled() is true;
            // otherwise the field is cleared and the button disabled again for a retry.
            if (answerText.equalsIgnoreCase(inputField.getText())) {
                startAnswerActivity(true);

            } else if (isDefeatEnabled()) {
                startAnswerActivity(false);

            } else {
                inputField.clear();
                updateValidateButton();

            }

        });

        // Applies the initial button state before any key is pressed.
        updateValidateButton();

    }

    private void updateValidateButton() {
        // The button is enabled only at the exact answer length. For answer "4271", three typed
        // characters leave it disabled at half opacity, and four enable it at full opacity.
        validateButton.setEnabled(inputField.getText().length() == answerText.length());
        validateButton.setAlpha(validateButton.isEnabled() ? 1.0f : 0.5f);

    }

    /**
     * Builds the keyboard's key set. It strips each CodeField.SPECIAL_CHARS entry, splits the rest
     * into single-character strings, drops duplicates through a set and sorts them. For answer
     * "1231" with extra keys "9", the input "12319" becomes "1239".
     */
    private static char[] sortAndCleanKeys(String keys) {
        // remove special chars
        for (String specialChar : CodeField.SPECIAL_CHARS) {
            keys = keys.replace(specialChar, "");
        }

        // eliminate duplicates
        Set<String> set = new HashSet<>(Arrays.asList(keys.split("")));
        List<String> list = new ArrayList<>(set);
        // Sorting single-character strings orders them by character code, so digits come before
        // uppercase letters and uppercase before lowercase.
        Collections.sort(list);

        StringBuilder sb = new StringBuilder();
        for (String s : list) {
            sb.append(s);
        }

        return sb.toString().toCharArray();

    }

}
