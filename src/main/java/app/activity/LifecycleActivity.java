/*
 * Abstract activity that joins BaseActivity with several owner interfaces and adds no members of
 * its own.
 */
package app.activity;

import androidx.lifecycle.G_2;
import androidx.lifecycle.k_2;

import base.BaseActivity;
import state.StateOwner;

public abstract class LifecycleActivity extends BaseActivity
        implements k_2, G_2, androidx.lifecycle.f_2, StateOwner, BackPressedOwner {}
