/*
 * Scans the text left to right from pos, giving one token for each call of next. Each token
 * carries its value and its original text. Every branch advances pos by at least one character and
 * slices start..pos, so the tokens cover every character. KSqlTranslator relies on this when it
 * joins the original texts back. Quoted identifiers are the only tokens whose value differs from
 * the original: the value is the inner name, trimmed.
 */
package kd.bos.ksql.parser;

/**
 * Splits a KSQL statement into tokens: whitespace (left out when skipWhitespace), comments
 * (-- line and block), string literals ('it''s'), numbers, identifiers and keywords (bare or
 * quoted with [], `` or ""), the parameter marker and operators; EOF at the end, again on every
 * later call.
 */
public class Lexer {
    private final String sql;
    private final boolean skipWhitespace;
    /**
     * Index of the next unread character; it only grows, and is left at the length once the text
     * is used up.
     */
    private int pos;

    public Lexer(String sql, boolean skipWhitespace) {
        this.sql = sql;
        this.skipWhitespace = skipWhitespace;
    }

    public Token next() {
        while (true) {
            Token t = scan();
            if (!(skipWhitespace && t.type == Token.WHITESPACE)) {
                return t;
            }
        }
    }

    private Token scan() {
        int len = sql.length();
        if (pos >= len) {
            return new Token(Token.EOF, "", "");
        }
        int start = pos;
        char c = sql.charAt(pos);
        if (Character.isWhitespace(c)) {
            while (pos < len && Character.isWhitespace(sql.charAt(pos))) {
                pos++;
            }
            return token(Token.WHITESPACE, start);
        }
        // The line comment stops before the '\n', which the next call returns as whitespace.
        // Without a newline, the comment runs to the end of the text.
        if (c == '-' && pos + 1 < len && sql.charAt(pos + 1) == '-') {
            while (pos < len && sql.charAt(pos) != '\n') {
                pos++;
            }
            return token(Token.COMMENT, start);
        }
        // An unclosed block comment takes the rest of the text.
        if (c == '/' && pos + 1 < len && sql.charAt(pos + 1) == '*') {
            int end = sql.indexOf("*/", pos + 2);
            pos = end == -1 ? len : end + 2;
            return token(Token.COMMENT, start);
        }
        // A doubled quote stays inside the literal, so 'it''s' is one token. The value keeps both
        // quotes, and an unclosed literal runs to the end.
        if (c == '\'') {
            pos++;
            while (pos < len) {
                if (sql.charAt(pos) == '\'') {
                    if (pos + 1 < len && sql.charAt(pos + 1) == '\'') {
                        pos += 2;
                        continue;
                    }
                    pos++;
                    break;
                }
                pos++;
            }
            return token(Token.STRING, start);
        }
        // No escape exists for the closing character. "[a b ]" gives the value "a b" and the
        // original "[a b ]".
        if (c == '[' || c == '`' || c == '"') {
            char close = c == '[' ? ']' : c;
            int end = sql.indexOf(close, pos + 1);
            pos = end == -1 ? len : end + 1;
            String org = sql.substring(start, pos);
            String name = org.substring(1, end == -1 ? org.length() : org.length() - 1).trim();
            return new Token(Token.IDENTIFIER, name, org);
        }
        // Letters and dots are taken too, so "10,0fid" lexes as "10", "," and "0fid". The TOP
        // handling relies on this split.
        if (Character.isDigit(c) || (c == '.' && pos + 1 < len && Character.isDigit(sql.charAt(pos + 1)))) {
            while (pos < len && (Character.isLetterOrDigit(sql.charAt(pos)) || sql.charAt(pos) == '.')) {
                pos++;
            }
            return token(Token.NUMBER, start);
        }
        if (Character.isLetter(c) || c == '_' || c == '#' || c == '@' || c == '$') {
            while (pos < len) {
                char x = sql.charAt(pos);
                if (Character.isLetterOrDigit(x) || x == '_' || x == '#' || x == '@' || x == '$') {
                    pos++;
                } else {
                    break;
                }
            }
            return token(Token.IDENTIFIER, start);
        }
        if (c == '?') {
            pos++;
            return token(Token.PARAMETER, start);
        }
        // Any other character is a one-character operator, or a two-character one for <>, <=, >=,
        // != and ||. So "<=" is one token, while "=<" is two.
        pos++;
        if (pos < len) {
            String two = sql.substring(start, pos + 1);
            if ("<>".equals(two) || "<=".equals(two) || ">=".equals(two) || "!=".equals(two) || "||".equals(two)) {
                pos++;
            }
        }
        return token(Token.OPERATOR, start);
    }

    private Token token(int type, int start) {
        String s = sql.substring(start, pos);
        return new Token(type, s, s);
    }
}
