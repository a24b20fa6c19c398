/*
 * Keeps a local copy of the terms and privacy texts in step with a web service.
 * downloadVersionThread fetches both version strings on a new thread and posts them to
 * versionHandler, which compares them with the floats in the injected SharedPreferences and with
 * the saved language. On any difference it stores the new versions and calls downloadTextThread.
 * That thread fetches both texts and posts them to textHandler, which saves non-empty texts
 * through SharedPreferencesUtil, falls back to the saved copy for an empty one, and fills
 * dialogText if one was attached with setDialogText. Both handlers run on the Looper of the thread
 * that built this object.
 */
package br.ufc.great.termsandconditionslib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.ufc.great.termsandconditionslib.activities.TermsAndConditionsActivity;

import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class TermsAndPrivacyChecker {

    private final Context sContextApplication;
    private String privacyText, termsText;
    /**
     * Server versions last parsed by versionHandler; they stay null until a version message
     * parses.
     */
    private Float privacyVersion, termsVersion;
    private TextView dialogText;
    private ProgressBar pBar;
    /**
     * Chooses what textHandler shows in dialogText: PRIVACY shows the privacy text, and any other
     * value, null included, shows the terms text through insertLinkOnTermsAndConditionsText.
     */
    public TermPrivacy option;
    private String appName;
    private String lang;
    private SharedPreferences sharedPreferences;

    /**
     * Receives the text download result. It is built with the no-argument constructor, so it is
     * bound to the Looper of the constructing thread and changes fields and views there, not on
     * the download thread.
     */
    private Handler textHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Bundle b = msg.getData();

            // The web service sends apostrophes as escaped HTML entities
            termsText = b.getString("terms_text").replaceAll("\\\\&#39;", "'");
            privacyText = b.getString("privacy_text").replaceAll("\\\\&#39;", "'");
            // This is saved on each text message, whether or not the download succeeded;
            // checkLanguage compares the device language with it later.
            persistData("language", Locale.getDefault().getLanguage());

            Log.v("salvei o privacy", "string do fulano" + termsText);
            Log.v("salvei o terms", "string do fulano2" + privacyText);

            // An empty string means no text arrived: downloadTextThread posts "" on any exception,
            // and WebServiceUtil turns a null response into "".
            if (!privacyText.equals("")) {
                persistData("privacy_text", privacyText);
                Log.v("salvei o privacy", "text: " + SharedPreferencesUtil.getPreferences(sContextApplication).getStringValue("privacy_text").length());
                Log.v("salvei o terms", "text: " + SharedPreferencesUtil.getPreferences(sContextApplication).getStringValue("terms_text").length());
            } else {
                // Falls back to the last saved text so the dialog still has something to show.
                privacyText = getPersistentData("privacy_text");
                // A version stored before its text arrived is dropped, so the next check
                // downloads that text again.
                sharedPreferences.edit().remove("privacy_version").commit();
            }
            if (!termsText.equals("")) {
                persistData("terms_text", termsText);
            } else {
                termsText = getPersistentData("terms_text");
                sharedPreferences.edit().remove("terms_version").commit();
            }
            // No dialog is open when the download came from the version check.
            if (dialogText == null) {
                return;
            }
            if (option == TermPrivacy.PRIVACY) {
                dialogText.setText(privacyText);
            } else {
                dialogText.setText("");
                TermsAndConditionsActivity.insertLinkOnTermsAndConditionsText(termsText, dialogText);
            }
        }
    };

    public enum TermPrivacy {
        TERMS, PRIVACY
    }

    /**
     * Also bound to the constructing thread's Looper. -1 is the default for a version never
     * stored, so on a first run any server version other than -1 counts as new.
     */
    private Handler versionHandler = new Handler() {
        public void handleMessage(Message msg) {
            Float localTermsVersion = sharedPreferences.getFloat("terms_version", -1f);
            Float localPrivacyVersion = sharedPreferences.getFloat("privacy_version", -1f);

            Bundle b = msg.getData();

            // "" (what WebServiceUtil returns on a null response) is no version: the cached
            // texts stay.
            try {
                termsVersion = Float.valueOf(b.getString("terms_version"));
                privacyVersion = Float.valueOf(b.getString("privacy_version"));
            } catch (NumberFormatException e) {
                return;
            }

            // Example: stored terms 1.0 and server 1.1 differ, so the new versions are saved and
            // the texts are downloaded. Equal versions also trigger a download when the saved
            // language is "pt" and the device reports "en".
            if (!localTermsVersion.equals(termsVersion) || !localPrivacyVersion.equals(privacyVersion) || !checkLanguage()) {
                // Versions are stored before the texts arrive; if that download then fails,
                // textHandler drops them again, so a later check downloads once more.
                sharedPreferences.edit().putFloat("privacy_version", privacyVersion).commit();
                sharedPreferences.edit().putFloat("terms_version", termsVersion).commit();

                downloadTextThread();
            } else {
                Log.d("TermsAndConditionsLib", "Equal versions");
            }
        }

    };

    /**
     * Only stores its arguments and fetches nothing. lang and appName are passed unchanged to the
     * text requests.
     */
    public TermsAndPrivacyChecker(Context appContext, String appName, String lang, SharedPreferences sharedPreferences) {
        this.sContextApplication = appContext;
        this.appName = appName;
        this.lang = lang;
        this.sharedPreferences = sharedPreferences;
    }

    public String sharedPrivacyVersion() {
        return getPersistentData("privacy_version");
    }

    public String sharedTermsVersion() {
        return getPersistentData("terms_version");
    }

    /**
     * These getters return what textHandler last saved and do no network work.
     */
    public String sharedTermsText() {
        return getPersistentData("terms_text");
    }

    public String sharedPrivacyText() {
        return getPersistentData("privacy_text");
    }

    /**
     * Public, so callers can write other keys into the same SharedPreferencesUtil store that holds
     * the texts and the language.
     */
    public void persistData(String key, String data) {
        SharedPreferencesUtil.getPreferences(sContextApplication).putStringValue(key, data);
    }


    private String getPersistentData(String key) {
        return SharedPreferencesUtil.getPreferences(sContextApplication).getStringValue(key);
    }

    public void downloadVersionThread() {
        new Thread(new Runnable() {
            public void run() {
                // A new WebServiceUtil per call, shut down below once its requests are
                // submitted, so its executor thread ends when they are done.
                WebServiceUtil util = new WebServiceUtil(sContextApplication);

                try {
                    // The two requests run one after another on the util's single worker, and each
                    // is waited on for at most 5 seconds, so a check can take about 10 seconds.
                    String termsVersion = util.getTermsVersion().get(5, TimeUnit.SECONDS);
                    String privacyVersion = util.getPrivacyVersion().get(5, TimeUnit.SECONDS);

                    Bundle b = new Bundle();
                    b.putString("privacy_version", privacyVersion);
                    b.putString("terms_version", termsVersion);
                    Message msg = new Message();
                    msg.setData(b);
                    // Sent only when both versions arrived in time; on any exception nothing is
                    // posted and versionHandler does not run for this check.
                    versionHandler.sendMessage(msg);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (TimeoutException e) {
                    e.printStackTrace();
                }
                util.shutDown();
            }
        }).start();
    }

    public void downloadTextThread() {
        new Thread(new Runnable() {
            public void run() {
                String terms;
                String privacy;
                WebServiceUtil util = new WebServiceUtil(sContextApplication);
                Bundle b = new Bundle();
                // Built before the try so each catch can reuse the same Bundle and Message to post
                // empty texts.
                Message msg = new Message();
                try {
                    terms = util.getTerms(lang, appName).get(5, TimeUnit.SECONDS);
                    privacy = util.getPrivacy(lang, appName).get(5, TimeUnit.SECONDS);
                    b.putString("terms_text", terms);
                    b.putString("privacy_text", privacy);
                    msg.setData(b);
                    textHandler.sendMessage(msg);
                } catch (InterruptedException e) {
                    // Empty texts tell textHandler to keep the saved copies and remove the stored
                    // versions.
                    b.putString("terms_text", "");
                    b.putString("privacy_text", "");
                    msg.setData(b);
                    textHandler.sendMessage(msg);
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    b.putString("terms_text", "");
                    b.putString("privacy_text", "");
                    msg.setData(b);
                    textHandler.sendMessage(msg);
                    e.printStackTrace();
                } catch (TimeoutException e) {
                    b.putString("terms_text", "");
                    b.putString("privacy_text", "");
                    msg.setData(b);
                    textHandler.sendMessage(msg);
                    e.printStackTrace();
                }
                util.shutDown();
            }
        }).start();
    }

    /**
     * Compares the language saved with SharedPreferencesUtil with the current device locale; ""
     * when none is saved, so a first run never matches.
     */
    public boolean checkLanguage() {
        return getPersistentData("language").equals(Locale.getDefault().getLanguage());
    }

    /**
     * Attach the view before a download finishes so textHandler fills it; with null the texts are
     * only saved.
     */
    public void setDialogText(TextView dialogText) {
        this.dialogText = dialogText;
    }
}
