/*
 * Reports app activity to the Adjust SDK. Each public method builds a HashMap of string
 * parameters, seeded with device and country data from DeviceUtils.getTrackingInfo, and sends it
 * with Adjust.trackEvent, or with trackRevenue for sales, under a token resolved by
 * AdjustKeys.getAdjustEvent. Cart, vendor and voucher details come from the ShoppingCart
 * singleton, while city, area and language come from ConfigurationStore through private helpers
 * that write into the same map. Several screen events are sent twice, the second time with
 * transaction and session counters added by addTransactions. The static sDuration carries a value
 * from launchEvent to trackHomeScreen, and checkSession keeps the session count that
 * addTransactions reports.
 */
package com.taltavik.tastykhana.analytics;

import com.adjust.sdk.Adjust;
import com.taltavik.tastykhana.data.models.CountryLocalData;
import com.taltavik.tastykhana.data.models.PaymentType;
import com.taltavik.tastykhana.data.models.checkout.LocalShoppingCartProduct;
import com.taltavik.tastykhana.data.models.checkout.ShoppingCart;
import com.taltavik.tastykhana.data.models.checkout.VendorCartProductResult;
import com.taltavik.tastykhana.data.models.checkout.VendorCartResult;
import com.taltavik.tastykhana.data.models.checkout.Voucher;
import com.taltavik.tastykhana.data.models.vendors.Cuisine;
import com.taltavik.tastykhana.data.models.vendors.Deal;
import com.taltavik.tastykhana.data.models.vendors.Menu;
import com.taltavik.tastykhana.data.models.vendors.MenuCategory;
import com.taltavik.tastykhana.data.models.vendors.Product;
import com.taltavik.tastykhana.data.models.vendors.Vendor;
import com.taltavik.tastykhana.data.prefs.SharedPreferencesData;
import com.taltavik.tastykhana.utils.ConfigurationStore;
import com.taltavik.tastykhana.utils.DeviceUtils;
import com.taltavik.tastykhana.utils.Utils;

import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used only through its static members; being abstract it cannot be instantiated directly.
 */
public abstract class AdjustTrackingManager {

	/**
	 * Launch duration from the latest launchEvent call that got past its trackEvent, reported
	 * later as duration on the home-screen event; it stays 0 until then.
	 */
	public static long sDuration = 0;

	/**
	 * Matches the event name case-insensitively against four names, and any other name sends
	 * nothing. Exceptions, including those from the preference or device lookups, are caught and
	 * dropped, so the caller never sees a failure.
	 */
	public static void sendEvent(String event) {
		try {
			String country = SharedPreferencesData.getCountryCode();
			HashMap<String, String> param = DeviceUtils.getTrackingInfo(new HashMap<String,String>(),country);
			
			if("Login".equalsIgnoreCase(event)){
				Adjust.trackEvent(AdjustKeys.getAdjustEvent("ful916"),param);
			}else if("Signup".equalsIgnoreCase(event)){
				Adjust.trackEvent(AdjustKeys.getAdjustEvent("qiyssm"),param);
			}else if("Customer".equalsIgnoreCase(event)){
				Adjust.trackEvent(AdjustKeys.getAdjustEvent("81scby"),param);
			}else if("Logout".equalsIgnoreCase(event)){
				Adjust.trackEvent(AdjustKeys.getAdjustEvent("9cu1w6"),param);
			}
		} catch (Exception e) {
			
		}
	
	}
	
