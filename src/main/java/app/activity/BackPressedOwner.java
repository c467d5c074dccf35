/*
 * Lets a type expose its BackPressedDispatcher through getBackPressedDispatcher.
 */
package app.activity;

import androidx.lifecycle.LifecycleOwner;

public interface BackPressedOwner extends LifecycleOwner {
    BackPressedDispatcher getBackPressedDispatcher();
}
