package com.nordedex.util;

/**
 * Phone and CPF helpers.
 */
public class Util {

    public static String removeMaskFromPhone(String phone) {
        return phone.replaceAll("\\D", "");
    }

    /**
     * The phone as (00) 00000-0000, or null when it hasn't the 11 digits of that mask.
     */
    public static String applyMaskPhoneInString(String phone) {
        String digits = removeMaskFromPhone(phone);
        if (digits.length() != 11) {
            return null;
        }
        return TextFormattingUtils.applyMask(digits, "(00) 00000-0000");
    }

    /**
     * Checks the two check digits of an 11-digit CPF; a CPF of one repeated digit is invalid.
     */
    public static boolean isCPFValid(String cpf) {
        if (cpf == null || !cpf.matches("\\d{11}") || cpf.matches("(\\d)\\1{10}")) {
            return false;
        }
        return checkDigit(cpf, 9) == cpf.charAt(9) - '0' && checkDigit(cpf, 10) == cpf.charAt(10) - '0';
    }

    /**
     * The check digit over the first length digits, weighted length + 1 down to 2.
     */
    private static int checkDigit(String cpf, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += (cpf.charAt(i) - '0') * (length + 1 - i);
        }
        int rest = (sum * 10) % 11;
        return rest == 10 ? 0 : rest;
    }
}
