// Stand-in for the SDK's public view of one particle of the position filter.
package com.elderex.indoorlocation;

public interface ElderexParticle {
    ElderexPoint getPoint();
}
