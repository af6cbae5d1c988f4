// Stand-in for Google Play services' API token (see GoogleApiClient.java).
package com.google.android.gms.common.api;

public final class Api {
}
