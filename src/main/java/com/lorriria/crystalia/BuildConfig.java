package com.lorriria.crystalia;

public final class BuildConfig
{
    public static final boolean DEBUG = false;
}
