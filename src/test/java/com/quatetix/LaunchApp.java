/*
 * Drives the app by hand from one long-running method. launch prepares the persistent device
 * folders and sends the launcher intent. It then loops in 100 ms slices of main-looper time, and
 * each pass drains the intents the app queued, reports new dialogs and toasts, and checks whether
 * home has content. The activities list is the back stack, with its last entry on top. services
 * maps a class name to its running controller so that a stop request can destroy it. printed and
 * toasts make each dialog and toast reported once, and screens numbers the PNG files in drawing
 * order.
 */
package com.quatetix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Not a surefire test (the name does not end in Test): LaunchMain runs it to start the app as a
 * user would, on a device whose files (target/device) last from one start to the next. It plays
 * Android's part: starts the launcher activity, runs the main looper, starts the activities and
 * services the app asks for, and prints each screen, dialog and toast a user sees, with a PNG under
 * target/screens. A dialog that waits for the user is printed, then answered with its positive
 * button. It stops once the home screen shows its content, or when the app has finished.
 */
@RunWith(NativeSafeRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

	private static final File DEVICE = new File("target/device");
	private Application app;
	private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Keyed by identity, so dialogs that compare equal are still tracked one by one; only the
	 * presence of a key matters, not its value.
	 */
	private final Map<Object, Boolean> printed = new IdentityHashMap<>();
	/**
	 * How many toasts have already been printed; showDialogsAndToasts advances it up to the length
	 * of the shown list.
	 */
	private int toasts = 0;
	/**
	 * Incremented before each PNG is written, so the first file is numbered 01.
	 */
	private int screens = 0;

	@Test
	public void launch() throws Exception {
		app = RuntimeEnvironment.getApplication();
		File data = new File(DEVICE, "data/com.quatetix");
		data.mkdirs();
		File robolectricData = new File(app.getApplicationInfo().dataDir);
		// Clears whatever Robolectric made at the app's data directory before Device.link is given
		// that path and the persistent folder.
		StandIn.delete(robolectricData.toPath());
		Device.link(robolectricData, data);
		Device.setUp(data, new File(DEVICE, "sdcard"), "02:00:00:00:00:01");
		StandIn.start(new File("stubs/server/data"), new File(DEVICE, "server-state"));

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName())
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The launcher activity is found through the package manager rather than named here; the
		// first match is taken, and with no match get(0) throws.
		launcher.setClassName(app, app.getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo.name);
		app.startActivity(launcher);

		// A 120000 ms (two-minute) wall-clock limit; when it runs out the loop ends and the
		// current top screen is printed anyway.
		long end = System.currentTimeMillis() + 120000;
		long settled = 0;
		while (System.currentTimeMillis() < end) {
			// Advances the looper clock by 100 ms so that delayed messages come due; the short
			// real sleep gives background threads time to post their results.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
			runIntents();
			Activity top = top();
			if (top == null) {
				System.out.println("== the app has finished ==");
				return;
			}
			showDialogsAndToasts();
			// settled == 0 means home content has not yet been seen. Once it is, the loop runs
			// 3000 ms more so that late toasts and images still appear, then breaks. Example:
			// content seen at time t, loop stops at the first check after t + 3000.
			if (settled == 0 && homeShowsContent(top)) {
				settled = System.currentTimeMillis() + 3000;
			}
			if (settled != 0 && System.currentTimeMillis() > settled) {
				break;
			}
		}
		// Reached by settling or by timeout; the finished case returned earlier.
		print(top());
	}

	private void runIntents() throws Exception {
		Intent intent;
		for (Intent started : Device.runStartedServices(app, services)) {
			// The regex strips everything up to the last dot, leaving the simple class name.
			System.out.println("-- service " + started.getComponent().getClassName().replaceAll(".*\\.", "") + " started, tag " + started.getStringExtra("tag"));
		}
		while ((intent = shadowOf(app).getNextStoppedService()) != null) {
			// A stop for a service that was never started here finds no controller and is ignored.
			ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
			if (service != null) {
				service.destroy();
				System.out.println("-- service stopped: " + intent.getComponent().getShortClassName());
			}
		}
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			// Intents with no component, or for another package, are only logged and never built,
			// as a device would pass them to another app (for example an ACTION_VIEW install).
			if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
				System.out.println("-- the system opens " + intent.getAction() + " " + intent.getData() + " (" + intent.getType() + ")");
				continue;
			}
			Activity top = top();
			if (top != null) {
				// The current top is paused and stopped before the new activity is set up, so only
				// one activity is resumed at a time.
				activities.get(activities.size() - 1).pause().stop();
			}
			// Robolectric's setup() runs create, start, postCreate, resume and visible, so the new
			// screen is fully shown before it is printed.
			activities.add(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
			shadowOf(Looper.getMainLooper()).idle();
			print(top());
		}
		// Walks from the top down, so removing index i does not shift the entries still to be
		// visited.
		for (int i = activities.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> activity = activities.get(i);
			if (activity.get().isFinishing()) {
				activities.remove(i);
				activity.pause().stop().destroy();
				// After the removal, i == activities.size() only when the removed entry was on
				// top. Then the one beneath is restarted and resumed, if there is one. Example:
				// stack [Splash, Main] with Main finishing at i=1 leaves size 1, so Splash is
				// resumed; a lone finishing activity at i=0 resumes nothing.
				if (i == activities.size() && i > 0) {
					activities.get(i - 1).restart().resume();
					print(top());
				}
			}
		}
	}

	private Activity top() {
		return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
	}

	private void showDialogsAndToasts() throws Exception {
		List<Toast> shown = shadowOf(app).getShownToasts();
		for (; toasts < shown.size(); toasts++) {
			System.out.println("-- toast: " + ShadowToast.getTextOfLatestToast());
		}
		// Iterates over a copy, so clicks that open or close dialogs do not change the list being
		// walked.
		for (Dialog dialog : new ArrayList<>(ShadowDialog.getShownDialogs())) {
			// Only AlertDialogs that are showing and not yet printed are handled; other dialog
			// types are neither printed nor answered.
			if (!dialog.isShowing() || printed.containsKey(dialog) || !(dialog instanceof AlertDialog)) {
				continue;
			}
			printed.put(dialog, true);
			AlertDialog alert = (AlertDialog) dialog;
			System.out.println("-- dialog \"" + shadowOf(alert).getTitle() + "\": " + shadowOf(alert).getMessage());
			Button ok = alert.getButton(AlertDialog.BUTTON_POSITIVE);
			Button cancel = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
			if (ok != null && ok.getVisibility() == View.VISIBLE) {
				System.out.println("   buttons: [" + ok.getText() + "]" + (cancel != null && cancel.getVisibility() == View.VISIBLE ? " [" + cancel.getText() + "]" : ""));
			}
			// AT_MOST lets the dialog take only the height it needs, up to 800 px, while screens
			// are drawn at the full height.
			png(dialog.getWindow().getDecorView(), "dialog", View.MeasureSpec.AT_MOST);
			// A ProgressDialog is only printed; any other dialog with a visible positive button
			// has that button tapped, which is how the run answers prompts.
			if (!(dialog instanceof ProgressDialog) && ok != null && ok.getVisibility() == View.VISIBLE) {
				System.out.println("   the user taps [" + ok.getText() + "]");
				ok.performClick();
			}
		}
	}

	private boolean homeShowsContent(Activity top) {
		// Because && binds tighter than ||, this rejects anything but MainActivity, and also any
		// moment when the latest dialog is showing. Home then counts as settled if the news list
		// has rows, or if the latest toast is the home-fetch failure text that MainActivityTest
		// expects when the server is down.
		if (!(top instanceof MainActivity) || ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
			return false;
		}
		ListView news = top.findViewById(R.id.ListViewNews);
		return news.getAdapter() != null && news.getAdapter().getCount() > 0 || "首页抓取失败".equals(ShadowToast.getTextOfLatestToast());
	}

	private void print(Activity activity) throws Exception {
		if (activity == null) {
			return;
		}
		View root = activity.getWindow().getDecorView();
		File png = png(root, activity.getClass().getSimpleName(), View.MeasureSpec.EXACTLY);
		System.out.println("== screen " + activity.getClass().getSimpleName() + " (" + png + ")");
		printTexts(root, "   ");
	}

	/**
	 * A ListView prints one line per child row, with that row's texts joined by " | ". A non-empty
	 * TextView prints its text. Other groups recurse. Views that are not VISIBLE are skipped with
	 * their whole subtree. A ListView's children are only the rows it has laid out, so rows past
	 * the 800 px frame are not printed.
	 */
	private static void printTexts(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			for (int i = 0; i < list.getChildCount(); i++) {
				List<String> texts = new ArrayList<>();
				collect(list.getChildAt(i), texts);
				System.out.println(indent + "row " + i + ": " + String.join(" | ", texts));
			}
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}

	private static void collect(View view, List<String> texts) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/**
	 * Lays the view out at a fixed 480 px width and measures its height against 800 px with
	 * heightMode. EXACTLY gives a full 800 px screen, and AT_MOST lets a dialog come out shorter.
	 * Math.max(1, ...) keeps a zero measured height from reaching createBitmap. The name is the
	 * zero-padded counter plus the label, e.g. the third image, of MainActivity, is
	 * 03-MainActivity.png.
	 */
	private File png(View root, String name, int heightMode) throws Exception {
		int w = 480, h = 800;
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, heightMode));
		root.layout(0, 0, w, root.getMeasuredHeight());
		Bitmap bmp = Bitmap.createBitmap(w, Math.max(1, root.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		File out = new File("target/screens", String.format("%02d-%s.png", ++screens, name));
		out.getParentFile().mkdirs();
		try (FileOutputStream fos = new FileOutputStream(out)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
		}
		return out;
	}
}
