/*
 * Declares an empty activity with no layout or behaviour of its own.
 */
package com.lansatra.goje.healthcare.activity;

import android.app.Activity;

public class FAQActivity extends Activity {
	
}
