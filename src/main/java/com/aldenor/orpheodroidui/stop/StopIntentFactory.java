/*
 * Maps a tour stop's view type to the Intent that opens its screen. Custom mappings from two
 * parallel resource arrays are checked first. After that, a chain of case-insensitive comparisons
 * against built-in view names picks an activity, and most branches pass the stop id as the "stop"
 * extra. URL stops may instead get an ACTION_VIEW intent for an external app, and "poi custom"
 * stops are dispatched on a tour property. Null is returned when nothing matches, so callers must
 * handle that.
 */
package com.aldenor.orpheodroidui.stop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.languages.LanguagesActivity;
import com.aldenor.orpheodroidui.scenarios.StopQRCodeActivity;
import com.aldenor.orpheodroidui.stop.alarm.AlarmActivity;
import com.aldenor.orpheodroidui.stop.ar.StopARActivity;
import com.aldenor.orpheodroidui.stop.arvideo.StopARVideoActivity;
import com.aldenor.orpheodroidui.stop.card.StopCardActivity;
import com.aldenor.orpheodroidui.stop.draganddrop.view.game.MatchingActivity;
import com.aldenor.orpheodroidui.stop.flip.StopFlipImagesActivity;
import com.aldenor.orpheodroidui.stop.geocaching.StopGeocachingActivity;
import com.aldenor.orpheodroidui.stop.interactive.StopInteractiveActivity;
import com.aldenor.orpheodroidui.stop.krpano.StopKRPANOActivity;
import com.aldenor.orpheodroidui.stop.m360.Stop360Activity;
import com.aldenor.orpheodroidui.stop.mapbox.StopMapNextGenActivity;
import com.aldenor.orpheodroidui.stop.next.StopNextActivity;
import com.aldenor.orpheodroidui.stop.player.StopAudioActivity;
import com.aldenor.orpheodroidui.stop.player.StopVideoActivity;
import com.aldenor.orpheodroidui.stop.poigrid.StopPoiGridActivity;
import com.aldenor.orpheodroidui.stop.poilist.StopPoiListActivity;
import com.aldenor.orpheodroidui.stop.poimap.StopPoiMapActivity;
import com.aldenor.orpheodroidui.stop.quizz.StopQuizzImagesActivity;
import com.aldenor.orpheodroidui.stop.quizz.StopQuizzPuzzleActivity;
import com.aldenor.orpheodroidui.stop.quizz.StopQuizzTextsActivity;
import com.aldenor.orpheodroidui.stop.quizz.code.StopQuizzCodeActivity;
import com.aldenor.orpheodroidui.stop.slideshow.StopSlideShowActivity;
import com.aldenor.orpheodroidui.stop.target.StopTargetActivity;
import com.aldenor.orpheodroidui.stop.unity.StopUnityActivity;
import com.aldenor.orpheodroidui.stop.video360.StopVideo360Activity;
import com.aldenor.orpheodroidui.stop.youtube.StopYoutubeActivity;
import com.aldenor.orpheodroidui.usermanual.UserManualActivity;
import com.aldenor.orpheodroidutils.ClassUtils;

public class StopIntentFactory {

