package com.solvevik.android.friendchecker;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Lets the real TabHost run in place of Robolectric's own shadow, which puts no tab indicators into the TabWidget. */
@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {
}
