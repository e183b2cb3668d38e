/*
 * A reorder tab that shows the past orders through a ReorderRestaurantAdapter; choosing that
 * adapter is all it adds to its base.
 */
package com.taltavik.tastykhana.fragments.user.reorder;

import com.taltavik.tastykhana.adapters.ReorderRestaurantAdapter;
import com.taltavik.tastykhana.data.models.Reorder3;

import java.util.ArrayList;

public class ReorderRestaurantFragment extends ReorderPagerFragment {

    /**
     * Same shared reorder list as the dish tab, shown by restaurant.
     */
    @Override
    protected ReorderRestaurantAdapter getAdapter(final ArrayList<Reorder3> orders) {
        final ReorderRestaurantAdapter adapter = new ReorderRestaurantAdapter();
        // A fresh adapter is built for each view, filled with whatever list the base holds at that
        // moment, possibly null.
        adapter.setReorders(orders);
        return adapter;
    }
}
