package com.dranevex.boardat.phone;

public final class BuildConfig
{
	public static final boolean DEBUG = true;
}
