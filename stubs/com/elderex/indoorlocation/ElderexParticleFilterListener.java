// Stand-in for the SDK's particle-filter callback interface.
package com.elderex.indoorlocation;

import java.util.List;

public interface ElderexParticleFilterListener {
    void didUpdateParticles(List<ElderexParticle> particles);
}
