/*
 * Builds its whole screen in code: one ImageView holding the app icon, with no layout file and no
 * further logic.
 */
package com.obvizo.v2.core.common.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.obvizo.notalone1.R;

/**
 * The launcher screen, and the one the music notification opens: it shows the app icon.
 */
public class SplashscreenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.icon);
        // Given no layout parameters, setContentView makes the view fill the window.
        setContentView(icon);
    }
}
