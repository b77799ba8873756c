/*
 * Shows the about screen and fills the version label from this package's own versionName.
 */
package com.hj.bbc.ui;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.hj.bbc.R;

/**
 * 关于
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		TextView tvVersion = (TextView) findViewById(R.id.aboutVersion);
		try {
			// Prefixes the versionName with "V", so a versionName of 2.1 shows as "V2.1".
			tvVersion.setText("V" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
