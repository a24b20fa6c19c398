/*
 * Stand-in for Flurry analytics' event record status (Maven Central serves only Flurry releases
 * without FlurryAgent.init(Context, String)).
 */
package com.flurry.android;

/**
 * Only two statuses here; Flurry's enum also has values for exceeded limits.
 */
public enum FlurryEventRecordStatus {
	kFlurryEventFailed, kFlurryEventRecorded
}
