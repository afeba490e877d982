/*
 * Holds screen resolutions as "WxH" strings, grouped by screen size class (small, normal, large,
 * xlarge) and density (low, medium, high, xhigh). Each group has an Integer divider: 3 for every
 * small group and 2 for every other group. Several arrays are empty, and some resolutions, such as
 * "480x800", appear in more than one group, so a lookup by resolution alone can match several
 * groups.
 */
package com.lanvinix.screenoff.utils;

public class Constants {

	// Screen resolutions grouped by screen size and density, each group with a divider
	public static String [] dimensionsSmallLow     = {"240x320"};
	/**
	 * Empty, so no resolution falls into this group.
	 */
	public static String [] dimensionsSmallMedium  = {};
	public static String [] dimensionsSmallHigh    = {"480x640"};
	public static String [] dimensionsSmallXHigh   = {};

	/**
	 * All four small dividers are 3, so choosing among the small density groups does not change
	 * the divider.
	 */
	public static Integer dimensionsSmallLowDivider    = 3;
	public static Integer dimensionsSmallMediumivider  = 3;
	public static Integer dimensionsSmallHighDivider   = 3;
	public static Integer dimensionsSmallXHighDivider  = 3;

	public static String [] dimensionsNormalLow     = {"240x400","240x432"};
	public static String [] dimensionsNormalMedium  = {"320x480"};
	/**
	 * "480x800" and "480x854" here also appear in the large low and large medium groups.
	 */
	public static String [] dimensionsNormalHigh    = {"480x800","480x854","600x1024"};
	public static String [] dimensionsNormalXHigh   = {"640x960"};

	public static Integer dimensionsNormalLowDivider    = 2;
	public static Integer dimensionsNormalMediumivider  = 2;
	public static Integer dimensionsNormalHighDivider   = 2;
	public static Integer dimensionsNormalXHighDivider  = 2;

	public static String [] dimensionsLargeLow     = {"480x800","480x854"};
	public static String [] dimensionsLargeMedium  = {"600x1024","480x800","480x854"};
	/**
	 * Empty, like the large xhigh group below.
	 */
	public static String [] dimensionsLargeHigh    = {};
	public static String [] dimensionsLargeXHigh   = {};

	public static Integer dimensionsLargeLowDivider    = 2;
	public static Integer dimensionsLargeMediumivider  = 2;
	public static Integer dimensionsLargeHighDivider   = 2;
	public static Integer dimensionsLargeXHighDivider  = 2;



	/**
	 * The xlarge strings put the larger number first, unlike the other groups, so a string
	 * comparison only matches if it is built in the same order.
	 */
	public static String [] dimensionsXLargeLow     = {"1024x600"};
	public static String [] dimensionsXLargeMedium  = {"1280x800","1024x768","1280x768"};
	public static String [] dimensionsXLargeHigh    = {"1536x1152","1920x1152","1920x1200"};
	public static String [] dimensionsXLargeXHigh   = {"2048x1536","2560x1536","2560x1600"};

	public static Integer dimensionsXLargeLowDivider    = 2;
	public static Integer dimensionsXLargeMediumivider  = 2;
	public static Integer dimensionsXLargeHighDivider   = 2;
	public static Integer dimensionsXLargeXHighDivider  = 2;
}
