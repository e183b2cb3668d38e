/*
 * Lists the categories of one menu of the cart's current vendor, chosen by a menu id in the
 * arguments, and can jump straight to one category's products. onCreate looks up the menu, hands
 * its category list both to the search base class through onDataChanged and to a list adapter,
 * and, when a requested category id matches, forwards to that category's products. The id is
 * cleared after the jump and saved in onSaveInstanceState, so a recreated fragment does not jump
 * again. Taps in the list and onItemClicked both end in the host listener's showCategoryProducts.
 */
package com.taltavik.tastykhana.fragments.restaurant;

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
import com.taltavik.tastykhana.data.models.vendors.MenuCategory;
import com.taltavik.tastykhana.utils.TranslationUtils;
import com.taltavik.tastykhana.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class RestaurantMenuCategoriesFragment extends RestaurantFragmentWithSearch<MenuCategory> implements AdapterView.OnItemClickListener{
    
    public final static String TAG=RestaurantMenuCategoriesFragment.class.getSimpleName();
    
    public static final String BUNDLE_MENU_CATEGORY = "menu_category";
    
    public static final String BUNDLE_MENU_ID = "menu_id";
    
    private int mMenuCategoryId;
    
    private SimpleListAdapter<MenuCategory> mAdapter;
    
    private Menu mMenu;
    
    /**
     * A category id of 0 or less means no automatic jump to a category.
     */
    public static final Bundle getParameters(int menuId,int menuCategoryId){
        Bundle bundle = new Bundle();
        bundle.putInt(BUNDLE_MENU_ID, menuId);
        bundle.putInt(BUNDLE_MENU_CATEGORY, menuCategoryId);
        return bundle;
    }
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int menuId=0;
        if(getArguments()!=null){
            menuId = getArguments().getInt(BUNDLE_MENU_ID);
        	mMenuCategoryId = getArguments().getInt(BUNDLE_MENU_CATEGORY);
        }
        // A saved category id replaces the one from the arguments; it is 0 once the jump has been
        // made.
        if(savedInstanceState!=null){
            mMenuCategoryId=savedInstanceState.getInt(BUNDLE_MENU_CATEGORY);
        }
        // Each link of the chain is checked, and a menu id of 0 or less skips the lookup and
        // leaves mMenu null.
        if (menuId > 0 && ShoppingCart.getInstance() != null && ShoppingCart.getInstance().getCurrentVendor() != null && ShoppingCart.getInstance().getCurrentVendor().getMenus() != null) {
            List<Menu> menus = ShoppingCart.getInstance().getCurrentVendor().getMenus();
            mMenu = Utils.getListElementViaId(menus, menuId);
        }
        
        List<MenuCategory> menuCategories;
        if(mMenu!=null &&  mMenu.getMenuCategories()!=null){
            menuCategories=mMenu.getMenuCategories();
        }else{
            // If the menu cannot be found, an empty list keeps the adapter and base class usable
            // while the host activity is finished.
            menuCategories=new ArrayList<MenuCategory>();
            getActivity().finish(); //Finish the activity
        }
        // The base class and the adapter get the same list instance.
        onDataChanged(menuCategories);
        mAdapter = new SimpleListAdapter<MenuCategory>(menuCategories);
        // Example: menu id 5 and category id 12: if category 12 is in menu 5, its products open on
        // the back stack and the id becomes 0; if not found, the id stays and is saved.
        if(mMenuCategoryId>0){
            MenuCategory menuCategory = Utils.getListElementViaId(menuCategories, mMenuCategoryId);
            if(menuCategory!=null && mMenu!=null){
                goToCategoryProducts(mMenu.getId(), menuCategory, true);
                mMenuCategoryId=0;
            }
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.restaurant_menus_list_layout, container, false);
        ListView listView = (ListView)view.findViewById(android.R.id.list);
        // mAdapter already exists here because onCreate runs before onCreateView.
        setListHeader(listView, inflater, mAdapter);
        listView.setOnItemClickListener(this);
        return view;
    }
    
    @Override
    public String getTitle(Context context) {
        // Falls back to the translated generic title when no menu was found.
        if(mMenu==null){
        	return TranslationUtils.getInstance().loadString(context, null, mTitleListener, R.string.NEXTGEN_CATEGORIES);
        }else{
        	return mMenu.getName();
        }
    }
    
    @Override
    protected String getScreenName() {
        return "Restaurant Categories Screen";
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the pending category id, which is 0 once the jump has been made.
        outState.putInt(BUNDLE_MENU_CATEGORY, mMenuCategoryId);
    }
    
    /**
     * A null category is ignored; every caller here asks for the back stack.
     */
    private void goToCategoryProducts(int menuId,MenuCategory category,boolean addToBackstack){
        if(category!=null){
            mRestaurantListener.showCategoryProducts(menuId, category, addToBackstack);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // The item is taken from the AdapterView rather than mAdapter.
        MenuCategory category=(MenuCategory)parent.getItemAtPosition(position);
        goToCategoryProducts(mMenu.getId(), category,true);
    }

	@Override
	public void onItemClicked(Object data) {
		// The instanceof test ignores null and any object that is not a MenuCategory.
		if(data instanceof MenuCategory){
			goToCategoryProducts(mMenu.getId(), (MenuCategory)data,true);
		}
	}

}
