// Stand-in for the Paper server's API (see README): colour codes, written with the section sign.
package org.bukkit;

import java.util.regex.Pattern;

public final class ChatColor {
    private static final char SECTION = '\u00A7';
    private static final String CODES = "0123456789abcdefklmnorx";
    private static final Pattern COLOR = Pattern.compile("(?i)" + SECTION + "[" + CODES + "]");

    private ChatColor() {}

    /** Turns {@code alt} followed by a colour code into the section sign and that code. */
    public static String translateAlternateColorCodes(char alt, String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i + 1 < chars.length; i++) {
            char code = Character.toLowerCase(chars[i + 1]);
            if (chars[i] == alt && CODES.indexOf(code) >= 0) {
                chars[i] = SECTION;
                chars[i + 1] = code;
            }
        }
        return new String(chars);
    }

    public static String stripColor(String text) {
        return text == null ? null : COLOR.matcher(text).replaceAll("");
    }
}