	/**
	 * Currency and price are put into the map returned by getTrackingInfo after that call, so that
	 * call cannot overwrite them. Any event name other than AddToCart is sent under the second
	 * token.
	 */
	public static void cartEvent(String event,double price,int productVariationId,int vendorId){
		try {
			HashMap<String, String> param = new HashMap<>();
			String country = SharedPreferencesData.getCountryCode();
			String currency = getCurrencyCode(country);
			param.put("dish_id", productVariationId+"");
			param.put("vendor_id",vendorId+"");
			
			param = DeviceUtils.getTrackingInfo(param, country);
			param.put("currency", currency);
			// Java's double-to-text conversion is used, so 5.0 becomes "5.0" and 1e7 becomes
			// "1.0E7".
			param.put("price", price+"");
			
			if("AddToCart".equalsIgnoreCase(event)){
				Adjust.trackEvent(AdjustKeys.getAdjustEvent("glz9sk"),param);
			}else{
				Adjust.trackEvent(AdjustKeys.getAdjustEvent("b2unvt"),param);
			}
			
			
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * sDuration is updated only after trackEvent returns, so an exception earlier in the block
	 * leaves the previous value for trackHomeScreen.
	 */
	public static void launchEvent(long duration){
		try {
			String country = SharedPreferencesData.getCountryCode();
			HashMap<String, String> param = DeviceUtils.getTrackingInfo(new HashMap<String,String>(),country);
			param.put("duration", duration+"");
			Adjust.trackEvent(AdjustKeys.getAdjustEvent("uaqies"),param);
			sDuration = duration;
		} catch (Exception e) {
			
		}
		
	}
	/**
	 * Nothing is sent when cart is null. Each present cart detail adds its own key, and the order
	 * code goes out as transaction_id.
	 */
	public static void saleEvent(double price,String orderCode,ShoppingCart cart,double originalValue,boolean isGuest){
		try {
			String country = SharedPreferencesData.getCountryCode();
			HashMap<String, String> param = DeviceUtils.getTrackingInfo(new HashMap<String,String>(),country);
			param.put("transaction_id", orderCode);
			String sun = "";

			if(cart != null){
				if(cart.getCurrentVendor() != null){
					param.put("vendor_id",cart.getCurrentVendor().getId()+"");
				}
				if(cart.getShoppingCartProducts() != null){
					JSONArray dishIds = new JSONArray();
					int count = 0;
					for(LocalShoppingCartProduct product:cart.getShoppingCartProducts()){
						dishIds.put(""+product.getProductVariation().getId());
						
						// Builds JSON-style array text by hand: the first id opens the bracket,
						// the last one closes it, and the others add a comma. For ids 4, 8 and 15
						// the text is ["4","8","15"], while an empty product list leaves the empty
						// string.
						if(count == 0){
							sun = sun + "[\""+product.getProductVariation().getId()+"\"";
						}else if(count == cart.getShoppingCartProducts().size() - 1){
							sun = sun +",\""+product.getProductVariation().getId()+"\"]";
						}else{
							sun = sun +",\""+product.getProductVariation().getId()+"\"";
						}
						
						// A one-item list only takes the first branch above, so without this step
						// ["4" would never get its closing bracket.
						if(count == 0 && count == cart.getShoppingCartProducts().size() - 1){
							sun+="]";
						}
						count++;
					}
					
					param.put("dish_ids", dishIds+"");
				}
				// guest_sale is written as "1" or "0", unlike the "true"/"false" text that
				// trackSale writes for new_customer.
				param.put("guest_sale", isGuest?"1":"0");
				if(cart.getSelectedPayment() != null){
					param.put("payment", cart.getSelectedPayment().getTypeCode());
				}
				if(cart.getVoucher() != null){
					param.put("voucher", putVoucher(cart.getVoucher())+"");
				}
				param.put("dish_ids", sun+"");
				
				// The revenue passed is the price times 100, so 12.5 becomes 1250.0.
				Adjust.trackRevenue(price*100, AdjustKeys.getAdjustEvent("5w21er"), param);
				
			}
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * ShoppingCart.getInstance runs before the try block, so an exception there reaches the
	 * caller. The voucher parameter is a JSON object holding only the entered code, such as
	 * {"code":"ABC"}.
	 */
	public static void voucherCheckout(String voucherCode){
		ShoppingCart cart = ShoppingCart.getInstance();
		try {
			String country = SharedPreferencesData.getCountryCode();
			HashMap<String, String> param = DeviceUtils.getTrackingInfo(new HashMap<String,String>(),country);
			if(cart != null){
				if(cart.getCurrentVendor() != null){
					param.put("vendor_id",cart.getCurrentVendor().getId()+"");
				}
			}
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("code", voucherCode);
			param.put("voucher", jsonObj+"");
			Adjust.trackEvent(AdjustKeys.getAdjustEvent("vivx7t"),param);
		} catch (Exception e) {
			
		}
		
	}
	/**
	 * Unlike voucherCheckout, the voucher details come from the cart's applied Voucher through
	 * putVoucher, so the event carries its id, code, type and value.
	 */
	public static void voucherAccepted(){
		ShoppingCart cart = ShoppingCart.getInstance();
		try {
			String country = SharedPreferencesData.getCountryCode();
			HashMap<String, String> param = DeviceUtils.getTrackingInfo(new HashMap<String,String>(),country);
			if(cart != null){
				if(cart.getCurrentVendor() != null){
					param.put("vendor_id",cart.getCurrentVendor().getId()+"");
				}
				if(cart.getVoucher() != null){
					param.put("voucher", putVoucher(cart.getVoucher())+"");
				}
			}
			
			Adjust.trackEvent(AdjustKeys.getAdjustEvent("rxszfa"),param);
		} catch (Exception e) {
			
		}
		
	}

	/**
	 * The rejection JSON is added only when a cart exists, and vendor_id additionally needs a
	 * current vendor.
	 */
	public static void voucherRejected(String rejection){
		ShoppingCart cart = ShoppingCart.getInstance();
		try {
			String country = SharedPreferencesData.getCountryCode();
			HashMap<String, String> param = DeviceUtils.getTrackingInfo(new HashMap<String,String>(),country);
			if(cart != null){
				if(cart.getCurrentVendor() != null){
					param.put("vendor_id",cart.getCurrentVendor().getId()+"");
				}
					JSONObject jsonObj = new JSONObject();
					jsonObj.put("rejection", rejection);
					param.put("voucher", jsonObj+"");
				
			}
			
			Adjust.trackEvent(AdjustKeys.getAdjustEvent("d15vua"),param);
		} catch (Exception e) {
			
		}
	}
	/**
	 * Any exception while filling fields is swallowed, so the caller gets whatever fields were set
	 * before it; a null voucher yields an empty object. The id is stored as text, while the other
	 * values keep the types their getters return.
	 */
	public static JSONObject putVoucher(Voucher voucher){
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("id", voucher.getId()+"");
			jsonObj.put("code", voucher.getCode());
			jsonObj.put("type", voucher.getType());
			jsonObj.put("value", voucher.getValue());
		} catch (Exception e) {
			
		}
		
		return jsonObj;
	}
	
	/**
	 * The timestamp moves only when a new session starts, so the 30 minutes count from a session's
	 * start, not from the last call. After a session starts at minute 0, a call at minute 20
	 * changes nothing and a call at minute 40 counts a second session.
	 */
	public static void checkSession(){
		//Session check: a new session starts after 30 minutes
				
		if(System.currentTimeMillis() - ConfigurationStore.getSessionTimestamp() > 1800000L){
			//New session
			ConfigurationStore.setSessionTimestamp(System.currentTimeMillis());
			int sessions = ConfigurationStore.getAmountOfSessions();
			sessions++;
			ConfigurationStore.setAmountOfSessions(sessions);
		}
	}
	
	/**
	 * Prefers the currency ISO symbol from the loaded API configuration. Only when that is absent
	 * is the country code turned into a Locale and looked up with java.util.Currency. A country
	 * code that Currency does not know makes getInstance throw IllegalArgumentException, and the
	 * method then returns null, which callers put into their maps as is.
	 */
	public static String getCurrencyCode(String country){

		String currencyCode = null;
		try {

			if(ConfigurationStore.getConfiguration() != null && ConfigurationStore.getConfiguration().getApiConfiguration() != null ){
				currencyCode = ConfigurationStore.getConfiguration().getApiConfiguration().getCurrencyIsoSymbol();
			}
			
			if(currencyCode == null){
				Locale locale = new Locale("", country);
				Currency currency = Currency.getInstance(locale);
				currencyCode = currency.getCurrencyCode();
			}
			
		}catch(IllegalArgumentException e){
			currencyCode = null;
		}
		
		return currencyCode;
	}
	
	/**
	 * Reads sDuration, so it reports 0 until launchEvent has run in this process. The second event
	 * gets a copy with the counters added, which leaves the map already passed to the first event
	 * unchanged.
	 */
	public static void trackHomeScreen(){
		String country = SharedPreferencesData.getCountryCode();
		HashMap<String, String> param = DeviceUtils.getTrackingInfo(new HashMap<String,String>(),country);
		param.put("duration", sDuration+"");
		addAddressTrackinParams(param);
		Adjust.trackEvent(AdjustKeys.getAdjustEvent("jfntnl"),param);
		param = addTransactions(param,true);
		Adjust.trackEvent(AdjustKeys.getAdjustEvent("apybik"),param);
	}
	
	/**
	 * Like the other track methods it has no try block, so any exception from the lookups reaches
	 * the caller.
	 */
	public static void trackSearchQuery(String searchQuery){
		String country = SharedPreferencesData.getCountryCode();
		HashMap<String, String> param = DeviceUtils.getTrackingInfo(new HashMap<String,String>(),country);
		param.put("search_query", searchQuery);
		addAddressTrackinParams(param);
		Adjust.trackEvent(AdjustKeys.getAdjustEvent("a0zl43"),param);
	}

	/**
	 * restaurant_ids uses the same hand-built bracket text as saleEvent, while restaurant_names is
	 * the List's toString and so depends on each Vendor's toString. amountRestaurants is reported
	 * as given and is not checked against vendors.size().
	 */
	public static void trackViewListing(List<Vendor> vendors,int amountRestaurants){
		String country = SharedPreferencesData.getCountryCode();
		HashMap<String, String> param = DeviceUtils.getTrackingInfo(new HashMap<String,String>(),country);
		
		String sun = "";
		int count = 0;
		for(Vendor vendor:vendors){
			if(count == 0){
				sun += "[\""+vendor.getId()+"\"";
			}else if(count == vendors.size() - 1){
				sun +=",\""+vendor.getId()+"\"]";
			}else{
				sun +=",\""+vendor.getId()+"\"";
			}
			
			if(count == 0 && count == vendors.size() - 1){
				sun+="]";
			}
			count++;
		}
		
		
		param.put("restaurant_ids", sun+"");
		param.put("restaurant_names", vendors+"");
		param.put("amount_restaurants", amountRestaurants+"");
		addAddressTrackinParams(param);
		
		Adjust.trackEvent(AdjustKeys.getAdjustEvent("ijaep7"),param);
		param = addTransactions(param,true);
		Adjust.trackEvent(AdjustKeys.getAdjustEvent("3apvi4"),param);
		
	}
	
	/**
	 * With no cart or current vendor, all vendor details are skipped and the event still goes out
	 * with device and address data only.
	 */
	public static void trackRestaurantView(){
		String country = SharedPreferencesData.getCountryCode();
		HashMap<String, String> param = DeviceUtils.getTrackingInfo(new HashMap<String,String>(),country);

		ShoppingCart cart = ShoppingCart.getInstance();
		if(cart != null && cart.getCurrentVendor() != null){
			Vendor vendor = cart.getCurrentVendor();
			addVendorData(param, vendor);
			param.put("avg_restaurant_rating", vendor.getRating()+"");
			param.put("restaurant_reviews", vendor.getRatingCount()+"");
			// When the payment list is non-null, this toString value is replaced further down by
			// the bracketed type codes; when it is null, the text "null" remains.
			param.put("payment_method", vendor.getPaymentTypes()+"");
					
			if(vendor.getMenus() != null && vendor.getMenus().size() > 0){
				// Only the first menu is read, and from it at most three categories, so the names
				// and ids describe the same three entries.
				Menu menu = vendor.getMenus().get(0);
				if(menu!=null&&menu.getMenuCategories() != null){
					
					List<MenuCategory> categories = getSublist(menu.getMenuCategories(), 3);
					param.put("menu_category_names", categories+"");
					int count = 0;
					String sun = "";
					for(MenuCategory cuisine:categories){
						
						if(count == 0){
							sun = sun + "[\""+cuisine.getId()+"\"";
						}else if(count == categories.size() - 1){
							sun = sun +",\""+cuisine.getId()+"\"]";
						}else{
							sun = sun +",\""+cuisine.getId()+"\"";
						}
						
						if(count == 0 && count == categories.size() - 1){
							sun+="]";
						}
						count++;
					}
					param.put("menu_category_ids", sun+"");
				}
			
			}
			if(vendor.getCuisines() != null){
				// Cuisines are capped at three like the menu categories, and cuisine_names is the
				// sublist's toString.
				List<Cuisine> categories = getSublist(vendor.getCuisines(),3);
				param.put("cuisine_names", categories+"");
				int count = 0;
				String sun = "";
				for(Cuisine cuisine:categories){
					
					if(count == 0){
						sun = sun + "[\""+cuisine.getId()+"\"";
					}else if(count == categories.size() - 1){
						sun = sun +",\""+cuisine.getId()+"\"]";
					}else{
						sun = sun +",\""+cuisine.getId()+"\"";
					}
					
					if(count == 0 && count == categories.size() - 1){
						sun+="]";
					}
					count++;
				}
				param.put("cuisine_ids", sun+"");
			}
			if(vendor.getPaymentTypes() != null){
				ArrayList<PaymentType> payments = vendor.getPaymentTypes();
				int count = 0;
				String sun = "";
				for(PaymentType payment:payments){
					
					if(count == 0){
						sun = sun + "[\""+payment.getTypeCode()+"\"";
					}else if(count == payments.size() - 1){
						sun = sun +",\""+payment.getTypeCode()+"\"]";
					}else{
						sun = sun +",\""+payment.getTypeCode()+"\"";
					}
					
					if(count == 0 && count == payments.size() - 1){
						sun+="]";
					}
					count++;
				}
				param.put("payment_method", sun+"");
			}
			
		}
		addAddressTrackinParams(param);
		Adjust.trackEvent(AdjustKeys.getAdjustEvent("lkyc0t"),param);
		
		param = addTransactions(param,true);
		Adjust.trackEvent(AdjustKeys.getAdjustEvent("v1rauy"),param);
	}

	public static void trackDishView(Product product){
		String country = SharedPreferencesData.getCountryCode();
		HashMap<String, String> param = DeviceUtils.getTrackingInfo(new HashMap<String,String>(),country);

		// A null product leaves out dish_id and dish_name, and currency may be null when
		// getCurrencyCode finds none.
		if(product != null){
			param.put("dish_id", product.getId()+"");
			param.put("dish_name", product.getTitle());
		}
		
		ShoppingCart cart = ShoppingCart.getInstance();
		
		if(cart != null && cart.getCurrentVendor() != null){
			Vendor vendor = cart.getCurrentVendor();
			addVendorData(param, vendor);
		}
		param.put("currency", getCurrencyCode(SharedPreferencesData.getCountryCode()));
		addAddressTrackinParams(param);
		
		Adjust.trackEvent(AdjustKeys.getAdjustEvent("1430ae"),param);
		
		param = addTransactions(param,true);
		Adjust.trackEvent(AdjustKeys.getAdjustEvent("ymdvs0"),param);
	}
	
	public static void trackDealView(Deal deal){
		String country = SharedPreferencesData.getCountryCode();
		HashMap<String, String> param = DeviceUtils.getTrackingInfo(new HashMap<String,String>(),country);

		// Deal fields go in only for a non-null deal, and the condition type and condition object
		// are reported under the destination keys; address data is added either way.
		if(deal != null){
			param.put("deal_id", deal.getId()+"");
			param.put("deal_description",deal.getDescription());
			param.put("deal_destination",deal.getConditionType());
			param.put("destination_id", deal.getConditionObject()+"");
			param.put("discount_type",deal.getDiscountType());
			param.put("discount_amount", deal.getDiscountAmount()+"");
			param.put("min_order_value",deal.getMinOrderValue()+"");
			param.put("restaurant_id",deal.getVendorId()+"");	
			
		}
		addAddressTrackinParams(param);
		
		Adjust.trackEvent(AdjustKeys.getAdjustEvent("shs0tf"),param);
		
		param = addTransactions(param,true);
		Adjust.trackEvent(AdjustKeys.getAdjustEvent("u2i969"),param);
	}
	
	/**
	 * Cart and vendor data come from addProductsTracking, which writes nothing when the cart has
	 * no current vendor.
	 */
	public static void trackCart(){
		String country = SharedPreferencesData.getCountryCode();
		HashMap<String, String> param = DeviceUtils.getTrackingInfo(new HashMap<String,String>(),country);
		
		addProductsTracking(param);
		addAddressTrackinParams(param);
		
		Adjust.trackEvent(AdjustKeys.getAdjustEvent("pudm77"),param);
	}
	
	public static void trackAddToCart(double price,int productVariationId,int quantity){
		String country = SharedPreferencesData.getCountryCode();
		HashMap<String, String> param = DeviceUtils.getTrackingInfo(new HashMap<String,String>(),country);
		
		addAddressTrackinParams(param);
		
		ShoppingCart cart = ShoppingCart.getInstance();
		if(cart != null && cart.getCurrentVendor() != null){
			Vendor vendor = cart.getCurrentVendor();
			param.put("restaurant_name", vendor.getName()+"");
			param.put("restaurant_id", vendor.getId()+"");

		}
		
		param.put("dish_id", productVariationId+"");
		param.put("price", price+"");
		param.put("currency", getCurrencyCode(SharedPreferencesData.getCountryCode()));
		param.put("quantity", quantity+"");
		
		// Only one event is sent, so the counters are added in place with newObject false.
		param = addTransactions(param,false);
		
		Adjust.trackEvent(AdjustKeys.getAdjustEvent("rdii55"),param);
	}
	
	/**
	 * Send a sales event
	 * @param isFirstOrder
	 * @param totalValue
	 * @param orderCode
	 */
	public static void trackSale(boolean isFirstOrder,double totalValue,String orderCode){
		
		String country = SharedPreferencesData.getCountryCode();
		HashMap<String, String> param = DeviceUtils.getTrackingInfo(new HashMap<String,String>(),country);
		
		addProductsTracking(param);
		addAddressTrackinParams(param);
		
		// String concatenation writes the boolean as "true" or "false".
		param.put("new_customer", isFirstOrder+"");
		
		Adjust.trackEvent(AdjustKeys.getAdjustEvent("esuv7l"),param);

	}
	
	/**
	 * Sends one event per product line, each with a fresh map, and nothing at all unless the
	 * result has products and the cart has a current vendor. The currency here comes from
	 * Utils.getCurrencyCode, not from this class's getCurrencyCode.
	 */
	public static void trackSaleFb(VendorCartResult cartResult,String orderCode,double totalValue){
		if(cartResult != null){

			String currency = Utils.getCurrencyCode(SharedPreferencesData.getCountryCode());
			String country = SharedPreferencesData.getCountryCode();
			ShoppingCart cart = ShoppingCart.getInstance();
			
			if(cartResult.getProducts() != null && cart != null && cart.getCurrentVendor() != null){
				
				for(VendorCartProductResult product:cartResult.getProducts()){
						HashMap<String, String> param = DeviceUtils.getTrackingInfo(new HashMap<String,String>(),country);
					addAddressTrackinParams(param);
						param.put("restaurant_name", cart.getCurrentVendor().getName()+"");
					param.put("restaurant_id", cart.getCurrentVendor().getId()+"");
					param.put("dish_id", product.getProductVariationId()+"");
					// The unit price is derived from the line total, so a total of 9 for 3 items
					// reports a unit price of 3.
					param.put("price", (product.getTotalPrice()/product.getQuantity())+"");
					param.put("currency", currency);
					param.put("quantity", product.getQuantity()+"");
					param.put("transaction_id", orderCode);
					param.put("transaction_total",totalValue+"");
					// The map is new for each product, so the counters can be added in place
					// without touching an earlier event's map.
					param = addTransactions(param,false);
					
					Adjust.trackEvent(AdjustKeys.getAdjustEvent("eem1i9"),param);
				}
			
			}
			
			
		}
	}
	
	/**
	 * Name and id are always written, and chain name and id only when the vendor has a chain; a
	 * null vendor adds nothing.
	 */
	private static void addVendorData(Map<String,String> params,Vendor vendor){
		if(vendor != null){
			params.put("restaurant_name", vendor.getName()+"");
			params.put("restaurant_id", vendor.getId()+"");
			if(vendor.getChain() != null){
				params.put("chain_name", vendor.getChain().getName()+"");
				params.put("chain_id", vendor.getChain().getId()+"");
			}
			params.put("avg_restaurant_rating", vendor.getRating()+"");
			params.put("restaurant_reviews", vendor.getRatingCount()+"");

		}
	}
	
	/**
	 * Each cart line becomes a JSON object with dishId, price, currency and quantity. Lines
	 * without a product are skipped, and a line without a variation keeps only currency and
	 * quantity. A JSONException on one line drops just that line, and the whole list goes in as
	 * JSON text under products.
	 */
	private static void addProductsTracking(Map<String,String> param){
		ShoppingCart cart = ShoppingCart.getInstance();
		if(cart != null && cart.getCurrentVendor() != null){
			Vendor vendor = cart.getCurrentVendor();
			addVendorData(param, vendor);

			if(cart.getShoppingCartProducts() != null){
				JSONArray dishIds = new JSONArray();
				for(LocalShoppingCartProduct product:cart.getShoppingCartProducts()){
					if(product.getProduct() != null){
						
						JSONObject productJson = new JSONObject();
						try {
							if(product.getProductVariation() != null){
							productJson.put("dishId", product.getProductVariation().getId()+"");
								productJson.put("price", product.getProductVariation().getPrice()+"");
							}
							productJson.put("currency",getCurrencyCode(SharedPreferencesData.getCountryCode()));
							productJson.put("quantity", product.getQuantity()+"");
							
							dishIds.put(productJson);
						} catch (JSONException e) {
							
						}
					}
				}
				param.put("products", dishIds+"");
			}
		}
	}
	
	/**
	 * Fills city, area, zip code and language from the stored configuration, each only when
	 * present. Coordinates are added only if latitude or longitude is non-zero, so an area at 0,0
	 * is treated as having none.
	 */
	private static void addAddressTrackinParams(Map<String,String> param){
		CountryLocalData localData = ConfigurationStore.getConfiguration();
		if(localData != null){

			if(localData.getCity() != null){
				param.put("city", localData.getCity().getName());
				param.put("city_id", localData.getCity().getId()+"");
			}
			if(localData.getSelectedArea() != null){
				param.put("area_id", localData.getSelectedArea().getAreaId()+"");
				param.put("area_name", localData.getSelectedArea().getName());
				if(localData.getSelectedArea().getPostCode() != null){
					param.put("zip_code", localData.getSelectedArea().getPostCode());
				}
				if(localData.getSelectedArea().getLatitudeAsPrimitive() != 0 || localData.getSelectedArea().getLongitudeAsPrimitive() != 0 ){
				param.put("latitude", localData.getSelectedArea().getLatitude()+"");
				param.put("longitude", localData.getSelectedArea().getLongitude()+"");
				}
			}
			if(localData.getLanguage() != null){
				param.put("language", localData.getLanguage().getLanCode() + "");
			}
		}
	}
	/**
	 * With newObject true the map is copied first, so a map already handed to an earlier
	 * trackEvent call stays unchanged. With false it writes into the caller's map and returns it.
	 */
	private static HashMap<String,String> addTransactions(HashMap<String,String> param,boolean newObject){
		if(newObject){
			param = new HashMap<String, String>(param);
		}
		
		param.put("amount_transactions", ConfigurationStore.getAmountOfTransactions()+"");
		param.put("amount_sessions", ConfigurationStore.getAmountOfSessions()+"");
		
		return param;
	}


	
	/**
	 * Returns a subList view backed by the given list, not a copy. With max 3, five items give the
	 * first three, two items give both, and an empty list gives an empty list; a negative max
	 * makes subList throw.
	 */
	public static <T> List<T> getSublist(List<T> list,int max){ 
		return list.subList(0,list.size() > max ? max: list.size());
	}
	
}
