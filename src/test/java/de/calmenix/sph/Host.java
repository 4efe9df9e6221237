/*
 * Drives activities and the main looper for Robolectric tests. A test starts a screen with launch,
 * or with follow brings up the next screen the app started. The field current tracks the one
 * activity in front, and leave and follow move it through the lifecycle. await is the single
 * waiting loop: it idles the main looper between checks, so posted UI work keeps running while app
 * threads finish, and settle builds on it.
 */
package de.calmenix.sph;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part under Robolectric: runs the main looper while the app's threads work, and
 * starts each activity that the app asks for, pausing the one that asked, as Android would.
 */
public class Host {

	/**
	 * Null before the first launch, and after follow has destroyed a finishing activity.
	 */
	public ActivityController<? extends Activity> current;

	public <T extends Activity> T launch(Class<T> activityClass) {
		current = Robolectric.buildActivity(activityClass).setup();
		return activityClass.cast(current.get());
	}

	/**
	 * Waits for the next activity that the app starts, starts it and returns it, or null. An
	 * activity that finished is paused and destroyed first.
	 */
	public Activity follow() throws Exception {
		if (current != null && current.get().isFinishing()) {
			current.pause().stop().destroy();
			current = null;
		}
		// A one-element array, because the lambda can only assign through an effectively final
		// variable.
		Intent[] next = new Intent[1];
		if (!await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)) {
			return null;
		}
		ActivityController<? extends Activity> previous = current;
		if (previous != null) {
			// Paused before the new activity is set up and stopped only afterwards, which matches
			// Android's lifecycle order.
			previous.pause();
		}
		current = Robolectric.buildActivity(
				Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0]).setup();
		if (previous != null) {
			previous.stop();
			if (previous.get().isFinishing()) {
				previous.destroy();
			}
		}
		return current.get();
	}

	/**
	 * Leaves the current activity as Android would when the user goes home: it is paused and
	 * stopped, so its timers end.
	 */
	public void leave() {
		if (current != null) {
			current.pause().stop();
		}
		settle();
	}

	/**
	 * Runs the main looper until no other thread runs the app's code, so that nothing of one
	 * test reaches into the next.
	 */
	public static void settle() {
		// Checks every live thread except the caller and waits while any stack frame belongs to a
		// class under the app's package prefix; after 20 seconds it gives up silently.
		await(() -> Thread.getAllStackTraces().entrySet().stream()
				.noneMatch(thread -> thread.getKey() != Thread.currentThread() && Arrays.stream(thread.getValue())
						.anyMatch(frame -> frame.getClassName().startsWith("de.calmenix.sph."))));
	}

	/**
	 * Runs the main looper until the condition holds, for at most 20 seconds.
	 */
	public static boolean await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Idled before the first check, so pending main-thread work runs at least once even
			// when the condition already holds.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}
}
