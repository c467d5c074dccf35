/*
 * Lets a type expose its BackPressedDispatcher through getBackPressedDispatcher.
 */
package app.activity;

import androidx.lifecycle.k_2;

public interface BackPressedOwner extends k_2 {
    BackPressedDispatcher getBackPressedDispatcher();
}
