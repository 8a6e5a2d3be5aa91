/*
 * Base screen for typing a numeric code on a keypad; subclasses supply the action bar and the play
 * button's action. initActivity sets the layout and passes its root to bindKeypad, which wires
 * key, clear and play clicks and applies ThemeManager images and colors. The display it returns is
 * kept in txtDisplay so subclasses can read the typed code in onPlayClicked. bindKeypad is static
 * and takes the root and play listener as arguments, so any view holding the same layout ids can
 * reuse it. The display text is the only keypad state: keys append to it and clear removes its
 * last character.
 */
package com.aldenor.orpheodroidui.stop.keyboard;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.ImageViewCompat;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.navigation.NavigationViewActivity;
import com.aldenor.orpheodroidutils.ImageFactory;
import com.aldenor.orpheodroidutils.ResourceUtils;

public abstract class KeyboardActivity extends NavigationViewActivity {

    /**
     * Holds the code typed so far as its text; set once in initActivity.
     */
    protected TextView txtDisplay;

    @Override
    protected void initActivity(Application tourmlApplication, Bundle savedInstanceState) {
        setContentView(R.layout.stop_keyboard);

        // The method reference turns the abstract onPlayClicked into the play button's listener.
        txtDisplay = bindKeypad(findViewById(R.id.stop_keyboard_layout), this::onPlayClicked);

        // initialize the action bar
        initActionBar();
    }

    /**
     * Binds the keypad of the stop_keyboard layout under root (display, keys, clear and play
     * buttons) and applies the theme to it; this screen and the keypad tab share it.
     *
     * @return the display
     */
    public static TextView bindKeypad(View root, View.OnClickListener onPlayClicked) {
        // Bind the display
        final TextView txtDisplay = root.findViewById(R.id.stop_keyboard_layout_text);
        final RelativeLayout layoutTextLayout = root.findViewById(R.id.stop_keyboard_layout_text_layout);
        KeyboardView keyboardView = root.findViewById(R.id.stop_keyboard_view);
        // Key presses go to a static helper, so the typed code lives only in the display's text.
        keyboardView.setOnKeyClickedListener((key) -> onKeyClicked(txtDisplay, key));

        // font
        try {
            // If the font asset cannot be loaded, the exception is caught and the display keeps
            // its default typeface.
            Typeface tf = Typeface.createFromAsset(root.getContext().getAssets(), "fonts/digit.ttf");
            txtDisplay.setTypeface(tf);
        } catch (Exception e) {
            // font not available, leave the default typeface
        }

        // bind the 'clear' button
        final ImageView imageViewClear = root.findViewById(R.id.stop_keyboard_layout_keycode_c);
        imageViewClear.setOnClickListener((v) -> onEraseClicked(txtDisplay));

        // bind the 'play' button
        root.findViewById(R.id.stop_keyboard_layout_container_ok).setOnClickListener(onPlayClicked);

        // Keypad image
        final ImageView keyPadImageView = root.findViewById(R.id.stop_keyboard_background_imageview);
        DataFilesPersistence dataPersistence = new DataFilesPersistence(root.getContext());
        // The background image is set only when the theme defines its URI, and it is read from
        // local persistence.
        if (ThemeManager.getInstance().getAssetUri("theme_keyboard_bg_image") != null) {
            dataPersistence.getSourceByUri(ThemeManager.getInstance().getAssetUri("theme_keyboard_bg_image"), new PersistenceHandler() {
                @Override
                public void onSuccessLoadSource(SourceDB source) {
                    // With no stored record for the URI, the keypad image keeps its layout
                    // default.
                    if (source == null) {
                        return;
                    }

                    Bitmap bmp = ImageFactory.createBitmapFromFilePath(root.getContext(), source.getFilePath());
                    if (bmp != null) {
                        keyPadImageView.setImageBitmap(bmp);
                    }
                }
            });
        }

        // manage ThemeManager colors
        // Layout background color
        ViewGroup _keyboardLayout = root.findViewById(R.id.stop_keyboard_layout);
        // Each theme color lookup carries a fallback used when the theme lacks the key, e.g. a
        // white layout background.
        _keyboardLayout.setBackgroundColor(ThemeManager.getInstance().getColor("theme_keyboard_bg_color", Color.WHITE));

        // keypad number color
        Integer codeColor = ThemeManager.getInstance().getColor("theme_keyboard_code_color", Color.BLACK);
        txtDisplay.setTextColor(codeColor);
        // The clear icon is tinted with the digit color through a selectable state list, so it
        // matches the typed code.
        ImageViewCompat.setImageTintList(imageViewClear, ResourceUtils.getSelectableColorStateList(codeColor));

        // display background color
        layoutTextLayout.setBackgroundColor(ThemeManager.getInstance().getColor("theme_keyboard_bg_color_code", Color.TRANSPARENT));

        // Play button colors
        View playButone = root.findViewById(R.id.stop_keyboard_layout_keycode_ok);
        playButone.setBackgroundColor(ThemeManager.getInstance().getColor("theme_keyboard_bg_color_ok_button", Color.TRANSPARENT));
        // Text color is applied only when the play view is a TextView; its background color
        // applies either way.
        if (playButone instanceof TextView) {
            Integer textColor = ThemeManager.getInstance().getColor("theme_keyboard_text_color_ok_button", Color.BLACK);
            ((TextView) playButone).setTextColor(textColor);
        }

        // Keypad number colors
        keyboardView.setKeyTextColor(ThemeManager.getInstance().getColor("theme_keyboard_text_color_numbers", Color.BLACK));
        int strokeColor = ThemeManager.getInstance().getColor("theme_keyboard_stroke_bg_color_numbers", Color.BLACK);
        // KeyboardView applies fill and stroke only to keys whose background is a
        // GradientDrawable.
        keyboardView.setKeyBackgroundColor(ThemeManager.getInstance().getColor("theme_keyboard_bg_color_numbers", Color.WHITE), strokeColor);

        return txtDisplay;
    }

    private static void onEraseClicked(TextView txtDisplay) {

        // retrieve the display text
        String previousState = txtDisplay.getText().toString();
        // Erasing an empty display does nothing, so substring is never called with a negative end.
        if (!previousState.isEmpty()) {
            txtDisplay.setText(previousState.substring(0, previousState.length() - 1));
        }
    }

    /**
     * Make sure to display up to 18 digits
     *
     * @param code the additional code to be typed
     */
    private static void onKeyClicked(TextView txtDisplay, String code) {
        String previousState = txtDisplay.getText().toString();
        previousState += code;
        // The new text is kept only if it stays under 19 characters, so with 18 digits shown,
        // pressing "5" gives 19 and the press is dropped.
        if (previousState.length() < 19) {
            txtDisplay.setText(previousState);
        }
    }

    /**
     * Initialize the action bar
     */
    protected abstract void initActionBar();

    /**
     * React when the play button is clicked
     *
     * @param v the play button
     */
    protected abstract void onPlayClicked(View v);
}
