/*
 * Chooses one entry from a fixed table of design resolutions for the screen, then derives a
 * centered viewport and a scale factor from it. getPlatformLayout must run first. It stores the
 * screen size and the chosen index in static fields and caches the chosen name, so later calls
 * ignore their arguments. getContentViewportForDevice then fits the chosen design size to the
 * screen and caches the result. getContentScaleFactorForDevice returns the inverse scale, which is
 * 0 until the viewport has been computed.
 */
package com.altevel.YOUDONTKNOWJACK;

import android.graphics.Rect;
import android.util.Log;

public class Platform {
	private static final String LOG_TAG = "Platform";
	private static Platform mInstance = new Platform();
	/**
	 * The three arrays are parallel and read by the same index. Because ties are decided by
	 * position, changing the order changes which entry is chosen.
	 */
	private static final int [] iResolutionWidth =    {480, 568,  800,  854,  960, 1024, 1024, 1024, 1024, 1196, 1280, 1280, 1280, 1280, 1920};
	private static final int [] iResolutionHeight =   {320, 320,  480,  480,  540,  552,  580,  600,  768,  768,  720,  736,  752,  800, 1200};
	private static final String [] sResolutionName =   {"iPhone", "iPhone5", "SmallWS", "MedWS",  "HTCOne", "NormalWS", "Fire", "LargeSD", "iPad", "Nexus4", "GalaxyS3", "Nexus7", "LargeWS", "FireHD7", "FireHD8"};
	
	private static String sPlatformLayout = null;
	private static Rect mViewport = null;
	private static float fScaleFactor;
	
	private static int iScreenWidth = 0;
	private static int iScreenHeight = 0;
	private static int iResolutionIndex = 0;
	
	private Platform()
	{
	}
	
	public static Platform getInstance()
	{
		return mInstance;
	}
	
	public static String getPlatformLayout(int width, int height)
	{
		if (sPlatformLayout == null)
		{
			iScreenWidth = width;
			iScreenHeight = height;
			iResolutionIndex = -1;
			Log.d(LOG_TAG, "Screen Resolution = " + iScreenWidth + "x" + iScreenHeight);
			int index_match = -1;
			int index_width = -1;
			int index_difference = -1;
			int index_ratio = -1;
			int difference = Integer.MAX_VALUE;
			int pixels = iScreenWidth * iScreenHeight;
			float ratio = (float)width / height;
			
			for (int i = 0; i < iResolutionWidth.length; ++i)
			{
				// An exact size match stops the search at once.
				if (iScreenWidth == iResolutionWidth[i] && iScreenHeight == iResolutionHeight[i])
				{
					Log.d(LOG_TAG, "found perfect match " + sResolutionName[i]);
					index_match = i;
					break;
				}
				else if (iScreenHeight == iResolutionHeight[i] && iScreenWidth > iResolutionWidth[i] &&
				         (index_width == -1 || 
				         iScreenWidth - iResolutionWidth[i] < iScreenWidth - iResolutionWidth[index_width]))
				{
					// Keeps the entry with the same height and the nearest smaller width. For a
					// 1366x768 screen, 1024x768 (index 8) is picked first and then replaced by
					// 1196x768 (index 9), since 170 is less than 342.
					Log.d(LOG_TAG, "closest match = (" + iResolutionWidth[i] + " x " + iResolutionHeight[i] + ")");
					index_width = i;
				}
				else if (iScreenWidth >= iResolutionWidth[i] && iScreenHeight >= iResolutionHeight[i])
				{
					// The difference is never negative, because both dimensions fit. A strict
					// less-than keeps the first smallest entry.
					int current = pixels - (iResolutionWidth[i] * iResolutionHeight[i]);
					if (current < difference)
					{
						Log.d(LOG_TAG, "less pixel difference = " + sResolutionName[i] + " (" + iResolutionWidth[i] + " x " + iResolutionHeight[i] + ")");
						index_difference = i;
						difference = current;
					}
					// Exact float equality; the last matching entry wins. For 1920x1080, both
					// 960x540 and 1280x720 match the ratio, so index 10 is chosen.
					if (((float)iResolutionWidth[i] / iResolutionHeight[i]) == ratio)
					{
						Log.d(LOG_TAG, "aspect ratio match = " + sResolutionName[i] + " (" + iResolutionWidth[i] + " x " + iResolutionHeight[i] + ") = " + ratio);
						index_ratio = i;
					}
				}
			}
			// When there is no exact match, the priority is aspect ratio, then same height, then
			// fewest extra pixels, then index 0.
			if (index_match == -1)
			{
				if (index_ratio != -1)
				{
					index_match = index_ratio;
				}
				else if (index_width != -1)
				{
					index_match = index_width;
				}
				else if (index_difference != -1)
				{
					index_match = index_difference;
				}
				else
				{
					// Reached when the screen is smaller than every entry in at least one
					// dimension, for example a screen under 480x320.
					index_match = 0;
				}
			}
			iResolutionIndex = index_match;
			sPlatformLayout = sResolutionName[iResolutionIndex];
			
			Log.d(LOG_TAG, "Screen Layout: " + sPlatformLayout);
		}
		else
		{
			Log.d(LOG_TAG, "JackPlatformUtils::getPlatformId" + " returning " + sPlatformLayout);
		}
		return sPlatformLayout;	
	}
	
	public static Rect getContentViewportForDevice()
	{
		// Later calls return the same Rect without recomputing it.
		if (mViewport != null)
		{
			Log.d(LOG_TAG, "getContentViewportForDevice returning previous viewport");
			return mViewport;
		}
		mViewport = new Rect();
		float xFactor = ((float)iScreenWidth / iResolutionWidth[iResolutionIndex]);
		float yFactor = ((float)iScreenHeight / iResolutionHeight[iResolutionIndex]);
		// Uses the smaller axis factor so the whole design area fits. For 1366x768 against
		// 1196x768, the factors are 1.142 and 1.0, so the scale is 1.0.
		fScaleFactor = ((xFactor < yFactor) ? xFactor : yFactor);
		// right and bottom hold the scaled width and height, not edge coordinates.
		mViewport.right = (int)(iResolutionWidth[iResolutionIndex] * fScaleFactor);
		mViewport.bottom = (int)(iResolutionHeight[iResolutionIndex] * fScaleFactor);
		// Centers the area: (1366-1196)/2 gives left 85, and top is 0.
		mViewport.left = (iScreenWidth - mViewport.right) / 2;
		mViewport.top = (iScreenHeight - mViewport.bottom) / 2;
		Log.d(LOG_TAG, "getContentViewportForDevice: (" + iResolutionWidth[iResolutionIndex] + " x " + iResolutionHeight[iResolutionIndex] + ") * " + fScaleFactor);
		Log.d(LOG_TAG, "getContentViewportForDevice: (" + mViewport.left + ", " + mViewport.top + ", " + mViewport.right + " x " + mViewport.bottom + ")");
		// Inverted so that the getter returns the screen-to-design factor.
		fScaleFactor = 1.0f / fScaleFactor;
		return mViewport;
	}
	
	public static float getContentScaleFactorForDevice()
	{
		return fScaleFactor;
	}
	
}
