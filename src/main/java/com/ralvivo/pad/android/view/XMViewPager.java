package com.ralvivo.pad.android.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class XMViewPager extends ViewPager {
    public XMViewPager(Context context) {
        super(context);
    }

    public XMViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * Returns the first child whose horizontal screen span contains the event point. The bounds
     * are strict, so a point exactly on an edge matches nothing.
     */
    private View findTouchedChild(MotionEvent event) {
        //~遍历
        int count = getChildCount();
        int[] loc = new int[2];
        int[] own = new int[2];
        for(int i = 0;i<count;i++) {
            View ch = getChildAt(i);
            ch.getLocationOnScreen(loc);
            getLocationOnScreen(own);
            int left = loc[0] - own[0];
            Rect rect = new Rect(left,0,left+ch.getWidth(),getHeight());
            if (event.getX() > rect.left && event.getX() < rect.right && event.getY() > rect.top && event.getY() < rect.bottom) {
                return ch;
            }
        }
        return null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On finger lift, a touched page other than the current one becomes current. The event is
        // still passed on to the normal handling.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            View child = findTouchedChild(ev);
            if (child != null) {
                //计算child位置: pages lie one page width plus the margin apart, so the child's
                // offset from the current page gives its adapter position. Its index among the
                // children does not, once pages were destroyed and made again.
                int index = getCurrentItem() + Math.round((float) (child.getLeft() - getScrollX() - getPaddingLeft())
                        / (getWidth() - getPaddingLeft() - getPaddingRight() + getPageMargin()));
                //如果和当前不同，修改当前~
                if (getCurrentItem() != index) {
                    setCurrentItem(index);
                }

            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
