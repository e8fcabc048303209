/*
 * Opens About from the splash, closes it first with a tap and then with Back, and checks each time
 * that the splash buttons and About swap places.
 */
package com.obnevo.scanwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.KeyEvent;

import com.dorvifen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
	/** About over the splash with the splash buttons gone, or the buttons back and About gone. */
	private static void assertAbout(boolean shown) {
		SplashScreen splash = StartTest.splash();
		assertEquals(shown, splash.mAboutDialog.getParent() == splash);
		assertEquals(!shown, splash.btnContinue.getParent() == splash);
		assertEquals(!shown, splash.btnAbout.getParent() == splash);
		assertEquals(!shown, splash.btnExit.getParent() == splash);
		// The credits text appears in the logged frame only while About is drawn.
		assertEquals(shown, Host.screen().contains(Game.r.getString(R.string.about_text)));
	}

	@Test
	public void aboutShowsOverTheSplashAndATapOrBackClosesIt() {
		Host host = new Host(false);
		host.tap(StartTest.splash().btnAbout);
		assertAbout(true);
		// About covers the whole screen, so a tap at any point closes it.
		host.tap(300, 500);
		assertAbout(false);
		host.tap(StartTest.splash().btnAbout);
		assertAbout(true);
		host.key(KeyEvent.KEYCODE_BACK);
		assertAbout(false);
		// Back closes About without finishing the activity.
		assertFalse(host.game.isFinishing());
	}
}
