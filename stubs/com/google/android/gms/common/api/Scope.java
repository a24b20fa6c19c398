/*
 * Stand-in for Google Play services' Scope (not served on Maven Central): an OAuth scope that a
 * GoogleApiClient stand-in is built with.
 */
package com.google.android.gms.common.api;

/**
 * Holds no scope string, unlike Play services' Scope.
 */
public final class Scope {
}
