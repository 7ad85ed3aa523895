package com.norvavik.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * A floating action button that hides while its list scrolls down and shows again when it
 * scrolls up. It watches the list's scroll changes, so the list's scroll listener stays free for
 * others.
 */
public class FloatingActionButton extends com.google.android.material.floatingactionbutton.FloatingActionButton
    implements ScrollDirectionListener {

    /**
     * Scroll offset of the list's top at the last change: first visible position and the first
     * child's top.
     */
    private int mLastPosition;
    private int mLastTop;

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void attachToListView(final ListView listView) {
        listView.setOnScrollChangeListener((View v, int x, int y, int oldX, int oldY) -> {
            View first = listView.getChildAt(0);
            int position = listView.getFirstVisiblePosition();
            int top = first == null ? 0 : first.getTop();

            if (position > mLastPosition || (position == mLastPosition && top < mLastTop))
                onScrollDown();
            else if (position < mLastPosition || top > mLastTop)
                onScrollUp();

            mLastPosition = position;
            mLastTop = top;
        });
    }

    @Override
    public void onScrollUp() {
        show();
    }

    @Override
    public void onScrollDown() {
        hide();
    }
}
