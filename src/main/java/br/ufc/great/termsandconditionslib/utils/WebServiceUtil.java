/*
 * Wraps HttpConnector requests to web service addresses held in string resources, returning each
 * result as a Future. Each instance owns one single-thread executor, so the requests submitted to
 * it run one at a time in the order they were submitted. Callers wait on the Futures with a
 * timeout and call shutDown when they are done. Every request turns a null response into an empty
 * string, which callers read as a failed fetch.
 */
package br.ufc.great.termsandconditionslib.utils;

import android.content.Context;

import br.ufc.great.termsandconditionslib.R;
import br.ufc.great.termsandconditionslib.conectivity.HttpConnector;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class WebServiceUtil {

    private ExecutorService threadPool;
    private Context mContext;
    private HttpConnector mHttpConnector;

    public WebServiceUtil(Context context) {
        this.mContext = context;
        this.mHttpConnector = new HttpConnector(this.mContext);
        // One worker thread per instance; it lives until shutDown is called and its queued tasks
        // finish.
        this.threadPool = Executors.newSingleThreadExecutor();
    }

    /**
     * lang and appName are sent to HttpConnector with the terms address. An exception from the
     * connector reaches the caller as an ExecutionException from Future.get.
     */
    public Future<String> getTerms(final String lang, final String appName) {
        return this.threadPool.submit(new Callable<String>() {
            @Override
            public String call() throws Exception {
                String result = mHttpConnector.getStringFromWebService(mContext.getString(R.string.term_text_address), lang, appName);
                if (result == null) {
                    result = "";
                }
                return result;
            }
        });
    }

    public Future<String> getPrivacy(final String lang, final String appName) {
        return this.threadPool.submit(new Callable<String>() {
            @Override
            public String call() throws Exception {
                String result = mHttpConnector.getStringFromWebService(mContext.getString(R.string.privacy_text_address), lang, appName);
                if (result == null) {
                    result = "";
                }
                return result;
            }
        });
    }

    /**
     * Version requests send only the address. The reply is the version as text, which
     * TermsAndPrivacyChecker parses with Float.valueOf.
     */
    public Future<String> getTermsVersion() {
        return this.threadPool.submit(new Callable<String>() {
            @Override
            public String call() throws Exception {
                String result = mHttpConnector.getStringFromWebService(mContext.getString(R.string.term_version_address));
                if (result == null) {
                    result = "";
                }
                return result;
            }
        });
    }

    public Future<String> getPrivacyVersion() {
        return this.threadPool.submit(new Callable<String>() {
            @Override
            public String call() throws Exception {

                String result = mHttpConnector.getStringFromWebService(mContext.getString(R.string.privacy_version_address));
                if (result == null) {
                    result = "";
                }
                return result;
            }

        });
    }

    /**
     * Stops new submissions while tasks already queued still run; any later call to the get
     * methods is rejected by the executor.
     */
    public void shutDown() {
        this.threadPool.shutdown();
    }
}
