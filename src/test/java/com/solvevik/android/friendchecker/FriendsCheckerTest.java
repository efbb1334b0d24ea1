/*
 * Robolectric tests drive FriendsChecker through its tabs, login button and options menu, with
 * Graph answers read from JSON files in a temporary folder. setUp points facebook.graph.url at
 * that folder and writes the "me" answer, and firstCheck and laterCheck rewrite the friends list
 * between checks. AsyncTasks run on the calling thread, and every helper that clicks then idles
 * the main looper, so each assertion sees the finished result. start() always tears down the
 * previous activity, so one test may launch several times.
 */
package com.solvevik.android.friendchecker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.facebook.Session;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.concurrent.Executor;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FriendsCheckerTest {

	@Rule
	public TemporaryFolder graphFolder = new TemporaryFolder();

	/**
	 * Null until start(); JUnit makes a new instance for each test, so finish() only ever meets
	 * this test's activity.
	 */
	private ActivityController<FriendsChecker> controller;
	private FriendsChecker activity;

	@Before
	public void setUp() throws Exception {
		// Request reads <base>/<graphPath>.json, so with this file: base the "me" request is
		// answered from me.json in the temporary folder.
		System.setProperty("facebook.graph.url", "file:" + graphFolder.getRoot().getPath());
		// The background work of each AsyncTask runs on the calling thread, so a request has been
		// read before the click returns; its result reaches the activity once the main looper is
		// idled.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable command) {
				command.run();
			}
		});
		// FileWriter makes no parent folders, so the "me" folder must exist before friends()
		// writes me/friends.json.
		new File(graphFolder.getRoot(), "me").mkdir();
		write("me.json", "{\"id\": \"42\", \"name\": \"Me\"}");
	}

	/** Logs out and ends the activity, so that no session or status callback is left for the next one. */
	@After
	public void finish() {
		Session session = Session.getActiveSession();
		// The active session is static, so one left open would make the first tap after the next
		// start() log out rather than in.
		if (session != null && session.isOpened()) {
			session.close();
		}
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	private void write(String path, String json) throws Exception {
		FileWriter writer = new FileWriter(new File(graphFolder.getRoot(), path));
		writer.write(json);
		writer.close();
	}

	/** What the Graph stand-in serves as me/friends, in the order given. */
	private void friends(long... ids) throws Exception {
		StringBuilder data = new StringBuilder();
		for (long id : ids) {
			// The comma goes before every entry but the first: friends(3, 1) writes {"data":
			// [{"id": "3", "name": "Friend 3"},{"id": "1", "name": "Friend 1"}]}, and no ids
			// writes an empty data array.
			data.append(data.length() == 0 ? "" : ",").append("{\"id\": \"" + id + "\", \"name\": \"Friend " + id + "\"}");
		}
		write("me/friends.json", "{\"data\": [" + data + "]}");
	}

	private void start() {
		// Closes any open session and destroys the previous activity first, so each start() is a
		// fresh launch while the shared preferences survive.
		finish();
		controller = Robolectric.buildActivity(FriendsChecker.class).setup();
		activity = controller.get();
	}

	private void tap(int id) {
		activity.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	private void tab(int index) {
		activity.getTabHost().getTabWidget().getChildTabViewAt(index).performClick();
		ShadowLooper.idleMainLooper();
	}

	private void menu(int id) {
		// The tests use Menu.FIRST for instructions, FIRST + 1 for exit, FIRST + 2 for export and
		// FIRST + 3 for import.
		shadowOf((Activity) activity).clickMenuItem(id);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private String web(int id) {
		// Only the last loadDataWithBaseURL call on the view is seen, which is the page most
		// recently drawn there.
		return shadowOf((WebView) activity.findViewById(id)).getLastLoadDataWithBaseURL().data;
	}

	private int drawable(Drawable drawable) {
		return shadowOf(drawable).getCreatedFromResId();
	}

	/** Starts logged in, with the table copied from the friends given. */
	private void firstCheck(long... ids) throws Exception {
		friends(ids);
		start();
		tap(R.id.login_button);
	}

	/** A later check, as a user starts it: away from the first tab and back. */
	private void laterCheck(long... ids) throws Exception {
		friends(ids);
		tab(1);
		tab(0);
	}

	/**
	 * Each id's link text ">Friend id<" must sit at or after the previous id's, and the "<" keeps
	 * ">Friend 1<" from matching Friend 10. For ids 10, 5, 1 found at 30, 90 and 150, from goes 0,
	 * 30, 90 and the check passes; a missing id gives -1, which is below from, and fails.
	 * Splitting on "<a " gives one part more than there are links, hence the minus 1.
	 */
	private void assertListed(String html, long... ids) {
		int from = 0;
		for (long id : ids) {
			int at = html.indexOf(">Friend " + id + "<");
			assertTrue(html, at >= from);
			from = at;
		}
		assertEquals(html, ids.length, html.split("<a ").length - 1);
	}

	@Test
	public void launchShowsTabsLoginAndLoggedOutScreen() {
		start();
		TabWidget tabs = activity.getTabHost().getTabWidget();
		assertEquals(3, tabs.getTabCount());
		String[] labels = {"Check Friends", "Ex-Friends", "New Friends"};
		for (int i = 0; i < labels.length; i++) {
			assertEquals(labels[i], ((TextView) tabs.getChildTabViewAt(i).findViewById(android.R.id.title)).getText());
		}
		assertEquals(R.drawable.tab_selected, drawable(tabs.getChildTabViewAt(0).getBackground()));
		assertEquals(R.drawable.tab_unselected, drawable(tabs.getChildTabViewAt(1).getBackground()));
		assertNotNull(activity.findViewById(R.id.ad));
		assertEquals("Log in", text(R.id.login_button));
		assertEquals(activity.getString(R.string.hello), text(R.id.txt));
		assertEquals(R.drawable.android_f, drawable(activity.findViewById(R.id.generalContent).getBackground()));
	}

	@Test
	public void rateDialogOnlyAfterEnoughLaunches() {
		start();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// These four launches make five with the first, which is the count at which AppRater shows
		// its dialog.
		for (int i = 0; i < 4; i++) {
			start();
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Rate Friends Checker", shadowOf(dialog).getTitle());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("market://details?id=com.solvevik.android.friendchecker", market.getDataString());

		// reset forgets the last dialog, so a null after the sixth launch shows that Rate set
		// dontshowagain.
		ShadowAlertDialog.reset();
		start();
		assertNull("Rate stops asking", ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void logInAndOut() throws Exception {
		firstCheck(1);
		assertEquals("42", activity.userID);
		assertEquals("Log out", text(R.id.login_button));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.webView).getVisibility());

		tap(R.id.login_button);
		assertNull(activity.userID);
		assertEquals("Log in", text(R.id.login_button));
		assertEquals(activity.getString(R.string.hello), text(R.id.txt));
		assertEquals(R.drawable.android_f, drawable(activity.findViewById(R.id.generalContent).getBackground()));
	}

	@Test
	public void firstCheckStoresEveryFriend() throws Exception {
		firstCheck(3, 1, 2);
		assertEquals(Long.valueOf(3), activity.getCountDBFriends());
		assertTrue(text(R.id.txt), text(R.id.txt).startsWith("3 friends stored."));
		assertTrue(text(R.id.txt).contains(activity.getString(R.string.furtherInfo)));
	}

	@Test
	public void laterCheckFindsExAndNewFriendsInTheirTabs() throws Exception {
		firstCheck(1, 5, 10);
		// Only 2 is served now. Against the table 1, 5, 10 it is the one new friend and all three
		// old ones are gone; the first tab lists those three in id order and the Ex-Friends tab
		// lists them in reverse.
		laterCheck(2);
		assertEquals("You have 1 new friend and 3 people are no longer your friends.", text(R.id.txt));
		assertListed(web(R.id.webView), 1, 5, 10);

		tab(1);
		assertEquals("3 people are no longer your friends.", text(R.id.txt2));
		assertListed(web(R.id.webView2), 10, 5, 1);
		tap(R.id.deleteAll);
		assertEquals(activity.getString(R.string.empty_db_ex), text(R.id.txt2));
		tab(2);
		assertEquals(activity.getString(R.string.newFriends), text(R.id.txt3));
		assertListed(web(R.id.webView3), 2);
		tap(R.id.deleteAllNew);
		assertEquals(activity.getString(R.string.empty_db_new), text(R.id.txt3));

		tab(1);
		assertEquals(activity.getString(R.string.empty_db_ex), text(R.id.txt2));

		// A failed request takes the wait dialog down
		new File(graphFolder.getRoot(), "me/friends.json").delete();
		tab(0);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	// Comparison: the table runs out before the friends list
	@Test
	public void comparisonWhenTableEndsFirst() throws Exception {
		firstCheck(1, 2);
		// Against the table 1, 2 the list 1, 3, 4 keeps 1, loses 2 and adds 3 and 4, which lie
		// past the table's last id; New Friends lists them highest id first.
		laterCheck(1, 3, 4);
		assertEquals("You have 2 new friends and 1 person is no longer your friend.", text(R.id.txt));
		assertListed(web(R.id.webView), 2);
		tab(2);
		assertListed(web(R.id.webView3), 4, 3);
	}

	// Comparison: a friends list served out of id order
	@Test
	public void comparisonOfListOutOfIdOrder() throws Exception {
		firstCheck(2, 1);
		// Against the table 1, 2 the list 4, 1, 3 keeps 1, loses 2 and adds 3 and 4, the same
		// counts as the sorted list 1, 3, 4 gives.
		laterCheck(4, 1, 3);
		assertEquals("You have 2 new friends and 1 person is no longer your friend.", text(R.id.txt));
		assertListed(web(R.id.webView), 2);
	}

	@Test
	public void showInstructions() {
		start();
		menu(Menu.FIRST);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Friends Checker", shadowOf(dialog).getTitle());
		assertTrue(shadowOf(dialog).getMessage().toString().contains(activity.getString(R.string.furtherInfo)));
	}

	@Test
	public void exportCopiesTheDatabase() throws Exception {
		firstCheck(1, 2);
		menu(Menu.FIRST + 2);
		// The test expects the copy at BackupFolder/<package name> under external storage, holding
		// exactly the bytes of friends_db.
		File backup = new File(Environment.getExternalStorageDirectory(), "BackupFolder/com.solvevik.android.friendchecker");
		assertEquals("DB exported to: " + backup, ShadowToast.getTextOfLatestToast());
		assertArrayEquals(Files.readAllBytes(activity.getDatabasePath("friends_db").toPath()), Files.readAllBytes(backup.toPath()));
	}

	@Test
	public void importBringsTheExportBack() throws Exception {
		firstCheck(1, 5);
		laterCheck(5);
		// The export is taken while 1 is an ex-friend, so after deleteAll clears it the import
		// must bring 1 back.
		menu(Menu.FIRST + 2);
		tab(1);
		tap(R.id.deleteAll);

		menu(Menu.FIRST + 3);
		assertEquals("DB imported: " + activity.getDatabasePath("friends_db"), ShadowToast.getTextOfLatestToast());
		tab(0);
		tab(1);
		assertListed(web(R.id.webView2), 1);
	}

	@Test
	public void exitFinishes() {
		start();
		menu(Menu.FIRST + 1);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void offlineMakesNoRequest() throws Exception {
		friends(1, 2);
		start();
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network AppStatus.isOnline is false, so the tap must store nothing and
		// show the rip toast.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		tap(R.id.login_button);
		assertEquals(Long.valueOf(0), activity.getCountDBFriends());
		assertEquals(activity.getString(R.string.rip), ShadowToast.getTextOfLatestToast());

		tab(1);
		assertEquals(activity.getString(R.string.hello), text(R.id.txt2));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.deleteAll).getVisibility());
		tab(2);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.deleteAllNew).getVisibility());
	}

	@Test
	public void parseUserIdFromAccessToken() {
		start();
		// The tests expect the digits after "-" as the id, and "0" when that part holds a
		// non-digit or the token has no such part.
		assertEquals("456789", activity.ParseUserIdFromAccessToken("AAA%7C123-456789"));
		assertEquals("0", activity.ParseUserIdFromAccessToken("AAA%7C123-45x"));
		assertEquals("0", activity.ParseUserIdFromAccessToken("AAA"));
	}
}
