package com.obvivio.jdbc.db2base;

import com.obvivio.db2util.UtilMessageFormat;

/**
 * The driver's message texts by number: the part's own (its local messages) first, then the
 * base layer's. A number without a text gives a generic one naming the number and arguments.
 */
public class BaseMessages {

    private static String footprint = "$Revision:   1.0  $";

    private final BaseLocalMessages implLocalMessages;

    public BaseMessages(BaseLocalMessages implLocalMessages) {
        this.implLocalMessages = implLocalMessages;
    }

    public BaseLocalMessages getImplLocalMessages() {
        return implLocalMessages;
    }

    public String getString(int number, String[] args) {
        String text = implLocalMessages == null ? null : implLocalMessages.getText(number);
        if (text == null)
            text = BaseLocalMessages.BASE.getText(number);
        if (text == null) {
            StringBuilder sb = new StringBuilder("Error " + number);
            if (args != null)
                for (int i = 0; i < args.length; i++)
                    sb.append(i == 0 ? ": " : ", ").append(args[i]);
            return sb.toString();
        }
        return UtilMessageFormat.fill(text, args);
    }
}
