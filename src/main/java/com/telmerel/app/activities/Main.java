package com.telmerel.app.activities;

import android.support.v4.app.FragmentActivity;

// SKELETON: filled in by the camera-screen work.
public class Main extends FragmentActivity {
}
