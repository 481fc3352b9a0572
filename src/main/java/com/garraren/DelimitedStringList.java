/*
 * Splits a string on one delimiter character into a Vector of pieces, then reads pieces back as
 * strings or as numbers that fall back to zero.
 */
package com.garraren;

import java.util.Vector;

public class DelimitedStringList extends Vector {

    public DelimitedStringList() {
    }

    public DelimitedStringList(String s, char c) {
        StringBuffer stringBuffer = new StringBuffer(50);
        for (int i = 0; i < s.length(); i++) {
            char tmpChar;
            if ((tmpChar = s.charAt(i)) != c) {
                stringBuffer.append(tmpChar);
            } else {
                addElement(stringBuffer.toString().trim());
                stringBuffer = new StringBuffer(50);
            }
        }
        // The last piece is added untrimmed: "a; b" split on ';' gives "a" and " b", and an empty
        // input gives one empty piece.
        addElement(stringBuffer.toString());
    }

    public String getStringAt(int i) {
        return (String) elementAt(i);
    }

    public int getIntAt(int i) {
        // Unparsable text, such as " 5" with its space, and an out-of-range index both return 0
        // instead of throwing.
        try {
            return Integer.parseInt(getStringAt(i));
        } catch (Exception ex) {
            return 0;
        }
    }

    public long getLongAt(int i) {
        try {
            return Long.parseLong(getStringAt(i));
        } catch (Exception e) {
            return 0;
        }
    }
}
