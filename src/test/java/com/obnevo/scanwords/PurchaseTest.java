package com.obnevo.scanwords;

import static com.obnevo.scanwords.Host.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.obnevo.scanwords.util.IabHelper;
import com.obnevo.scanwords.util.IabResult;
import com.obnevo.scanwords.util.Purchase;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import gameserver.GameServer;

/** Buying the set for sale online: the store purchase, the SMS code, restoring; and the splash's store page. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	private static final int SALE_SET = 13;

	/** The names (b=) of the requests the game sent through the recorder, in order. */
	private final List<String> requests = new CopyOnWriteArrayList<>();
	private HttpServer recorder;

	@After
	public void stopRecorder() {
		if (recorder != null) {
			DBUtil.mDownloadURL = Host.server.url(); // what the game still sends goes to the server
			recorder.stop(0);
		}
	}

	/** Puts a recorder between the game and the server stand-in that notes each request's name. */
	private void recordRequests() throws IOException {
		String server = DBUtil.mDownloadURL;
		recorder = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		recorder.createContext("/", ex -> {
			String query = ex.getRequestURI().getRawQuery();
			Matcher b = Pattern.compile("(?:^|&)b=(\\w+)").matcher(query);
			if (b.find())
				requests.add(b.group(1));
			HttpURLConnection c = (HttpURLConnection) new URL(server + query).openConnection();
			c.setRequestMethod(ex.getRequestMethod());
			int status = c.getResponseCode();
			byte[] body = (status < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes();
			ex.getResponseHeaders().set("Content-Type", c.getContentType());
			ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		recorder.start();
		DBUtil.mDownloadURL = "http://127.0.0.1:" + recorder.getAddress().getPort() + "/scanwords.aspx?";
	}

	/** The catalog's button in the named field. */
	private static SButton button(String name) {
		return ReflectionHelpers.getField(Game.mScanUI.mBrowser, name);
	}

	/** Waits up to the given seconds for the screen to show the text. */
	private static void waitForScreen(Host host, String text, int seconds) {
		host.until(seconds, () -> screen().contains(text));
		assertTrue(screen(), screen().contains(text));
	}

	/** Online: the news message is closed, the catalog syncs its sets and the set for sale is shown. */
	private Host onSaleSet() throws Exception {
		Host host = new Host(true);
		recordRequests();
		waitForScreen(host, "Вышел новый выпуск", 10);
		host.tap(Host.button(Game.mScanUI.mDialog, 0)); // OK
		host.tap(StartTest.splash().btnBrowse);
		waitForScreen(host, "11 | 12 | 13 | 1", 20);
		assertFalse(button("sBuy").isVisible()); // the built-in set is not for sale
		assertFalse(button("sSMS").isVisible());
		host.tap(button("sLeft")); // the sets come first, in id order, before the built-in one
		waitForScreen(host, "N 13 | Лето", 5);
		host.waitFor(2); // the card slides into place, its buttons with it
		assertTrue(button("sBuy").isVisible());
		assertTrue(button("sSMS").isVisible());
		requests.clear();
		return host;
	}

	private static boolean locked(int id) {
		ScanWordGrid grid = Game.mDB.getScanWordNoData(id);
		return grid == null || grid.isBlocked() || grid.isFake();
	}

	/** Waits up to 20 seconds for the set's paid puzzles to arrive, shown in the set's puzzle view. */
	private static void waitForPaidPuzzles(Host host) {
		assertTrue(host.until(20, () -> !locked(232) && !locked(233) && !locked(234)));
		waitForScreen(host, "1 | 2 | 3 | 4", 5);
	}

	private static void opensTheLastPuzzle(Host host) {
		host.tap(145, 107 + 874 / 5f); // the fourth puzzle, a crossword: second row, first column
		assertSame(Game.mScanUI, Game.mScanUI.mField.getParent());
		assertEquals(234, Game.mScanUI.mField.getScanId());
	}

	/** A store that takes the payment: the test's own billing, never the stand-in's. */
	private static class PayingStore extends IabHelper {
		int purchases;

		PayingStore() {
			super(Game.Instance, "");
			startSetup(null);
		}

		@Override
		public void launchPurchaseFlow(Activity act, final String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
			purchases++;
			listener.onIabPurchaseFinished(new IabResult(0, "OK"), new Purchase() {
				@Override
				public String getSku() {
					return sku;
				}

				@Override
				public String getOrderId() {
					return "order-" + Game.DeviceID();
				}
			});
		}
	}

	@Test
	public void buyingStartsTheStorePurchaseAndOnlyAPaidOneUnlocksTheSet() throws Exception {
		Host host = onSaleSet();
		host.tap(button("sBuy"));
		assertEquals(GameServer.SALE_SKU, Game.iap.last_request); // the server said "no": the store was asked
		host.waitFor(3); // the loader thread looks every second for work
		assertEquals(List.of("cb"), requests);
		assertTrue(locked(232) && locked(233) && locked(234));
		assertTrue(button("sBuy").isVisible());

		PayingStore store = new PayingStore();
		Game.iap.mHelper = store;
		host.tap(button("sBuy"));
		assertEquals(1, store.purchases);
		waitForPaidPuzzles(host);
		assertEquals(List.of("cb", "cb", "dmb", "dmba"), requests.subList(0, 4));
		// The next sync learns from the server that the set is bought: no more buying.
		assertTrue(host.until(15, () -> !button("sBuy").isVisible() && !button("sSMS").isVisible()));
		opensTheLastPuzzle(host);
	}

	/** Opens the SMS code input from the SMS dialog's yes and enters the code. */
	private static void enterSmsCode(Host host, String code) throws Exception {
		host.tap(button("sSMS"));
		assertTrue(screen(), screen().contains("SMS | SMS | Чтобы получить выпуск, отправьте SMS"));
		SMSDialog sms = null;
		for (com.angle.AngleObject o : Game.mScanUI.mBrowser.mChilds)
			if (o instanceof SMSDialog)
				sms = (SMSDialog) o;
		host.tap(Host.button(sms, 0)); // yes
		AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(input.isShowing());
		assertEquals("SMS-код", shadowOf(input).getTitle().toString());
		((EditText) shadowOf(input).getView()).setText(code);
		input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		host.waitFor(1);
	}

	@Test
	public void theServerRefusesAnSmsCodeAndAnEmptyCodeSendsNothing() throws Exception {
		Host host = onSaleSet();
		enterSmsCode(host, "12345");
		assertEquals(List.of("sms"), requests);
		assertTrue(screen(), screen().contains("Неверный код из SMS."));
		host.tap(Host.button(Game.mScanUI.mDialog, 0)); // OK

		enterSmsCode(host, "");
		host.waitFor(2);
		assertEquals(List.of("sms"), requests);
		assertNull(Game.mScanUI.mDialog.getParent());
		assertTrue(locked(232));
	}

	@Test
	public void aSetThisDeviceBoughtIsDownloadedAgainWithoutBuying() throws Exception {
		Host host = onSaleSet();
		// The server holds a store order of the set from this device, as an earlier purchase left it.
		String key = DBUtil.getKey(new String[] { Game.DeviceID(), GameServer.SALE_SKU, "earlier-" + Game.DeviceID(), "" + SALE_SET });
		HttpURLConnection order = (HttpURLConnection) new URL(Host.server.url() + "b=dmb&k=" + URLEncoder.encode(key, "utf-8")).openConnection();
		assertEquals(200, order.getResponseCode());

		host.tap(button("sBuy"));
		waitForPaidPuzzles(host);
		assertNull(Game.iap.last_request); // no store purchase
		assertEquals(List.of("cb", "dmb"), requests.subList(0, 2));
		opensTheLastPuzzle(host);
	}

	@Test
	public void theSplashStoreButtonOpensTheGamesStorePage() {
		Host host = new Host(false);
		host.tap(StartTest.splash().btnStore);
		Intent intent = shadowOf(host.game).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=" + host.game.getPackageName(), intent.getDataString());
	}
}
