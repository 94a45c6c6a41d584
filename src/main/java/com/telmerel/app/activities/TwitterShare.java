/*
 * Empty activity: only a no-argument constructor, no behavior of its own.
 */
package com.telmerel.app.activities;

import android.support.v4.app.FragmentActivity;

public class TwitterShare extends FragmentActivity {

    public TwitterShare() {
    }

}
