/*
 * Handles decoded QR codes by finding the tour ref in the current application whose "tour_qrcode"
 * property equals the scanned text and whose language matches the app's. A match stores the code
 * in private preferences under the tour id. If the host passed an expected code in the arguments,
 * the scan must also equal it; on success the fragment calls the inherited clear, starts the tour
 * activity and finishes the host. Empty scans, unknown codes and mismatches show a translated
 * dialog.
 */
package com.aldenor.orpheodroidui.tours.qrcode;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PointF;

import androidx.appcompat.app.AlertDialog;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidmodel.tourml.extended.TourRef;
import com.aldenor.orpheodroidui.BrateriaApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.fragments.qrcode.StopQRCodeFragment;
import com.aldenor.orpheodroidui.presenters.TourPresenter;

public class TourQRCodeFragment extends StopQRCodeFragment {
    /*******************
     * ACTIVITY LOGICS *
     *******************/

    String tourId;

    @Override
    public void updateActionBar() {
        // Without an attached activity callback there is no action bar to update, so nothing is
        // changed.
        if (brateriaActivityCallback == null) {
            return;
        }
        brateriaActivityCallback.getBrateriaActionBar().displayBack(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }


    /***********************
     * QR CODE SCAN LOGICS *
     ***********************/

    @Override
    public void onQRCodeRead(String qrcode, PointF[] points) {
        if (qrcode != null && qrcode.length() > 0) {
            Application application = TourMLManager.getInstance().getCurrentApplication();
            if (application.getTourRefList() != null) {

                //  LOOK for the Tour corresponding to the scanned QRCode
                for (TourRef tourRef : application.getTourRefList()) {
                    // Refs without the property yield null and never match.
                    final String tourQRCode = TourMLManager.getInstance().getProperty(tourRef, "tour_qrcode", null);

                    // If several refs share the code, for example one per language, only the one
                    // whose lang equals the app's current language is picked: with "fr" and "en"
                    // refs and the app set to "en", the "en" ref wins.
                    if (tourQRCode != null &&
                            tourQRCode.equals(qrcode) &&
                            tourRef.getLang().equals(((BrateriaApplication) getActivity().getApplicationContext()).getLanguage().getLang())) {
                        tourId = tourRef.getId();
                        // Save the scanned tour QR code
                        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(TourQRCodeActivity.SHARED_PREF_FILE_TOUR_QRCODE, Context.MODE_PRIVATE);
                        // The code is recorded before the expected-code check below, so it is
                        // saved even when that check then rejects the scan.
                        sharedPreferences.edit().putString(tourId, tourQRCode).apply();
                        // Stops at the first matching ref in list order.
                        break;
                    }
                }
            }

            if (tourId == null) {
                showInvalidQrCodeDialog(TranslationManager.getInstance().getTranslationForDefaultLocale(getContext(), "stop_qrcode_invalid_title"),
                        TranslationManager.getInstance().getTranslationForDefaultLocale(getContext(), "stop_qrcode_invalid_message"));
                return;

            } else {

                TourPresenter tourPresenter = new TourPresenter();

                if(getArguments() != null && getArguments().containsKey("tour_qrcode")) {
                    String intentQRcode = getArguments().getString("tour_qrcode");

                    // The expected code came from the activity's intent, so a different but known
                    // tour code gets the "locked not corresponding" message instead of opening
                    // that tour.
                    if(intentQRcode != null && intentQRcode.equals(qrcode)){
                        clear();
                        tourPresenter.startTourActivity(getContext(), tourId, true, false);
                        getActivity().finish();
                    } else {
                        showInvalidQrCodeDialog(TranslationManager.getInstance()
                                .getTranslationForDefaultLocale(getContext(),
                                        "stop_qrcode_invalid_title"),
                                TranslationManager.getInstance()
                                        .getTranslationForDefaultLocale(getContext(),
                                                "tour_state_qrcode_locked_not_corresponding"));
                    }

                } else {
                    // No expected code was given, so the matched tour opens directly.
                    clear();
                    tourPresenter.startTourActivity(getContext(), tourId, true, false);
                    getActivity().finish();
                }
            }

        } else {
            showInvalidQrCodeDialog(TranslationManager.getInstance().getTranslationForDefaultLocale(getContext(), "stop_qrcode_invalid_title"),
                    TranslationManager.getInstance().getTranslationForDefaultLocale(getContext(), "stop_qrcode_invalid_message"));
        }
    }

    private void showInvalidQrCodeDialog(String title, String message) {
        // The inherited flag is set before showing, so while it stays set further invalid reads
        // produce no more dialogs. Without a context nothing is shown and the flag is left
        // unchanged.
        if (!showInvalidQrCodeDialog) {
            if (getContext() == null) {
                return;
            }
            showInvalidQrCodeDialog = true;

            new AlertDialog.Builder(getContext())
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(getString(R.string.ui_ok), null)
                    .show();
            return;
        }


    }
}
