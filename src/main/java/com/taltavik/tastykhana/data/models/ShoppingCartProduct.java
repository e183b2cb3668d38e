/*
 * An empty Serializable type with a fixed serialVersionUID, so Gson builds a bare instance for
 * each list entry.
 */
package com.taltavik.tastykhana.data.models;

import java.io.Serializable;

/**
 * Element type of ShoppingCartResponse's "order_products" list; no product field is read.
 */
public class ShoppingCartProduct implements Serializable {

    private static final long serialVersionUID = 1L;
}
