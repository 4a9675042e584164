// Stand-in for Google Play services' Api key (what GoogleApiClient.Builder.addApi is given).
package com.google.android.gms.common.api;

public final class Api {
}
