/*
 * Shows a terms-and-conditions screen with links to the terms and privacy texts, an analytics
 * opt-in checkbox, and accept and decline buttons. onCreate inflates the layout, binds the views
 * into static fields, reads optional ModuleRunnable callbacks from the intent, saves the locale
 * language, and builds a TermsAndPrivacyChecker that starts downloading the version at once. Each
 * link opens a dialog filled from the checker's stored text, and asks the checker to download
 * again when that text is empty or checkLanguage fails. The activity finishes with RESULT_OK plus
 * a "FLURRY" boolean extra, or with RESULT_CANCELED. When the "already_accepted" extra is true,
 * the buttons are hidden and leaving always counts as OK.
 */
package br.ufc.great.termsandconditionslib.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import br.ufc.great.termsandconditionslib.R;
import br.ufc.great.termsandconditionslib.utils.ModuleRunnable;
import br.ufc.great.termsandconditionslib.utils.SharedPreferencesUtil;
import br.ufc.great.termsandconditionslib.utils.TermsAndPrivacyChecker;

public final class TermsAndConditionsActivity extends Activity {

	/**
	 * These static fields are all rebound by getReferences on every onCreate.
	 */
	private static Context sContext;
	private static Context sContextApplication;
	private TextView mFlurryLink;

	private static TextView mTermsLink;
	private static TextView mPrivacyLink;
	private static String appLanguage;
	private static String applicationName;
	private TermsAndPrivacyChecker checker;

	private static Button acceptButton;
	private static Button declineButton;

	private boolean mIsFlurryEnabled;

	private ModuleRunnable acceptAction;
	private ModuleRunnable declineAction;
	private ModuleRunnable checkBoxMarkAction;
	private ModuleRunnable checkBoxUnmarkAction;

	// To make the exit animation behave correctly
	private boolean isToHome;

	/**
	 * Must run after setContentView, because it looks up views. The intent must carry the "app"
	 * extra, which is dereferenced directly.
	 */
	private void getReferences(Intent intent) {

		sContext = this;
		sContextApplication = this.getApplicationContext();
		appLanguage = sContextApplication.getResources().getConfiguration().locale
				.getLanguage();
		// Spaces become %20, so "My App" is stored as "My%20App". configureFlurry turns it back
		// for display.
		applicationName = intent.getStringExtra("app").replaceAll(" ", "%20");

		mTermsLink = (TextView) findViewById(R.id.read_terms);
		mPrivacyLink = (TextView) findViewById(R.id.read_privacy);
		mFlurryLink = (TextView) findViewById(R.id.flurry_link);

		// The anchors have an empty href, so they only look like links. The real click handling
		// comes from the listeners set in onCreate.
		mTermsLink.setText(Html.fromHtml("<a href=\"\">"
				+ getString(R.string.read_link)));
		mPrivacyLink.setText(Html.fromHtml("<a href=\"\">"
				+ getString(R.string.read_link)));
		// The same string serves as both the href and the visible label. LinkMovementMethod makes
		// the anchor open on tap.
		mFlurryLink.setText(Html.fromHtml("<a href=\""
				+ getString(R.string.flurry_link) + "\">"
				+ getString(R.string.flurry_link) + "</a>"));
		mFlurryLink.setMovementMethod(LinkMovementMethod.getInstance());

		acceptButton = (Button) findViewById(R.id.bt_agree);
		declineButton = (Button) findViewById(R.id.bt_disagree);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();

		setContentView(R.layout.activity_terms_and_conditions);

		// Get all references used on the class
		getReferences(intent);

		// Set the listeners
		setReadTermsListener();
		setReadPrivacyListener();

		// Save language on shared preferences
		SharedPreferencesUtil.getPreferences(sContextApplication).putStringValue("language", appLanguage);
		getModuleRunnableFromIntent(intent);

		// The checker gets this activity's private preferences, while the language and cached
		// texts go through SharedPreferencesUtil.
		this.checker = new TermsAndPrivacyChecker(sContextApplication,applicationName, appLanguage, this.getPreferences(MODE_PRIVATE));

		// Starts the version download thread
		checker.downloadVersionThread();

		configureFlurry(intent);
		checkIfAccepted(intent);

	}

