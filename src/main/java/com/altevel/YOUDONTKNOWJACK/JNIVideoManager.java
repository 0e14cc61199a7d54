package com.altevel.YOUDONTKNOWJACK;

/**
 * class to manage and execute generic video calls.
 */
public class JNIVideoManager
{
	// static STRING for Log outputs
	public static final String LOG_TAG = "JNIVideoManager";

    // constants for VideoCallback usage
    public static final int VIDEO_RESULT_COMPLETED = 0;
    /**
     * Result codes passed to VideoCallback. VIDEO_NEW (-1) lies outside this range;
     * JNIVideo.PrepareVideo passes it as its last argument.
     */
    public static final int VIDEO_RESULT_PREPARED = 1;
    public static final int VIDEO_RESULT_ERROR = 2;
    public static final int VIDEO_NEW = -1;

    // singleton reference
	private static JNIVideoManager mInstance = null;

    // called from outside to get the singleton instance of JNIVideoManager
	public static synchronized JNIVideoManager getInstance()
	{
		if(mInstance == null)
		{
			mInstance = new JNIVideoManager();
		}
		return mInstance;
	}

	// hides constructor in implicit call.
	private JNIVideoManager()
    {
        // no implementation
    }

    // native call from c++.
	public void Callback(int nameId, int resultcode, int iData)
	{
		// Passes all three values to the native VideoCallback unchanged.
		VideoCallback(nameId, resultcode, iData);
	}

	// JNI definitions.
    private static native void VideoCallback(int nameId, int resultcode, int iData);
}
