/*
 * Rescales a view tree laid out for one screen size by separate horizontal and vertical factors.
 * scaleView first recurses into every child, always including the child itself. It then multiplies
 * the view's padding, explicit pixel width and height, and margins, truncating each result to int.
 * A TextView also has its font resized in 1 px steps until a fixed sample string measures about
 * the scaled size; include_me false skips only the root.
 */
package com.fendavio.colorbookiap;

import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ViewScaler {
	public static View scaleView(float ratioWidth, float ratioHeight, View view, boolean include_me) {
		// do for childs
		if (view instanceof ViewGroup) {
			final ViewGroup viewGroup = (ViewGroup)view;
			
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				View child = viewGroup.getChildAt(i);
				if (child != null) {
					scaleView(ratioWidth, ratioHeight, child, true);
				}
			}
		}
		
		// skip self
		if (!include_me) {
			return view;
		}
		
		// padding
		view.setPadding((int)(view.getPaddingLeft() * ratioWidth),
				(int)(view.getPaddingTop() * ratioHeight),
				(int)(view.getPaddingRight() * ratioWidth),
				(int)(view.getPaddingBottom() * ratioHeight));
				
		// layout params
		ViewGroup.LayoutParams layout = view.getLayoutParams();
		if (layout != null) {
			// Only positive sizes are scaled, so MATCH_PARENT (-1), WRAP_CONTENT (-2) and 0 keep
			// their meaning. For example, 300 px at 1.5 becomes 450, and 101 at 0.75 truncates to
			// 75.
			if (layout.width > 0) {
				layout.width = (int)(layout.width * ratioWidth);
			}
			if (layout.height > 0) {
				layout.height = (int)(layout.height * ratioHeight);
			}
			if (layout instanceof ViewGroup.MarginLayoutParams) {
				ViewGroup.MarginLayoutParams m_layout = (ViewGroup.MarginLayoutParams)layout;
				m_layout.leftMargin = (int)(m_layout.leftMargin * ratioWidth);
				m_layout.topMargin = (int)(m_layout.topMargin * ratioHeight);
				m_layout.rightMargin = (int)(m_layout.rightMargin * ratioWidth);
				m_layout.bottomMargin = (int)(m_layout.bottomMargin * ratioHeight);
			}
			
			// Text is resized only when the view has layout params.
			if (view instanceof TextView) {
				TextView text_view = (TextView)view;
				Rect bounds = new Rect ();
		        // Measures all 7 characters of the sample; the target is that box multiplied by
		        // the ratios.
		        text_view.getPaint ().getTextBounds("가나다text", 0, 7, bounds);
		        int target_width = (int) (bounds.width() * ratioWidth);
		        int target_height = (int) (bounds.height() * ratioHeight);
		        
		        // font_size keeps the last size tried before the bounds crossed the target
		        float font_size = text_view.getTextSize();
		        // Shrinks when neither target dimension exceeds the current box. The loop stops at
		        // the first size that fits both dimensions, then keeps the size one pixel above
		        // it. For example, a 100x20 box at 0.5 aims for 50x10 and ends just above that; if
		        // the target already equals the box, nothing changes.
		        if (target_width <= bounds.width() && target_height <= bounds.height()) { 		
		        	while (target_width < bounds.width() || target_height < bounds.height()) {
		        		float next_size = font_size - 1;
		        		text_view.setTextSize (TypedValue.COMPLEX_UNIT_PX, next_size);
		        		text_view.getPaint ().getTextBounds("가나다text", 0, 7, bounds);		  		
		        		if (target_width >= bounds.width() && target_height >= bounds.height()) {
		        			break;
		        		}
		        		font_size = next_size;
		        	}
		        } 
		        else {     	
		        	// Otherwise the font grows while the box is smaller than the target in both
		        	// directions. It stops one size before either dimension reaches the target, so
		        	// growth ends at or below it.
		        	while (target_width > bounds.width() && target_height > bounds.height()) {
		        		float next_size = font_size + 1;
		        		text_view.setTextSize (TypedValue.COMPLEX_UNIT_PX, next_size);
		        		text_view.getPaint ().getTextBounds("가나다text", 0, 7, bounds);        		
		        		if (target_width <= bounds.width() || target_height <= bounds.height()) {
		        			break;
		        		}
		        		font_size = next_size;
		        	}
		        }
		        
		        // Applies the kept size in pixels, replacing whichever step the loops last set.
		        text_view.setTextSize (TypedValue.COMPLEX_UNIT_PX, font_size);
			}
		}
		
		return view;
	}

}
