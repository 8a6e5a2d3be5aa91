// Stand-in for the SDK's particle of the position filter: one candidate point.
package com.elderex.indoorlocation.implementation.particle;

import com.elderex.indoorlocation.ElderexPoint;

public class ElderexParticle implements com.elderex.indoorlocation.ElderexParticle {
    public ElderexPoint point;

    public ElderexParticle(ElderexPoint point) {
        this.point = point;
    }

    @Override
    public ElderexPoint getPoint() {
        return point;
    }
}
