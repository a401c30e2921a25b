package com.aviary.android.feather.library.filters;

/**
 * Stand-in for the Aviary SDK's FilterLoaderFactory: only its Filters, the tool names RemixTask
 * lists in the editor's "tools-list" extra (the stand-in FeatherActivity offers no tools).
 */
public class FilterLoaderFactory
{
	public enum Filters
	{
		EFFECTS, DRAWING, TEXT, MEME, ENHANCE, COLOR_SPLASH, TILT_SHIFT, CROP, BRIGHTNESS, CONTRAST, SATURATION, SHARPNESS, COLORTEMP, RED_EYE, WHITEN, ADJUST, BORDERS, BLEMISH
	}
}
