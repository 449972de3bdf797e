/*
 * Stand-in for the Google Maps add-on's GeoPoint, which no registry here serves. The app only
 * names the type (UpdateGPSThread's list of locations), so the class has no members.
 */
package com.google.android.maps;

/**
 * Has no members here, whereas the Maps add-on's GeoPoint holds microdegree latitude and
 * longitude.
 */
public class GeoPoint {
}
