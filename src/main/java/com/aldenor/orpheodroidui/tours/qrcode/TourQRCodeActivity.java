/*
 * Hosts the tour QR code scanner: it sets the layout and translated title, then instantiates the
 * fragment whose class name comes from a string resource. The optional "tour_qrcode" intent extra
 * is forwarded as the fragment's arguments, and the fragment is added to the layout's container on
 * first creation only.
 */
package com.aldenor.orpheodroidui.tours.qrcode;

import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.navigation.NavigationViewActivity;

/**
 * Activity hosting the tour QR code scanner fragment, which opens the tour
 * matching the scanned QR code.
 */

 public class TourQRCodeActivity extends NavigationViewActivity {

    /***********
     * MEMBERS *
     ***********/
    public static String SHARED_PREF_FILE_TOUR_QRCODE = "shared_pref_file_tour_qrcode";

    /*******************
     * ACTIVITY LOGICS *
     *******************/

    @Override
    protected void initActivity(Application application, Bundle savedInstanceState) {

        setContentView(R.layout.qrcode_layout);
        actionBar.setTitle(TranslationManager.getInstance().getTranslationForDefaultLocale(this,
                "title_qrcode"));

        LinearLayout qrcodeLayout = (LinearLayout) findViewById(R.id.qrcode_layout);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment tourQRCodeFragment = Fragment.instantiate(this, this.getResources().getString(R.string
                .fragment_tours_qrcode));


        // Pass the expected qr code from the intent to the fragment
        Bundle bundle = new Bundle();
        if (getIntent() != null && getIntent().getExtras() != null) {
            // The key must match the one the fragment reads from its arguments; with no extras the
            // bundle stays empty and the fragment opens any matched tour.
            bundle.putString("tour_qrcode", getIntent().getExtras().getString("tour_qrcode"));
        }

        tourQRCodeFragment.setArguments(bundle);

        tourQRCodeFragment.setRetainInstance(true);
        // On recreation the fragment manager restores the earlier fragment, so adding again would
        // stack a second scanner.
        if (savedInstanceState == null) {
            fragmentTransaction.add(qrcodeLayout.getId(), tourQRCodeFragment, "TourQRCodeFragment" + tourQRCodeFragment.getTag());
        }

        fragmentTransaction.commit();
    }
}
