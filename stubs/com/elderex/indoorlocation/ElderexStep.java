// Stand-in for the SDK's detected step: length in metres, azimuth in degrees.
package com.elderex.indoorlocation;

public class ElderexStep {
    public double length;
    public double azimuth;
}
