package com.aldenor.orpheodroidcontroller.managers.server;

import com.aldenor.orpheodroidmodel.tourml.extended.Server;

/**
 * Receives the result of ServerManager.checkServers on the main thread; the server is null when
 * none answered.
 */
public interface ServerHandler {

    /**
     * Called once for each checkServers call.
     */
    void onCheckedServers(Server server);
}
