/*
 * Stand-in for Google Play services' Api (not served on Maven Central): names an API that a
 * GoogleApiClient stand-in is built with.
 */
package com.google.android.gms.common.api;

public final class Api<O> {
}
