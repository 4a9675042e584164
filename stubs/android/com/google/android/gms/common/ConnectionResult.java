// Stand-in for Google Play services' ConnectionResult (a parameter type only).
package com.google.android.gms.common;

public class ConnectionResult {
}
