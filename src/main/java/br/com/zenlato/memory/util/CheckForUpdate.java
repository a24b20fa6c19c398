package br.com.zenlato.memory.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

import br.com.zenlato.memory.Global;
import br.com.zenlato.memory.R;
import br.com.zenlato.memory.view.dialog.MemoryDialog;
import br.ufc.great.termsandconditionslib.conectivity.HttpConnector;

/**
 * Asks the update service for the newest versionCode and, when it is above the installed one,
 * offers the update in the store. The service address is Global.CHECK_FOR_UPDATE_WEB_SERVICE_URL
 * unless the system property "br.com.zenlato.memory.update.url" names another.
 */
public class CheckForUpdate {
	private Activity activity;

	public CheckForUpdate(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Runs off the UI thread. An unreachable service or an unreadable answer shows nothing.
	 */
	public void checkUpdate() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The system property lets a run point the check at another service without
				// rebuilding.
				String address = System.getProperty("br.com.zenlato.memory.update.url",
						Global.CHECK_FOR_UPDATE_WEB_SERVICE_URL);
				// Null when the service is unreachable or does not answer 200; the null test below
				// then shows nothing.
				String newestVersion = new HttpConnector(activity).getStringFromWebService(address);
				try {
					int installedVersion = activity.getPackageManager()
							.getPackageInfo(activity.getPackageName(), 0).versionCode;
					// trim drops a trailing newline or spaces in the body. Only a strictly newer
					// code offers the update, so an equal one shows nothing.
					if (newestVersion != null && Integer.parseInt(newestVersion.trim()) > installedVersion) {
						// The dialog has to be built on the UI thread, not on this worker.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showUpdateDialog();
							}
						});
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	private void showUpdateDialog() {
		final MemoryDialog dialog = new MemoryDialog(activity,
				activity.getString(R.string.update_title),
				activity.getString(R.string.update_message), true, true);
		dialog.setPositiveButton(null, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				try {
					activity.startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=" + activity.getPackageName())));
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		});
		dialog.show();
	}
}
