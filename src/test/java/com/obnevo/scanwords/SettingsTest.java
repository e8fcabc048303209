/*
 * Robolectric tests that drive the game through Host, open SettingsActivity from the intent the
 * game started, change preferences by clicking rows of its list and entries of the dialogs those
 * rows open, then return to the game and check Game's static fields. openedSettings must follow
 * the tap that launched settings, because it reads the next started activity. back tears the
 * settings controller down before it resumes the game's controller. click and choose idle the main
 * looper after each click, so posted work runs before the next assertion. carousel and shows read
 * Game.mScanUI's catalog folders and scene tree directly.
 */
package com.obnevo.scanwords;

import static com.obnevo.scanwords.Host.button;
import static com.obnevo.scanwords.Host.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.angle.AngleObject;
import com.dorvifen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/** Every key Settings.initSettingsListener reads. */
	private static final String[] KEYS = { "TOOLTIP_DELAY", "TOOLTIP_SHOW_LEVEL", "KEYBOARD_TYPE",
			"SCAN_JUMP_OVER_LETTER", "SCAN_FIX_CORRECT_LETTER", "SCAN_VIBRO_ON_CORRECT",
			"SCAN_VIBRO_ON_TRY_CHANGE_FIXED", "SCAN_VIBRO_ON_MENU", "USE_INTERNET", "USE_VOICE", "USE_KEYBOARD",
			"INVERSE", "DRAW_MIN_TILE_SIZE", "DEBUG_SHOW_KEYCHAR", "DEBUG_HARDKEY_DOUBLELETTER",
			"DEBUG_HARDKEY_LAYOUT", "KEY_PANEL_SCALE", "ENABLE_HELP", "SHOW_COMPLETE_SETS", "ON_KEYBOARD_ZOOM",
			"USE_INERTION_SCROLL", "SLEEP_MODE", "PANEL_FONT_SIZE", "TOOLTIP_FONT_SIZE" };

	/** The game leaves for the settings screen that its last tap started. */
	private static ActivityController<SettingsActivity> openedSettings(Host host) {
		// getNextStartedActivity takes the intent out of the shadow's queue, so each started
		// activity can be opened only once.
		Intent intent = shadowOf(host.game).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		// The game is paused before the settings activity is built, in the order in which a real
		// activity is covered by another.
		host.controller.pause();
		// setup() runs create, start, postCreate, resume and visible, so the preference list
		// exists on return.
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return settings;
	}

	/** Taps the preference's row in the settings list. */
	@SuppressWarnings("deprecation")
	private static void click(SettingsActivity settings, String key) {
		// Rows are matched by identity with the Preference object; an unknown key gives null, no
		// row matches, and the AssertionError below is thrown.
		Preference pref = settings.findPreference(key);
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) == pref) {
				// No view is passed; the list routes the click to the preference at position i.
				list.performItemClick(null, i, adapter.getItemId(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		throw new AssertionError("no row for " + key);
	}

	/** Picks an entry of the list dialog the last click opened. */
	private static void choose(String entry) {
		// choose must follow a click that opened a list dialog, since it takes whatever dialog was
		// shown last.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = dialog.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (entry.equals(list.getAdapter().getItem(i).toString())) {
				shadowOf(dialog).clickOnItem(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		throw new AssertionError("no entry " + entry);
	}

	/** Back from the settings screen to the game. */
	private static void back(Host host, ActivityController<SettingsActivity> settings) {
		// Pause, stop and destroy must run in this order before the game resumes, as on a real
		// return.
		settings.pause().stop().destroy();
		host.controller.resume();
		host.waitFor(1);
	}

	private static List<Integer> carousel() {
		List<Integer> ids = new ArrayList<Integer>();
		// The ids come in carousel order, e.g. [2, 1] when set 2 is listed first.
		for (Catalog.DFolder folder : Game.mScanUI.mBrowser.mFolders)
			ids.add(folder.scanFolder.id);
		return ids;
	}

	/** Whether an object of the type is on screen under o. */
	private static boolean shows(AngleObject o, Class<?> type) {
		// A depth-first search in which o itself counts, so passing Game.mScanUI searches the
		// whole UI.
		if (type.isInstance(o))
			return true;
		for (AngleObject child : o.mChilds)
			if (shows(child, type))
				return true;
		return false;
	}

	@SuppressWarnings("deprecation")
	@Test
	public void settingsOpenFromSplashAndSubmenuAndTakeEffectOnReturn() {
		Host host = new Host(false);
		host.tap(StartTest.splash().btnSettings);
		ActivityController<SettingsActivity> settings = openedSettings(host);
		for (String key : KEYS)
			assertNotNull(key, settings.get().findPreference(key));
		// The later checks that the system keyboard shows and that no Keyboard object does both
		// depend on this click.
		click(settings.get(), "USE_KEYBOARD");
		click(settings.get(), "PANEL_FONT_SIZE");
		choose("30");
		back(host, settings);
		// The delta 0 demands exactly the chosen size.
		assertEquals(30f, Game.dialogFontCustom.mFontSize, 0f);

		host.tap(StartTest.splash().btnContinue);
		host.waitFor(2);
		ScanWordObject field = Game.mScanUI.mField;
		assertNotNull(field.getParent());
		// A phone without a hardware keyboard, where the system keyboard is the way to type.
		host.game.getResources().getConfiguration().hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_YES;
		// A point 96 units right of and below the field's origin, multiplied by the field's scale
		// to give screen pixels.
		host.tap(field.getScreenX() + 96 * field.getScale(), field.getScreenY() + 96 * field.getScale());
		InputMethodManager imm = (InputMethodManager) host.game.getSystemService(Context.INPUT_METHOD_SERVICE);
		assertTrue(shadowOf(imm).isSoftInputVisible());
		assertFalse(shows(Game.mScanUI, Keyboard.class));

		host.key(KeyEvent.KEYCODE_MENU);
		host.waitFor(1);
		host.tap(335, 1024 - 64); // the fourth icon of the submenu strip: settings
		// The test ends here; openedSettings itself asserts that the submenu tap started
		// SettingsActivity.
		openedSettings(host);
	}

	@SuppressWarnings("deprecation")
	@Test
	public void closeHidesTheSetAndTheSettingsBringItBack() {
		Host host = new Host(false);
		// A second folder with id 2 gives the catalog two sets, listed as 2 then 1.
		Game.mDB.insertFolder(2, -1, "Второй", "Второй выпуск", 1);
		host.tap(StartTest.splash().btnBrowse);
		host.waitFor(1);
		assertEquals(Arrays.asList(2, 1), carousel());
		Catalog catalog = Game.mScanUI.mBrowser;
		assertEquals(2, catalog.mCurrentFolder.scanFolder.id);
		// Closing set 2 removes it from the carousel and shows a notice containing the
		// just_hide_folder text.
		host.tap(button(catalog, 7)); // close
		assertEquals(Arrays.asList(1), carousel());
		assertTrue(screen().contains(Game.r.getString(R.string.just_hide_folder)));
		host.tap(button(Game.mScanUI.mDialog, 0)); // OK
		// Back leaves the catalog, so the splash's settings button can be tapped next.
		host.key(KeyEvent.KEYCODE_BACK);
		host.waitFor(1);

		host.tap(StartTest.splash().btnSettings);
		ActivityController<SettingsActivity> settings = openedSettings(host);
		click(settings.get(), "UNHIDE_SET");
		// The entry's label is the set string with the id 2 appended.
		choose(Game.r.getString(R.string.set) + 2);
		// Once its only hidden set is restored, the row is disabled.
		assertFalse(settings.get().findPreference("UNHIDE_SET").isEnabled());
		back(host, settings);
		host.tap(StartTest.splash().btnBrowse);
		host.waitFor(1);
		assertEquals(Arrays.asList(2, 1), carousel());
	}

	@Test
	public void withEverySetHiddenTheCatalogIgnoresATapOnTheCardAndSliderDrags() {
		Host host = new Host(false);
		// The only set was closed in an earlier run, so the catalog opens empty.
		host.game.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("hide_1", true).commit();
		host.tap(StartTest.splash().btnBrowse);
		Catalog catalog = Game.mScanUI.mBrowser;
		assertEquals(0, catalog.mFolders.size());
		// A tap where a card would be must not open the detail view when no folders exist.
		host.tap(300, 400);
		assertFalse(catalog.DETAIL_VIEW);
		float y = catalog.mSlider.y + catalog.mSlider.getHeight() / 2;
		// A horizontal drag along the slider's middle line; the catalog must remain attached to
		// mScanUI afterwards.
		host.drag(100, y, 300, y);
		assertTrue(catalog.getParent() == Game.mScanUI);
	}

	@SuppressWarnings("deprecation")
	@Test
	public void useInternetOffKeepsTheCatalogToTheSetsOnThePhone() {
		Host host = new Host(true);
		// Waits for the server's news dialog, which has to be dismissed before the splash can be
		// used.
		assertTrue(host.until(20, () -> Game.mScanUI.mDialog.getParent() != null));
		host.tap(button(Game.mScanUI.mDialog, 0)); // the server's news
		host.tap(StartTest.splash().btnSettings);
		ActivityController<SettingsActivity> settings = openedSettings(host);
		click(settings.get(), "USE_INTERNET");
		back(host, settings);
		host.tap(StartTest.splash().btnBrowse);
		host.waitFor(10);
		// With USE_INTERNET switched off, only the set stored on the phone (id 1) is listed, even
		// after waiting.
		assertEquals(Arrays.asList(1), carousel());
	}
}
