/*
 * Records the screen size, taken from the display metrics when either given size is not positive,
 * and sets a fixed grid of three columns of 330x180 cells.
 */
package com.cybelio.gamemaker;

import android.app.Activity;
import android.util.DisplayMetrics;

public class ScreenLayout {
	
	public static int cellGap;
	
	public static int screenHeight;
	public static int screenWidth;
	
	public static int columnCount;
	public static int cellWidth;
	public static int cellHeight;
	public static int cellPadding;
	
	public static final void initScreenSize(Activity activity, int width, int height) {
		
		if (width<=0 || height<=0) {
			DisplayMetrics dm = MainController.activity.getResources().getDisplayMetrics();
			width = dm.widthPixels;
			height = dm.heightPixels;
		}
		
		screenWidth = width;
		screenHeight = height;
		
		BitmapUtils.scaleToScreen(activity, width);
		BitmapUtils.scaleToScreen(activity, height);
		
		columnCount = 3;
		cellWidth = 330;
		// 330*3/10 gives a gap of 99; the padding below is 180*4/10 = 72.
		cellGap = cellWidth*3/10;
		
		cellHeight = 180;
		
		cellPadding = cellHeight*4/10;
	}
	
}
