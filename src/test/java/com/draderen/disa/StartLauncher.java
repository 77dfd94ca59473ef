package com.draderen.disa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.draderen.disa.SplashScreen.SplashScreen;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import server.StubServer;

/**
 * The app's start under Robolectric, its host here: starts the stand-in server (which sets the settings),
 * launches SplashScreen and follows the screens it opens, then opens the screens that -Dstart.open names
 * (comma-separated labels of the buttons or list rows to tap, e.g. "Gas,Revisiones"). Prints the text of the screen it
 * reaches and saves a PNG of it in target/start/. Run it with
 * mvn -B test -Dtest=StartLauncher [-Dstart.open=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartLauncher {

	@BeforeClass
	public static void startServer() throws IOException {
		StubServer.ensureStarted();
	}

	@Test
	public void start() throws Exception {
		Activity screen = follow(Robolectric.buildActivity(SplashScreen.class).setup().get());
		for (String label : System.getProperty("start.open", "").split(",")) {
			if (label.trim().length() > 0) {
				screen = follow(tap(screen, label.trim()));
			}
		}
		System.out.println("== " + screen.getClass().getName() + "\n" + text(screen));
		System.out.println("PNG: " + screenshot(screen, new File("target/start", screen.getClass().getSimpleName() + ".png")));
	}

	/** Runs the main looper, its delayed tasks included, while background work comes back to it. */
	public static void settle(long millis) throws InterruptedException {
		for (long waited = 0; waited < millis; waited += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens each screen that the given one starts, and those that they start in turn; returns the last. */
	@SuppressWarnings("unchecked")
	public static Activity follow(Activity screen) throws Exception {
		settle(2000);
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null && next.getComponent() != null) {
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			screen = Robolectric.buildActivity(type, next).setup().get();
			settle(2000);
		}
		return screen;
	}

	/** Taps the view that shows the label (its text or description), or the list row that holds it. */
	public static Activity tap(Activity screen, String label) {
		View view = find(layOut(screen), label);
		if (view == null) {
			throw new IllegalArgumentException("No \"" + label + "\" on " + screen.getClass().getSimpleName());
		}
		for (View row = view; row.getParent() instanceof View; row = (View) row.getParent()) {
			if (row.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) row.getParent();
				int position = list.getPositionForView(row);
				list.performItemClick(row, position, list.getItemIdAtPosition(position));
				return screen;
			}
		}
		view.performClick();
		return screen;
	}

	private static View find(View view, String label) {
		CharSequence shown = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
		if (shown != null && shown.toString().equalsIgnoreCase(label)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), label);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static View layOut(Activity screen) {
		View decor = screen.getWindow().getDecorView();
		int width = screen.getResources().getDisplayMetrics().widthPixels;
		int height = screen.getResources().getDisplayMetrics().heightPixels;
		decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, width, height);
		return decor;
	}

	/** The texts the screen shows, one a line. */
	public static String text(Activity screen) {
		StringBuilder text = new StringBuilder();
		collect(layOut(screen), text);
		return text.toString();
	}

	private static void collect(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text.append(((TextView) view).getText()).append('\n');
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			collect(((ViewGroup) view).getChildAt(i), text);
		}
	}

	public static File screenshot(Activity screen, File file) throws IOException {
		View decor = layOut(screen);
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		return file.getAbsoluteFile();
	}
}
