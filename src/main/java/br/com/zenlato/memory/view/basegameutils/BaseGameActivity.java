package br.com.zenlato.memory.view.basegameutils;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * A FragmentActivity signed in to the games service through its GameHelper: it connects on start
 * and on a user sign-in, disconnects on stop, and reports the outcome to the subclass.
 */
public abstract class BaseGameActivity extends FragmentActivity implements GameHelper.GameHelperListener {

	protected GameHelper mHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created here so it exists before onStart connects with it.
		mHelper = new GameHelper(this, this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		mHelper.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mHelper.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
		super.onActivityResult(requestCode, responseCode, intent);
		// Forwarded so the answer to the sign-in resolution reaches the helper. The helper ignores
		// other request codes, so this activity's own results pass through.
		mHelper.onActivityResult(requestCode, responseCode, intent);
	}

	protected GoogleApiClient getGamesClient() {
		return mHelper.getApiClient();
	}

	protected void beginUserInitiatedSignIn() {
		mHelper.beginUserInitiatedSignIn();
	}
}
