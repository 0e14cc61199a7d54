/*
 * Permission name strings for the cloud-to-device and ADM message permissions, scoped to the app's
 * package.
 */
package com.altevel.YOUDONTKNOWJACK;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.altevel.YOUDONTKNOWJACK.permission.C2D_MESSAGE";
		public static final String RECEIVE_ADM_MESSAGE = "com.altevel.YOUDONTKNOWJACK.permission.RECEIVE_ADM_MESSAGE";
	}
}
