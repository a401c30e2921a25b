package com.galreza.stumblr.util;

/**
 * Shared with background work by the screen part that started it: alive is false once that part
 * is gone, so the work leaves its views alone.
 */
public class Symbiot
{
	/**
	 * Starts true. The owning screen part sets it false when it goes away.
	 */
	public boolean alive = true;
}
