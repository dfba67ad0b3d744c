/*
 * On API level 11 and later, gives the view a drag listener that reports every drag event as
 * handled and returns true; older levels leave the view untouched and return false.
 */
package com.att.mobile.android.forwardcapabilities.drag_and_drop;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.DragEvent;
import android.view.View;

/**
 * The Class DragAndDropEnhancer.
 */
@SuppressLint("NewApi")
public class DragAndDropEnhancer {

	
	private DragAndDropEnhancer() {
	}
		public static boolean disable(View view) {
			if (Build.VERSION.SDK_INT >= 11) {
				view.setOnDragListener(new View.OnDragListener() {
		
					@Override
					public boolean onDrag(View v, DragEvent event) {
						return true;
					}
				});
				
				return true;
			}
			else 
				return false;
		}
}
