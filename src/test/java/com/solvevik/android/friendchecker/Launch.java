/*
 * A single test launches FriendsChecker and prints each tab's title, the login button's text and
 * the main text to standard output. It asserts nothing, so it fails only if the launch or a view
 * lookup throws.
 */
package com.solvevik.android.friendchecker;

import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric starts FriendsChecker as Android starts the launcher activity
 * (create, start, resume, visible) and the texts that the screen shows are printed.
 * Run with: mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() {
		FriendsChecker activity = Robolectric.buildActivity(FriendsChecker.class).setup().get();
		TabWidget tabs = activity.getTabHost().getTabWidget();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			// The title is read from android.R.id.title inside each indicator, the same view that
			// FriendsCheckerTest checks.
			System.out.println("Tab: " + ((TextView) tabs.getChildTabViewAt(i).findViewById(android.R.id.title)).getText());
		}
		System.out.println("Button: " + ((TextView) activity.findViewById(R.id.login_button)).getText());
		System.out.println("Text: " + ((TextView) activity.findViewById(R.id.txt)).getText());
	}
}
