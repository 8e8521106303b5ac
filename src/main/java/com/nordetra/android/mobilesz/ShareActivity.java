/*
 * Empty activity that adds nothing to the platform Activity behaviour.
 */
package com.nordetra.android.mobilesz;

import android.app.Activity;

public class ShareActivity extends Activity {
}
