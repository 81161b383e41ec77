// Stand-in for Google Play services' fused location API (not served): fixes come from
// android.location.LocationManager's GPS provider.
package com.google.android.gms.location

abstract class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult) {}
}
