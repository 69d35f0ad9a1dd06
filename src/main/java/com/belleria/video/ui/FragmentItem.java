/*
 * Holds a fragment together with a display name and a resource id, all set by the constructor.
 */
package com.belleria.video.ui;

import android.support.v4.app.Fragment;

public class FragmentItem {
	public String name;
	public Fragment fragment;
	public int resId;

	public FragmentItem(String name, Fragment fragment, int resId) {
		this.name = name;
		this.fragment = fragment;
		this.resId = resId;
	}
}
