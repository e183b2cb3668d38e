/*
 * Fills a drawer list from a shared ItemInfo list and skips the hidden items. Every lookup rescans
 * the list to map between row numbers and item constants. Changing an item's visible flag
 * therefore shifts the rows of the items after it, and there is no stored index to update.
 */
package com.taltavik.tastykhana.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.activities.HomeActivity.ItemInfo;
import com.taltavik.tastykhana.custom.views.FoodPandaTextView;

import java.util.ArrayList;

/**
 * Drawer rows for the visible items only: icon (none for 0) and translated name with its
 * parameters. Row positions count visible items; item constants are ItemInfo.position.
 */
public class SlidingMenuAdapter extends BaseAdapter {

    /**
     * Held by reference, not copied. Visibility changes made by the owner of the list change the
     * count and the rows here.
     */
    private final ArrayList<ItemInfo> mItems;

    public SlidingMenuAdapter(ArrayList<ItemInfo> items) {
        mItems = items;
    }

    @Override
    public int getCount() {
        // Hidden items take no row. For example, four items with the second one hidden give a
        // count of 3.
        int count = 0;
        for (ItemInfo item : mItems) {
            if (item.visible) {
                count++;
            }
        }
        return count;
    }

    /**
     * The item shown at this row.
     */
    @Override
    public ItemInfo getItem(int row) {
        for (ItemInfo item : mItems) {
            // row is decremented only for visible items, so it reaches 0 at the wanted visible
            // item. With items A, B (hidden) and C, row 1 drops to 0 at A, skips B without a
            // decrement and returns C.
            if (item.visible && row-- == 0) {
                return item;
            }
        }
        // A row at or past the visible count gives null.
        return null;
    }

    /**
     * The item with this constant, or null when there is none or it is hidden.
     */
    public ItemInfo getItemWithRealPosition(int itemConstant) {
        for (ItemInfo item : mItems) {
            if (item.position == itemConstant) {
                // The first item with that constant decides. If it is hidden the result is null,
                // even when a later item shares the constant.
                return item.visible ? item : null;
            }
        }
        return null;
    }

    /**
     * The row of the item, or -1 when it is hidden.
     */
    public int getItemPosition(ItemInfo info) {
        int row = 0;
        for (ItemInfo item : mItems) {
            // Compared by identity, so info must be the very object held in the list, not an equal
            // copy.
            if (item == info) {
                return item.visible ? row : -1;
            }
            if (item.visible) {
                row++;
            }
        }
        return -1;
    }

    @Override
    public long getItemId(int row) {
        // The id is the item constant, not the row. getItem must find an item here, so the row
        // must be below getCount.
        return getItem(row).position;
    }

    @Override
    public View getView(int row, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_sliding_menu, parent, false);
        }
        ItemInfo item = getItem(row);
        ImageView icon = (ImageView) view.findViewById(R.id.menuIcon);
        // An imageResource of 0 means no icon. The icon is hidden with GONE so it takes no space,
        // and a recycled row gets its visibility reset in both branches.
        if (item.imageResource != 0) {
            icon.setImageResource(item.imageResource);
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setVisibility(View.GONE);
        }
        ((FoodPandaTextView) view.findViewById(R.id.menuTitle)).setCustomText(item.nameResource, item.nameParams);
        return view;
    }
}
