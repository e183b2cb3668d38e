/*
 * Marker event with no payload; it does not say which voucher was removed.
 */
package com.taltavik.tastykhana.callbacks;

public class PushVoucherDeletedEvent {

public PushVoucherDeletedEvent(){}

}
