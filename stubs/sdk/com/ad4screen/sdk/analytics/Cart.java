/* Stand-in for the Ad4Screen (A4S) SDK (push and ad attribution): keeps what it is told; nothing is sent anywhere. */
package com.ad4screen.sdk.analytics;

public class Cart {
    public final String id;
    public final Item item;

    public Cart(String id, Item item) {
        this.id = id;
        this.item = item;
    }
}
