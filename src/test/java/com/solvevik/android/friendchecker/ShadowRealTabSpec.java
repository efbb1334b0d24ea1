package com.solvevik.android.friendchecker;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Lets the real TabHost.TabSpec run in place of Robolectric's own shadow. */
@Implements(TabHost.TabSpec.class)
public class ShadowRealTabSpec {
}
