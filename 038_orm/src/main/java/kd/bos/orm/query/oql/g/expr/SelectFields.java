/*
 * Parses select, group by and order by text into PropertyField objects by character scanning, with
 * no full SQL parser. parseFrom splits the text at top-level commas and separates each item's
 * optional alias. createPropertyFields turns each item into a PropertyField whose
 * PropertySegExpress records property paths and literal text in order. A plain path becomes a
 * field of the entity item named by its prefix under the root; any other expression becomes a
 * field of the root itself. Parentheses and single quotes are tracked only to find boundaries and
 * are never checked for balance.
 */
package kd.bos.orm.query.oql.g.expr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.orm.query.multi.PropertyField;
import kd.bos.orm.query.multi.PropertySegExpress;

/**
 * The fields of a select: comma separated items, each a property path ("entry.qty") or an
 * expression over property paths ("count(distinct entry.qty)"), with an optional alias
 * ("[as] alias", or "[as] \"any text\""). Paths are relative to the main entity.
 */
public class SelectFields {

    /**
     * A dotted path such as "entry.qty" matches as one identifier, so a path is always handled as
     * a single token.
     */
    private static final Pattern IDENT = Pattern.compile("[A-Za-z_][A-Za-z0-9_.]*");
    /**
     * These words are never taken as properties or as aliases.
     */
    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("distinct", "and", "or", "not", "null",
            "case", "when", "then", "else", "end", "as", "is", "in", "like", "between", "asc", "desc", "true", "false"));

    /**
     * The alias is null when the item has none.
     */
    private final List<String[]> items = new ArrayList<>(); // {expression, alias}

    public static SelectFields parseFrom(String selectFields) {
        SelectFields sf = new SelectFields();
        for (String item : splitTopLevel(selectFields)) {
            item = item.trim();
            if (item.isEmpty()) {
                continue;
            }
            sf.items.add(splitAlias(item));
        }
        return sf;
    }

    /**
     * The parts of a text between commas outside parentheses and quotes.
     */
    public static List<String> splitTopLevel(String s) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        int from = 0;
        // Example: "a, f(b, c), 'x,y'" gives "a", " f(b, c)" and " 'x,y'". Parts are not trimmed,
        // and a null text fails on s.length().
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                parts.add(s.substring(from, i));
                from = i + 1;
            }
        }
        // The last part is always added, so "" yields one empty part, and "a," yields a trailing
        // empty one that callers skip.
        parts.add(s.substring(from));
        return parts;
    }

    private static String[] splitAlias(String item) {
        int depth = 0;
        boolean quoted = false;
        boolean dquoted = false;
        int lastBlank = -1;
        for (int i = 0; i < item.length(); i++) {
            char c = item.charAt(i);
            if (!dquoted && c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '"') {
                dquoted = !dquoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && !dquoted && depth == 0 && c == ' ') {
                lastBlank = i;
            }
        }
        // The alias is whatever follows the last space outside parentheses and quotes. Example:
        // "count(distinct entry.qty) as total" splits at the space before "total", and the
        // trailing " as" is then cut from the expression.
        if (lastBlank > 0) {
            String alias = item.substring(lastBlank + 1).trim();
            String expr = item.substring(0, lastBlank).trim();
            // Needs more than two characters, so an empty quoted alias is not accepted and the
            // item keeps its whole text.
            if (alias.length() > 2 && alias.startsWith("\"") && alias.endsWith("\"")) {
                // a quoted alias may be any text ("entry.id")
                return new String[] { expr.toLowerCase().endsWith(" as") ? expr.substring(0, expr.length() - 3).trim() : expr,
                        alias.substring(1, alias.length() - 1) };
            }
            // An alias must be one identifier without a dot and not a keyword. So "qty desc" and
            // "a.b c.d" keep their whole text with no alias.
            if (IDENT.matcher(alias).matches() && alias.indexOf('.') == -1 && !KEYWORDS.contains(alias.toLowerCase())) {
                if (expr.toLowerCase().endsWith(" as")) {
                    expr = expr.substring(0, expr.length() - 3).trim();
                }
                if (!expr.isEmpty()) {
                    return new String[] { expr, alias };
                }
            }
        }
        return new String[] { item, null };
    }

    /**
     * The fields under the main entity rootObjName; an item without alias is aliased by its text.
     */
    public List<PropertyField> createPropertyFields(String rootObjName) {
        List<PropertyField> fields = new ArrayList<>(items.size());
        for (String[] item : items) {
            String expr = item[0];
            // Without an alias the field is named by its own text; for example, "entry.qty" gets
            // the alias "entry.qty".
            String alias = item[1] == null ? expr : item[1];
            PropertySegExpress pse = new PropertySegExpress();
            PropertyField pf;
            if (IDENT.matcher(expr).matches()) {
                pse.appendProperty(expr);
                int dot = expr.lastIndexOf('.');
                // For "entry.qty" the parent is rootObjName + ".entry" and the name is "qty". For
                // "number" the parent is rootObjName itself.
                pf = new PropertyField(dot == -1 ? rootObjName : rootObjName + '.' + expr.substring(0, dot),
                        dot == -1 ? expr : expr.substring(dot + 1), alias);
            } else {
                appendExpression(pse, expr);
                pf = new PropertyField(rootObjName, expr, alias);
            }
            pf.setPropertySegExpress(pse);
            fields.add(pf);
        }
        return fields;
    }

    private static void appendExpression(PropertySegExpress pse, String expr) {
        int i = 0;
        StringBuilder text = new StringBuilder();
        while (i < expr.length()) {
            char c = expr.charAt(i);
            if (c == '\'') {
                // An unclosed quote takes the rest of the expression as literal text.
                int end = expr.indexOf('\'', i + 1);
                end = end == -1 ? expr.length() - 1 : end;
                text.append(expr, i, end + 1);
                i = end + 1;
                continue;
            }
            Matcher m = IDENT.matcher(expr).region(i, expr.length());
            // A word counts only when it does not follow a letter or digit, so in "2e3" the "e3"
            // is not read as a property.
            if (m.lookingAt() && (i == 0 || !Character.isLetterOrDigit(expr.charAt(i - 1)))) {
                String word = m.group();
                int next = m.end();
                while (next < expr.length() && expr.charAt(next) == ' ') {
                    next++;
                }
                // A word followed, after blanks, by "(" is a function name. For example,
                // "count(distinct entry.qty)" gives text "count(distinct ", property "entry.qty",
                // then text ")".
                boolean function = next < expr.length() && expr.charAt(next) == '(';
                if (function || KEYWORDS.contains(word.toLowerCase())) {
                    text.append(word);
                } else {
                    // Pending text is flushed first, so text and properties keep their order in
                    // the expression.
                    if (text.length() > 0) {
                        pse.appendString(text.toString());
                        text.setLength(0);
                    }
                    pse.appendProperty(word);
                }
                i = m.end();
                continue;
            }
            text.append(c);
            i++;
        }
        if (text.length() > 0) {
            pse.appendString(text.toString());
        }
    }
}
