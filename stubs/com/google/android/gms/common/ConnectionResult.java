// Stand-in for Google Play services, which can't be had here: why a connection failed. The
// stand-in client never fails, so nothing makes one.
package com.google.android.gms.common;

public class ConnectionResult {
}
