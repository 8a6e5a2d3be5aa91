/*
 * Checks GPS.gps2m's great-circle distances, in metres, against known values.
 */
package com.aldenor.orpheodroidutils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GPSTest {

    @Test
    public void greatCircleDistanceInMetres() {
        // One degree of latitude, or of longitude on the equator, is about 111195 m.
        assertEquals(111195, GPS.gps2m(0, 0, 1, 0), 1);
        assertEquals(111195, GPS.gps2m(0, 10, 0, 11), 1);
        // Paris - London
        assertEquals(343500, GPS.gps2m(48.8566, 2.3522, 51.5074, -0.1278), 1000);
    }
}
