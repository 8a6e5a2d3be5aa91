/*
 * Computes the great-circle distance between two latitude/longitude points on a sphere of mean
 * Earth radius.
 */
package com.aldenor.orpheodroidutils;

public class GPS {

	private static final double EARTH_RADIUS_M = 6371000;

	/**
	 * Great-circle (haversine) distance in metres between two points given in degrees.
	 */
	public static double gps2m(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		// Central angle via atan2, times the radius; one degree of latitude gives about 111 km.
		return 2 * EARTH_RADIUS_M * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
