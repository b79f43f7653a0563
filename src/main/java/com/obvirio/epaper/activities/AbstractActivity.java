/*
 * Empty abstract base over the platform Activity, adding no state or behaviour.
 */
package com.obvirio.epaper.activities;

import android.app.Activity;

public abstract class AbstractActivity extends Activity {

}
