package com.obnevo.scanwords;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;

/**
 * The start: runs Game under Robolectric on a 600x1024 screen and plays a person's input, one
 * command a line, from the file named by -Dplay (or standard input), printing the game's log and
 * the texts drawn (tag AngleScreen). Commands: tap X Y | long X Y SECONDS | drag X1 Y1 X2 Y2 |
 * key NAME (a KeyEvent name without KEYCODE_, e.g. BACK, MENU, A) | wait SECONDS |
 * answer yes|no [TEXT] (the system dialog on screen: prints it, types TEXT into its field, presses
 * the button) | pref NAME VALUE (a setting, stored as the settings screen stores it and applied as
 * the game applies it on coming back from that screen; true/false are check boxes, others list
 * values) | end.
 */
@RunWith(RobolectricTestRunner.class)
public class Play {
	public static void main(String[] args) {
		boolean ok = new JUnitCore().run(Request.method(Play.class, "play")).wasSuccessful();
		System.exit(ok ? 0 : 1);
	}

	@Test
	public void play() throws Exception {
		ShadowLog.stream = System.out;
		String file = System.getProperty("play", "");
		BufferedReader in = new BufferedReader(file.isEmpty() ? new InputStreamReader(System.in) : new FileReader(file));
		Host host = new Host(true);
		for (String line; (line = in.readLine()) != null; ) {
			String[] w = line.trim().split("\\s+");
			System.out.println("> " + line.trim());
			switch (w[0]) {
			case "tap":
				host.tap(f(w[1]), f(w[2]));
				break;
			case "long":
				host.longPress(f(w[1]), f(w[2]), f(w[3]));
				break;
			case "drag":
				host.drag(f(w[1]), f(w[2]), f(w[3]), f(w[4]));
				break;
			case "key":
				host.key(KeyEvent.keyCodeFromString("KEYCODE_" + w[1].toUpperCase()));
				break;
			case "pref":
				Host.setting(w[1], w[2]);
				Game.mSettingsRun = true;
				host.controller.pause().resume();
				host.waitFor(0.5);
				break;
			case "answer":
				answer(host, w[1].equals("yes"), w.length > 2 ? line.trim().split("\\s+", 3)[2] : null);
				break;
			case "wait":
				host.waitFor(f(w[1]));
				break;
			case "end":
				return;
			default:
				if (!w[0].isEmpty())
					System.out.println("? " + line);
			}
		}
	}

	private static void answer(Host host, boolean yes, String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog == null || !dialog.isShowing()) {
			System.out.println("? no dialog");
			return;
		}
		System.out.println("< " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
		if (text != null)
			((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
		host.waitFor(0.5);
	}

	private static float f(String s) {
		return Float.parseFloat(s);
	}
}
