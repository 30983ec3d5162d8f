/*
 * Shows a static screen holding the iv_code image; the back button finishes it, and long presses
 * on the image are consumed.
 */
package com.velredex.askmy.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.velredex.askmy.R;

public class MycodeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mycode);
		findViewById(R.id.ivBtnBack).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.iv_code).setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// Returning true marks the long press as handled, so no further long-click
				// handling takes place.
				return true;
			}
		});


	}

	
}
