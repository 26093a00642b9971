package harness;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Reads screens as a user sees them, and waits for the app's background work under Robolectric,
 * whose main looper runs only when asked.
 */
public final class Screens {

	private Screens() {
	}

	/** Runs the main looper until done answers true; false after timeoutMs. */
	public static boolean waitFor(Callable<Boolean> done, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
	}

	/** Runs the main looper for ms, for things that must not happen. */
	public static void settle(long ms) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return false;
			}
		}, ms);
	}

	/** The next activity that activity starts, waiting for it. */
	public static Intent nextStartedActivity(final Activity activity, long timeoutMs) throws Exception {
		final Intent[] next = new Intent[1];
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				next[0] = shadowOf(activity).getNextStartedActivity();
				return next[0] != null;
			}
		}, timeoutMs);
		return next[0];
	}

	/** The visible texts under view, in order; a list's or grid's rows are read from its adapter. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		collect(view, out, "");
		return out;
	}

	private static void collect(View view, List<String> out, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(indent + ((TextView) view).getText());
		} else if (view instanceof AbsListView && ((AbsListView) view).getAdapter() != null) {
			AbsListView list = (AbsListView) view;
			Adapter adapter = list.getAdapter();
			for (int i = 0; i < adapter.getCount(); i++) {
				View row = adapter.getView(i, null, list);
				List<String> rowTexts = texts(row);
				out.add(indent + "row " + (i + 1) + ": " + (rowTexts.isEmpty() ? String.valueOf(adapter.getItem(i)) : String.join(" | ", rowTexts)));
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out, indent);
			}
		}
	}

	/** Prints the screen's title and texts. */
	public static void print(String title, View view) {
		System.out.println("== " + title);
		for (String text : texts(view)) {
			System.out.println("   " + text);
		}
	}
}
