/*
 * Robolectric tests of the game's start: it must come up on the SplashScreen with Continue
 * visible, and both Back and the Exit button there must finish the activity.
 */
package com.obnevo.scanwords;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.angle.AngleObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * Looks only at Game.mScanUI's direct children and returns null when no SplashScreen is among
	 * them; SettingsTest uses it too.
	 */
	static SplashScreen splash() {
		for (AngleObject child : Game.mScanUI.mChilds)
			if (child instanceof SplashScreen)
				return (SplashScreen) child;
		return null;
	}

	@Test
	public void startsToTheSplashOfferingContinue() {
		new Host(false);
		SplashScreen splash = splash();
		assertNotNull(splash);
		assertTrue(splash.btnContinue.isVisible());
		assertTrue(splash.btnContinue.getParent() == splash);
	}

	@Test
	public void backOnTheSplashFinishes() {
		Host host = new Host(false);
		host.key(KeyEvent.KEYCODE_BACK);
		assertTrue(host.game.isFinishing());
	}

	@Test
	public void exitButtonOnTheSplashFinishes() {
		Host host = new Host(false);
		host.tap(splash().btnExit);
		assertTrue(host.game.isFinishing());
	}
}
