/*
 * Activity base that LifecycleActivity builds on.
 */
package base;

import android.app.Activity;

public abstract class BaseActivity extends Activity {}
