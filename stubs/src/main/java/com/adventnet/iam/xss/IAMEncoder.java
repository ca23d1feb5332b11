// Stand-in for the outside "adventnet" IAM XSS encoder (not available from any registry):
// HTML-encodes text so it can be shown in a page or attribute.
package com.adventnet.iam.xss;

public class IAMEncoder {

    /** Encodes & < > " ' / as character references; null stays null. */
    public static String encodeHTML(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#x27;"); break;
                case '/': sb.append("&#x2f;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
