package com.altenex.mail;

import android.content.Intent;
import android.view.View;

/**
 * One screen of MainActivity's stack: create builds its whole view, and the activity hands the
 * top screen its results and resumes first. A Java interface, so that Kotlin overrides may give
 * the array parameters the platform types they need.
 */
public interface NativeScreen {
    View create(MainActivity activity);

    default boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    default boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        return false;
    }

    default void onResume() {
    }
}
