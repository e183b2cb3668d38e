/*
 * Checks CardUtils.getCreditCardType, which is expected to map a card number's leading digits to
 * one of CardUtils' brand constants, or to null.
 */
package com.taltavik.tastykhana.utils.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CardUtilsTest {
    @Test
    public void detectsBrandByPrefix() {
        assertEquals(CardUtils.CREDIT_CARD_VISA, CardUtils.getCreditCardType("4111111111111111"));
        assertEquals(CardUtils.CREDIT_CARD_MASTER_CARD, CardUtils.getCreditCardType("5500000000000004"));
        assertEquals(CardUtils.CREDIT_CARD_DISCOVER, CardUtils.getCreditCardType("6011000000000004"));
        // The tests expect both 15-digit numbers, starting 2131 and 1800, to be typed as JCB.
        assertEquals(CardUtils.CREDIT_CARD_JCB, CardUtils.getCreditCardType("213100000000000"));
        assertEquals(CardUtils.CREDIT_CARD_JCB, CardUtils.getCreditCardType("180000000000000"));
    }

    @Test
    public void specificThreePrefixesWinOverTheJcbCatchAll() {
        assertEquals(CardUtils.CREDIT_CARD_AMERICAN_EXPRESS, CardUtils.getCreditCardType("378282246310005"));
        assertEquals(CardUtils.CREDIT_CARD_DINERS_CLUB, CardUtils.getCreditCardType("30569309025904"));
        assertEquals(CardUtils.CREDIT_CARD_CARTE_BLANCHE, CardUtils.getCreditCardType("38520000023237"));
        assertEquals(CardUtils.CREDIT_CARD_JCB, CardUtils.getCreditCardType("3530111333300000"));
    }

    @Test
    public void shortOrUnknownNumbersHaveNoType() {
        // "411" starts like the Visa number above but is expected to give null, so a bare prefix
        // is not enough. A null number must also give null rather than throw.
        assertNull(CardUtils.getCreditCardType("411"));
        assertNull(CardUtils.getCreditCardType(null));
        assertNull(CardUtils.getCreditCardType("9999000000000000"));
    }
}
