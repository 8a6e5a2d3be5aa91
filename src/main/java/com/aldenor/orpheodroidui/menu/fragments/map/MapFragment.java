package com.aldenor.orpheodroidui.menu.fragments.map;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.IMenuActivity;
import com.aldenor.orpheodroidui.menu.MenuFragment;
import com.aldenor.orpheodroidui.stop.StopLauncher;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe abstraite servant de base pour créer un fragment comportant une carte l'ensemble des
 * markers à afficher, centralise la logique de localisation et ouvre les points d'intérêt quand on
 * clique dessus.
 */
public abstract class MapFragment extends MenuFragment {

    public Logger LOG = LoggerFactory.getLogger(MapFragment.class);

    /**
     * Intervalle de rafraichissement de la localisation de l'utilisateur
     */
    private static final long USER_LOCATION_UPDATE_INTERVAL = 1 * 1000;

    /**
     * Factory permettant de construire les {@link Marker} du fragment
     */
    protected MarkerFactory markerFactory;

    /**
     * Liste des {@link Marker} à afficher sur la carte
     */
    protected List<Marker> markers = new ArrayList<>();

    /**
     * Classe permettant de récupérer la localisation de l'utilisateur
     */
    private FusedLocationProviderClient locationProviderClient;

    /**
     * Permet de récupérer la localisation la plus précise
     */
    private LocationRequest locationRequest;

