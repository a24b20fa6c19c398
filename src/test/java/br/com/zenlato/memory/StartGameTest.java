/*
 * Launches the app the way the home screen does. The package manager resolves the single
 * MAIN/LAUNCHER activity, and Robolectric builds it from that intent. The test then checks that it
 * is MainMenu, that the application singleton is the running Application, and that the activity is
 * resumed. Finally it renders the decor view into an ARGB bitmap and writes it out as a PNG.
 */
package br.com.zenlato.memory;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import br.com.zenlato.memory.application.MainApplication;
import br.com.zenlato.memory.view.activity.MainMenu;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import standin.FileServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Starts the game as Android does: the Application first, then the activity the manifest's
 * MAIN/LAUNCHER filter names, with the stand-in servers running. What the screen shows is saved as
 * target/home-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartGameTest extends AppTest {

	@Test
	public void launcherStartsTheHomeScreen() throws Exception {
		// Both ports serve files from the same directory, so the update and terms requests made at
		// start have answers.
		serve(FileServer.UPDATE_PORT, new File("stubs/files"));
		serve(FileServer.TERMS_PORT, new File("stubs/files"));

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launcher, 0);
		// Exactly one launcher activity must be declared, or the class picked below would be
		// ambiguous.
		assertEquals(1, found.size());
		Class<? extends Activity> launched = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);

		Activity home = Robolectric.buildActivity(launched, launcher).setup().get();
		idle(1000);

		assertSame(MainMenu.class, launched);
		assertSame(RuntimeEnvironment.getApplication(), MainApplication.getInstance());
		assertTrue(home.isResumed());

		View screen = home.getWindow().getDecorView();
		// The decor view was sized during setup, which gives the bitmap its width and height.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		FileOutputStream png = new FileOutputStream(new File("target/home-screen.png"));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		png.close();
	}
}
