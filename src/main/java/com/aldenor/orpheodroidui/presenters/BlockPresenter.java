/*
 * Maps a block's action property, compared ignoring case, to an Intent and starts it. TOURS passes
 * the tour_ref values as the "tours" string-array extra, and HOME takes its activity class from
 * the intent_home string. A missing or unknown action, or a home class that cannot be resolved,
 * only logs a warning.
 */
package com.aldenor.orpheodroidui.presenters;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.extended.Block;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.favorites.FavoritesActivity;
import com.aldenor.orpheodroidui.tours.ToursActivity;
import com.aldenor.orpheodroidutils.ClassUtils;

import java.util.List;

/**
 * Opens the screen a home or menu block stands for, from its "action" property: TOURS (the tours
 * list filtered on the block's tour_ref values), HOME or FAVORITES.
 */
public class BlockPresenter {

    private static final String TAG = BlockPresenter.class.getSimpleName();

    public void clickBlock(Context context, Block block) {
        String action = TourMLManager.getInstance().getProperty(block, "action");
        Intent intent = null;

        // Calling equalsIgnoreCase on the literal lets a null action fall through every branch to
        // the warning.
        if ("TOURS".equalsIgnoreCase(action)) {
            List<String> tourRefs = TourMLManager.getInstance().getProperties(block, "tour_ref");
            intent = new Intent(context, ToursActivity.class);
            intent.putExtra("tours", tourRefs.toArray(new String[0]));

        } else if ("HOME".equalsIgnoreCase(action)) {
            Class<?> homeClass = ClassUtils.getClassFromClassName(context.getString(R.string.intent_home));
            if (homeClass != null) {
                intent = new Intent(context, homeClass);
                // If home is already on the back stack, the activities above it are finished and
                // that instance is reused instead of stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }

        } else if ("FAVORITES".equalsIgnoreCase(action)) {
            intent = new Intent(context, FavoritesActivity.class);
        }

        if (intent == null) {
            Log.w(TAG, "clickBlock: nothing to open for action " + action);
            return;
        }
        context.startActivity(intent);
    }
}
