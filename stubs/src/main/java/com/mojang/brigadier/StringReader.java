// Stand-in for brigadier's com.mojang.brigadier.StringReader: a cursor over command input that argument types read from.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public String getString() { return string; }

    public int getCursor() { return cursor; }

    public void setCursor(int cursor) { this.cursor = cursor; }

    public boolean canRead() { return cursor < string.length(); }

    public char peek() { return string.charAt(cursor); }

    public void skip() { cursor++; }

    public String getRemaining() { return string.substring(cursor); }

    /** Reads the letters, digits and {@code _ - . +} from the cursor on. */
    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && (Character.isLetterOrDigit(peek()) && peek() < 128 || "_-.+".indexOf(peek()) >= 0)) skip();
        return string.substring(start, cursor);
    }

    public int readInt() throws CommandSyntaxException {
        int start = cursor;
        // This takes the whole unquoted word, so "12ab" fails as an invalid integer here, whereas
        // brigadier reads only digits, '.' and '-', returns 12 and leaves the cursor at 'a'.
        String s = readUnquotedString();
        if (s.isEmpty()) throw error("Expected integer", start);
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw error("Invalid integer '" + s + "'", start);
        }
    }

    /** A syntax error at {@code at}, moving the cursor there. */
    public CommandSyntaxException error(String message, int at) {
        cursor = at;
        return new CommandSyntaxException(null, () -> message, string, at);
    }
}
