/*
 * Contract for an indicator bound to a ViewPager. It follows the pager's page changes as its
 * listener and can pass those changes on to one further listener.
 */
package com.taltavik.tastykhana.custom.views.viewpager;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {
    void setViewPager(ViewPager view);

    void setViewPager(ViewPager view, int initialPosition);

    void setCurrentItem(int item);

    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    void notifyDataSetChanged();

}
