/*
 * Event carrying one PushVoucher in a final public field, set once by the constructor, which
 * accepts null.
 */
package com.taltavik.tastykhana.callbacks;

import com.taltavik.tastykhana.data.models.PushVoucher;

public class NewPushVoucherEvent {

    public final PushVoucher voucher;

public NewPushVoucherEvent(PushVoucher voucher){
    this.voucher = voucher;
}

}
