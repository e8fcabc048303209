package com.obnevo.scanwords;

import static com.obnevo.scanwords.Host.button;
import static com.obnevo.scanwords.Host.scan;
import static com.obnevo.scanwords.Host.cell;
import static com.obnevo.scanwords.Host.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The built-in classic scanword (grid 1, 3x3): О Н across row 1 and Н О across row 2, so also
 * ОН and НО down; clue cells (0,1) "Местоимение", (0,2) "Однако", (1,0) "Не она", (2,0) "Союз".
 */
@RunWith(RobolectricTestRunner.class)
public class ClassicTest {
	/** Sets the given settings (name, value pairs), starts offline, continues to the grid and pulls it down to show its header. */
	private static Host play(String... settings) {
		for (int i = 0; i < settings.length; i += 2)
			Host.setting(settings[i], settings[i + 1]);
		Host host = new Host(false);
		host.tap(StartTest.splash().btnContinue);
		host.waitFor(1);
		host.drag(300, 100, 300, 300);
		return host;
	}

	/** Holds a cell past the 5 s a hint needs. */
	private static void longPressCell(Host host, int col, int row) {
		float[] at = cell(col, row);
		host.longPress(at[0], at[1], 6);
	}

	@Test
	public void tapShowsClueAndBothKeyboardsFillWordsAroundFixedLetters() {
		// At the fitted scale a tile is 150 px: tooltips need the 192 px level of the settings.
		Host host = play("TOOLTIP_SHOW_LEVEL", "192");
		host.tapCell(1, 2);
		assertTrue(screen(), screen().contains("Однако \n( 2 буквы. )".replace("\n", " / ")));
		host.tapKey('Н');
		host.tapKey('О');
		assertTrue(screen(), screen().contains("Решено на 25%."));

		host.tapCell(1, 1);
		host.tapCell(1, 1); // the same cell again turns to the word down
		assertTrue(screen(), screen().contains("Не она"));
		host.tapCell(1, 2);
		host.key(KeyEvent.KEYCODE_Z); // Я on the solved Н: refused
		host.tapCell(1, 1);
		host.key(KeyEvent.KEYCODE_J); // О: ОН down is solved only if Н stayed
		assertTrue(screen(), screen().contains("Решено на 50%."));
	}

	@Test
	public void hintRevealsWordThenCooldownShowsMinutesLeft() {
		Host host = play();
		longPressCell(host, 2, 1);
		assertTrue(screen(), screen().contains("Решено на 25%."));
		longPressCell(host, 1, 2); // НО across stays hidden
		assertTrue(screen(), screen().contains("Решено на 25%."));
		assertTrue(screen(), screen().contains("Подсказка | Подсказка | Следующая подсказка через 3 мин."));
	}

	@Test
	public void lastWordShowsSolvingTimeAndPostponesResult() {
		Host host = play();
		host.tapCell(1, 1);
		host.key(KeyEvent.KEYCODE_J);
		host.key(KeyEvent.KEYCODE_Y);
		host.waitFor(5);
		host.tapCell(1, 2); // НО across, the last word
		host.key(KeyEvent.KEYCODE_Y);
		host.key(KeyEvent.KEYCODE_J);
		Cursor c = Game.mDB.myDB.rawQuery("select blobresult from postpone", null);
		assertTrue(screen(), c.moveToFirst());
		String[] result = DBUtil.decrypt(c.getString(0)).split(";");
		c.close();
		assertEquals(Game.DeviceID(), result[0]);
		assertEquals("1", result[2]);
		long time = Long.parseLong(result[1]);
		assertTrue(result[1], time > 5000 && time < 30000);
		assertTrue(screen(), screen().contains("Сканворд решён за " + DBUtil.getTimeString(time)));
	}

	@Test
	public void voiceResultFillsSelectedWord() {
		Host host = play("USE_VOICE", "true", "USE_KEYBOARD", "false");
		host.tapCell(1, 2);
		host.tap(button(Game.mScanUI.mField, 1)); // the voice button
		Intent request = shadowOf(host.game).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.getAction());
		Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("да", "но")));
		shadowOf(host.game).receiveResult(request, Activity.RESULT_OK, result);
		host.waitFor(1);
		assertTrue(screen(), screen().contains("Решено на 25%."));
	}

	@Test
	public void aShortenedSixthClueFieldAndAPictureOverTheEdgeStillOpen() throws Exception {
		Host host = new Host(false);
		Game.mDB.myDB.execSQL("update sdata set text = ? where id = ?", new Object[] { DBUtil.encrypt("Союз;;;;;а б в г д е"), 4 });
		File image = new File(DBUtil.mRootPath + File.separator + DBUtil.mBasePath + ".images/1/1.png");
		image.getParentFile().mkdirs();
		Files.write(image.toPath(), new byte[] { 1 });
		// The picture of "Не она" covers (2,0) and a column past the grid.
		Game.mDB.myDB.execSQL("update sdata set iname = ?, ix = ?, iy = ?, ic = ?, ir = ? where id = ?", new Object[] { image.getName(), 2, 0, 2, 1, 3 });
		host.tap(StartTest.splash().btnContinue);
		assertSame(Game.mScanUI, Game.mScanUI.mField.getParent());
		assertEquals("абвгде...", scan().mScanWords.get(3).dInfo[5]);
	}
}
