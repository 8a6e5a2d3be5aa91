/*
 * Opens the screen for a tour stop and announces it inside the app. The keycode and UUID overloads
 * look the stop up in the tour through TourMLManager and hand it to the Stop overload, returning
 * false when nothing matches. That overload gets an intent from StopIntentFactory, starts it, and
 * finishes the calling activity when the tour has chaining. It then calls onStopOpened, which
 * broadcasts the stop id and trigger flag.
 */
package com.aldenor.orpheodroidui.stop

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidmodel.tourml.Stop
import com.aldenor.orpheodroidmodel.tourml.Tour
import com.aldenor.orpheodroidui.scenarios.ScenarioManager

class StopLauncher{
    companion object{

        @JvmField
        val EXTRA_STOP_ID = "EXTRA_STOP_ID"

        @JvmField
        val EXTRA_IS_TRIGGERED = "EXTRA_IS_TRIGGERED"

        @JvmField
        val BROADCAST_ON_STOP_OPENED = "BROADCAST_ON_STOP_OPENED"

        //region OPEN STOP
        @JvmStatic
        @JvmOverloads
        fun openStop(activity: Activity, stopKeycode: Int, tour: Tour = TourMLManager.getInstance().getCurrentTour(), isIntro: Boolean = false, isTriggered: Boolean = false): Boolean {

            // When tour is omitted, the default is read from TourMLManager's current tour at every
            // call, not once.
            val stop = TourMLManager.getInstance().getStopByKeycode(tour, stopKeycode)

            if( stop != null) {
                return openStop(activity, stop, tour, isIntro, isTriggered)
            }

            return false
        }

        @JvmStatic
        @JvmOverloads
        fun openStop(activity: Activity, stop: Stop, tour: Tour = TourMLManager.getInstance().getCurrentTour(), isIntro: Boolean = false, isTriggered: Boolean = false): Boolean {

            val i = StopIntentFactory.createStopActivityIntent(activity, stop)


            if (i == null) {

                // With no intent, a toast names the stop's view unless the view is null or equals
                // "Poi Inactive" in any letter case; false is returned in every case.
                if( stop.view != null && !stop.view.equals("Poi Inactive", ignoreCase = true))
                {
                    Toast.makeText(activity, "Unknown Stop " + stop.view, Toast.LENGTH_LONG).show()
                }
                return false
            }

            i.putExtra("EXTRA_STOP_IS_INTRO", isIntro)

            activity.startActivity(i)


            // finish runs after startActivity, so the new stop screen is already launched before
            // the caller is closed.
            if (ScenarioManager.hasChaining(tour)) {
                activity.finish()
            }

            // The broadcast is sent only after a successful start, never on the false paths.
            onStopOpened(activity, stop, isTriggered)
            return true
        }

        @JvmStatic
        @JvmOverloads
        fun openStop(activity: Activity,  stopUUID: String, tour: Tour = TourMLManager.getInstance().getCurrentTour(), isIntro: Boolean = false, isTriggered: Boolean = false): Boolean {

            val stop = TourMLManager.getInstance().getStopById(tour, stopUUID)

            if( stop != null) {
                return openStop(activity, stop, tour, isIntro, isTriggered)
            }

            return false
        }
        //endregion

        @JvmStatic
        fun onStopOpened(context : Context,  stop : Stop, isTriggered: Boolean) {
            // Receivers filter on this action and read EXTRA_STOP_ID and EXTRA_IS_TRIGGERED;
            // LocalBroadcastManager delivers only within this app's process.
            val intent = Intent(BROADCAST_ON_STOP_OPENED)

            // You can also include some extra data.
            intent.putExtra(EXTRA_IS_TRIGGERED, isTriggered)
            intent.putExtra(EXTRA_STOP_ID, stop.id)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }

    }
}
