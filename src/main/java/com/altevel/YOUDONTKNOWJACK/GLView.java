/*
 * Runs the native engine's OpenGL ES 2 rendering and feeds soft-keyboard text to it. The view is
 * its own Renderer, so the GL thread calls the three native methods to create the surface, resize
 * it and draw each frame. When the surface is first created, a task is posted to the UI thread to
 * hide the OpenGL loading screen. The view reports itself as a text editor so the soft keyboard
 * can attach to it. Its input connection splits committed text into Unicode code points and hands
 * each one to MainActivity.onChar.
 */
package com.altevel.YOUDONTKNOWJACK;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.text.InputType;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The OpenGL ES 2 surface that the native engine renders into. It hands the renderer callbacks to
 * the engine and sends text typed on the soft keyboard to MainActivity.onChar.
 */
public class GLView extends GLSurfaceView implements GLSurfaceView.Renderer
{
	private static native void NativeOnSurfaceCreated();

	private static native void NativeOnSurfaceChanged(int width, int height);

	private static native void NativeOnDrawFrame();

	private final MainActivity mActivity;
	private boolean mMultiline = false;

	public GLView(Context context, MainActivity activity)
	{
		super(context);
		mActivity = activity;
		// GLSurfaceView requires the client version to be set before setRenderer, which also
		// starts the GL thread.
		setEGLContextClientVersion(2);
		setRenderer(this);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	/** Picks the soft keyboard's mode for the next onCreateInputConnection. */
	public void setMultilineTextfieldMode(boolean multiline)
	{
		mMultiline = multiline;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		NativeOnSurfaceCreated();
		// onSurfaceCreated runs on the GL thread, so the loading-screen change is posted to the UI
		// thread instead of touching views here.
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				MainActivity.HideLoadingScreen(MainActivity.LoadingScreenOpenGL);
			}
		});
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		NativeOnSurfaceChanged(width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl)
	{
		NativeOnDrawFrame();
	}

	@Override
	public boolean onCheckIsTextEditor()
	{
		return true;
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs)
	{
		outAttrs.inputType = InputType.TYPE_CLASS_TEXT;
		outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;
		// The mode is read only when the keyboard connects, so setMultilineTextfieldMode must be
		// called before the connection is created to take effect.
		if (mMultiline)
		{
			outAttrs.inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
		}
		else
		{
			outAttrs.imeOptions |= EditorInfo.IME_ACTION_DONE;
		}
		return new BaseInputConnection(this, false)
		{
			@Override
			public boolean commitText(CharSequence text, int newCursorPosition)
			{
				// The loop advances by charCount, not by 1, so a character stored as a surrogate
				// pair (two chars) reaches onChar as one code point.
				for (int i = 0; i < text.length(); )
				{
					int c = Character.codePointAt(text, i);
					mActivity.onChar(c);
					i += Character.charCount(c);
				}
				return true;
			}
		};
	}
}