	private void configureFlurry(Intent intent) {
		CheckBox flurry = (CheckBox) findViewById(R.id.allow_check_box);
		flurry.setText(flurry.getText() + " "
				+ applicationName.replaceAll("%20", " "));
		
		// The checkbox starts checked when no "FLURRY" value has been stored yet.
		mIsFlurryEnabled = SharedPreferencesUtil.getPreferences(sContextApplication).getBooleanValue("FLURRY", true);
		flurry.setChecked(mIsFlurryEnabled);

		flurry.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				// Kept in the field because fireResultOk reports it. The stored value is updated
				// before the optional callback runs.
				mIsFlurryEnabled = isChecked;
				SharedPreferencesUtil.getPreferences(sContextApplication).putBooleanValue("FLURRY", isChecked);

				if (isChecked) {
					if (checkBoxMarkAction != null)
						checkBoxMarkAction.run();

				} else {
					if (checkBoxUnmarkAction != null)
						checkBoxUnmarkAction.run();
				}

			}
		});
	}

	private void checkIfAccepted(Intent intent) {
		// Validate if already accepted
		if (intent.getBooleanExtra("already_accepted", false)) {
			Log.i("#######", "ENTER BY SETTINGS");

			isToHome = true;
			acceptButton.setVisibility(View.GONE);
			declineButton.setVisibility(View.GONE);

		} else {
			Log.i("#############", "FIRST TIME");

			acceptButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// The callbacks are optional. Accept runs its callback first, then returns
					// RESULT_OK and finishes.
					if (acceptAction != null) {
						acceptAction.run();
					}

					fireResultOk();
				}
			});

			declineButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (declineAction != null) {
						declineAction.run();
					}

					fireResultCanceled();

				}
			});
		}
	}

	/**
	 * Method that control the click on the link to read the Terms and Conditions
	 * */
	private void setReadTermsListener() {

		mTermsLink.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// The toast appears only when no network is connected and either cached text,
				// terms or privacy, is empty. Otherwise the dialog opens even if it may show blank
				// text.
				if (!(isConnectingToInternet())
						&& (SharedPreferencesUtil.getPreferences(sContextApplication).getStringValue("terms_text").equals("")
						|| (SharedPreferencesUtil.getPreferences(sContextApplication).getStringValue("privacy_text").equals("")))) {
					Toast.makeText(TermsAndConditionsActivity.this,
							getString(R.string.empty_text),
							Toast.LENGTH_SHORT).show();

				} else {
					Dialog reader = new Dialog(TermsAndConditionsActivity.this);
					reader.requestWindowFeature(Window.FEATURE_NO_TITLE);
					reader.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
					reader.setContentView(R.layout.dialog_terms_and_conditions);
					String recoveredTermsText = checker.sharedTermsText();

					WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
					lp.copyFrom(reader.getWindow().getAttributes());

					TextView dialogTitle = (TextView) reader.findViewById(R.id.dialog_title);
					dialogTitle.setText(getString(R.string.terms_and_conditions_title));

					TextView dialogText = (TextView) reader.findViewById(R.id.dialog_text);
					dialogText.clearComposingText();
					TextView linkText = (TextView) reader.findViewById(R.id.link_terms);
					linkText.clearComposingText();

					checker.setDialogText(dialogText);
					// The checker receives the dialog view and the TERMS option before any
					// download below is started.
					checker.option = TermsAndPrivacyChecker.TermPrivacy.TERMS;

					// Turns an escaped "\&#39;" in the stored text into an apostrophe.
					recoveredTermsText = recoveredTermsText.replaceAll("\\\\&#39;", "'");

					// Both parts split the text at its first "<a href": the body is what comes
					// before it, and the link is that tag to the end.
					String bodyTerms = getTermsBody(recoveredTermsText);
					String linkTerms = getTermsLink(recoveredTermsText);

					dialogText.setText(bodyTerms);

					// When there is no text or the language check fails, a download is started and
					// the text is re-read right away, so the body shown is whatever is stored at
					// that moment. Only on the other path is the trailing link added.
					if (recoveredTermsText.equals("") || !(checker.checkLanguage())) {
						checker.downloadTextThread();
						recoveredTermsText = checker.sharedTermsText();

						bodyTerms = getTermsBody(recoveredTermsText);
						dialogText.setText(bodyTerms);

					} else {
						linkText.clearComposingText();
						insertLinkOnTermsAndConditionsText(linkTerms,linkText);
					}

					reader.show();
				}
			}

		});
	}

	/**
	 * Method that control the click on the link to read the Privacy Policy
	 * */
	private void setReadPrivacyListener() {

		mPrivacyLink.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (!(isConnectingToInternet())
						&& (SharedPreferencesUtil.getPreferences(sContextApplication).getStringValue("terms_text").equals("")
						|| (SharedPreferencesUtil.getPreferences(sContextApplication).getStringValue("privacy_text").equals("")))) {
					Toast.makeText(TermsAndConditionsActivity.this,
							getString(R.string.empty_text),
							Toast.LENGTH_SHORT).show();

				} else {
					Dialog reader = new Dialog(TermsAndConditionsActivity.this);
					reader.requestWindowFeature(Window.FEATURE_NO_TITLE);
					reader.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
					reader.setContentView(R.layout.dialog_terms_and_conditions);

					WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
					lp.copyFrom(reader.getWindow().getAttributes());

					String recoveredPrivacyText = checker.sharedPrivacyText();
					TextView dialogTitle = (TextView) reader.findViewById(R.id.dialog_title);
					dialogTitle.setText(getString(R.string.privacy_policy_read));

					TextView dialogText = (TextView) reader.findViewById(R.id.dialog_text);
					recoveredPrivacyText = recoveredPrivacyText.replaceAll("\\\\&#39;", "'");
					dialogText.setText(recoveredPrivacyText);

					// Unlike the terms dialog, the privacy text is shown whole without splitting
					// off a link, and the checker is only given the view when a download is
					// needed.
					if (recoveredPrivacyText.equals("") || !(checker.checkLanguage())) {
						checker.setDialogText(dialogText);
						checker.downloadTextThread();
						checker.option = TermsAndPrivacyChecker.TermPrivacy.PRIVACY;
						reader.show();

					} else {
						reader.show();
					}

				}
			}
		});
	}

	private void getModuleRunnableFromIntent(Intent intent) {

		acceptAction = (ModuleRunnable) intent
				.getSerializableExtra("accept_procedure");
		declineAction = (ModuleRunnable) intent
				.getSerializableExtra("decline_procedure");

		checkBoxMarkAction = (ModuleRunnable) intent
				.getSerializableExtra("mark_procedure");
		checkBoxUnmarkAction = (ModuleRunnable) intent
				.getSerializableExtra("unmark_procedure");

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (firstTimeShowProgressBar) {
			firstTimeShowProgressBar = false;
		}
	}

	private boolean firstTimeShowProgressBar = true;

	/**
	 * Method responsible for separating the link that goes on end of the Term and
	 * Condition text
	 * */
	public static void insertLinkOnTermsAndConditionsText(
			String termsAndConditionText, TextView textView) {

		String body;
		int indexBegin;
		String link;

		if (!termsAndConditionText.equals("")) {

			indexBegin = termsAndConditionText.indexOf("<a href");
			link = termsAndConditionText.substring(indexBegin,
					termsAndConditionText.length());
			body = termsAndConditionText.replace(link, "");

			textView.append(body);
			textView.append(Html.fromHtml(link));
			textView.setMovementMethod(LinkMovementMethod.getInstance());

		}

	}

	/**
	 * Method to return the body of the Terms and Conditions text
	 * 
	 * */
	private String getTermsBody(String termsText) {

		String body = "";
		int indexBegin;

		// For non-empty text the same precondition applies, since the index found is used as the
		// end of the body.
		if (!termsText.equals("")) {

			indexBegin = termsText.indexOf("<a href");
			body = termsText.substring(0, indexBegin);
		}

		return body;
	}

	/**
	 * Method to get the Link inserted on the end of the Terms and Conditions text
	 * */
	private String getTermsLink(String termsText) {

		String link = "";

		int indexBegin;

		if (!termsText.equals("")) {

			indexBegin = termsText.indexOf("<a href");
			link = termsText.substring(indexBegin, termsText.length());

		}

		return link;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The Up button leads to the same result as Back.
		if (id == android.R.id.home) {
			fireResult();
		}
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Returning true lets the menu show, though this activity adds no items to it.
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Only screens opened from settings override the exit transition.
		if (isToHome) {
			overridePendingTransition(R.anim.animation_keep_screen,
					R.anim.animation_to_right);
		}

	}

	@Override
	public void onBackPressed() {
		fireResult();
	}

	private void fireResult() {
		// On a first run, Back or Up counts as a decline but does not run declineAction.
		if (getIntent().getBooleanExtra("already_accepted", false)) {
			fireResultOk();
		} else {
			fireResultCanceled();
		}
	}

	private void fireResultCanceled() {
		Intent returnIntent = new Intent();
		setResult(RESULT_CANCELED, returnIntent);

		finish();
	}

	private void fireResultOk() {
		Intent returnIntent = new Intent();

		// The caller learns the opt-in state from this extra, as last set by the checkbox.
		returnIntent.putExtra("FLURRY", mIsFlurryEnabled);

		setResult(RESULT_OK, returnIntent);
		finish();
	}

	/**
	 * Returns true as soon as any network reports CONNECTED, and false when the service or its
	 * network list is null.
	 */
	public boolean isConnectingToInternet() {

		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connectivity != null) {

			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			
			if (info != null) {

				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}

		return false;
	}

}
