/*
 * Detects a card scheme from the leading characters of a card number. Each scheme key maps to a
 * list of prefixes in an insertion-ordered map, and getCreditCardType returns the key of the first
 * prefix that matches, checking schemes in that order. Because JCB's list contains the bare prefix
 * "3", the order settles overlaps: 34/37 resolve to American Express, 300–305 and 36 to Diners
 * Club, 38 to Carte Blanche, and any other number starting with 3 to JCB.
 */
package com.taltavik.tastykhana.utils.payment;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Utilities for credit card types
 */
public class CardUtils {

    /**
     * These are the values getCreditCardType returns, and also the keys of ACCEPTED_CARDS.
     */
    public static final String CREDIT_CARD_AMERICAN_EXPRESS = "ae";
    public static final String CREDIT_CARD_DINERS_CLUB = "dc";
    public static final String CREDIT_CARD_CARTE_BLANCHE = "cb";
    public static final String CREDIT_CARD_MASTER_CARD = "mastercard";
    public static final String CREDIT_CARD_EN_ROUTE = "er";
    public static final String CREDIT_CARD_JCB = "jcb";
    public static final String CREDIT_CARD_DISCOVER = "disc";
    public static final String CREDIT_CARD_VISA = "visa";

    private static final String[] AMERICAN_EXPRESS_START = new String[]{
            "34", "37"
    };

    private static final String[] DINERS_CLUB_START = new String[]{
            "300", "301", "302", "303", "304", "305", "36"
    };

    private static final String[] CARTE_BLANCHE_START = new String[]{
            "38"
    };

    private static final String[] DISCOVER_START = new String[]{
            "6011"
    };

    private static final String[] EN_ROUTE_START = new String[]{
            "2014", "2149"
    };

    private static final String[] JCB_START = new String[]{
            "3"
    };

    private static final String[] MASTER_CARD_START = new String[]{
            "51", "52", "53", "54", "55"
    };

    private static final String[] VISA_START = new String[]{
            "4"
    };

    private static final String[] JCB_2_START = new String[]{
            "2131", "1800"
    };

    /**
     * The iteration order of this map is the matching priority that getCreditCardType uses.
     */
    private static final LinkedHashMap<String, String[]> ACCEPTED_CARDS;

    static {
        ACCEPTED_CARDS = new LinkedHashMap<>();
        ACCEPTED_CARDS.put(CREDIT_CARD_AMERICAN_EXPRESS, AMERICAN_EXPRESS_START);
        ACCEPTED_CARDS.put(CREDIT_CARD_DINERS_CLUB, DINERS_CLUB_START);
        ACCEPTED_CARDS.put(CREDIT_CARD_CARTE_BLANCHE, CARTE_BLANCHE_START);
        ACCEPTED_CARDS.put(CREDIT_CARD_MASTER_CARD, MASTER_CARD_START);
        ACCEPTED_CARDS.put(CREDIT_CARD_EN_ROUTE, EN_ROUTE_START);
        // JCB_START is added to these below; re-putting a key in a LinkedHashMap keeps its
        // original slot, so JCB is checked after en route and before Discover.
        ACCEPTED_CARDS.put(CREDIT_CARD_JCB, JCB_2_START);
        ACCEPTED_CARDS.put(CREDIT_CARD_DISCOVER, DISCOVER_START);
        // Replaces JCB's value with 2131, 1800 and 3, so "3528..." maps to JCB once the earlier
        // schemes' prefixes have failed.
        ACCEPTED_CARDS.put(CREDIT_CARD_JCB, new String[]{JCB_2_START[0], JCB_2_START[1], JCB_START[0]});
        ACCEPTED_CARDS.put(CREDIT_CARD_VISA, VISA_START);
    }

    public static String getCreditCardType(String number) {
        // A null value or one shorter than four characters returns null without matching, so "345"
        // is rejected even though it starts with 34. The raw string is compared as given, so a
        // leading space prevents any match.
        if (number != null && number.length() >= 4) {
            for (Map.Entry<String, String[]> entry : ACCEPTED_CARDS.entrySet()) {
                for (String code : entry.getValue()) {
                    if (number.startsWith(code)) {
                        return entry.getKey();
                    }
                }
            }
        }
        return null;
    }
}
