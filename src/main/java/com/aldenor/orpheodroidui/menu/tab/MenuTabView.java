/*
 * Custom tab view with an icon and a title, each kept in an active and an inactive form.
 * setupTabIcon prepares two copies of the icon tinted with theme colours and shows the inactive
 * one. setupTabText stores the two text colours, and setTabSelected switches between the stored
 * forms.
 */
package com.aldenor.orpheodroidui.menu.tab;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.presenters.AssetPresenter;
import com.aldenor.orpheodroidutils.ImageFactory;

public class MenuTabView extends FrameLayout {

    private Bitmap activeIcon;
    private Bitmap inactiveIcon;

    private ImageView imgIcon;
    private TextView txtTitle;

    /**
     * These defaults apply until setupTabText supplies colours.
     */
    private int activeTextColor = Color.WHITE;
    private int inactiveTextColor = Color.GRAY;

    public MenuTabView(Context context) {
        super(context);
        init();
    }

    public MenuTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MenuTabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public MenuTabView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init(){
        // Inflates menu_tab into this FrameLayout, so the two views below are children of the tab
        // itself; every constructor runs this.
        LayoutInflater.from(getContext()).inflate(R.layout.menu_tab,this,true);

        imgIcon = findViewById(R.id.tabsIcon);
        txtTitle = findViewById(R.id.tabsText);

    }

    public void setupTabIcon(int tabIcon){
        Bitmap bitmap = ImageFactory.drawableToBitmap(getContext(), tabIcon);

        // When the drawable cannot be turned into a bitmap, both icons keep their previous values
        // and the image does not change.
        if (bitmap==null)
            return;

        // The same bitmap is tinted twice, with theme colours that fall back to white and gray.
        int activeColor = ThemeManager.getInstance().getColor("theme_tabs_text_color", Color.WHITE);
        int inactiveColor = ThemeManager.getInstance().getColor("theme_tabs_inactive_color", Color.GRAY);

        activeIcon = ImageFactory.toColorScale(bitmap, activeColor);
        inactiveIcon = ImageFactory.toColorScale(bitmap, inactiveColor);

        imgIcon.setImageBitmap(inactiveIcon);

    }

    public void setupTabIcon(Asset iconActive, Asset iconInactive){

        int activeColor = ThemeManager.getInstance().getColor("theme_tabs_text_color",Color.WHITE);
        int inactiveColor = ThemeManager.getInstance().getColor("theme_tabs_inactive_color",Color.GRAY);

        AssetPresenter assetPresenter = new AssetPresenter();

        // Loading is asynchronous, and the inactive icon is shown only from the callbacks. Until
        // then, setTabSelected finds null icons and leaves the image alone.
        assetPresenter.getBitmapFromAsset(getContext(), iconActive, bitmap -> {
           activeIcon = ImageFactory.toColorScale(bitmap,activeColor);
           if (iconInactive != null) {
               assetPresenter.getBitmapFromAsset(getContext(), iconInactive, bitmap1 -> {
                   inactiveIcon = ImageFactory.toColorScale(bitmap1, inactiveColor);
                   imgIcon.setImageBitmap(inactiveIcon);
               });

           } else {
               // Without a separate inactive asset, the active asset's bitmap is tinted with the
               // inactive colour.
               inactiveIcon = ImageFactory.toColorScale(bitmap,inactiveColor);
               imgIcon.setImageBitmap(inactiveIcon);
           }

        });

    }

    public void setupTabText(String tabText, int activeColor, int inactiveColor){

        activeTextColor = activeColor;
        inactiveTextColor = inactiveColor;

        // A null or empty title hides the text view; a later call with text sets the text but
        // leaves visibility unchanged.
        if (tabText==null || tabText.isEmpty())
            txtTitle.setVisibility(View.GONE);
        else txtTitle.setText(tabText);

    }

    public void setTabSelected(boolean selected){

        int textColor = (selected ? activeTextColor : inactiveTextColor);
        txtTitle.setTextColor(textColor);

        Bitmap iconColorScaled = (selected ? activeIcon : inactiveIcon);

        // Null when setupTabIcon has not run or has not finished, in which case the current image
        // stays.
        if (iconColorScaled!=null)
            imgIcon.setImageBitmap(iconColorScaled);
    }

}
