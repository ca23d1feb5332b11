// Stand-in for the PlatformAI library's PII masking (no registry serves it): a reversible tokenizer
// for e-mail addresses, international phone numbers and IPv4 addresses. Tokens and values are kept
// in one process-wide table, so any later text carrying a token can be unmasked.
package com.zoho.platformai.pii;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PIIMaskingHandler {

    private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(?:\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");
    private static final Pattern PHONE = Pattern.compile("\\+\\d{1,3}[ -]?\\d(?:[ -]?\\d){6,13}");
    private static final Pattern IPV4 = Pattern.compile("\\b(?:(?:25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(?:25[0-5]|2[0-4]\\d|1?\\d?\\d)\\b");
    private static final Pattern TOKEN = Pattern.compile("\\[(EMAIL|PHONE|IP)_\\d+\\]");

    private static final Map<String, String> VALUE_TO_TOKEN = new ConcurrentHashMap<>();
    private static final Map<String, String> TOKEN_TO_VALUE = new ConcurrentHashMap<>();

    private PIIMaskingHandler() {
    }

    public static String maskPII(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        String masked = replace(text, EMAIL, "EMAIL");
        masked = replace(masked, PHONE, "PHONE");
        return replace(masked, IPV4, "IP");
    }

    public static String unmaskPII(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        Matcher matcher = TOKEN.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (matcher.find()) {
            String value = TOKEN_TO_VALUE.get(matcher.group());
            matcher.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    private static String replace(String text, Pattern pattern, String kind) {
        Matcher matcher = pattern.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (matcher.find()) {
            matcher.appendReplacement(sb, Matcher.quoteReplacement(tokenFor(kind, matcher.group())));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    private static synchronized String tokenFor(String kind, String value) {
        return VALUE_TO_TOKEN.computeIfAbsent(kind + ":" + value, key -> {
            String token = "[" + kind + "_" + (TOKEN_TO_VALUE.size() + 1) + "]";
            TOKEN_TO_VALUE.put(token, value);
            return token;
        });
    }
}
