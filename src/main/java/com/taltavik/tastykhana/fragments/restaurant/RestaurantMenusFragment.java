/*
 * Lists the current vendor's menus that are open in the vendor's time zone, and can jump to one
 * menu's categories when given a menu id. onCreate takes the id from saved state or arguments and
 * creates an empty adapter. onActivityCreated fills the adapter with the open menus from the host
 * listener's vendor and passes the same list to the base class through onDataChanged. If the id
 * matches an open menu, its categories open once and the id is cleared, which onSaveInstanceState
 * then stores.
 */
package com.taltavik.tastykhana.fragments.restaurant;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.adapters.SimpleListAdapter;
import com.taltavik.tastykhana.data.models.checkout.ShoppingCart;
import com.taltavik.tastykhana.data.models.vendors.Menu;
import com.taltavik.tastykhana.data.models.vendors.Vendor;
import com.taltavik.tastykhana.utils.TranslationUtils;
import com.taltavik.tastykhana.utils.Utils;

import java.util.ArrayList;

public class RestaurantMenusFragment extends RestaurantFragmentWithSearch<Menu> implements AdapterView.OnItemClickListener {
    
    public final static String TAG=RestaurantMenusFragment.class.getSimpleName();
    
    public static final String BUNDLE_MENU = "menu";

    /**
     * 0 means no pending jump to a menu's categories.
     */
    private int mMenuId;

    /**
     * Cleared at the start of each onActivityCreated, so running it again does not duplicate
     * menus.
     */
    private ArrayList<Menu> mMenus = new ArrayList<Menu>();

    private SimpleListAdapter<Menu> mAdapter;
    
    public static Bundle getBundle(int menuId){
        final Bundle bundle = new Bundle();
        bundle.putInt(BUNDLE_MENU, menuId);
        return bundle;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter starts empty so onCreateView can attach it before onActivityCreated fills
        // it.
        mAdapter = new SimpleListAdapter<Menu>(new ArrayList<Menu>());

        // Saved state takes precedence, so an id cleared after a finished jump is not replaced by
        // the original argument.
        if (savedInstanceState != null) {
            mMenuId = savedInstanceState.getInt(BUNDLE_MENU);
        } else if (getArguments() != null) {
            mMenuId = getArguments().getInt(BUNDLE_MENU);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Vendor vendor=mRestaurantListener.getCurrentVendor();
        if(vendor!=null){
            mAdapter.clear();
            mMenus.clear();
            for (Menu menu : vendor.getMenus()) {
                // The time zone comes from the vendor being browsed.
                final String timezone = Utils.getTimeZone(vendor);
                    // Closed menus are left out of both the adapter and the base class list.
                    if(menu.isOpen(timezone)){
                    	mMenus.add(menu);
                    }
            }
            mAdapter.addAll(mMenus);
            
            onDataChanged(mMenus);
            
            // Example: menu id 7 with menu 7 open: its categories open on the back stack and the
            // id becomes 0; if menu 7 is closed or missing, the id stays and is saved.
            if(mMenuId>0){
                Menu menu=Utils.getListElementViaId(mMenus, mMenuId);
                if(menu!=null){
                    goToCategory(menu,true);
                    mMenuId=0;
                }
            }
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.restaurant_menus_list_layout, container,false);
        ListView listView = (ListView)view.findViewById(android.R.id.list);
        setListHeader(listView, inflater, mAdapter);
        listView.setOnItemClickListener(this);
        return view;
    }
    
    /**
     * Every caller here passes true, so each opened menu goes on the back stack.
     */
    private void goToCategory(Menu menu,boolean addToBackStack){
        mRestaurantListener.showMenuCategories(menu, addToBackStack);
    }
    

    @Override
    public String getTitle(Context context) {
        return TranslationUtils.getInstance().loadString(context, null, mTitleListener, R.string.NEXTGEN_MENUS);
    }
    
    @Override
    protected String getScreenName() {
        return "Restaurant Menus Screen";
    }
    
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(BUNDLE_MENU, mMenuId);
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        Menu menu=(Menu) parent.getItemAtPosition(position);
        // A null item at the tapped position opens nothing.
        if(menu!=null){
            goToCategory(menu,true);
        }
    }

	@Override
	public void onItemClicked(Object data) {
		// The instanceof test ignores null and any object that is not a Menu.
		if(data instanceof Menu){
			goToCategory((Menu)data, true);
		}
	}

}
