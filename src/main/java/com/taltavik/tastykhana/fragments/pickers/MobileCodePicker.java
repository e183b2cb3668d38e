/*
 * Builds a cancelable dialog listing the mobile codes in the static MobileCodeUtils.sCodeList,
 * with no item preselected. Tapping an entry hands it to the callback and closes the dialog.
 */
package com.taltavik.tastykhana.fragments.pickers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.taltavik.tastykhana.adapters.MobileCodeAdapter;
import com.taltavik.tastykhana.callbacks.MobileCodeCallback;
import com.taltavik.tastykhana.utils.MobileCodeUtils;

public class MobileCodePicker {

    public static Dialog getDialog(Context context, final MobileCodeCallback callback){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);


        // With a null or empty list no items are added, so the dialog offers no choices and can
        // only be cancelled.
        if (MobileCodeUtils.sCodeList != null && !MobileCodeUtils.sCodeList.isEmpty()){
            MobileCodeAdapter adapter = new MobileCodeAdapter(MobileCodeUtils.sCodeList);

            builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which is the tapped row index, used directly on the same static list the
                    // adapter was built from.
                    callback.onCodeSelected(MobileCodeUtils.sCodeList.get(which));
                    dialog.dismiss();
                }
            });
        }

        builder.setCancelable(true);

        return builder.create();
    }
}
