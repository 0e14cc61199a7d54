/*
 * Checks that input reaches the engine as native calls. Each touch down and up produces a mouse, a
 * gesture and a touch call, in that order. Keys arrive with their down flag. Text committed
 * through the GL view's input connection arrives one char at a time once the soft keyboard is
 * open.
 */
package com.altevel.YOUDONTKNOWJACK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InputTest
{
    @Test
    public void touchKeysAndSoftKeyboardTextReachTheEngine() throws Exception
    {
        TestSupport.startServer();
        ActivityController<MainActivity> controller = TestSupport.startGame(false).windowFocusChanged(true);
        MainActivity main = controller.get();

        // Only calls made after this index are compared, so calls made while the game started do
        // not count.
        int before = TestSupport.engineCalls().size();
        main.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 2, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 2, 0));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        // Down and up of one touch differ in the first argument of each call: 0 then 1 for mouse
        // and touch, 1 then 0 for the gesture. The coordinates 1 and 2 pass through as floats.
        assertEquals("[NativeOnTouchMouse(0, 1.0, 2.0), NativeOnGesture(1, 1, 1.0, 2.0, 0.0, 0.0, 1.0), NativeOnTouch(0, 0, 1.0, 2.0), "
                + "NativeOnTouchMouse(1, 1.0, 2.0), NativeOnGesture(0, 1, 1.0, 2.0, 0.0, 0.0, 1.0), NativeOnTouch(0, 1, 1.0, 2.0), "
                + "NativeOnKey(true, 19), NativeOnKey(false, 29)]", TestSupport.engineCallsSince(before).toString());

        // A device without a hardware keyboard reports it hidden.
        Configuration config = new Configuration(main.getResources().getConfiguration());
        config.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_YES;
        // The hardware keyboard is marked hidden before OpenVirtualKeyboard, so the soft keyboard
        // is the one expected to show.
        controller.configurationChange(config);
        InputMethodManager imm = main.getSystemService(InputMethodManager.class);
        main.OpenVirtualKeyboard(true);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        EditorInfo editor = new EditorInfo();
        before = TestSupport.engineCalls().size();
        MainActivity.mGLView.onCreateInputConnection(editor).commitText("h\u00e9", 1);
        assertTrue((editor.inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0);
        assertEquals("[NativeOnChar(104), NativeOnChar(233)]", TestSupport.engineCallsSince(before).toString());
        main.CloseVirtualKeyboard();
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }
}
