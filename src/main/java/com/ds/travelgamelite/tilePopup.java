/*
 * Opens an activity whose only work is showing the prompt_to_rate layout, with no handlers
 * attached.
 */
package com.ds.travelgamelite;

import android.app.Activity;
import android.os.Bundle;

public class tilePopup extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prompt_to_rate);
	}

}
