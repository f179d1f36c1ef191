/*
 * Validates an 11-character key over an alphabet that decodeValue builds, like the seed, from
 * index tables. checkKey maps the key to base-n digits with a running offset, where n is the
 * alphabet length. It then splits the digits into a 7-digit prefix, 3 main digits and a final
 * check digit. A key passes when the check digit matches, the main value is nonzero, and the CRC32
 * of seed times main, re-encoded as key characters, equals the prefix value.
 */
package jp.telronor.lopnur.komado2.mirror;

import android.util.Pair;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;

public class KeyChecker {
    private static final int NUM_COLS = 11;
    private String chars;
    private int numCols;
    private BigInteger seed;

    /////////////////////////////////////////////////////
    // 符号化
    private static final int ENCODE_MODE = 17;
    private static final String book = "";

    // 暗号化された値
    private static final int[] indexes = new int[]{};

    // 暗号化された値
    private static final int[] seedIndexes = new int[]{};
    /////////////////////////////////////////////////////

    private static Pair<String, Integer> decodeValue(int[] indexes, int offsetValue) {
        // Each output character comes from a running offset mod 72 that the previous index and the
        // output length feed. The final offset is returned so Create can chain the seed decode
        // after the alphabet decode.
        int offset = offsetValue;
        StringBuffer code = new StringBuffer();
        for (int index : indexes) {
            int code2 = (index + offset) % 72;
            // Java's remainder keeps the sign of a negative sum, so it is moved back into 0..71.
            if (code2 < 0) {
                code2 += 72;
            }
            code.append(book.charAt(code2));
            offset += 72;
            offset = (offset - index + code.length()) % 72;
        }
        return Pair.create(code.toString(), offset);
    }

    private KeyChecker(BigInteger seed, String code, int numCols) {
        this.seed = seed;
        chars = code;
        this.numCols = numCols;
    }

    public static KeyChecker Create() {
        Pair<String, Integer> s1 = decodeValue(indexes, ENCODE_MODE);
        String code = s1.first;
        Pair<String, Integer> s2 = decodeValue(seedIndexes, s1.second);
        // With the seed withheld the checker gets no characters and so refuses every key.
        BigInteger seed = s2.first.isEmpty() ? BigInteger.ZERO : new BigInteger(s2.first, 10);
        return new KeyChecker(seed, code, NUM_COLS);
    }

    public boolean checkKey(String key) {
        // a key must have exactly numCols characters
        if (key.length() != numCols) {
            return false;
        }
        String keyUpper = key.toUpperCase();

        // Invalid character check
        for (char c : keyUpper.toCharArray()) {
            if (chars.indexOf(c) < 0) {
                return false;
            }
        }

        List<Integer> cols = strToCols(keyUpper);
        // Of the 11 digits, 0 to 6 are the prefix, 7 to 9 the main value and 10 the check digit.
        List<Integer> prefix = cols.subList(0, 7);
        List<Integer> main = cols.subList(7, cols.size() - 1);
        int checkDigit = cols.get(cols.size() - 1);
        BigInteger value = colsToValue(main);
        BigInteger prefixValue = colsToValue(prefix);

        // The check digit covers every digit but itself.
        if (calcCheckDigit(cols.subList(0, cols.size() - 1)) != checkDigit) {
            return false;
        }
        if (BigInteger.ZERO.equals(value)) {
            return false;
        }

        BigInteger prod = seed.multiply(value);
        // The product is written back through colsToStr, so its digits become characters the same
        // way a key's are.
        String check = colsToStr(valueToCols(prod));

        CRC32 crc32 = new CRC32();
        try {
            crc32.update(check.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return false;
        }
        // CRC32.getValue is unsigned, in 0 to 2^32 - 1, and the prefix value must equal it
        // exactly.
        if (crc32.getValue() != prefixValue.longValue()) {
            return false;
        }

        return true;
    }

    private List<Integer> strToCols(String keyUpper) {
        int offset = 0;
        List<Integer> cols = new ArrayList<Integer>();
        for (char c : keyUpper.toCharArray()) {
            // Undoes the running offset. The offset depends on every earlier digit and on the
            // count so far, so the same character maps to different digits at different positions;
            // colsToStr applies the same recurrence forward and is the inverse.
            int col = (chars.indexOf(c) - offset) % chars.length();
            if (col < 0) {
                col += chars.length();
            }
            cols.add(col);
            offset = (offset + chars.length() - col + cols.size()) % chars.length();
        }
        return cols;
    }

    private String colsToStr(List<Integer> cols) {
        int shift = 0;
        StringBuffer keyBuff = new StringBuffer();
        for (int col : cols) {
            int keyChar = (col + shift) % chars.length();
            if (keyChar < 0) {
                keyChar += chars.length();
            }
            keyBuff.append(chars.charAt(keyChar));
            shift = (shift + chars.length() - col + keyBuff.length()) % chars.length();
        }
        return keyBuff.toString();
    }

    private BigInteger colsToValue(List<Integer> cols) {
        BigInteger val = BigInteger.ZERO;
        for (int col : cols) {
            // Most significant digit first: digits [1, 2] give 1 * n + 2.
            val = val.multiply(BigInteger.valueOf(chars.length())).add(BigInteger.valueOf(col));
        }
        return val;
    }

    private List<Integer> valueToCols(BigInteger cap) {
        List<Integer> cs = new ArrayList<Integer>();
        int rem;
        BigInteger[] r;
        // Zero produces an empty list, for which colsToStr returns an empty string.
        while (!BigInteger.ZERO.equals(cap)) {
            r = cap.divideAndRemainder(BigInteger.valueOf(chars.length()));
            cap = r[0];
            rem = r[1].intValue();
            cs.add(rem);
        }
        // Remainders come out least significant first; reversing matches the order colsToValue
        // reads.
        Collections.reverse(cs);
        return cs;
    }

    private int calcCheckDigit(List<Integer> cols) {
        int i = 1;
        int sum = 0;
        for (int col : cols) {
            // Digits at even 1-based positions are doubled, as in the Luhn scheme.
            col *= (i++ % 2 == 0 ? 2 : 1);
            // A doubled digit above n folds to quotient plus remainder; with a 36-character
            // alphabet, 20 doubles to 40 and folds to 1 + 4 = 5. A value of exactly n is not
            // folded.
            if (col > chars.length()) {
                col = col / chars.length() + col % chars.length();
            }
            sum += col;
        }

        // Picks the digit that brings the sum to a multiple of n; a remainder of 0 would give n,
        // which is mapped to 0.
        int check = (chars.length() - sum % chars.length());
        if (check == chars.length()) {
            check = 0;
        }
        return check;
    }
}
