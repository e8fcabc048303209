package com.obnevo.scanwords;

import static com.obnevo.scanwords.Host.button;
import static com.obnevo.scanwords.Host.scan;
import static com.obnevo.scanwords.Host.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PuzzleTypesTest {
	/** Opens the grid as the recent puzzle through Continue, then drags the field down so the header shows. */
	private static Host open(int grid) {
		Host host = new Host(false);
		host.game.getPreferences(Activity.MODE_PRIVATE).edit().putInt("recent", grid).commit();
		host.tap(StartTest.splash().btnContinue);
		host.drag(300, 300, 300, 400);
		return host;
	}

	/** The grid's letters row by row ('.' empty), or with fixed=true its fixed (tinted) cells as 1. */
	private static String cells(boolean fixed) {
		BaseScanword s = scan();
		StringBuilder b = new StringBuilder();
		for (int y = 0; y < s.mRows; y++) {
			for (int x = 0; x < s.mColls; x++)
				b.append(fixed ? (char) ('0' + s.mTileMatrixFixed[x][y]) : s.mCharMatrix[x][y] == 0 ? '.' : s.mCharMatrix[x][y]);
			b.append(y < s.mRows - 1 ? "/" : "");
		}
		return b.toString();
	}

	private static boolean finished() {
		return screen().contains(Game.r.getString(com.dorvifen.R.string.finish_for));
	}

	@Test
	public void americanSelectsByClueBlocksAndFillsItsLines() {
		// The player picked "tooltip at cells under 192 px" in the settings; the 3x3 grid is drawn at 150 px.
		Host.setting("TOOLTIP_SHOW_LEVEL", "192");
		Host host = open(102);
		assertTrue(screen().contains("Американский / Решено на 0%."));

		// A second tap on the start cell turns typing down the column; the clue block above selects its word.
		host.tapCell(1, 1);
		host.tapCell(1, 0);
		assertTrue(screen().contains("Токсин  / ( 2 буквы. )"));
		host.key(KeyEvent.KEYCODE_Z);
		host.key(KeyEvent.KEYCODE_L);
		assertEquals(".../.Я./.Д.", cells(false));
		assertEquals("000/010/010", cells(true));
		assertTrue(screen().contains("Решено на 25%."));

		host.tapCell(2, 1);
		host.key(KeyEvent.KEYCODE_L);
		assertTrue(screen().contains("Решено на 50%."));
		host.tapKey('А');
		assertEquals(".../.ЯД/.ДА", cells(false));
		assertTrue(screen().contains("Решено на 100%."));
		assertTrue(finished());
	}

	@Test
	public void keywordFillsCodesAndItsPanelAssignsLetters() {
		Host host = open(103);
		CrossKeywordPanel panel = ((CrossKeyword) scan()).mKeyPanel;
		assertTrue(screen().contains("Ключворд / Решено на 0%."));

		host.tapCell(0, 0);
		host.key(KeyEvent.KEYCODE_Z);
		host.key(KeyEvent.KEYCODE_L);
		assertEquals("Я./Д.", cells(false));
		assertEquals("10/10", cells(true));
		assertTrue(screen().contains("Решено на 25%."));

		// Key 3 in the panel's top strip (keys 32 px wide from x 5, 34 px apart), then А: the key shows А,
		// and the empty cell of code 3 stays empty.
		host.tap(89, 30);
		host.key(KeyEvent.KEYCODE_F);
		assertEquals('А', panel.mKeyLetters.get(2).mChar);
		assertEquals("Я./Д.", cells(false));

		host.tapCell(1, 0);
		host.key(KeyEvent.KEYCODE_L);
		host.tapCell(1, 1);
		host.key(KeyEvent.KEYCODE_F);
		assertEquals("ЯД/ДА", cells(false));
		assertTrue(screen().contains("Решено на 100%."));
		assertTrue(finished());
	}

	@Test
	public void keywordSpokenWordGivesItsCodesTheirLetters() {
		Host.setting("USE_VOICE", "true");
		Host.setting("USE_KEYBOARD", "false");
		Host host = open(103);
		CrossKeywordPanel panel = ((CrossKeyword) scan()).mKeyPanel;
		host.tapCell(0, 0);
		host.tap(button(Game.mScanUI.mField, 1)); // the voice button
		Intent request = shadowOf(host.game).getNextStartedActivityForResult().intent;
		shadowOf(host.game).receiveResult(request, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("яд"))));
		host.waitFor(1);
		assertEquals("Я./Д.", cells(false));
		assertEquals('Я', panel.mKeyLetters.get(0).mChar);
		assertEquals('Д', panel.mKeyLetters.get(1).mChar);
	}

	@Test
	public void keywordLettersTypedAtOnceStayInsideTheWord() {
		Host host = new Host(false);
		// A 4x1 keyword of one word, ДОМ (codes 1, 2, 3), and a cell beyond it.
		Game.mDB.myDB.execSQL("insert into sword (id, w, h, clr_empty, clr_header, clr_selected, clr_header_selected, name, author, path, folder_id, type)"
				+ " select ?, ?, ?, clr_empty, clr_header, clr_selected, clr_header_selected, name, author, path, folder_id, type from sword where id = ?", new Object[] { 105, 4, 1, 103 });
		Game.mDB.myDB.execSQL("insert into sdata (c_id, x, y, horizontal, hx, hy, word, word_open, text, ix, iy, ic, ir, iname, hw, hh) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				new Object[] { 105, 0, 0, 1, -1, -1, "ДОМ", "", DBUtil.encrypt("1,2,3"), 0, 0, 0, 0, "", 1, 1 });
		host.game.getPreferences(Activity.MODE_PRIVATE).edit().putInt("recent", 105).commit();
		host.tap(StartTest.splash().btnContinue);
		host.drag(300, 300, 300, 400);
		host.tapCell(1, 0);
		host.key(KeyEvent.KEYCODE_J);
		host.tapCell(0, 0);
		// Three letters in one event, as a keyboard sends a typed word: the first cell, then the empty third, twice.
		host.game.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), "ДДД", KeyCharacterMap.VIRTUAL_KEYBOARD, 0));
		host.waitFor(0.5);
		assertEquals("ДОД.", cells(false));
	}

	@Test
	public void crosswordShowsCluesAndKeepsSolvedLetters() {
		Host host = open(104);
		assertTrue(screen().contains("Кроссворд / Решено на 0%."));

		host.tapCell(0, 0);
		assertTrue(screen().contains("(1) Отрава  / ( 2 буквы. )"));
		host.key(KeyEvent.KEYCODE_Z);
		host.key(KeyEvent.KEYCODE_L);
		assertTrue(screen().contains("Решено на 25%."));

		// (0,1) belongs to the solved word: a wrong letter leaves it, its own letter steps over it.
		host.tapCell(0, 1);
		assertTrue(screen().contains("(3) Согласие  / ( 2 буквы. )"));
		host.key(KeyEvent.KEYCODE_F);
		assertEquals("Я./Д.", cells(false));
		host.key(KeyEvent.KEYCODE_L);
		host.key(KeyEvent.KEYCODE_F);
		assertEquals("Я./ДА", cells(false));

		host.tapCell(1, 0);
		// The clue panel, pulled down from the top edge, lists the clues across, then down.
		host.drag(300, 5, 300, 500);
		assertTrue(screen().contains("По горизонтали:   /   (1) Отрава  (3) Согласие"));
		assertTrue(screen().contains("По вертикали:   /   (1) Отрава  (2) Согласие"));
		host.tapKey('Д');
		assertEquals("ЯД/ДА", cells(false));
		assertTrue(screen().contains("Решено на 100%."));
		assertTrue(finished());
	}
}
