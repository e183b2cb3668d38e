/*
 * Turns one comma-separated table of country-to-code pairs into a sorted list for pickers, and
 * also answers single code lookups. The list is built once when the class loads, so a later change
 * of locale does not rename or reorder it. The lookup scans the raw table on each call and never
 * uses the list. Several countries share a code, such as CA and US with 1 or RU and KZ with 7, so
 * a code alone does not identify a country.
 */
package com.taltavik.tastykhana.utils;

import com.taltavik.tastykhana.data.models.MobileCountryCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * International dialling codes per country (ISO 3166 code), for the phone fields and the mobile
 * code picker.
 */
public class MobileCodeUtils {

    /**
     * "ISO:code" pairs; codes are digits without the leading "+".
     */
    private static final String CODES = "AD:376,AE:971,AF:93,AG:1268,AI:1264,AL:355,AM:374,AO:244,AR:54,"
            + "AS:1684,AT:43,AU:61,AW:297,AZ:994,BA:387,BB:1246,BD:880,BE:32,BF:226,BG:359,BH:973,BI:257,"
            + "BJ:229,BM:1441,BN:673,BO:591,BR:55,BS:1242,BT:975,BW:267,BY:375,BZ:501,CA:1,CD:243,CF:236,"
            + "CG:242,CH:41,CI:225,CK:682,CL:56,CM:237,CN:86,CO:57,CR:506,CU:53,CV:238,CY:357,CZ:420,DE:49,"
            + "DJ:253,DK:45,DM:1767,DO:1809,DZ:213,EC:593,EE:372,EG:20,ER:291,ES:34,ET:251,FI:358,FJ:679,"
            + "FM:691,FO:298,FR:33,GA:241,GB:44,GD:1473,GE:995,GF:594,GH:233,GI:350,GL:299,GM:220,GN:224,"
            + "GP:590,GQ:240,GR:30,GT:502,GU:1671,GW:245,GY:592,HK:852,HN:504,HR:385,HT:509,HU:36,ID:62,"
            + "IE:353,IL:972,IN:91,IQ:964,IR:98,IS:354,IT:39,JM:1876,JO:962,JP:81,KE:254,KG:996,KH:855,"
            + "KI:686,KM:269,KN:1869,KP:850,KR:82,KW:965,KY:1345,KZ:7,LA:856,LB:961,LC:1758,LI:423,LK:94,"
            + "LR:231,LS:266,LT:370,LU:352,LV:371,LY:218,MA:212,MC:377,MD:373,ME:382,MG:261,MH:692,MK:389,"
            + "ML:223,MM:95,MN:976,MO:853,MQ:596,MR:222,MS:1664,MT:356,MU:230,MV:960,MW:265,MX:52,MY:60,"
            + "MZ:258,NA:264,NC:687,NE:227,NG:234,NI:505,NL:31,NO:47,NP:977,NR:674,NZ:64,OM:968,PA:507,"
            + "PE:51,PF:689,PG:675,PH:63,PK:92,PL:48,PR:1787,PS:970,PT:351,PW:680,PY:595,QA:974,RE:262,"
            + "RO:40,RS:381,RU:7,RW:250,SA:966,SB:677,SC:248,SD:249,SE:46,SG:65,SI:386,SK:421,SL:232,"
            + "SM:378,SN:221,SO:252,SR:597,SS:211,ST:239,SV:503,SY:963,SZ:268,TC:1649,TD:235,TG:228,TH:66,"
            + "TJ:992,TL:670,TM:993,TN:216,TO:676,TR:90,TT:1868,TV:688,TW:886,TZ:255,UA:380,UG:256,US:1,"
            + "UY:598,UZ:998,VA:39,VC:1784,VE:58,VG:1284,VI:1340,VN:84,VU:678,WS:685,YE:967,YT:262,ZA:27,"
            + "ZM:260,ZW:263";

    /**
     * Every country with its code, sorted by the country's name in the device language.
     */
    public static List<MobileCountryCode> sCodeList = buildCodeList();

    /**
     * Every entry must have the form ISO:code with exactly one colon, because parts[0] and
     * parts[1] are read unchecked.
     */
    private static List<MobileCountryCode> buildCodeList() {
        List<MobileCountryCode> list = new ArrayList<>();
        for (String entry : CODES.split(",")) {
            String[] parts = entry.split(":");
            // A Locale with an empty language and the ISO code as its country gives the country's
            // name in the default locale, so DE shows as Germany on an English device.
            list.add(new MobileCountryCode(parts[0], new Locale("", parts[0]).getDisplayCountry(), parts[1]));
        }
        // Sorted by display name, ignoring case, so the order follows the visible names and not
        // the ISO codes.
        Collections.sort(list, new Comparator<MobileCountryCode>() {
            @Override
            public int compare(MobileCountryCode lhs, MobileCountryCode rhs) {
                return lhs.getCountryName().compareToIgnoreCase(rhs.getCountryName());
            }
        });
        return list;
    }

    /**
     * Dialling code of the country, e.g. "de" gives "49"; an empty string when the country is
     * unknown or null.
     */
    public static String getMobileCodeForCountry(String countryCode) {
        if (countryCode != null) {
            // Locale.US keeps the upper-casing stable under locales with unusual case rules.
            // Trace: "gb" becomes the prefix "GB:", which matches the entry "GB:44", and the text
            // after the 3-character prefix gives "44".
            String prefix = countryCode.toUpperCase(Locale.US) + ":";
            for (String entry : CODES.split(",")) {
                if (entry.startsWith(prefix)) {
                    return entry.substring(prefix.length());
                }
            }
        }
        // An unknown country such as "xx" and a null code both fall through to here.
        return "";
    }
}
