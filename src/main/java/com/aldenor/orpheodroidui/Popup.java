/*
 * A themed dialog with a title, a message and OK/Cancel buttons. The caller first configures it
 * through the setters, then calls show(title, message, listener). Dialog runs onCreate during the
 * first show; that is where the layout is inflated, the window is made full-height and
 * transparent, and colors from ThemeManager (or fallbacks) are applied to the background, buttons,
 * texts and divider lines. After super.show returns, show fills in the texts and wires both
 * buttons to dismiss the dialog and then call the listener.
 */
package com.aldenor.orpheodroidui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidutils.Color;

public class Popup extends Dialog {

    /**
     * Each button tap dismisses the dialog first and then calls the matching method. A null
     * listener is accepted, and then no method is called.
     */
    public interface IPopupButtonListener {
        void onOk();
        void onCancel();
    }

    // Views
    protected LinearLayout layoutContent;
    protected TextView title;
    protected TextView message;
    protected TextView ok;
    protected TextView cancel;
    protected ImageView image;
    protected LinearLayout titleLine;
    protected LinearLayout buttonsHorizontalLine;
    protected LinearLayout buttonsVerticalLine;

    //Data Persistence
    protected DataFilesPersistence dataPersistence;

    /**
     * Keys looked up in ThemeManager while the dialog is created; each lookup passes its own
     * default for when the theme gives no color.
     */
    private static final String THEME_KEY_BG_COLOR = "theme_popup_bg_color";
    private static final String THEME_KEY_BUTTON_COLOR = "theme_popup_buttons_color";
    private static final String THEME_KEY_TEXT_COLOR = "theme_popup_text_color";

    /**
     * These three values are read only in onCreate, which Dialog runs on the first show. They must
     * be set before that first show, because later changes never reach the views.
     */
    private boolean hideCancel = false;
    private String cancelText = null;
    private String okText = null;

    public Popup(Context context) {
        super(context);
    }

    public void hideCancelButton() {
        hideCancel = true;
    }

    /**
     * A null value leaves the OK label from the layout unchanged.
     */
    public void setOKText(String text) {
        okText = text;
    }

    /**
     * A null value leaves the Cancel label from the layout unchanged.
     */
    public void setCancelText(String text) {
        cancelText = text;
    }

    /**
     * Init Layout
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android rejects a window feature request once content has been added, so this call must
        // come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup);

        //Persistence
        dataPersistence = new DataFilesPersistence(getContext());

        // The changed attributes take effect only when passed back through setAttributes. The
        // transparent window background leaves layoutContent's color as the only visible panel
        // color.
        if (getWindow() != null) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            getWindow().setAttributes(lp);
            getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        // Back closes the dialog without going through the button handlers, so the listener is not
        // called in that case. Touches outside the panel are ignored.
        setCancelable(true);
        setCanceledOnTouchOutside(false);

        //Views
        layoutContent = (LinearLayout) findViewById(R.id.popup_layout_content);
        title = (TextView) findViewById(R.id.popup_title);
        message = (TextView) findViewById(R.id.popup_message);
        cancel = (TextView) findViewById(R.id.popup_cancel);
        ok = (TextView) findViewById(R.id.popup_ok);
        image = (ImageView) findViewById(R.id.popup_image);
        titleLine = (LinearLayout) findViewById(R.id.popup_title_line);
        buttonsHorizontalLine = (LinearLayout) findViewById(R.id.popup_buttons_horizontal_line);
        buttonsVerticalLine = (LinearLayout) findViewById(R.id.popup_buttons_vertical_line);

        //Theme
        int bgColor = ThemeManager.getInstance().getColor(THEME_KEY_BG_COLOR, getContext().getResources().getColor(R.color.popup_bg_color));
        // Base color of both buttons. A second color derived from it is used while a button is
        // pressed, focused or selected.
        int buttonsColor = ThemeManager.getInstance().getColor(THEME_KEY_BUTTON_COLOR, getContext().getResources().getColor(R.color.popup_bg_color));

        layoutContent.setBackgroundColor(bgColor);

        // Derived by alterColor with a factor of 0.8; this value fills the pressed, focused and
        // selected states of both buttons.
        int buttonsOverColor = com.aldenor.orpheodroidutils.Color.alterColor(buttonsColor, 0.8f);

        //Bouton OK
        StateListDrawable okButtonColorListDrawable = new StateListDrawable();

        okButtonColorListDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(buttonsOverColor));
        okButtonColorListDrawable.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(buttonsOverColor));
        okButtonColorListDrawable.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(buttonsOverColor));
        // A StateListDrawable uses the first entry whose states match the view, and an empty state
        // set matches any state. This default must therefore stay last, or it would hide the
        // highlight entries above it.
        okButtonColorListDrawable.addState(new int[]{}, new ColorDrawable(buttonsColor));

        ok.setBackground(okButtonColorListDrawable);

        //Bouton Cancel
        StateListDrawable cancelButtonColorListDrawable = new StateListDrawable();

        cancelButtonColorListDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(buttonsOverColor));
        cancelButtonColorListDrawable.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(buttonsOverColor));
        cancelButtonColorListDrawable.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(buttonsOverColor));
        cancelButtonColorListDrawable.addState(new int[]{}, new ColorDrawable(buttonsColor));

        cancel.setBackground(cancelButtonColorListDrawable);

        //Texts color
        int textColor = ThemeManager.getInstance().getColor(THEME_KEY_TEXT_COLOR, android.graphics.Color.WHITE);

        ok.setTextColor(textColor);
        cancel.setTextColor(textColor);
        message.setTextColor(textColor);
        title.setTextColor(textColor);
        titleLine.setBackgroundColor(textColor);
        buttonsHorizontalLine.setBackgroundColor(textColor);
        buttonsVerticalLine.setBackgroundColor(textColor);

        //Texts
        if (hideCancel) {
            // The vertical line only separates the two buttons, so it is hidden together with
            // Cancel.
            cancel.setVisibility(View.GONE);
            buttonsVerticalLine.setVisibility(View.GONE);
        }

        if (cancelText != null) {
            cancel.setText(cancelText);
        }

        if (okText != null) {
            ok.setText(okText);
        }

        // Hide unused Views
        image.setVisibility(View.GONE);
    }

    /**
     * Shows the popup with a title and a message
     * @param title The popup title
     * @param message The popup message
     */
    public void show(String title, String message, final IPopupButtonListener buttonListener) {

        // Shows
        try {
            // On the first call this runs onCreate, so the views used below exist. If show throws,
            // the exception is printed and the views are still filled in.
            super.show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Inits Views
        if(title != null) {
            this.title.setText(title);
        }
        else {
            // A null title hides both the title and its divider. Nothing here makes them visible
            // again.
            this.title.setVisibility(View.GONE);

            titleLine.setVisibility(View.GONE);
        }

        this.message.setText(message);

        // Ok
        ok.setOnClickListener(view -> {
            dismiss();

            // Callback
            if(buttonListener != null) {
                buttonListener.onOk();
            }
        });

        // Cancel
        cancel.setOnClickListener(view -> {
            dismiss();

            // Callback
            if(buttonListener != null) {
                buttonListener.onCancel();
            }
        });
    }
}
