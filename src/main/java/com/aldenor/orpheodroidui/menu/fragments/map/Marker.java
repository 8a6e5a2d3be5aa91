package com.aldenor.orpheodroidui.menu.fragments.map;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Build;
import android.os.IBinder;

import androidx.appcompat.widget.AppCompatTextView;

import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.triggering.gps.GPSPosition;
import com.aldenor.orpheodroidmodel.triggering.gps.GPSTrigger;
import com.aldenor.orpheodroidui.BrateriaApplication;
import com.aldenor.orpheodroidui.triggering.manager.IGpsTriggeringManager;
import com.aldenor.orpheodroidui.triggering.service.TriggeringService;

/**
 * Classe abstraite servant de base à la création de marker pour une carte.
 * Cette classe ne doit pas être instantiée directement et sert uniquement de modèle.
 */
public abstract class Marker extends AppCompatTextView implements ServiceConnection {


    public XYPosition positionXY;

    public GPSPosition positionGPS;

    public Stop stop;

    /**
     * Default keypad code used when the linked stop has no keycode property.
     */
    public String stopCode = "0"; //Code clavier du stop (propriété keycode)

    /**
     * Côntient des données relatives aux zones de déclenchements si elles sont activées
     */
    private GPSTrigger trigger;

    protected float scale;

    protected double ratioMapPixelMeter;

    private Paint paintOuter;

    private Paint paintInner;

    /**
     * @param context Contexte courrant du marker
     */
    public Marker(Context context) {
        super(context);

        //On binde le service de déclenchements
        if (BrateriaApplication.isDebugModeEnabled) {
            Intent serviceIntent = new Intent(context, TriggeringService.class);
            context.bindService(serviceIntent, this, Service.BIND_AUTO_CREATE);
        }

        paintInner = new Paint();
        paintInner.setStyle(Paint.Style.FILL);
        paintInner.setAntiAlias(true);
        paintInner.setColor(com.aldenor.orpheodroidutils.Color.alterAlpha(Color.BLACK, 0.3f));

        paintOuter = new Paint();
        paintOuter.setStyle(Paint.Style.FILL);
        paintOuter.setAntiAlias(true);
        paintOuter.setColor(com.aldenor.orpheodroidutils.Color.alterAlpha(Color.BLACK, 0.3f));
    }

    /**
     * Défini le ration entre pixels de la carte et distance réelle en m
     *
     * @param ratioMapPixelMeter Ratio en m
     */
    public void setRatioMapPixelMeter(double ratioMapPixelMeter) {
        this.ratioMapPixelMeter = ratioMapPixelMeter;
    }

    /**
     * Change la taille d'un marker d'une échelle de la taille donnée
     *
     * @param scale Échelle à appliquer
     */
    public void updateSize(float scale) {
        this.scale = scale;
    }

    /**
     * Surcharge de la méthode onDraw pour dessiner les zones des déclenchements si elles sont activées
     *
     * @param canvas Canvas servant de dessin du marker
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (trigger == null) {
            super.onDraw(canvas);
            return;
        }

        Rect bounds = new Rect();
        canvas.getClipBounds(bounds);
        // Widens the clip by 100000 px on every side so trigger circles larger than the marker
        // view are not cut off.
        bounds.inset(-100000, -100000);

        // REPLACE discards the clip set by the parent, so the circles can overflow the marker
        // bounds. Android 9 refuses it; there the marker layout, which does not clip its
        // children, lets them overflow.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) canvas.clipRect(bounds, Region.Op.REPLACE);

        float imageWidth = getWidth();
        float imageHeight = getHeight();

        // Radius in metres becomes map pixels, then is scaled by the zoom; for example 10 m at 2
        // px/m and scale 0.5 gives 10 px.
        double innerRadius = trigger.innerRadius * this.ratioMapPixelMeter ;
        innerRadius *= this.scale;

        double outerRadius = trigger.outerRadius * this.ratioMapPixelMeter;
        outerRadius *= this.scale;

        // The inner and outer circles share one translucent colour, so the inner zone shows darker
        // where both overlap.
        canvas.drawCircle(imageWidth / 2, imageHeight / 2, (float) innerRadius, paintInner);
        canvas.drawCircle(imageWidth / 2, imageHeight / 2, (float) outerRadius, paintOuter);

        super.onDraw(canvas);
    }

    /**
     * Callback déclanché quand la comunication avec le serveur de déclenchements est établie
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        TriggeringService.TriggeringBinder binder = (TriggeringService.TriggeringBinder) service;
        if (binder == null)
            return;

        IGpsTriggeringManager triggeringManager = (IGpsTriggeringManager) binder.getTriggeringManager("MANAGER_TYPE_GPS");
        if (triggeringManager == null) return;

        for (GPSTrigger trigger : triggeringManager.getTriggers()) {
            // Only the first trigger whose stop id matches is kept; a marker with no stop never
            // gets a trigger.
            if (stop != null && stop.getId().equals(trigger.stop.getId())) {
                this.trigger = trigger;
                break;
            }
        }

        // disconnect the service after get the trigger
        try {
            // Unbinding may fail if the connection is already gone; the error is ignored on
            // purpose.
            getContext().unbindService(this);
        } catch (Exception exception) {
            //On ignore l'erreur si le service est déjà déconnecté
        }


        // Redraw so that onDraw picks up the newly found trigger and draws its zones.
        invalidate();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

    }

}
