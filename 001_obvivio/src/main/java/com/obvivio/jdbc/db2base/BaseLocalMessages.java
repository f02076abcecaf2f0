/*
 * Holds one number-to-text table; getString looks a number up in this table, then in the shared
 * BASE table, and only when both miss asks UtilException for a localized reason.
 */
package com.obvivio.jdbc.db2base;

import java.util.HashMap;

import com.obvivio.db2util.UtilException;
import com.obvivio.db2util.UtilMessageFormat;

/**
 * One table of message texts, each "%1", "%2", ... standing for an argument. BASE holds the texts
 * the base layer and the Oracle part raise; a part's own table adds its numbers.
 */
public class BaseLocalMessages {

    private static String footprint = "$Revision:   1.0  $";

    /**
     * Built once when the class loads; a part's table that uses the same number shadows the BASE
     * text for calls made through that table.
     */
    public static final BaseLocalMessages BASE = new BaseLocalMessages(new Object[] {
        6001, "%1",
        6024, "A parameter value could not be read.",
        6078, "The operation was cancelled.",
        6091, "The operation is not supported.",
        6161, "The bulk load was cancelled: the server did not answer in time.",
        6167, "The bulk load could not be started. %1",
        6173, "The row limit was reached; rows remain unread.",
        6175, "The bulk load stopped: the number of errors passed the error tolerance.",
        7001, "The connection could not be closed.",
        7008, "A BFILE is read-only.",
        7049, "No output value at this index.",
    });

    private final HashMap<Integer, String> texts = new HashMap<Integer, String>();

    /**
     * The array must alternate Integer numbers and String texts and have an even length; a
     * repeated number keeps its last text.
     */
    public BaseLocalMessages(Object[] numbersAndTexts) {
        for (int i = 0; i < numbersAndTexts.length; i += 2)
            texts.put((Integer) numbersAndTexts[i], (String) numbersAndTexts[i + 1]);
    }

    public String getText(int number) {
        return texts.get(number);
    }

    public String getString(int number, String[] args) {
        String text = getText(number);
        if (text == null)
            text = BASE.getText(number);
        // A text found in either table goes through fill with args; args is passed on unchanged,
        // even when null.
        return text == null ? UtilException.getLocalizedReason(number, args) : UtilMessageFormat.fill(text, args);
    }
}
