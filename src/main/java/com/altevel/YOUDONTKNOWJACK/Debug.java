/*
 * Compile-time constants: debugging off, library version label "shipping".
 */
package com.altevel.YOUDONTKNOWJACK;

public interface Debug
{
    public final static boolean ENABLED = false;
    
    public final static String sLibraryVersion = "shipping";
}
