/*
 * Keeps a static reference to the running Application and starts the Flurry analytics agent when
 * the application is created. sendClickToFlurry initialises the agent again with the caller's
 * context. It logs one timed event carrying a single key/value parameter, writes the record status
 * to the verbose log, and ends the timed event at once.
 */
package br.com.zenlato.memory.application;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import br.com.zenlato.memory.flurry.FlurryMessage;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryEventRecordStatus;

import java.util.HashMap;
import java.util.Map;

public class MainApplication extends Application{

	/**
	 * Set in onCreate, and null until the application object has been created.
	 */
	private static MainApplication mMainApplication;

	private static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";

	@Override
	public void onCreate() {
		super.onCreate();
		mMainApplication = this;

		FlurryAgent.setLogEnabled(true);

		FlurryAgent.init(this, FLURRY_API_KEY);
	}

	public static MainApplication getInstance() {
		return mMainApplication;
	}

	private static void initFlurry(Context context) {
		FlurryAgent.setLogEnabled(true);
		FlurryAgent.init(context, FLURRY_API_KEY);
	}
	public static void sendClickToFlurry(Context context, FlurryMessage flurryMessage){
		initFlurry(context);
		Map<String, String> messageParams = new HashMap<String, String>();
		messageParams.put(flurryMessage.getMessageKey(), flurryMessage.getMessageValue());
		FlurryEventRecordStatus flurryEventRecordStatus;
		
		// Logged as timed and ended on the next lines, so the event's duration covers only this
		// call.
		flurryEventRecordStatus = FlurryAgent.logEvent(flurryMessage.getMessageEvent(), messageParams, true);
		
		Log.v("session status: "+FlurryAgent.isSessionActive(),""+flurryEventRecordStatus);
		FlurryAgent.endTimedEvent(flurryMessage.getMessageEvent());
		
	}
	
}
