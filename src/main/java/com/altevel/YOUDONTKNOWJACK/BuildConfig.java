package com.altevel.YOUDONTKNOWJACK;

public final class BuildConfig 
{
    public final static boolean DEBUG = false;
}
