/*
 * Builds MainActivity through create, start and resume under Robolectric and advances the main
 * looper 500 ms. It then prints either the latest dialog, as its title, its body text and its
 * negative and positive button labels in brackets, or, when no dialog is showing, every text in
 * the window's view tree. It checks nothing; it only reports on standard output.
 */
package doug.nasc.dspt;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app as a phone does and prints what its screen shows after the consent check:
 * mvn -B -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The latest dialog is returned even after it has been dismissed, so isShowing is checked
		// as well.
		if (dialog != null && dialog.isShowing()) {
			System.out.println(shadowOf(dialog).getTitle());
			print(shadowOf(dialog).getView());
			System.out.println("[" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]  ["
					+ dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
		} else {
			print(activity.getWindow().getDecorView());
		}
	}

	/**
	 * Walks the tree depth first in child order. Because Button extends TextView, the first test
	 * also catches buttons, and the ternary then brackets them. Views that are neither TextView
	 * nor ViewGroup print nothing.
	 */
	private static void print(View view) {
		if (view instanceof TextView)
			System.out.println(view instanceof android.widget.Button ? "[" + ((TextView) view).getText() + "]"
					: ((TextView) view).getText());
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
