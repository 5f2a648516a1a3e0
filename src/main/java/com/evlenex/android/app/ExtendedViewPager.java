/*
 * A ViewPager that leaves the horizontal-scroll decision to a TouchImageView's own panning check,
 * so that view, not the pager, can take a drag before the page changes.
 */
package com.evlenex.android.app;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class ExtendedViewPager extends ViewPager {

    public ExtendedViewPager(Context context) {
        super(context);
    }
    
    public ExtendedViewPager(Context context, AttributeSet attr) {
    	super(context, attr);
    }
    @Override
    protected boolean canScroll(View view, boolean checkV, int dx, int x, int y) {
        if (view instanceof TouchImageView) {
            // The drag delta is negated before asking the image whether it can pan.
            return ((TouchImageView) view).canPanHorizontally(-dx);
        } else {
            return super.canScroll(view, checkV, dx, x, y);
        }
    }
}
