package com.aldenor.orpheodroidui.menu.fragments.keyboard;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.ImageViewCompat;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.IMenuActivity;
import com.aldenor.orpheodroidui.menu.MenuFragment;
import com.aldenor.orpheodroidui.navigation.IBrateriaActionBar;
import com.aldenor.orpheodroidui.stop.StopLauncher;
import com.aldenor.orpheodroidui.stop.keyboard.KeyboardView;
import com.aldenor.orpheodroidutils.ImageFactory;
import com.aldenor.orpheodroidutils.ResourceUtils;

/**
 * Keypad tab: the visitor types a stop's keycode and the play button opens that stop.
 */
public class StopKeyboardFragment extends MenuFragment {

    /** Longest code the display takes */
    private static final int MAX_DIGITS = 18;

    private TextView txtDisplay;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.stop_keyboard, container, false);

        txtDisplay = view.findViewById(R.id.stop_keyboard_layout_text);
        try {
            txtDisplay.setTypeface(Typeface.createFromAsset(inflater.getContext().getAssets(), "fonts/digit.ttf"));
        } catch (Exception e) {
            // font not available, leave the default typeface
        }

        KeyboardView keyboardView = view.findViewById(R.id.stop_keyboard_view);
        keyboardView.setOnKeyClickedListener(this::onKeyClicked);

        ImageView erase = view.findViewById(R.id.stop_keyboard_layout_keycode_c);
        erase.setOnClickListener(v -> onEraseClicked());
        view.findViewById(R.id.stop_keyboard_layout_container_ok).setOnClickListener(v -> onPlayClicked());

        // Same theme as the keypad screen
        ImageView background = view.findViewById(R.id.stop_keyboard_background_imageview);
        String backgroundUri = ThemeManager.getInstance().getAssetUri("theme_keyboard_bg_image");
        if (backgroundUri != null) {
            dataPersistence.getSourceByUri(backgroundUri, new PersistenceHandler() {
                @Override
                public void onSuccessLoadSource(SourceDB source) {
                    Bitmap bitmap = source == null ? null : ImageFactory.createBitmapFromFilePath(getContext(), source.getFilePath());
                    if (bitmap != null) {
                        background.setImageBitmap(bitmap);
                    }
                }
            });
        }
        view.findViewById(R.id.stop_keyboard_layout).setBackgroundColor(ThemeManager.getInstance().getColor("theme_keyboard_bg_color", Color.WHITE));

        int codeColor = ThemeManager.getInstance().getColor("theme_keyboard_code_color", Color.BLACK);
        txtDisplay.setTextColor(codeColor);
        ImageViewCompat.setImageTintList(erase, ResourceUtils.getSelectableColorStateList(codeColor));
        view.findViewById(R.id.stop_keyboard_layout_text_layout).setBackgroundColor(ThemeManager.getInstance().getColor("theme_keyboard_bg_color_code", Color.TRANSPARENT));

        View play = view.findViewById(R.id.stop_keyboard_layout_keycode_ok);
        play.setBackgroundColor(ThemeManager.getInstance().getColor("theme_keyboard_bg_color_ok_button", Color.TRANSPARENT));
        if (play instanceof TextView) {
            ((TextView) play).setTextColor(ThemeManager.getInstance().getColor("theme_keyboard_text_color_ok_button", Color.BLACK));
        }

        keyboardView.setKeyTextColor(ThemeManager.getInstance().getColor("theme_keyboard_text_color_numbers", Color.BLACK));
        keyboardView.setKeyBackgroundColor(ThemeManager.getInstance().getColor("theme_keyboard_bg_color_numbers", Color.WHITE),
                ThemeManager.getInstance().getColor("theme_keyboard_stroke_bg_color_numbers", Color.BLACK));

        return view;
    }

    private void onKeyClicked(String key) {
        String code = txtDisplay.getText().toString() + key;
        if (code.length() <= MAX_DIGITS) {
            txtDisplay.setText(code);
        }
    }

    private void onEraseClicked() {
        String code = txtDisplay.getText().toString();
        if (!code.isEmpty()) {
            txtDisplay.setText(code.substring(0, code.length() - 1));
        }
    }

    /**
     * Opens the stop whose keycode is the typed number; the display is cleared once it opened.
     */
    private void onPlayClicked() {
        String code = txtDisplay.getText().toString();
        if (code.isEmpty() || getActivity() == null) {
            return;
        }

        int keycode;
        try {
            keycode = Integer.parseInt(code);
        } catch (NumberFormatException e) {
            // more digits than an int holds: no stop has this keycode
            return;
        }

        boolean opened;
        if (getActivity() instanceof IMenuActivity) {
            Stop stop = TourMLManager.getInstance().getStopByKeycode(mTour, keycode);
            opened = stop != null && ((IMenuActivity) getActivity()).openStop(mTour, stop, false, false);
        } else {
            opened = StopLauncher.openStop(getActivity(), keycode, mTour);
        }

        if (opened) {
            txtDisplay.setText("");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void refresh() {
        updateActionBar();
    }

    @Override
    public void clear() {
        if (txtDisplay != null) {
            txtDisplay.setText("");
        }
    }

    @Override
    protected void updateActionBar() {
        super.updateActionBar();

        // Back closes a keypad screen opened over another one
        if (brateriaActivityCallback != null && brateriaActivityCallback.isCurrentFragment(this)) {
            IBrateriaActionBar actionBar = brateriaActivityCallback.getBrateriaActionBar();
            if (!getActivity().isTaskRoot()) {
                actionBar.displayBack(true);
                actionBar.setOnClickBackListener(v -> getActivity().finish());
            } else {
                actionBar.displayBack(false);
            }
        }
    }
}
