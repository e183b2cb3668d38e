/* Stand-in for the Ad4Screen (A4S) SDK (push and ad attribution): keeps what it is told; nothing is sent anywhere. */
package com.ad4screen.sdk.analytics;

public class Purchase {
    public final String id;
    public final String currency;
    public final double total;
    public final Item[] items;

    public Purchase(String id, String currency, double total, Item[] items) {
        this.id = id;
        this.currency = currency;
        this.total = total;
        this.items = items;
    }
}