    // Stop Activity Intent
    public static Intent createStopActivityIntent(Activity activity, Stop stop) {

        // The two arrays are read as parallel lists: the view name at index i is paired with the
        // class name at the same index in custom_stop_activity_classes, and cpt tracks that shared
        // index.
        String[] customViewClass = activity.getResources().getStringArray(R.array.custom_stop_activity_classes);
        String[] customViewName = activity.getResources().getStringArray(R.array.custom_stop_view_names);
        int cpt = 0;
        // Custom entries are checked before every built-in view name below, so a resource entry
        // named "Poi AUDIO" would open its own class instead of StopAudioActivity. The loop runs
        // only when both arrays are non-empty.
        if(customViewClass.length > 0 && customViewName.length > 0){
            for (String value : customViewName) {
                if(value != null && value.equalsIgnoreCase(stop.getView())) {
                    // If ClassUtils cannot resolve the name, no intent is built for this entry;
                    // the loop goes on with later entries and then falls through to the built-in
                    // branches.
                    Class classCustomView = ClassUtils.getClassFromClassName(customViewClass[cpt]);
                    if (classCustomView != null) {
                        Intent intentCustomView = new Intent(activity, classCustomView);
                        intentCustomView.putExtra("stop", stop.getId());
                        return intentCustomView;
                    }
                }
                // cpt is incremented on every iteration, including for null or non-matching names,
                // so it stays equal to the current position in customViewName.
                cpt++;
            }
        }

        // Every comparison uses equalsIgnoreCase, so "poi list" and "POI LIST" both match. Several
        // aliases share one activity here, as they also do in the MAP, HTML/URL and flip branches.
        if (stop.getView().equalsIgnoreCase("List") || stop.getView().equalsIgnoreCase("Poi List") || stop.getView().equalsIgnoreCase("Group") || stop.getView().equalsIgnoreCase("List Item")) {
            Intent intent = new Intent(activity, StopPoiListActivity.class);
            // Only the stop id is passed, not the Stop object, and the target reads it under the
            // "stop" key.
            intent.putExtra("stop", stop.getId());
            return intent;
        } else if (stop.getView().equalsIgnoreCase("Poi Grid")) {
            Intent intent = new Intent(activity, StopPoiGridActivity.class);
            intent.putExtra("stop", stop.getId());
            return intent;
        } else if (stop.getView().equalsIgnoreCase("Poi MAP") || stop.getView().equalsIgnoreCase("MAP")) {
            Intent intent = new Intent(activity, StopPoiMapActivity.class);
            intent.putExtra("stop", stop.getId());
            return intent;
        } else if (stop.getView().equalsIgnoreCase("Poi MapNextGen")) {
            Intent intent = new Intent(activity, StopMapNextGenActivity.class);
            intent.putExtra("stop", stop.getId());
            return intent;
        }  else if (stop.getView().equalsIgnoreCase("Poi Interactive")) {
            Intent intent = new Intent(activity, StopInteractiveActivity.class);
            intent.putExtra("stop", stop.getId());
            return intent;
        } else if (stop.getView().equalsIgnoreCase("Poi AUDIO")) {
            Intent intent = new Intent(activity, StopAudioActivity.class);
            intent.putExtra("stop", stop.getId());
            return intent;
        } else if (stop.getView().equalsIgnoreCase("Poi CARD")) {
            Intent intent = new Intent(activity, StopCardActivity.class);
            intent.putExtra("stop", stop.getId());
            return intent;
        } else if (stop.getView().equalsIgnoreCase("Poi SLIDESHOW")) {
            Intent intent = new Intent(activity, StopSlideShowActivity.class);
            intent.putExtra("stop", stop.getId());
            return intent;
        } else if (stop.getView().equalsIgnoreCase("Poi VIDEO")) {
            Intent intent = new Intent(activity, StopVideoActivity.class);
            intent.putExtra("stop", stop.getId());
            return intent;
        } else if (stop.getView().equalsIgnoreCase("Poi AR")) {
            Intent intent = new Intent(activity, StopARActivity.class);
            intent.putExtra("stop", stop.getId());
            return intent;
        } else if (stop.getView().equalsIgnoreCase("Poi KRPANO")) {
            Intent intent = new Intent(activity, StopKRPANOActivity.class);
            intent.putExtra("stop", stop.getId());
            return intent;
        } else if (stop.getView().equalsIgnoreCase("Poi 360")) {
            Intent intent = new Intent(activity, Stop360Activity.class);
            intent.putExtra("stop", stop.getId());
            return intent;
        } else if (stop.getView().equalsIgnoreCase("Poi VIDEO 360")) {
            Intent intent = new Intent(activity, StopVideo360Activity.class);
            intent.putExtra("stop", stop.getId());
            return intent;
        } else if (stop.getView().equalsIgnoreCase("Poi HTML") || stop.getView().equalsIgnoreCase("Poi URL")) {
            // With url_open_external_browser set, the stop leaves the app. An implicit ACTION_VIEW
            // intent opens the address in whatever app handles it, and no stop id is attached.
            if(TourMLManager.getInstance().isProperty(stop, "url_open_external_browser")){
                // The Android-specific address wins, and the generic "url" property is read only
                // when url_android is absent.
                String url = TourMLManager.getInstance().getProperty(stop, "url_android");
                if(url == null){
                    url = TourMLManager.getInstance().getProperty(stop, "url");
                }
                return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }
            else{
                // The in-app HTML screen class is named by a string resource rather than imported.
                // If it cannot be resolved, this branch returns nothing and the method reaches the
                // final null.
                Class classCustomView = ClassUtils.getClassFromClassName(activity.getResources().getString(R.string.intent_stop_html));
                if (classCustomView != null) {
                    Intent intentCustomView = new Intent(activity, classCustomView);
                    intentCustomView.putExtra("stop", stop.getId());
                    return intentCustomView;
                }
            }
        } else if (stop.getView().equalsIgnoreCase("Poi QUIZZ (Texts)")) {
            Intent intent = new Intent(activity, StopQuizzTextsActivity.class);
            intent.putExtra("stop", stop.getId());
            return intent;
        } else if (stop.getView().equalsIgnoreCase("Poi QUIZZ (Images)")) {
            Intent intent = new Intent(activity, StopQuizzImagesActivity.class);
            intent.putExtra("stop", stop.getId());
            return intent;
        }
        else if (stop.getView().equalsIgnoreCase("Poi QUIZZ (Matching)")) {
            // The matching quiz gets its intent from the activity's companion factory with the
            // stop id, and the id is then also put under the same "stop" key used by the other
            // branches.
            Intent intent = MatchingActivity.Companion.getCallingIntent(activity, stop.getId());
            intent.putExtra("stop", stop.getId());
            return intent;
        }
        else if (stop.getView().equalsIgnoreCase("Poi QUIZZ (Puzzle)")) {
            Intent intent = new Intent(activity, StopQuizzPuzzleActivity.class);
            intent.putExtra("stop", stop.getId());
            return intent;
        }
        else if (stop.getView().equalsIgnoreCase("Poi QUIZZ (Code)")) {
            Intent intent = new Intent(activity, StopQuizzCodeActivity.class);
            intent.putExtra("stop", stop.getId());
            return intent;
        } else if (stop.getView().equalsIgnoreCase("poi flip images") || stop.getView().equalsIgnoreCase("poi flip image")) {
            Intent intent = new Intent(activity, StopFlipImagesActivity.class);
            intent.putExtra("stop", stop.getId());
            return intent;
        } else if (stop.getView().equalsIgnoreCase("poi custom")) {
            // "poi custom" stops are chosen by the custom_poi_uuid property, compared
            // case-insensitively; a missing or unrecognised value falls through to the final null.
            String custom_value = TourMLManager.getInstance().getProperty(stop, "custom_poi_uuid");
            if (custom_value != null) {
                if (custom_value.equalsIgnoreCase("123456789")) {
                    // This target gets the stop title under "poi_name" instead of the stop id, and
                    // it is started with NEW_TASK and CLEAR_TOP flags.
                    Intent intent = new Intent(activity, StopUnityActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("poi_name", stop.getTitle());
                    return intent;
                } else if (custom_value.equalsIgnoreCase("poi_redirect_user_manual")) {
                    // The user manual intent is returned bare, with no extras.
                    return new Intent(activity, UserManualActivity.class);
                } else if (custom_value.equalsIgnoreCase("poi_redirect_languages")) {
                    Intent intent = new Intent(activity, LanguagesActivity.class);
                    intent.putExtra("languages_force_display", true);
                    // The calling activity is finished here as a side effect, before the caller
                    // starts the returned intent, so merely building this intent already closes
                    // the current screen.
                    activity.finish();
                    return intent;
                }
            }
        } else if (stop.getView().equalsIgnoreCase("Poi YOUTUBE")) {
            Intent intent = new Intent(activity, StopYoutubeActivity.class);
            intent.putExtra("stop", stop.getId());
            return intent;
        } else if (stop.getView().equalsIgnoreCase("Poi ALARM")) {
            Intent intent = new Intent(activity, AlarmActivity.class);
            // As with the custom branch above, the alarm screen is started with NEW_TASK and
            // CLEAR_TOP flags.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("stop", stop.getId());
            return intent;
        } else if (stop.getView().equalsIgnoreCase("Poi NEXT")) {
            Intent intent = new Intent(activity, StopNextActivity.class);
            intent.putExtra("stop", stop.getId());
            return intent;
        } else if (stop.getView().equalsIgnoreCase("Poi GEOCACHING")) {
            Intent intent = new Intent(activity, StopGeocachingActivity.class);
            intent.putExtra("stop", stop.getId());
            return intent;
        } else if (stop.getView().equalsIgnoreCase("Poi QRCode")) {
            Intent intent = new Intent(activity, StopQRCodeActivity.class);
            intent.putExtra("stop", stop.getId());
            return intent;
        } else if (stop.getView().equalsIgnoreCase("Poi Target")) {
            Intent intent = new Intent(activity, StopTargetActivity.class);
            intent.putExtra("stop", stop.getId());
            return intent;
        } else if (stop.getView().equalsIgnoreCase("POI AR Video")) {
            Intent intent = new Intent(activity, StopARVideoActivity.class);
            intent.putExtra("stop", stop.getId());
            return intent;
        }
        // This is reached for an unknown view name, for a "poi custom" stop whose uuid is missing
        // or unrecognised, and for an HTML/URL stop whose configured class cannot be resolved.
        return null;
    }
}
