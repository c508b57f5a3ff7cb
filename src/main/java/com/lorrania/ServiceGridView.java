package com.lorrania;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;

/**
 * GridView that reports scroll direction to a ScrollDirectionListener. It still forwards scroll
 * events to a listener set the usual way.
 */
public class ServiceGridView extends GridView {
    private OnScrollListener scrollListener;
    private ScrollDirectionListener detectListener;

    public ServiceGridView(Context context) {
        super(context);
        initView(context, null, null);
    }

    public ServiceGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, null);
    }

    public ServiceGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs, defStyle);
    }

    private void initView(Context context, AttributeSet attrs, Integer defStyle) {
        // Installed in every constructor, so the internal listener is always the one registered on
        // the view.
        installScrollListener();
    }

    private void installScrollListener() {
        // set a global scroll listener for the view
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // forward call if feasable
                if (scrollListener != null) {
                    scrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            // Both start at 0, so the first event compares against item 0 at offset 0.
            private int lastFirstItem;
            private int lastTop;

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // forward call if feasable
                if (scrollListener != null) {
                    scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }

                // detect the scroll event if a detector is installed
                if (detectListener != null) {
                    // Position state updates only while a detector is set, so the first comparison
                    // after attaching one may use older values.
                    updateScrollState(view, firstVisibleItem);
                }
            }

            // With the same first item, a larger top offset is reported as scrolling up; for
            // example, top -25 then -10 gives onScrollUp. With a different first item, a
            // smaller index means up. Equal item and offset report nothing.
            private void updateScrollState(AbsListView view, int firstVisibleItem) {
                // get the current top of the list view
                int top = 0;
                final View topChild = view.getChildAt(0);
                if (topChild != null) {
                    top = topChild.getTop();
                }

                if (firstVisibleItem == lastFirstItem) {
                    if (top > lastTop) {
                        detectListener.onScrollUp();
                    } else if (top < lastTop) {
                        detectListener.onScrollDown();
                    }
                } else {
                    if (firstVisibleItem < lastFirstItem) {
                        detectListener.onScrollUp();
                    } else {
                        detectListener.onScrollDown();
                    }
                }

                lastTop = top;
                lastFirstItem = firstVisibleItem;
            }
        });
    }

    /* (non-Javadoc)
     * @see android.widget.AbsListView#setOnScrollListener(android.widget.AbsListView.OnScrollListener)
     */
    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // just store the listener, it will be called by global scroll listener
        // installed
        scrollListener = l;
    }

    /**
     * Passing null stops direction callbacks.
     */
    public void setOnDetectScrollListener(ScrollDirectionListener listener) {
        detectListener = listener;
    }
}
