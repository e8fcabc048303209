/*
 * Drives an offline game through Host with taps, keys, drags and a hand-built two-finger spread.
 * Each test checks what the last frame drew, the field's parent, puzzle id, position and scale,
 * and what the database holds. The tests cover resuming a puzzle where it was left, stepping down
 * the catalog and back with Back, the submenu's erase, delete, recent, settings and catalog items,
 * moving, zooming and turning puzzles, and a puzzle whose stored data cannot be read.
 */
package com.obnevo.scanwords;

import static com.obnevo.scanwords.Host.button;
import static com.obnevo.scanwords.Host.scan;
import static com.obnevo.scanwords.Host.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Offline navigation: splash, catalog, field, its submenu, and moving around the field. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
	// Submenu icons (x centre) on its strip at the bottom of the 600x1024 screen.
	private static final int ERASE = 56, DELETE = 149, CATALOG = 242, SETTINGS = 335, RECENT = 450, MENU_Y = 960;

	/** The letters the database holds for a puzzle, word by word. */
	private static String opened(int id) {
		// Joins each word's stored open letters with ';'. After О and Н are typed into the classic
		// grid, the result starts with "ОН;".
		StringBuilder s = new StringBuilder();
		for (ScanWordContainer c : Game.mDB.getScanWord(id).mScanData)
			s.append(c.word_open).append(';');
		return s.toString();
	}

	/**
	 * Builds one event with a pointer for each x, y pair, giving them ids 0, 1, and so on; n =
	 * length / 2, so an odd trailing value is ignored.
	 */
	private static void touch(Host host, int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// The trailing arguments are meta state, button state, x and y precision, device id, edge
		// flags, source and flags.
		MotionEvent event = MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		host.game.mGLSurfaceView.dispatchTouchEvent(event);
		event.recycle();
		// Each event is followed by a tenth of a second, so the frames process it before the next
		// one arrives.
		host.waitFor(0.1);
	}

	/** Two fingers spread apart from 100 to 300 px around (300, y). */
	private static void spread(Host host, float y) {
		touch(host, MotionEvent.ACTION_DOWN, 250, y);
		// The second finger goes down as pointer index 1, which is encoded in the action's high
		// bits.
		touch(host, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 250, y, 350, y);
		for (int i = 1; i <= 15; i++)
			touch(host, MotionEvent.ACTION_MOVE, 250 - 10 * Math.min(i, 10), y, 350 + 10 * Math.min(i, 10), y);
		touch(host, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, y, 450, y);
		touch(host, MotionEvent.ACTION_UP, 150, y);
		host.waitFor(1);
	}

	@Test
	public void continueReopensThePuzzleWhereItWasLeft() throws Exception {
		Host host = new Host(false);
		ScanWordObject field = Game.mScanUI.mField;
		host.tap(StartTest.splash().btnContinue);
		assertSame(Game.mScanUI, field.getParent());
		assertEquals(1, field.getScanId());
		host.tap(300, 300); // cell (1,1), then О Н
		host.key(KeyEvent.KEYCODE_J);
		host.key(KeyEvent.KEYCODE_Y);
		host.key(KeyEvent.KEYCODE_BACK); // the keyboard goes first
		// This drag moves the field; its position and scale are recorded here and must come back
		// after Continue.
		host.drag(300, 700, 300, 800);
		float x = field.getScreenX(), y = field.getScreenY(), scale = field.getScale();
		assertTrue(screen(), screen().contains("Встроенный / Решено на 25%."));

		host.key(KeyEvent.KEYCODE_BACK);
		assertNull(field.getParent());
		assertNotNull(StartTest.splash());
		// Back has already written the typed letters to the database.
		assertTrue(opened(1), opened(1).startsWith("ОН;"));

		host.tap(StartTest.splash().btnContinue);
		assertEquals(1, field.getScanId());
		// Continue restores the same position and scale, not a freshly fitted view.
		assertEquals(x, field.getScreenX(), 0.01f);
		assertEquals(y, field.getScreenY(), 0.01f);
		assertEquals(scale, field.getScale(), 0.001f);
		assertEquals('О', scan().mCharMatrix[1][1]);
		assertTrue(screen(), screen().contains("Встроенный / Решено на 25%."));
	}

	@Test
	public void catalogOpensASetAndAPuzzleAndBackLeadsHome() {
		Host host = new Host(false);
		host.tap(StartTest.splash().btnBrowse);
		assertTrue(screen(), screen().contains("Пробный | Небольшие сканворды всех четырёх видов. | Всего: | 5"));
		host.tap(300, 400);
		// An exact match: after the set opens, the frame shows only the five puzzle numbers.
		assertEquals("1 | 2 | 3 | 4 | 5", screen());
		host.tap(145 + 500 / 3f, 107); // the second puzzle
		assertSame(Game.mScanUI, Game.mScanUI.mField.getParent());
		// The set's second puzzle has id 101.
		assertEquals(101, Game.mScanUI.mField.getScanId());

		// Each Back climbs one level: field, then set, then catalog list, then the splash.
		host.key(KeyEvent.KEYCODE_BACK);
		assertNull(Game.mScanUI.mField.getParent());
		assertEquals("1 | 2 | 3 | 4 | 5", screen());
		host.key(KeyEvent.KEYCODE_BACK);
		assertTrue(screen(), screen().contains("Пробный"));
		host.key(KeyEvent.KEYCODE_BACK);
		assertNull(Game.mScanUI.mBrowser.getParent());
		assertNotNull(StartTest.splash());
	}

	@Test
	public void submenuErasesDeletesAndOpensRecent() throws Exception {
		Host host = new Host(false);
		ScanWordObject field = Game.mScanUI.mField;
		host.tap(StartTest.splash().btnContinue);
		host.tap(300, 300);
		host.key(KeyEvent.KEYCODE_J);
		host.key(KeyEvent.KEYCODE_Y);
		host.key(KeyEvent.KEYCODE_BACK);
		host.tap(300, 700); // a double tap below the grid
		host.tap(300, 700);
		assertTrue(screen(), screen().contains("Стереть | Удалить | Выпуски | Настройки | Встроенный | открыт | Американск"));
		host.tap(ERASE, MENU_Y);
		assertTrue(screen(), screen().contains("Стереть все введённые буквы?"));
		// The dialog's OK button reports id 0.
		host.tap(button(Game.mScanUI.mDialog, 0)); // OK
		// Erasing clears the letters on screen, in the database and the solved percent.
		assertEquals(0, scan().mCharMatrix[1][1]);
		assertFalse(opened(1), opened(1).matches(".*[ОН].*"));
		assertEquals(0, Game.mDB.getScanWord(1).percent);

		host.key(KeyEvent.KEYCODE_MENU);
		host.tap(DELETE, MENU_Y);
		assertTrue(screen(), screen().contains("Встроенные сканворды удалить нельзя"));
		host.tap(button(Game.mScanUI.mDialog, 0)); // OK
		// The built-in puzzle stays open with all four of its words.
		assertEquals(1, field.getScanId());
		assertEquals(4, Game.mDB.getScanWord(1).mScanData.length);

		// Its words show an image, as a downloaded puzzle's may; deleting the puzzle removes it.
		File image = new File(DBUtil.mRootPath + File.separator + DBUtil.mBasePath + ".images/102/1.png");
		image.getParentFile().mkdirs();
		Files.write(image.toPath(), new byte[] { 1 });
		// Every word of puzzle 102 now names the image, so deleting the puzzle has a file to
		// remove.
		Game.mDB.myDB.execSQL("update sdata set iname = ? where c_id = ?", new Object[] { image.getName(), 102 });
		host.key(KeyEvent.KEYCODE_MENU);
		host.tap(RECENT + 94, MENU_Y); // the second recent one, "Американский"
		assertEquals(102, field.getScanId());
		host.key(KeyEvent.KEYCODE_MENU);
		host.tap(DELETE, MENU_Y);
		assertTrue(screen(), screen().contains("Удалить: Американский"));
		host.tap(button(Game.mScanUI.mDialog, 0)); // OK
		// Deleting the open puzzle returns to the splash, removes its rows, its image file and its
		// id from the list.
		assertNull(field.getParent());
		assertNotNull(StartTest.splash());
		assertEquals(0, Game.mDB.getScanWord(102).mScanData.length);
		assertFalse(image.exists());
		for (int id : Game.mDB.listScanWordIDs())
			assertTrue(id != 102);
	}

	@Test
	public void submenuOpensSettingsAndTheCatalog() {
		Host host = new Host(false);
		host.tap(StartTest.splash().btnContinue);
		host.key(KeyEvent.KEYCODE_MENU);
		host.tap(SETTINGS, MENU_Y);
		// Settings is a separate activity, so the check reads the intent that was started.
		assertEquals(SettingsActivity.class.getName(), shadowOf(host.game).getNextStartedActivity().getComponent().getClassName());
		host.key(KeyEvent.KEYCODE_MENU);
		host.tap(CATALOG, MENU_Y);
		assertNull(Game.mScanUI.mField.getParent());
		assertSame(Game.mScanUI, Game.mScanUI.mBrowser.getParent());
		assertTrue(screen(), screen().contains("Пробный"));
	}

	@Test
	public void dragPinchAndVolumeMoveTheFieldAndFarDragsTurnPuzzles() throws Exception {
		Host host = new Host(false);
		ScanWordObject field = Game.mScanUI.mField;
		host.tap(StartTest.splash().btnBrowse);
		host.tap(300, 400);
		host.tap(145 + 2 * 500 / 3f, 107); // the set's third puzzle
		assertEquals(102, field.getScanId());
		// A 570 px drag to the right goes past the left edge and opens the previous puzzle, 101.
		host.drag(20, 300, 590, 300); // far past the left edge: the previous one
		assertEquals(101, field.getScanId());
		host.drag(590, 300, 20, 300); // far past the right edge: the next one
		assertEquals(102, field.getScanId());

		float fit = field.getScale();
		host.drag(300, 300, 300, 400);
		assertEquals(94, field.getScreenY(), 0.5f);
		// One Volume Up multiplies the scale by 1.21, and Volume Down undoes it.
		host.key(KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(fit * 1.21f, field.getScale(), 0.01f);
		host.key(KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(fit, field.getScale(), 0.01f);
		spread(host, 500);
		// The spread from 100 to 300 px triples the scale.
		assertEquals(fit * 3, field.getScale(), 0.1f);
	}

	@Test
	public void aBrokenPuzzleShowsTheErrorAndIsDeleted() {
		Host host = new Host(false);
		// The text is stored without encrypt, unlike real rows, so the puzzle cannot be read.
		Game.mDB.myDB.execSQL("update sdata set text = ? where c_id = ?", new Object[] { "broken", 101 });
		// The "recent" preference makes Continue open puzzle 101.
		host.game.getPreferences(android.app.Activity.MODE_PRIVATE).edit().putInt("recent", 101).commit();
		host.tap(StartTest.splash().btnContinue);
		host.waitFor(1);
		assertTrue(screen(), screen().contains(Game.r.getString(com.dorvifen.R.string.err_grid_error)));
		// After the error, the puzzle is gone from the database.
		assertNull(Game.mDB.getScanWord(101));
	}
}
