/*
 * Hosts the app's home screen, with two drawers: a navigation list whose rows map fixed item
 * constants to fragment classes, and a filter drawer that holds FilterVendorsFragment. Launch
 * intents, drawer taps, back presses and fragment callbacks all go through setCurrentItem. It
 * swaps the page in contentFrame, tagging each fragment with its item constant, or it opens the
 * voucher or group-order dialog. Row visibility is recomputed from ConfigurationStore, login state
 * and stored voucher codes whenever EventBus delivers country, authentication or voucher events.
 * The two drawer-open flags are written by the toggles and read by back handling, the options menu
 * and action bar title updates.
 */
package com.taltavik.tastykhana.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.adapters.SlidingMenuAdapter;
import com.taltavik.tastykhana.analytics.TrackingMaster;
import com.taltavik.tastykhana.callbacks.ActionBarBackground;
import com.taltavik.tastykhana.callbacks.AuthenticationEvent;
import com.taltavik.tastykhana.callbacks.NewPushVoucherEvent;
import com.taltavik.tastykhana.callbacks.PushVoucherDeletedEvent;
import com.taltavik.tastykhana.callbacks.ThankYouScreenClose;
import com.taltavik.tastykhana.callbacks.addressHandler.CountryConfigChangedEvent;
import com.taltavik.tastykhana.callbacks.addressHandler.LanguageChangedEvent;
import com.taltavik.tastykhana.custom.activities.FoodPandaActivity;
import com.taltavik.tastykhana.custom.fragments.ActionBarFragment;
import com.taltavik.tastykhana.custom.fragments.FoodpandaFragment;
import com.taltavik.tastykhana.custom.fragments.HomePageFragment;
import com.taltavik.tastykhana.data.models.CountryLocalData;
import com.taltavik.tastykhana.data.models.configuration.ApiConfiguration;
import com.taltavik.tastykhana.data.prefs.SharedPreferencesData;
import com.taltavik.tastykhana.data.prefs.VoucherSharedPrefsData;
import com.taltavik.tastykhana.fragments.UpdateDialog;
import com.taltavik.tastykhana.fragments.address.AddressSearchFragment;
import com.taltavik.tastykhana.fragments.other.CMSFragment;
import com.taltavik.tastykhana.fragments.other.SettingsFragment;
import com.taltavik.tastykhana.fragments.pickers.grouporder.CreateGroupOrderPageDialog;
import com.taltavik.tastykhana.fragments.restaurant.FilterVendorsFragment;
import com.taltavik.tastykhana.fragments.restaurant.RestaurantsListFragment;
import com.taltavik.tastykhana.fragments.user.AccountFragment;
import com.taltavik.tastykhana.fragments.user.DealsFragment;
import com.taltavik.tastykhana.fragments.user.reorder.ReorderFragment;
import com.taltavik.tastykhana.fragments.vouchers.NewVoucherDialogFragment;
import com.taltavik.tastykhana.fragments.vouchers.VouchersAvailableFragment;
import com.taltavik.tastykhana.utils.ConfigurationStore;
import com.taltavik.tastykhana.utils.NavigationUtils;
import com.taltavik.tastykhana.utils.RateAppUtils;
import com.taltavik.tastykhana.utils.Utils;
import com.taltavik.tastykhana.utils.vouchers.VoucherUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * Acting as the list's click listener and as HomePageFragment.HomeActivityActions lets hosted
 * fragments ask for the restaurant list or home page, query drawer state and lock the filter
 * drawer.
 */
