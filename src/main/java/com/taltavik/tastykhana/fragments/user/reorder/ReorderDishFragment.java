/*
 * Dishes tab of the reorder pager; it builds a dish adapter filled with the order list the pager
 * parent hands it.
 */
package com.taltavik.tastykhana.fragments.user.reorder;

import com.taltavik.tastykhana.adapters.ReorderDishAdapter;
import com.taltavik.tastykhana.data.models.Reorder3;

import java.util.ArrayList;

public class ReorderDishFragment extends ReorderPagerFragment {

    @Override
    protected ReorderDishAdapter getAdapter(final ArrayList<Reorder3> orders) {
        final ReorderDishAdapter adapter = new ReorderDishAdapter();
        adapter.setReorders(orders);
        return adapter;
    }
}
