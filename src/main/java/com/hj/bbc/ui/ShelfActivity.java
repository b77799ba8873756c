/*
 * Despite its name this is a Fragment that only inflates a fixed shelf layout, passing false so
 * the fragment manager attaches the view.
 */
package com.hj.bbc.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.hj.bbc.R;

public class ShelfActivity extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_shelf_4, container, false);
	}
}
