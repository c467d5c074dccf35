/*
 * Abstract activity that joins BaseActivity with several owner interfaces and adds no members of
 * its own.
 */
package app.activity;

import androidx.lifecycle.HasDefaultViewModelProviderFactory;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelStoreOwner;

import base.BaseActivity;
import state.StateOwner;

public abstract class LifecycleActivity extends BaseActivity
        implements LifecycleOwner, ViewModelStoreOwner, HasDefaultViewModelProviderFactory, StateOwner, BackPressedOwner {}
