/*
 * Normalizes mobile numbers and checks them against a fixed set of accepted prefixes. formatNumber
 * turns a leading '+' into '00' and keeps only the digits, and checkSmsFormat then tests the
 * result against the pattern. main runs two sample numbers through that sequence.
 */
package se.brarafen.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsUtils {
    
    // Accepted prefixes are +467, 00467, 07, +45, 0045, +47 or 0047 followed 
    // by 4 or 9, and +358 or 00358 followed by 4 or 5.  Any number of digits, 
    // spaces and hyphens may follow the prefix.
    private static final String SMS_REG_EXPR = 
        "^(\\+467|00467|07|\\+45|0045|\\+47[49]|0047[49]|\\+358[45]|00358[45])[0-9 -]*$";
    private static final Pattern smsPattern = Pattern.compile(SMS_REG_EXPR);

    /**
     * The whole string must match the pattern from its first character. A null argument throws
     * NullPointerException from Pattern.matcher.
     */
    public static boolean checkSmsFormat(String smsNumber) {
        Matcher matcher = smsPattern.matcher(smsNumber);
        return matcher.matches();
    }

    /**
     * Example: '+46 70-123' becomes '0046 70-123' and then '004670123'. An empty string throws,
     * because the first character is always read.
     */
    public static String formatNumber(String mobileNumber) {
        String processedNumber = "";
        String allowedChars = "0123456789";
        // subSequence on a String returns a String, so the cast holds.
        String subChar = (String)mobileNumber.subSequence(0, 1);
        // Let the '+' sign be replaced with '00'.
        if (subChar.equals("+")) {
            mobileNumber = "00" + mobileNumber.subSequence(1, mobileNumber.length());
        }
        for (int i = 0; i < mobileNumber.length(); i++) {
            subChar = (String)mobileNumber.subSequence(i, i + 1);
            // Characters other than 0 to 9, including spaces, hyphens and letters, are dropped. A
            // formatted number therefore contains no spaces or hyphens, even though the pattern
            // allows them.
            if (allowedChars.contains(subChar)) {
                processedNumber = processedNumber + subChar;
            }
        }

        return processedNumber;
    }

    public static void main(String[] args) {
        // formatNumber strips the hyphen and the trailing non-digit character, giving '07012345',
        // which matches the '07' prefix.
        String smsNumber = "070-12345\u00e5";
        smsNumber = formatNumber(smsNumber);
        boolean matches = checkSmsFormat(smsNumber);
        System.out.println("smsNumber: '" + smsNumber + "', Match: " + matches);

        // This sample becomes '070123454' after formatting, which also matches the '07' prefix.
        smsNumber = "070-123454";
        smsNumber = formatNumber(smsNumber);
        matches = checkSmsFormat(smsNumber);
        System.out.println("smsNumber: '" + smsNumber + "', Match: " + matches);
    }
}
