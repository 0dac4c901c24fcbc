/*
 * Checks MainActivity end to end under Robolectric: the delayed consent dialog and the answer
 * stored in the GDPR preferences, revoke, about, exit and back, the code list and its search,
 * favourites written to basept.db, the detail dialog with sharing, and the ad flow. Before each
 * test, AsyncTasks go to a paused executor, so results appear only after runTasks drains it.
 * Helpers read the list through its adapter and read the database file directly. The tests treat
 * screenState 1 as the menu and 3 as the loading screen.
 */
package doug.nasc.dspt;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import setget.hscodes.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * JUnit makes a new instance for each test, so every test gets an empty executor; queued tasks
	 * wait here until runTasks runs them.
	 */
	private final PausedExecutorService executor = new PausedExecutorService();
	private MainActivity activity;

	@Before
	public void pauseAsyncTasks() {
		ShadowPausedAsyncTask.overrideExecutor(executor);
	}

	// ---- helpers

	private void idleFor(long millis) {
		// Moves the looper clock forward by millis and runs every message that falls due in that
		// span, whereas idle runs only messages already due.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Starts MainActivity as a phone does and lets the 500 ms consent check run. */
	private void start() {
		// setup runs the whole create-to-resume sequence; the 500 ms then let the posted consent
		// check fire.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idleFor(500);
	}

	private SharedPreferences gdpr() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("GDPR", 0);
	}

	private void startWithConsent() {
		// commit writes before it returns, so the stored consent is in place before the activity
		// is built.
		gdpr().edit().putBoolean("OKTERMO", true).commit();
		start();
	}

	/** Runs the queued AsyncTasks (their real sleeps included), then their onPostExecute. */
	private void runTasks() {
		// Loops because onPostExecute, run by idle, may queue further tasks; it stops only when a
		// pass leaves the executor empty.
		while (executor.hasQueuedTasks()) {
			executor.runAll();
			shadowOf(getMainLooper()).idle();
		}
	}

	private void click(View view) {
		view.performClick();
		shadowOf(getMainLooper()).idle();
	}

	/** Clicks, then lets the 50 ms delay that the favourite box and the FAVs button use run. */
	private void clickAndWait(View view) {
		click(view);
		idleFor(50);
	}

	private void click(int id) {
		click(activity.findViewById(id));
	}

	private void openList() {
		startWithConsent();
		click(R.id.btStart);
		runTasks();
	}

	private View row(int position) {
		// Idles first so the list has laid out its rows; getChildAt counts visible children, which
		// match adapter positions only while the list is at its top.
		shadowOf(getMainLooper()).idle();
		return ((ListView) activity.findViewById(R.id.lv)).getChildAt(position);
	}

	/** The text of every row the list holds. */
	private List<String> rows() {
		ListView list = activity.findViewById(R.id.lv);
		List<String> texts = new ArrayList<>();
		// Builds every row from the adapter instead of reading the list's children, so rows that
		// are off screen count too.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name)).getText().toString());
		return texts;
	}

	private void search(String text) {
		((EditText) activity.findViewById(R.id.et)).setText(text);
		// Draining the queue lets whatever task the text change queued finish, so rows() then sees
		// the filtered list.
		runTasks();
	}

	private List<String> query(String sql, String... args) {
		// Opens the file read-only on every call and closes it afterwards, so assertions see what
		// reached disk rather than what the screen shows.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("basept.db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery(sql, args);
		List<String> values = new ArrayList<>();
		while (c.moveToNext())
			values.add(c.getString(0));
		c.close();
		db.close();
		return values;
	}

	private String favourite(String id) {
		// get(0) throws when no row has that _id; the flag is read as a string, so it compares as
		// "0" or "1".
		return query("SELECT is_favorites FROM codigos WHERE _id = ?", id).get(0);
	}

	// ---- 1. start and consent

	@Test
	public void firstStartShowsConsentAfter500msAndYesOpensMenu() throws Exception {
		long created = SystemClock.uptimeMillis();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Measured from just before setup, so the looper stops exactly 1 ms short of the 500 ms
		// however long setup took; for example, if setup took 120 ms, this idles 379 ms and the
		// dialog must still be absent.
		idleFor(created + 499 - SystemClock.uptimeMillis());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		idleFor(1);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.app_name), shadowOf(dialog).getTitle());
		TextView text = (TextView) shadowOf(dialog).getView();
		// The body must equal the raw consent resource, decoded with the platform default charset,
		// and carry exactly one link whose URL appears in that text.
		String consent = new String(activity.getResources().openRawResource(R.raw.consent).readAllBytes());
		assertEquals(consent, text.getText().toString());
		URLSpan[] links = ((Spanned) text.getText()).getSpans(0, consent.length(), URLSpan.class);
		assertEquals(1, links.length);
		assertTrue(consent.contains(links[0].getURL()));
		assertEquals("NO, Leave.", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		assertEquals("YES, Continue.", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());

		click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
		assertTrue(gdpr().getBoolean("OKTERMO", false));
		assertNotNull(activity.findViewById(R.id.btStart));
	}

	@Test
	public void noStoresFalseAndCloses() {
		start();
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
		// contains together with a default of true proves that NO wrote false, not that it merely
		// left the key unset.
		assertTrue(gdpr().contains("OKTERMO"));
		assertFalse(gdpr().getBoolean("OKTERMO", true));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void storedConsentGoesStraightToMenu() {
		startWithConsent();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNotNull(activity.findViewById(R.id.btStart));
	}

	// ---- 2. revoke

	@Test
	public void revokeAsksAgainYesStaysAndRevokeCloses() {
		startWithConsent();
		click(R.id.revokeButton);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The revoke dialog keeps the consent wording but labels its negative button REVOKE.
		assertEquals("REVOKE", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		assertEquals("YES, Continue.", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
		assertTrue(gdpr().getBoolean("OKTERMO", false));
		assertFalse(activity.isFinishing());
		assertNotNull(activity.findViewById(R.id.btStart));

		click(R.id.revokeButton);
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
		assertFalse(gdpr().getBoolean("OKTERMO", true));
		assertTrue(activity.isFinishing());
	}

	// ---- 3. about

	@Test
	public void aboutShowsDescription() {
		startWithConsent();
		click(R.id.btSobre);
		ShadowAlertDialog about = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("About", about.getTitle());
		assertEquals("Harmonized System Codes (HS Code 2017), search by code and keyword.", about.getMessage());
	}

	// ---- 4. exit

	@Test
	public void exitAndBackOnMenuCloseButBackOnLoadingDoesNot() {
		startWithConsent();
		click(R.id.btFechar);
		assertTrue(activity.isFinishing());

		// Each startWithConsent builds a new activity, so the previous one finishing does not
		// carry over.
		startWithConsent();
		activity.onBackPressed();
		assertTrue(activity.isFinishing());

		startWithConsent();
		click(R.id.btStart);
		// On the loading screen back is ignored: the activity stays open and screenState stays 3.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		assertEquals(3, activity.screenState);
	}

	// ---- 5. code list

	@Test
	public void startShowsLoadingThenEveryCodeCutTo30() {
		startWithConsent();
		click(R.id.btStart);
		assertEquals(3, activity.screenState);
		runTasks();

		List<String> expected = new ArrayList<>();
		// Each expected row is the first 30 characters of codigo1, then <br> turned into a space,
		// then "...". Cutting happens before replacing, so a <br> inside the first 30 counts as
		// four characters: the row then keeps 27 visible characters plus the space. substring
		// throws if any code is shorter than 30.
		for (String code : query("SELECT codigo1 FROM codigos ORDER BY _id"))
			expected.add(code.substring(0, 30).replaceAll("<br>", " ") + "...");
		assertEquals(12, expected.size());
		assertEquals(expected, rows());
	}

	// ---- 6. search

	@Test
	public void searchMatchesWordsWithoutAccentsAndCodes() {
		openList();
		// Upper case and accented, yet it must match the four 0901 codes, so the search ignores
		// case and accents.
		search("CAFÉ");
		assertEquals(4, rows().size());
		for (String row : rows())
			assertTrue(row, row.startsWith("0901."));

		// Digits match by code, here only 1806.10.
		search("1806");
		assertEquals(1, rows().size());
		assertTrue(rows().get(0).startsWith("1806.10 Cacau"));

		// An empty search brings back all 12 rows, and text that matches nothing leaves none.
		search("");
		assertEquals(12, rows().size());

		search("xyz");
		assertEquals(0, rows().size());
	}

	// ---- 7. favourites, kept in the database file that is copied only once

	@Test
	public void checkBoxFlipsFavouriteWhichSurvivesRestart() {
		openList();
		// Row 0 is _id 1, because the list follows _id order, as the list test shows.
		CheckBox box = row(0).findViewById(R.id.rm_btn);
		clickAndWait(box);
		assertTrue(box.isChecked());
		assertEquals("1", favourite("1"));

		activity.finish();
		// A new activity reads the flag back from the file, so the box starts checked.
		openList();
		box = row(0).findViewById(R.id.rm_btn);
		assertTrue(box.isChecked());
		assertEquals("1", favourite("1"));

		clickAndWait(box);
		assertFalse(box.isChecked());
		assertEquals("0", favourite("1"));
	}

	// ---- 8. favourites only

	@Test
	public void favsShowsOnlyFavouritesAndAgainAll() {
		openList();
		Button favs = activity.findViewById(R.id.btn);
		click(favs);
		// The FAVs tap shows a dialog that closes after the 50 ms delay; nothing is a favourite
		// yet, so the list empties and the button turns red while the filter is on.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		idleFor(50);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, rows().size());
		assertEquals(Color.RED, favs.getCurrentTextColor());

		clickAndWait(favs);
		assertEquals(12, rows().size());
		assertEquals(Color.BLACK, favs.getCurrentTextColor());

		// Makes row 1, 0803.90, the only favourite.
		clickAndWait(row(1).findViewById(R.id.rm_btn));
		clickAndWait(favs);
		assertEquals(1, rows().size());
		assertTrue(rows().get(0).startsWith("0803.90"));

		// A search turns the favourites view off, so the next tap turns it on again.
		search("cacau");
		// "cacau" matches three codes, one of them the favourite 0803.90.
		assertEquals(3, rows().size());
		assertEquals(Color.BLACK, favs.getCurrentTextColor());
		clickAndWait(favs);
		assertEquals(1, rows().size());
		assertEquals(Color.RED, favs.getCurrentTextColor());
	}

	// ---- 9. detail and share

	@Test
	public void rowOpensDetailThatSharesAndCloses() {
		openList();
		click(row(0));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		String whole = "0801.11\nCocos secos, mesmo sem casca ou pelados";
		// The detail holds the whole codigo1 text, longer than the 30 characters the list keeps,
		// with a line break between code and description.
		assertEquals(whole, ((TextView) dialog.findViewById(R.id.html)).getText().toString());

		click(dialog.findViewById(R.id.buttonC));
		// The share goes out as a chooser that wraps a SEND intent whose text equals the detail
		// text.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Compartilhar cod", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(whole, send.getStringExtra(Intent.EXTRA_TEXT));

		click(dialog.findViewById(R.id.buttonF));
		assertFalse(dialog.isShowing());
	}

	// ---- 10 and 11. back from the list, interstitial and banner

	@Test
	public void backFromListShowsInterstitialOnceAndBannerFollowsTheList() {
		openList();
		// On the list screen the banner is the first child of the adMob container, and the
		// interstitial reports loaded because the stub marks it so in loadAd.
		assertSame(activity.adView, ((ViewGroup) activity.findViewById(R.id.adMob)).getChildAt(0));
		assertTrue(activity.interstitialAd.isLoaded());

		activity.onBackPressed();
		// Back from the list first shows loading; running the tasks shows the interstitial, which
		// the stub closes at once, clearing isLoaded and returning to the menu.
		assertEquals(3, activity.screenState);
		runTasks();
		assertFalse(activity.interstitialAd.isLoaded());
		assertEquals(1, activity.screenState);
		assertNotNull(activity.findViewById(R.id.btStart));

		click(R.id.btStart);
		runTasks();
		// On a second visit the banner is placed again, and with no interstitial loaded, back
		// still reaches the menu.
		assertSame(activity.adView, ((ViewGroup) activity.findViewById(R.id.adMob)).getChildAt(0));
		activity.onBackPressed();
		runTasks();
		assertNotNull(activity.findViewById(R.id.btStart));
	}
}
