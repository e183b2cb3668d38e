/*
 * Single-method callback that receives the MobileCountryCode that was selected.
 */
package com.taltavik.tastykhana.callbacks;

import com.taltavik.tastykhana.data.models.MobileCountryCode;

public interface MobileCodeCallback {
	
	public void onCodeSelected(MobileCountryCode code);

}
