/*
 * Contract for the custom action bar that NavigationViewActivity drives. It switches individual
 * bar buttons on or off, attaches click listeners to them and exposes the underlying views. The
 * activity builds the implementation from a class name held in a string resource. It then calls
 * initActionBar with itself and its support ActionBar before setting the title or toggling any
 * button. After that, the drawer and score setup in the activity install their own listeners
 * through this contract.
 */
package com.aldenor.orpheodroidui.navigation;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;

public interface IBrateriaActionBar {
    void setTitle(String title);
    void updateTitleUi();
    void displayMenu(boolean display);
    void displayMenuPlus(boolean display);
    void displayHome(boolean display);
    void displayBack(boolean display);
    void displayClose(boolean display);
    void displaySearch(boolean display);
    void displaySound(boolean display);
    void displayKeyboard(boolean display);
    void displayScan(boolean display);
    void displayTitleBar(boolean diplay);
    void displayRestart(boolean display);
    void displayBle(boolean display);
    void displayScore(boolean display);
    void setOnRestartListener(View.OnClickListener listener);
    void setOnScoreListener(View.OnClickListener listener);
    /**
     * NavigationViewActivity calls this once, right after instantiating the implementation and
     * before setTitle or any display or listener call.
     */
    void initActionBar(Activity activity, ActionBar actionBar);

    void setOnClickSearchListener(View.OnClickListener listener);
    /**
     * NavigationViewActivity installs a listener here that opens or closes the navigation drawer.
     */
    void setOnClickMenuListener(View.OnClickListener listener);
    void setOnClickScanListener(View.OnClickListener listener);

    void setOnLongClickHomeListener(View.OnLongClickListener listener);
    void setOnClickHomeListener(View.OnClickListener listener);
    void setOnKeyboardListener(View.OnClickListener listener);
    void setOnClickBackListener(View.OnClickListener listener);
    void setOnClickCloseListener(View.OnClickListener listener);

    void clickHome();
    void goBack();

    // Method use to take action on debug mode
    void disableDebugMode();

    ImageView getSearchImageView();
    ImageView getHomeImageView();
    ImageView getBackImageView();
    ImageView getCloseImageView();
    TextView getTitleTextView();
    ActionBar getActionBar();

    void initMenuPlus(Application application, Tour tour, Stop currentStop);
}
