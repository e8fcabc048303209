/*
 * Drives the whole game under Robolectric against the test server in Host.server, checking what
 * the player sees and what lands in Game.mDB. Each test builds a Host (which starts the game) and
 * then calls the helpers. start closes the first news dialog, openCatalog forces a sync and waits
 * for it, openSet turns the carousel, and tapTile or solveSquare play a puzzle. Waits go through
 * host.until, which polls a condition for up to the given seconds. Tests share static game state
 * (DBUtil paths, Catalog.lastUpdate, Game.mScanUI), so the data folder is wiped before and after
 * every test.
 */
package com.obnevo.scanwords;

import static com.obnevo.scanwords.Host.button;
import static com.obnevo.scanwords.Host.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.widget.EditText;

import com.angle.AngleObject;
import com.dorvifen.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipInputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The game against the server stand-in: catalog, downloads, results, rating, messages, traffic. */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
	/**
	 * Replaced by a new Host when a test restarts the game on the same files, as in the rank,
	 * offline and points tests.
	 */
	private Host host;

	/** Each test is a fresh install: no files (Host forgets the device id and what was cached). */
	@Before
	public void freshInstall() {
		// Skipped while no root path is set yet, so nothing is deleted before a game has run in
		// this JVM.
		if (DBUtil.mRootPath != null)
			delete(new File(DBUtil.mRootPath + File.separator + DBUtil.mBasePath));
	}

	/** Stops this test's catalog threads and leaves a fresh install to whatever runs next. */
	@After
	public void uninstall() {
		// Null when the test never built a game UI.
		if (Game.mScanUI != null)
			Game.mScanUI.mBrowser.onDie();
		freshInstall();
	}

	/**
	 * Deletes depth first, because File.delete fails on a directory that still has entries.
	 * listFiles gives null for a plain or missing file, which ends the recursion there.
	 */
	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				delete(c);
		f.delete();
	}

	// ---- helpers ----

	/** Starts the game online and closes the news message the first splash pass shows. */
	private void start() {
		host = new Host(true);
		assertTrue(host.until(20, OnlineTest::dialogShown));
		answer(true);
	}

	/** Whether a frame of this test drew the text. */
	private static boolean drawn(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AngleScreen"))
			if (item.msg.contains(text))
				return true;
		return false;
	}

	private static boolean dialogShown() {
		// The game's dialog counts as shown only while it is attached to a parent.
		return Game.mScanUI.mDialog.getParent() != null;
	}

	private static String dialogText() {
		return Game.mScanUI.mDialog.aMessage.mString;
	}

	/** Presses yes (or the only button) or no in the game's own dialog. */
	private void answer(boolean yes) {
		// Index 0 is yes or the single button, and index 1 is no.
		host.tap(button(Game.mScanUI.mDialog, yes ? 0 : 1));
	}

	private Catalog catalog() {
		return Game.mScanUI.mBrowser;
	}

	/** Opens the catalog from the splash and waits for the server's three sets and their puzzle lists. */
	private void openCatalog() {
		// A new process syncs at once; earlier tests in this JVM left the last sync time behind.
		ReflectionHelpers.setStaticField(Catalog.class, "lastUpdate", 0L);
		host.tap(StartTest.splash().btnBrowse);
		// Four folders means the three server sets plus the built-in set 1. Four puzzles in set 11
		// means its puzzle list has arrived too.
		assertTrue(host.until(20, () -> catalog().mFolders.size() == 4 && Game.mDB.getScanWordsCount(11) == 4));
	}

	/** Turns the carousel to a set (order 11, 12, 13, then the built-in 1) and opens its grid view. */
	private void openSet(int id) {
		Catalog c = catalog();
		// Taps button 0 while the current id is above the target or is the built-in 1, and button
		// 1 otherwise. From 1 to 12 that is button 0, and from 11 to 12 it is button 1. The id
		// must be one of the four sets, or the loop never stops.
		while (c.mCurrentFolder.scanFolder.id != id)
			host.tap(button(c, c.mCurrentFolder.scanFolder.id > id || c.mCurrentFolder.scanFolder.id == 1 ? 0 : 1));
		// Lets the card finish moving before the tap on its middle opens the grid view.
		host.waitFor(1);
		host.tap(300, 335);
		assertTrue(c.DETAIL_VIEW);
	}

	/** Taps tile i (0-based) of the grid view, three a row. */
	private void tapTile(int i) {
		// Tile 4 is column 1, row 1, so the tap lands at x 100 + 166.7 + 45 = 311.7 and y 50 +
		// 174.8 + 57 = 281.8.
		host.tap(100 + 500f / 3 * (i % 3) + 45, 50 + 874f / 5 * (i / 3) + 57);
	}

	private ScanWordGrid grid(int id) {
		return Game.mDB.getScanWordNoData(id);
	}

	private static boolean fieldShows(int id) {
		// Both conditions are needed, because the field stays attached while it shows another
		// puzzle.
		return Game.mScanUI.mField.getParent() != null && Game.mScanUI.mField.getScanId() == id;
	}

	/** Solves an opened 3x3 square (ЯД over ДА): taps its first row and types, then its second. */
	private void solveSquare() {
		host.tapCell(1, 1);
		// Z, L and F are the keys that give Я, Д and А on the Russian layout.
		host.key(KeyEvent.KEYCODE_Z);
		host.key(KeyEvent.KEYCODE_L);
		host.tapCell(1, 2);
		host.key(KeyEvent.KEYCODE_L);
		host.key(KeyEvent.KEYCODE_F);
	}

	/** Downloads and opens grid 211 through the catalog. */
	private void openFirstAutumnPuzzle() {
		openCatalog();
		openSet(11);
		tapTile(0);
		// Tile 0 of set 11 is puzzle 211, so the field showing it proves the download finished.
		assertTrue(host.until(20, () -> fieldShows(211)));
	}

	private void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the game sees being offline.
		shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	// ---- tests ----

	@Test
	public void catalogSyncBringsTheServerSetsWithTheirPuzzlesNotDownloaded() {
		start();
		openCatalog();
		Catalog c = catalog();
		// From set 11, button 0 brings up set 13, as the next assert checks.
		host.tap(button(c, 0));
		assertEquals(13, c.mCurrentFolder.scanFolder.id);
		assertTrue(host.until(20, () -> screen().startsWith("N 13 | Лето | Летний выпуск для покупки: первый сканворд бесплатно | Всего: | 4 | Решено: | 0 | Очки: | 160")));

		host.tap(300, 335);
		assertEquals(4, c.mGrids.size());
		ScanWordGrid free = c.mGrids.get(0).scanWord;
		assertEquals(231, free.mID);
		// The free puzzle is still not downloaded (fake) but open. Every other puzzle of the set
		// is blocked.
		assertTrue(free.isFake());
		assertFalse(free.isBlocked());
		for (int i = 1; i < 4; i++) {
			assertEquals(231 + i, c.mGrids.get(i).scanWord.mID);
			assertTrue(c.mGrids.get(i).scanWord.isBlocked());
		}
	}

	@Test
	public void aTappedPuzzleDownloadsAndOpensGetAllTakesEveryFreeOneABlockedOneOnlyWarns() {
		start();
		openCatalog();
		openSet(13);
		Catalog c = catalog();

		// Tile 1 is the blocked puzzle 232. Tapping it only warns, and it stays undownloaded.
		tapTile(1);
		assertTrue(dialogShown());
		assertEquals(Game.r.getString(R.string.err_cant_get_buy), dialogText());
		answer(true);
		assertTrue(grid(232).isFake());

		tapTile(0);
		assertTrue(host.until(20, () -> fieldShows(231)));
		assertFalse(grid(231).isFake());

		// The first back returns from the field to the catalog, and the second leaves the grid
		// view so the carousel can turn.
		host.key(KeyEvent.KEYCODE_BACK);
		assertTrue(host.until(20, () -> c.getParent() != null));
		host.key(KeyEvent.KEYCODE_BACK);
		host.tap(button(c, 0));
		assertEquals(12, c.mCurrentFolder.scanFolder.id);
		host.waitFor(1);
		// Button 4 fetches the whole set. A ghost count of 0 means every puzzle of set 12 is
		// downloaded.
		host.tap(button(c, 4));
		assertTrue(host.until(20, () -> Game.mDB.getScanWordsGhostCount(12) == 0));
		assertTrue(host.until(20, () -> c.DETAIL_VIEW && c.mGrids.size() == 4 && !c.mGrids.get(3).scanWord.isFake()));
		for (int id = 221; id <= 224; id++)
			assertFalse(grid(id).isFake());
		// The download of set 12 leaves the blocked puzzle of set 13 untouched.
		assertTrue(grid(232).isBlocked());
	}

	@Test
	public void deleteAllAsksAndOnYesReturnsTheSetToNotDownloaded() {
		start();
		openCatalog();
		openSet(12);
		Catalog c = catalog();
		host.tap(button(c, 4));
		assertTrue(host.until(20, () -> Game.mDB.getScanWordsGhostCount(12) == 0));
		host.waitFor(1);

		// Button 8 asks before deleting. The negative answer must leave all four puzzles
		// downloaded.
		host.tap(button(c, 8));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Game.r.getString(R.string.check_delete_all), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.waitFor(0.5);
		assertEquals(0, Game.mDB.getScanWordsGhostCount(12));

		host.tap(button(c, 8));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.waitFor(0.5);
		// Yes returns all four puzzles to the not-downloaded state and closes the grid view.
		assertEquals(4, Game.mDB.getScanWordsGhostCount(12));
		for (int id = 221; id <= 224; id++)
			assertTrue(grid(id).isFake());
		assertFalse(c.DETAIL_VIEW);
	}

	@Test
	public void finishingOnlinePublishesAndShowsTheRankThenTheSplashShowsThePlace() {
		start();
		openFirstAutumnPuzzle();
		solveSquare();
		assertTrue(host.until(20, OnlineTest::dialogShown));
		assertTrue(dialogText().endsWith(Game.r.getString(R.string.finish_publish)));
		answer(true);

		// 10 points a word and 10 for a time under a minute; a fresh player's total is the same.
		Pattern shown = Pattern.compile("Сканворд 211 \\| Получено очков: \\| 50 \\| Место за сканворд: \\| [1-9]\\d* \\| Время: \\| [1-9]\\d*с \\| "
				+ "Общий рейтинг \\| Всего очков: \\| 50 \\| Место в рейтинге: \\| ([1-9]\\d*)");
		assertTrue(host.until(20, () -> shown.matcher(screen()).find()));
		// Matches again to capture group 1, the overall place, which the splash check after the
		// restart needs.
		Matcher rank = shown.matcher(screen());
		assertTrue(rank.find());
		assertTrue(grid(211).rate > 0);

		// Closing the rank dialog moves the field on to another puzzle, which the next wait
		// checks.
		for (AngleObject o : Game.mScanUI.mChilds)
			if (o instanceof RankDialog)
				host.tap(button(o, 0));
		assertTrue(host.until(20, () -> Game.mScanUI.mField.getParent() != null && Game.mScanUI.mField.getScanId() != 211));

		host = new Host(true);
		// The place glints on the splash as the light passes over it.
		assertTrue(host.until(20, () -> drawn("Вы на " + rank.group(1) + " месте")));
	}

	@Test
	public void aResultFinishedOfflineIsSentOnTheNextSplashPass() {
		start();
		openFirstAutumnPuzzle();
		setOnline(false);
		solveSquare();
		assertTrue(host.until(20, OnlineTest::dialogShown));
		// With no network the finish dialog offers no publishing, and the grid keeps no rating.
		assertFalse(dialogText().contains(Game.r.getString(R.string.finish_publish)));
		assertEquals(0f, grid(211).rate, 0f);

		setOnline(true);
		// The restarted game is online again, so its splash pass sends the stored result and a
		// rating appears.
		host = new Host(true);
		assertTrue(host.until(20, () -> grid(211).rate > 0));
	}

	@Test
	public void ratingAsksForAGoodFreeNameThenShowsTheTableWithThePlayer() {
		start();
		SplashScreen splash = StartTest.splash();
		assertTrue(host.until(20, splash.btnRate::isVisible));
		// The first two names are refused as too short and Эрудит as already used. No username is
		// stored after any of them.
		for (String name : new String[]{"Ник", "Ник!", "Эрудит"}) {
			host.tap(splash.btnRate);
			enterName(name);
			assertTrue(host.until(20, OnlineTest::dialogShown));
			assertEquals(Game.r.getString(name.equals("Эрудит") ? R.string.name_used : R.string.name_too_short), dialogText());
			answer(true);
			assertNull(Game.mDB.getParameter("username"));
		}
		host.tap(splash.btnRate);
		enterName("Тестер");
		// The accepted name is stored as soon as the dialog is confirmed, before the table loads.
		assertEquals("Тестер", Game.mDB.getParameter("username"));
		assertTrue(host.until(20, () -> screen().contains("Тестер")));
		// The table also lists the player who already holds the name Эрудит.
		assertTrue(screen().contains("Эрудит"));
	}

	private void enterName(String name) {
		// Gives the system dialog time to open, and after the click gives the game time to handle
		// the answer.
		host.waitFor(0.5);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		((EditText) shadowOf(ask).getView()).setText(name);
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.waitFor(0.5);
	}

	@Test
	public void messagesAreStoredShownAndMarkedRead() {
		host = new Host(true);
		assertTrue(host.until(20, OnlineTest::dialogShown));
		assertEquals("Вышел новый выпуск сканвордов. Загляните в каталог.", dialogText());
		answer(true);
		SplashScreen splash = StartTest.splash();
		assertTrue(host.until(20, () -> splash.btnMessage.getParent() == splash));
		// Saving the message also leaves the guidc parameter at "1".
		assertEquals("1", Game.mDB.getParameter("guidc"));
		float alpha = splash.btnMessage.alphaBlink;
		host.waitFor(0.5);
		// The alpha changing over half a second shows the message button blinking.
		assertNotEquals(alpha, splash.btnMessage.alphaBlink, 0f);

		host.tap(splash.btnMessage);
		assertTrue(dialogShown());
		assertEquals("Добро пожаловать! Новые сканворды выходят каждую неделю.", dialogText());
		answer(true);
		// Reading the message marks it read, after which the button leaves the splash.
		assertTrue(Game.mDB.getUnreadMessages().isEmpty());
		assertTrue(host.until(20, () -> splash.btnMessage.getParent() == null));
	}

	@Test
	public void theNetworkIconShowsWhileARequestRunsAndTellsTheTraffic() {
		start();
		// The first splash pass has already counted downloaded bytes, so the traffic text is not
		// empty.
		assertTrue(DBUtil.totalDownloaded > 0);
		SButton icon;
		synchronized (Host.server) {
			// The stand-in answers one request at a time: holding it keeps the catalog's sync waiting.
			ReflectionHelpers.setStaticField(Catalog.class, "lastUpdate", 0L);
			host.tap(StartTest.splash().btnBrowse);
			// The network icon appears as the UI's button 0 while the held sync request waits.
			assertTrue(host.until(20, () -> button(Game.mScanUI, 0) != null));
			icon = button(Game.mScanUI, 0);
			host.tap(icon);
			assertTrue(dialogShown());
			assertEquals(Game.r.getString(R.string.info_inet_connect) + " " + DBUtil.traffic(), dialogText());
		}
		// Once the lock is released the request completes and the icon is removed.
		assertTrue(host.until(20, () -> icon.getParent() == null));
	}

	@Test
	public void withNoServerAnsweringAPostFails() throws Exception {
		host = new Host(true);
		// Binding port 0 takes a free port, and closing it leaves nothing listening there.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		DBUtil.mDownloadURL = "http://127.0.0.1:" + closed.getLocalPort() + "/scanwords.aspx?";
		// postLocation returns null when the connection is refused.
		assertNull(DBUtil.postLocation(new String[] { "r", "k" }, new String[] { "p", DBUtil.encrypt(Game.DeviceID()) }));
	}

	@Test
	public void aPuzzleFileThatEndsEarlyLeavesThePuzzleToDownload() throws Exception {
		start();
		openCatalog();
		// Puzzle 211 as the server sends it, its last word cut short.
		ZipInputStream zip = new ZipInputStream(new URL(Host.server.url() + "b=dm&id=211&fid=11").openStream());
		zip.getNextEntry();
		byte[] bin = zip.readAllBytes();
		File file = new File(DBUtil.mRootPath + DBUtil.mBinPath + "211.bin");
		file.getParentFile().mkdirs();
		// Drops the last five bytes, so the final word is read short.
		Files.write(file.toPath(), Arrays.copyOf(bin, bin.length - 5));
		Game.mDB.loadBinData();
		// The failed load must not leave a database transaction open.
		assertFalse(Game.mDB.myDB.inTransaction());
		// Puzzle 211 stays undownloaded, so the catalog still offers it.
		assertTrue(grid(211).isFake());
	}

	@Test
	public void pointsChangedOnTheServerReachTheSet() {
		start();
		openCatalog();
		int points = Game.mDB.getFolder(11).points;
		assertTrue(points > 0);
		// The phone kept older points for the set; the next start syncs again.
		Game.mDB.myDB.execSQL("update folder set points = ? where id = ?", new Object[] { 0, 11 });
		host = new Host(true);
		openCatalog();
		// The restart's sync restores the server's points for set 11.
		assertTrue(host.until(20, () -> Game.mDB.getFolder(11).points == points));
	}
}
