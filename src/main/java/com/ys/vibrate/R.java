package com.ys.vibrate;

public final class R
{
	private R()
	{
	}
}
