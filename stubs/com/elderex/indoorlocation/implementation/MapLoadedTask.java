// Stand-in for the provider's map-loaded callback: records the loaded map's uuid, which the map
// matcher is given as the current map. The public delegate has no level callback, so the level goes
// nowhere.
package com.elderex.indoorlocation.implementation;

final class MapLoadedTask implements Runnable {
    private final ElderexPositionProvider provider;
    private final String mapUuid;

    MapLoadedTask(ElderexPositionProvider provider, String mapUuid, int level) {
        this.provider = provider;
        this.mapUuid = mapUuid;
    }

    @Override
    public void run() {
        provider.mapUuid = mapUuid;
    }
}
