/*
 * Payload-free event type; its empty constructor sets nothing.
 */
package com.taltavik.tastykhana.callbacks.basket;

public class AccountDataUpdated {

	public AccountDataUpdated(){

	}
}