    /**
     * Callback activé quand la localisation de l'utilisateur chnage
     */
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {

            // A null result is dropped so subclasses are only ever given a real position.
            if (locationResult == null) return;

            Location lastLocation = locationResult.getLastLocation();

            // Longitude is passed before latitude, matching the order of the updateUserPosition
            // parameters.
            updateUserPosition(lastLocation.getLongitude(), lastLocation.getLatitude(), lastLocation.getAltitude(), lastLocation.getAccuracy());
        }
    };

    /**
     * Initialise les classes de localisation
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent view is built first so that mTour, mStop and dataPersistence are ready before
        // markers are made from them.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The factory must exist before getMarkers runs, since getMarkers calls makeMarker on it
        // for every asset reference.
        initMarkerFactory();
        // Replaces the initial empty list; a null stop or a stop without asset references yields
        // an empty list, never null.
        markers = getMarkers(mTour, mStop);

        locationProviderClient = LocationServices.getFusedLocationProviderClient(inflater.getContext());
        // One update per second at high accuracy; the request is only started in onResume, after
        // permission is checked.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(USER_LOCATION_UPDATE_INTERVAL);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        return view;
    }

    /**
     * Lance le suivi de la localisation de l'utilisateur + envoie un evenement à firebase
     */
    @Override
    public void onResume() {
        super.onResume();
        // Updates are started here and removed in onStop, so they can keep running while the
        // fragment is paused but still started.
        startLocationUpdates();

        // Context and activity are checked because the fragment may be detached when this runs.
        if (getContext() != null && getActivity() != null) {
            FirebaseAnalytics.getInstance(getContext()).setCurrentScreen(getActivity(), getResources()
                    .getString(R.string.analytics_screen_list), getResources()
                    .getString(R.string.analytics_screen_list));
        }
    }

    /**
     * Initialise la position de l'utilisateur
     */
    @Override
    public void onStart() {
        super.onStart();
        // Without fine or coarse permission no last position is read, so the map shows no user
        // position until updates arrive.
        if (isLocationPermissionsGranted()) {
            locationProviderClient.getLastLocation()
                    .addOnSuccessListener(location -> {
                        // The provider can report no cached position; that case is ignored and the
                        // first live update fills it in.
                        if (location != null) {
                            updateUserPosition(location.getLongitude(), location.getLatitude(), location.getAltitude(), location.getAccuracy());
                        }
                    });
        }
    }

    /**
     * Arrête le suivi de la localisation de l'utilisateur quand on quitte le fragment
     */
    @Override
    public void onStop() {
        super.onStop();
        // The callback is removed even when updates were never requested, so this call must accept
        // an unregistered callback.
        stopLocationUpdates();
    }

    /**
     * Informe l'activité courrante qu'un {@link Stop} a été cliqué, et envoie un events à firebase
     * pour l'analytique
     *
     * @param stop Stop cliqué
     */
    public void openStop(Stop stop, boolean fromMap) {
        if (stop != null && getActivity() != null) {

            // The hosting activity opens the stop itself when it implements IMenuActivity;
            // otherwise StopLauncher is used directly.
            if (getActivity() instanceof IMenuActivity) {
                ((IMenuActivity) getActivity()).openStop(mTour, stop, false, fromMap);
            } else {
                StopLauncher.openStop(getActivity(), stop, mTour, false, fromMap);
            }

            Bundle params = new Bundle();
            params.putString(getResources().getString(R.string.analytics_parameter_tour_locale), mTour.getLang());
            params.putString(getResources().getString(R.string.analytics_parameter_poi_title), stop.getGATitle());
            // The origin parameter is always the map screen name, whatever fromMap says.
            params.putString(getResources().getString(R.string.analytics_parameter_poi_opened_from), getResources().getString(R.string.analytics_screen_map));

            FirebaseAnalytics.getInstance(getActivity()).logEvent(getResources().getString(R.string.analytics_event_select_poi),
                    params);
        } else {
            // This branch is also taken when the stop is found but the fragment has no activity.
            LOG.error("Unable to open null stop");
        }
    }

    /**
     * @param stopId  id du {@link Stop} à ouvrir
     * @param fromMap true si on l'ouvre depuis une carte
     * @see #openStop(Stop, boolean)
     */
    public void openStop(String stopId, boolean fromMap) {
        // A stop id that matches no stop gives null here, which ends in the error log of openStop.
        openStop(TourMLManager.getInstance().getStopById(mTour, stopId), fromMap);
    }

    /**
     * Construit la liste des {@link Marker} contenus dans un stop
     *
     * @param tour {@link Tour} de la carte courrante
     * @param stop {@link Stop} contenant les markers
     * @return Liste des markers du stop
     */
    public List<Marker> getMarkers(Tour tour, @Nullable Stop stop) {
        List<Marker> markers = new ArrayList<>();

        // A stop with no asset references gives an empty list rather than null.
        if (stop == null || stop.getAssetRefList() == null) return markers;

        for (AssetRef assetRef : stop.getAssetRefList()) {
            Marker marker = this.markerFactory.makeMarker(tour, assetRef);
            // The factory returns null for references that are not markers or whose asset is
            // missing; those are skipped.
            if (marker == null) continue;
            markers.add(marker);
        }

        return markers;
    }

    /**
     * Callback activant une action quand la localisation utilisateur est changée
     *
     * @param longitude Longitude
     * @param latitude  Latitude
     * @param altitude  Altitude
     * @param accuracy  Précision
     */
    public abstract void updateUserPosition(double longitude, double latitude, double altitude, float accuracy);

    /**
     * Initialise la MarkerFactory
     */
    protected void initMarkerFactory() {
        // Without a context the factory stays unset, and a later getMarkers on a non-empty stop
        // would hit a null factory.
        if (getContext() == null) return;
        this.markerFactory = new MarkerFactory(this.dataPersistence, getContext());
    }

    /**
     * Lance le listener de la localisation de l'utilisateur
     */
    private void startLocationUpdates() {
        if (isLocationPermissionsGranted()) {
            locationProviderClient.requestLocationUpdates(locationRequest, locationCallback, null);
        }
    }

    /**
     * Arrête le listener de la localisation de l'utilisateur
     */
    private void stopLocationUpdates() {
        locationProviderClient.removeLocationUpdates(locationCallback);
    }

    /**
     * @return true si l'utilisateur a accordé l'autorisation d'accéder à sa localisation
     */
    private boolean isLocationPermissionsGranted() {
        // Either permission is enough; coarse permission alone still starts updates, with lower
        // precision.
        return (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED);
    }
}
