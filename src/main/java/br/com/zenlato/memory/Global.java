/*
 * Holds shared string constants for a preferences name, a preference key and a version-check
 * service address.
 */
package br.com.zenlato.memory;

public class Global {
	public final static String PREFS_NAME = "prefsName";
	public final static String FLURRY_ENABLE = "FlurryEnable";
	
	public final static String CHECK_FOR_UPDATE_WEB_SERVICE_URL = 
			"http://203.0.113.10:15000/versionmanager/memory/version";
}
