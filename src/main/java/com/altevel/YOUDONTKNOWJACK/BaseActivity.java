package com.altevel.YOUDONTKNOWJACK;

import android.app.Activity;

/**
 * Common superclass of the game's activities; a plain Activity.
 */
public class BaseActivity extends Activity
{
}
