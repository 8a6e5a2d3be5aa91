// Stand-in for the SDK's position logger base class.
package com.elderex.indoorlocation.logger;

public abstract class Logger {
    public abstract void log(PositionLog position);

    public abstract void start();

    public abstract void stop();
}