public class HomeActivity extends FoodPandaActivity implements AdapterView.OnItemClickListener, HomePageFragment.HomeActivityActions {
    private static final String INITIAL_PAGE = "initial_page";
    /**
     * Each constant is both the index of its row in mDrawerItemsList and, through String.valueOf,
     * the tag of its content fragment. The values must stay contiguous from 0, because
     * initDrawerItems inserts at these indexes in ascending order.
     */
    public static final int ADDRESS_ITEM = 0;
    public static final int RESTAURANTS_ITEM = 1;
    public static final int DEALS_ITEM = 2;
    public static final int REORDER_ITEM = 3;
    public static final int MORE_ITEM = 4;
    public static final int ACCOUNT_ITEM = 5;
    public static final int SETTINGS_ITEM = 6;
    public static final int VOUCHERS_ITEM = 7;
    public static final int GROUP_ORDER_ITEM = 8;
    public static final int HELP_ITEM = 9;
    /**
     * -1 means no page has been shown, so the first setCurrentItem never takes the "same item"
     * shortcut. The value is saved and restored under INITIAL_PAGE.
     */
    private int mCurrentItem = -1;
    private SlidingMenuAdapter mDrawerAdapter;
    private ArrayList<ItemInfo> mDrawerItemsList;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mFilterDrawer;
    private ActionBarDrawerToggle mFilterDrawerToggle;
    private FrameLayout mFilterFrame;
    /**
     * Set by the toggles' state callbacks and true while a drawer is dragging or settling, not
     * only when it is fully open.
     */
    private boolean mIsGeneralDrawerOpened;
    private boolean mIsSideDrawerOpened;
    /**
     * Compared with the stored country code on each CountryConfigChangedEvent, so cached pages are
     * purged only when the country really changes.
     */
    private String mCurrentCountry = "";

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent is routed like a launch intent. Only its extras are used here, and
        // getIntent is not replaced.
        newIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The check keeps the activity registered only once on the default bus.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Order matters: initDrawer creates the adapter that newIntent and setCurrentItem use, and
        // the filter toggle built next references mDrawerToggle and mDrawerLayout.
        initDrawer();
        initFilterDrawer();
        // Only a fresh creation adds the filter fragment and routes the intent. On recreation the
        // fragment manager restores the fragments, and restoring mCurrentItem keeps the same page
        // from being treated as a new one.
        if (savedInstanceState == null) {
            FilterVendorsFragment fr = FilterVendorsFragment.getInstance();
            showFragment(fr, null, false, R.id.filterDrawer);
            newIntent(getIntent());
        } else
            mCurrentItem = savedInstanceState.getInt(INITIAL_PAGE);
        mCurrentCountry = SharedPreferencesData.getCountryCode();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Visibility is refreshed on each start because the configuration or login state may have
        // changed while the activity was stopped.
        updateCountryDrawerItems();
    }

    public void onEvent(AuthenticationEvent event) {
        changesOnLoginLogout();
    }

    public void onEvent(NewPushVoucherEvent event) {
        // A null voucher is ignored. Otherwise the dialog is shown and the voucher row's count is
        // refreshed with an adapter notification.
        if (event.voucher != null) {
            NewVoucherDialogFragment.showNewVoucherDialog(event.voucher, this, null);
            updateVoucherDrawerInfo(true);
        }
    }

    public void onEvent(PushVoucherDeletedEvent event) {
        updateVoucherDrawerInfo(true);
    }

    private void newIntent(Intent intent) {
        // Voucher data in the extras is checked before the source flag picks a page, for every
        // source value.
        if (intent.getExtras()
                != null)
            VoucherUtils.checkIntentForVoucher(intent.getExtras());

        // Open the drawer item requested by the source flag of the launch extras
        if (intent.getExtras() == null || intent.getExtras().getString("s") == null)
            setCurrentItem(ADDRESS_ITEM, null);
        else if ("u".equals(intent.getExtras().getString("s")))
            setCurrentItem(ACCOUNT_ITEM, null);
        else if ("l".equals(intent.getExtras().getString("s")) || "r".equals(intent.getExtras()
                .getString("s"))) {
            // The address page stays underneath while the login or register screen opens with all
            // original extras plus a screen_tag. Source values not matched by any branch leave the
            // current page unchanged.
            setCurrentItem(ADDRESS_ITEM, null);
            Intent i = NavigationUtils.goToLoginOrRegister(this);
            i.putExtras(intent.getExtras());
            i.putExtra("screen_tag", "homescreen");
            startActivity(i);
        } else if ("e".equals(intent.getExtras().getString("s")))
            setCurrentItem(DEALS_ITEM, true, intent.getExtras());
        else if ("s".equals(intent.getExtras().getString("s")))
            setCurrentItem(RESTAURANTS_ITEM, true, intent.getExtras());
        else if ("k".equals(intent.getExtras().getString("s")) || "o".equals(intent.getExtras()
                .getString("s")))
            setCurrentItem(REORDER_ITEM, true, intent.getExtras());
        else if ("g".equals(intent.getExtras().getString("s"))) {
            // A group-order request falls back to the address page unless a configuration with API
            // settings exists and has group order enabled.
            CountryLocalData config = ConfigurationStore.getConfiguration();
            if (config == null || config.getApiConfiguration() == null || !config.getApiConfiguration().isGroupOrderEnabled())
                setCurrentItem(ADDRESS_ITEM, null);
            else
                setCurrentItem(GROUP_ORDER_ITEM, true, intent.getExtras());
        }
    }

    public void changesOnLoginLogout() {
        if (mDrawerItemsList != null) {
            // This runs after updateCountryDrawerItems has set rows visible, so it overrides that
            // for Reorder. The row shows only for a logged-in user with a selected area.
            if (ConfigurationStore.isUserLoggedIn() && ConfigurationStore.getConfiguration() != null && ConfigurationStore.getConfiguration().getSelectedArea() != null)
                mDrawerItemsList.get(REORDER_ITEM).visible = true;
            else
                mDrawerItemsList.get(REORDER_ITEM).visible = false;
            if (mDrawerAdapter != null)
                mDrawerAdapter.notifyDataSetChanged();
        }
        // An AccountFragment on screen is told to refresh so its content matches the new login
        // state.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.contentFrame);
        if (fragment instanceof AccountFragment)
            ((AccountFragment) fragment).updateCurrentFragment();
    }

    private void initDrawer() {
        initDrawerItems();
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        mDrawerList = (ListView) findViewById(R.id.leftDrawer);
        mDrawerAdapter = new SlidingMenuAdapter(mDrawerItemsList);
        mDrawerList.setAdapter(mDrawerAdapter);
        mDrawerList.setOnItemClickListener(this);
        // Passing 0 for both description strings means no open or close announcement text is
        // supplied.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, 0, 0) {
            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
                // Dragging or settling counts as open, so the title switches as soon as a drag
                // starts. At idle the real visibility decides. Example: the user drags partway and
                // lets go, the state goes through settling (true) and then idle with the list
                // hidden (false), and onDrawerClosed restores the page title.
                mIsGeneralDrawerOpened = (DrawerLayout.STATE_DRAGGING == newState || DrawerLayout.STATE_SETTLING == newState) || (DrawerLayout.STATE_IDLE == newState && mDrawerLayout.isDrawerVisible(mDrawerList));
                if (mIsGeneralDrawerOpened)
                    HomeActivity.this.onDrawerOpened(getString(R.string.NEXTGEN_APP_NAME));
                else
                    HomeActivity.this.onDrawerClosed();
            }
        };
        // The shadow is drawn for the drawer at the END edge.
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.END);
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    private void onDrawerClosed() {
        // The title and subtitle come only from a HomePageFragment, and other fragments get an
        // empty title. The background comes from any ActionBarFragment. The superclass method is
        // called directly so the drawer-open gate in this class's override is skipped.
        supportInvalidateOptionsMenu();
        Fragment fr = getCurrentFragment();
        String title = "";
        String subTitle = null;
        ActionBarBackground background = null;
        if (fr instanceof HomePageFragment) {
            title = ((HomePageFragment) fr).getTitle(getApplicationContext());
            subTitle = ((HomePageFragment) fr).getSubtitle(getApplicationContext());
        }
        if (fr instanceof ActionBarFragment)
            background = ((ActionBarFragment) fr).getActionBarBkg();
        super.updateActionBarTitle(title, subTitle, background);
    }

    private void onDrawerOpened(String title) {
        // The keyboard is hidden because a focused field on the page would otherwise keep it open
        // over the drawer.
        Utils.hideKeyboard(this, mDrawerLayout);
        supportInvalidateOptionsMenu();
        // While a drawer is open the bar uses the fixed action bar colours, not the page's own
        // background.
        super.updateActionBarTitle(title, null, new ActionBarBackground(-1, R.color.action_bar_bkg, R.color.action_bar_pressed));
    }

    private Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.contentFrame);
    }

    private void initFilterDrawer() {
        mFilterDrawer = (DrawerLayout) findViewById(R.id.drawerLayoutFilter);
        mFilterFrame = (FrameLayout) findViewById(R.id.filterDrawer);
        mFilterDrawerToggle = new ActionBarDrawerToggle(this, mFilterDrawer, 0, 0) {
            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
                // Uses the same open rule as the navigation drawer, applied to the filter frame.
                mIsSideDrawerOpened = (DrawerLayout.STATE_DRAGGING == newState || DrawerLayout.STATE_SETTLING == newState) || (DrawerLayout.STATE_IDLE == newState && mFilterDrawer.isDrawerVisible(mFilterFrame));
                if (mIsSideDrawerOpened) {
                    HomeActivity.this.onDrawerOpened((String) null);
                    // While the filter drawer is open its indicator replaces the navigation one,
                    // and the navigation drawer is locked closed, so the two cannot be open at
                    // once. Closing undoes all three steps in reverse.
                    mDrawerToggle.setDrawerIndicatorEnabled(false);
                    mFilterDrawerToggle.setDrawerIndicatorEnabled(true);
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    mFilterDrawerToggle.setDrawerIndicatorEnabled(false);
                    mDrawerToggle.setDrawerIndicatorEnabled(true);
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    HomeActivity.this.onDrawerClosed();
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // The screen is tracked each time the filter drawer finishes opening.
                TrackingMaster.trackScreen("Filter Cuisines Screen");
            }
        };
        // The filter indicator starts disabled so the navigation indicator is the one shown first.
        mFilterDrawerToggle.setDrawerIndicatorEnabled(false);
        mFilterDrawer.setDrawerListener(mFilterDrawerToggle);
    }

    private void initDrawerItems() {
        // Rows are inserted at their own constant, which works only in ascending order. MORE has
        // no fragment class and no image, so selecting it just closes the drawer. Only Address and
        // Restaurants start visible, and the call at the end recomputes the rest.
        mDrawerItemsList = new ArrayList();

        ItemInfo info = new ItemInfo(R.string.NEXTGEN_ADDRESS, R.drawable.restaurants_image_selector, AddressSearchFragment.class, ADDRESS_ITEM, true);
        mDrawerItemsList.add(ADDRESS_ITEM, info);
        info = new ItemInfo(R.string.NEXTGEN_RESTAURANTS, R.drawable.restaurants_image_selector, RestaurantsListFragment.class, RESTAURANTS_ITEM, true);
        mDrawerItemsList.add(RESTAURANTS_ITEM, info);
        info = new ItemInfo(R.string.NEXTGEN_DEALS, R.drawable.deals_image_selector, DealsFragment.class, DEALS_ITEM, false);
        mDrawerItemsList.add(DEALS_ITEM, info);
        info = new ItemInfo(R.string.NEXTGEN_REORDER, R.drawable.reorder_image_selector, ReorderFragment.class, REORDER_ITEM, false);
        mDrawerItemsList.add(REORDER_ITEM, info);
        info = new ItemInfo(R.string.NEXTGEN_MORE, 0, null, MORE_ITEM, false);
        mDrawerItemsList.add(MORE_ITEM, info);
        info = new ItemInfo(R.string.NEXTGEN_ACCOUNT, R.drawable.account_image_selector, AccountFragment.class, ACCOUNT_ITEM, false);
        mDrawerItemsList.add(ACCOUNT_ITEM, info);
        info = new ItemInfo(R.string.NEXTGEN_SETTINGS, R.drawable.settings_image_selector, SettingsFragment.class, SETTINGS_ITEM, false);
        mDrawerItemsList.add(SETTINGS_ITEM, info);
        info = new ItemInfo(R.string.NEXTGEN_AVAILABLE_VOUCHERS_PARAM, R.drawable.deals_image_selector, VouchersAvailableFragment.class, VOUCHERS_ITEM, false);
        mDrawerItemsList.add(VOUCHERS_ITEM, info);
        info = new ItemInfo(R.string.NEXTGEN_JOIN_GROUP_ORDER_PARAM, R.drawable.group_order_image_selector, CreateGroupOrderPageDialog.class, GROUP_ORDER_ITEM, false);
        mDrawerItemsList.add(GROUP_ORDER_ITEM, info);
        info = new ItemInfo(R.string.NEXTGEN_HELP, R.drawable.help_image_selector, CMSFragment.class, HELP_ITEM, false);
        mDrawerItemsList.add(HELP_ITEM, info);
        // mDrawerAdapter does not exist yet at this point, so the null checks inside skip every
        // adapter notification.
        updateCountryDrawerItems();
    }

    private void updateCountryDrawerItems() {
        if (mDrawerItemsList != null) {
            CountryLocalData config = ConfigurationStore.getConfiguration();
            // With API settings, every row becomes visible except Group Order when it is disabled.
            // Without them, every row but Address is hidden. The helper calls that follow then
            // override the Reorder, Restaurants and Vouchers rows, so Vouchers ends up visible
            // either way.
            if (config != null && config.getApiConfiguration() != null) {
                ApiConfiguration apiConfig = config.getApiConfiguration();
                for (ItemInfo info : mDrawerItemsList) {
                    if (info.position == GROUP_ORDER_ITEM && !apiConfig.isGroupOrderEnabled())
                        info.visible = false;
                    else
                        info.visible = true;
                }
            } else {
                for (ItemInfo info : mDrawerItemsList) {
                    if (info.position != ADDRESS_ITEM)
                        info.visible = false;
                }
            }
            changesOnLoginLogout();
            updateRestaurantTabVisibility(false);
            updateVoucherDrawerInfo(false);
            // The helpers run with notification off, so the adapter is notified once here.
            if (mDrawerAdapter != null)
                mDrawerAdapter.notifyDataSetChanged();
        }
    }

    private void updateVoucherDrawerInfo(boolean notifyAdapter) {
        if (mDrawerItemsList != null) {
            ItemInfo info = mDrawerItemsList.get(VOUCHERS_ITEM);
            // The count of stored codes becomes the row's name argument. For example, three codes
            // give nameParams {"3"}, and a null array gives "0". The row is made visible whatever
            // the count.
            String[] vouchers = VoucherSharedPrefsData.getVoucherCodes(null);
            info.visible = true;
            String params = "" + (vouchers == null ? 0 : vouchers.length);
            info.nameParams = new String[]{params};
            if (notifyAdapter && mDrawerAdapter != null)
                mDrawerAdapter.notifyDataSetChanged();
        }
    }

    private void updateRestaurantTabVisibility(boolean notifyAdapter) {
        if (mDrawerItemsList != null) {
            ItemInfo resInfo = mDrawerItemsList.get(RESTAURANTS_ITEM);
            // Restaurants shows only once a configuration with a selected area exists.
            resInfo.visible = ConfigurationStore.getConfiguration() != null && ConfigurationStore.getConfiguration().getSelectedArea() != null;
            if (notifyAdapter && mDrawerAdapter != null)
                mDrawerAdapter.notifyDataSetChanged();
        }
    }

    public void setCurrentItem(int itemPosition, Bundle args) {
        setCurrentItem(itemPosition, false, args);
    }

    public void setCurrentItem(int itemPosition, boolean forceReload, Bundle args) {
        // The fixed item constant is mapped to its ItemInfo through the adapter, rather than by
        // visible row index. A hidden item gives none: with no content at all, the address screen
        // is shown first.
        ItemInfo item = mDrawerAdapter.getItemWithRealPosition(itemPosition);
        // The address item is substituted only when contentFrame is empty. If a page is already
        // shown and the item is unavailable, item stays null and the call below only closes the
        // drawer.
        if (item == null && getCurrentFragment() == null)
            item = mDrawerAdapter.getItemWithRealPosition(ADDRESS_ITEM);
        setCurrentItem(item, forceReload, args);
    }

    private void showJoinGroupPicker(Bundle bundle) {
        if (mDrawerItemsList != null) {
            Fragment fragment = getCurrentFragment();
            // Address is the default highlight. The loop finds the row whose fragment class
            // matches the page behind the dialog, so the list keeps that page checked and not the
            // Group Order row. When no page is shown, the address page is loaded first.
            ItemInfo selectedItem = mDrawerItemsList.get(ADDRESS_ITEM);
            if (fragment != null) {
                for (ItemInfo info : mDrawerItemsList) {
                    if (fragment.getClass().equals(info.fragmentClass)) {
                        selectedItem = info;
                        break;
                    }
                }
            } else
                setCurrentItem(ADDRESS_ITEM, null);
            if (mDrawerList != null) {
                mDrawerList.setItemChecked(mDrawerAdapter.getItemPosition(selectedItem), true);
            }
        }
        String text = null;
        // The "go" extra, when present, is passed to the dialog as its text.
        if (bundle != null)
            text = bundle.getString("go");
        CreateGroupOrderPageDialog dialog = CreateGroupOrderPageDialog.getInstance(4, text);
        showDialogFragment(dialog, null);
    }

    private void showVoucherPicker() {
        if (mDrawerItemsList != null) {
            Fragment fragment = getCurrentFragment();
            // Works like showJoinGroupPicker, except that an empty content frame is left empty and
            // Address is just highlighted.
            ItemInfo selectedItem = mDrawerItemsList.get(ADDRESS_ITEM);
            if (fragment != null) {
                for (ItemInfo info : mDrawerItemsList) {
                    if (fragment.getClass().equals(info.fragmentClass)) {
                        selectedItem = info;
                        break;
                    }
                }
            }
            if (mDrawerList != null) {
                mDrawerList.setItemChecked(mDrawerAdapter.getItemPosition(selectedItem), true);
            }
        }
        // Current clipboard text is passed to the voucher dialog.
        VouchersAvailableFragment dialog = VouchersAvailableFragment.getInstance(VoucherUtils.getTextInClipboard(), false);
        showDialogFragment(dialog, null);
    }

    public void setCurrentItem(ItemInfo item, boolean forceReload, Bundle args) {
        // A null item, or one without a fragment class such as MORE, skips everything and only
        // closes the drawer.
        if (item != null && item.fragmentClass != null) {
            if (item.position == VOUCHERS_ITEM)
                showVoucherPicker();
            else if (item.position == GROUP_ORDER_ITEM)
                showJoinGroupPicker(args);
            else {
                // Choosing the current item again does nothing unless forceReload is set, but the
                // row is still re-checked below.
                if (forceReload ||
                        (item.position != mCurrentItem)) {
                    boolean makeTransaction = false;
                    // A page shown earlier is looked up by its tag and may still be in the manager
                    // in a detached state.
                    Fragment fr = getSupportFragmentManager().findFragmentByTag(String.valueOf(item.position));
                    Fragment oldFragment = null;
                    Fragment currentFragment = getCurrentFragment();
                    // forceReload discards the tagged instance and builds a new one, so the new
                    // arguments are set on a fragment that has not been added yet.
                    if (forceReload) {
                        oldFragment = fr;
                        fr = null;
                        makeTransaction = true;
                    } else if (currentFragment == null || currentFragment != fr)
                        makeTransaction = true;
                    if (makeTransaction) {
                        SafeTransaction trans = new SafeTransaction();
                        // A new fragment is added under its item tag with the arguments. A reused
                        // one gets the new arguments through onArgumentsChanged instead.
                        if (fr == null) {
                            fr = FoodpandaFragment.instantiate(this, item.fragmentClass.getName());
                            trans.add(R.id.contentFrame, fr, String.valueOf(item.position));
                            if (args != null) {
                                fr.setArguments(args);
                            }
                        } else if (fr instanceof HomePageFragment)
                            ((HomePageFragment) fr).onArgumentsChanged(args);
                        // The outgoing page is detached rather than removed, so it stays findable
                        // by tag. Example: going Address, then Restaurants, then Address again
                        // re-attaches the fragment tagged "0" instead of creating one.
                        if (currentFragment != null)
                            trans.detach(currentFragment);
                        if (oldFragment != null)
                            trans.remove(oldFragment);
                        trans.attach(fr);
                        trans.commit();
                    }
                }
                // The adapter turns the item into its visible row index for the checked highlight.
                int position = mDrawerAdapter.getItemPosition(item);
                mCurrentItem = item.position;
                mDrawerList.setItemChecked(position, true);
            }
        }
        // The navigation drawer is closed on every path, including the dialogs and the no-op
        // cases.
        mDrawerLayout.closeDrawer(mDrawerList);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the filter drawer, then the navigation drawer, then lets the page
        // handle it. After that, Restaurants goes to Address, and any other page except Address
        // goes to Restaurants if that row is available, else Address. Address, or an empty frame,
        // falls through to the default back behaviour.
        if (mFilterDrawer != null && mIsSideDrawerOpened)
            mFilterDrawer.closeDrawer(mFilterFrame);
        else if (mDrawerLayout != null && mIsGeneralDrawerOpened) {
            mDrawerLayout.closeDrawer(mDrawerList);
        } else {
            Fragment fr = getCurrentFragment();
            boolean actionHandled = false;
            if (fr instanceof HomePageFragment)
                actionHandled = ((HomePageFragment) fr).handleBackLocally();
            if (!actionHandled) {
                supportInvalidateOptionsMenu();
                if (fr != null && !(fr instanceof AddressSearchFragment)) {
                    if (fr instanceof RestaurantsListFragment)
                        setCurrentItem(mDrawerAdapter.getItemWithRealPosition(ADDRESS_ITEM), false, null);
                    else {
                        ItemInfo item = mDrawerAdapter.getItemWithRealPosition(RESTAURANTS_ITEM);
                        if (item != null)
                            setCurrentItem(item, false, null);
                        else
                            setCurrentItem(ADDRESS_ITEM, null);
                    }
                } else
                    super.onBackPressed();
            }
        }
    }

    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after restoration makes both toggle indicators match the drawers' actual state.
        mDrawerToggle.syncState();
        mFilterDrawerToggle.syncState();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
        mFilterDrawerToggle.onConfigurationChanged(newConfig);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        // While the filter drawer is open the navigation toggle is not consulted, and the home
        // button closes the filter drawer. Otherwise the toggle handles the click first and
        // anything it does not handle goes to the superclass.
        if (mIsSideDrawerOpened || !mDrawerToggle.onOptionsItemSelected(item)) {
            if (mIsSideDrawerOpened && item.getItemId() == android.R.id.home)
                mFilterDrawer.closeDrawer(mFilterFrame);
            else
                retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // position is the visible row index, and the adapter maps it back to the ItemInfo.
        setCurrentItem(mDrawerAdapter.getItem(position), false, null);
    }

    public void onEvent(CountryConfigChangedEvent event) {
        // Row visibility is refreshed on every configuration event. The purge below runs only when
        // the stored country code differs from the remembered one.
        updateCountryDrawerItems();

        if (!TextUtils.equals(mCurrentCountry, SharedPreferencesData.getCountryCode())) {
            mCurrentCountry = SharedPreferencesData.getCountryCode();
            SafeTransaction trans = new SafeTransaction();
            // Every tagged page except Address is removed, so later visits build fresh fragments
            // for the new country.
            for (ItemInfo item : mDrawerItemsList) {
                Fragment fr = getSupportFragmentManager().findFragmentByTag(String.valueOf(item.position));
                if (item.position != ADDRESS_ITEM && fr != null)
                    trans.remove(fr);
            }
            trans.commit();

            // The update dialog check runs only after a country switch, using that configuration's
            // force-update values.
            UpdateDialog.showUpdateDialogIfNeeded(ConfigurationStore.getForceUpdateValues(), this);
        }
    }

    public void toggleFilterState() {
        // Because the flag is also true while settling, a call during the open animation closes
        // the drawer.
        if (isFilterDrawerOpened())
            mFilterDrawer.closeDrawer(mFilterFrame);
        else
            mFilterDrawer.openDrawer(mFilterFrame);
    }

    private boolean isDrawerOpened() {
        // True when either drawer is open or moving, and it gates action bar title updates.
        return mIsGeneralDrawerOpened || mIsSideDrawerOpened;
    }

    @Override
    public boolean isNavigationDrawerOpened() {
        return mIsGeneralDrawerOpened;
    }

    @Override
    public boolean isFilterDrawerOpened() {
        return mIsSideDrawerOpened;
    }

    @Override
    public void setFilterDrawerEnabled(boolean enabled) {
        // Locking it closed stops the filter drawer from being swiped open.
        int mode = enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
        mFilterDrawer.setDrawerLockMode(mode);
    }

    public void onEvent(LanguageChangedEvent event) {
        // The adapter is redrawn so row names reload in the new language. The filter drawer gets a
        // new instance created after the locale change.
        Utils.setLocaleLanguage(event.newLanguage, this);
        if (mDrawerAdapter != null)
            mDrawerAdapter.notifyDataSetChanged();
        FilterVendorsFragment newFilter = FilterVendorsFragment.getInstance();
        new SafeTransaction().replace(R.id.filterDrawer, newFilter, null).commit();
    }

    public void onEvent(ThankYouScreenClose event) {
        // The rating dialog is shown only when the helper reports that it is due.
        if (RateAppUtils.showDialogIfNeeded(this))
            RateAppUtils.showDialog(this);
    }

    @Override
    public void showRestaurantsList() {
        // The Restaurants row is made visible and the adapter notified before the lookup below, so
        // that the row can be found. The selected area goes in under key "a", and with no
        // configuration the arguments stay null.
        updateRestaurantTabVisibility(true);
        Bundle args = null;
        if (ConfigurationStore.getConfiguration() != null) {
            args = new Bundle();
            args.putParcelable("a", ConfigurationStore.getConfiguration().getSelectedArea());
        }
        setCurrentItem(mDrawerAdapter.getItemWithRealPosition(RESTAURANTS_ITEM), false, args);
    }

    public void showHomePage() {
        setCurrentItem(mDrawerAdapter.getItemWithRealPosition(ADDRESS_ITEM), false, null);
    }

    @Override
    public void updateActionBarTitle(String title, String subTitle, ActionBarBackground actionBarBackground) {
        // Page title updates are dropped while either drawer is open, so they cannot overwrite the
        // drawer title. onDrawerClosed sets the page title again afterwards.
        if (!isDrawerOpened())
            super.updateActionBarTitle(title, subTitle, actionBarBackground);
    }

    /**
     * One navigation row. position holds the item constant, not the visible row index. visible is
     * rewritten by the update methods, and nameParams holds the arguments for the row name, such
     * as the voucher count.
     */
    public class ItemInfo {
        public int nameResource;
        public int imageResource;
        public int position;
        public Class<? extends Fragment> fragmentClass;
        public boolean visible;
        public Object[] nameParams;


        /**
         * With no trailing arguments, nameParams is an empty array, not null.
         */
        public ItemInfo(int nameResource, int imageResource, Class<? extends Fragment> fragmentClass, int position, boolean visible, Object... nameParams) {
            super();
            this.nameResource = nameResource;
            this.imageResource = imageResource;
            this.fragmentClass = fragmentClass;
            this.position = position;
            this.visible = visible;
            this.nameParams = nameParams;
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The current item is saved so a recreated activity restores mCurrentItem instead of
        // routing the intent again.
        outState.putInt(INITIAL_PAGE, mCurrentItem);
        super.onSaveInstanceState(outState);
    }
}
