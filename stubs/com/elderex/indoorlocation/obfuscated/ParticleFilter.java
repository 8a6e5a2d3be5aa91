// Stand-in for the SDK's particle filter (not rebuilt): a single particle that follows each
// measurement, so the estimate is the last measurement.
package com.elderex.indoorlocation.obfuscated;

import com.elderex.indoorlocation.ElderexPoint;
import com.elderex.indoorlocation.implementation.particle.ElderexParticle;

import java.util.ArrayList;

public class ParticleFilter {
    public final ArrayList particles = new ArrayList();
    public ElderexPoint estimate;

    public ParticleFilter(ElderexPoint point, Double stdDev) {
        reset(point, stdDev);
    }

    public void reset(ElderexPoint point, double stdDev) {
        synchronized (particles) {
            particles.clear();
            particles.add(new ElderexParticle(point == null ? null : new ElderexPoint(point.x, point.y)));
        }
        estimate = point;
    }

    public void applyMeasurement(ElderexPoint point) {
        ((ElderexParticle) particles.get(0)).point = new ElderexPoint(point.x, point.y);
    }

    public void resample(double stdDev) {
    }

    public ElderexPoint computeEstimate() {
        return ((ElderexParticle) particles.get(0)).getPoint();
    }
}
