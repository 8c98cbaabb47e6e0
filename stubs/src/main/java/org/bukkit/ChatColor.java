// Stand-in for the game server API's chat colours: each is written as the section sign and its code.
package org.bukkit;

import java.util.regex.Pattern;

public enum ChatColor {
    AQUA('b'),
    GOLD('6'),
    GRAY('7'),
    GREEN('a'),
    RED('c'),
    WHITE('f'),
    YELLOW('e');

    public static final char COLOR_CHAR = '\u00A7';
    private static final Pattern CODE = Pattern.compile(COLOR_CHAR + "[0-9A-FK-ORa-fk-or]");

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    /**
     * Turns altColorChar followed by a colour or format code into the section sign and that code.
     */
    public static String translateAlternateColorCodes(char altColorChar, String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == altColorChar && "0123456789AaBbCcDdEeFfKkLlMmNnOoRr".indexOf(chars[i + 1]) >= 0) {
                chars[i] = COLOR_CHAR;
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }

    public static String stripColor(String text) {
        return text == null ? null : CODE.matcher(text).replaceAll("");
    }

    @Override
    public String toString() {
        return String.valueOf(COLOR_CHAR) + code;
    }
}
