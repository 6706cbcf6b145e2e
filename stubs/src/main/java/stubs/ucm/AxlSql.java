/*
 * Stand-in for the Informix SQL of the Cisco UCM database that AXL executeSQLQuery runs: a small evaluator over
 * the tables of the UCM stand-ins' data file (UcmData). It knows what the adapter's queries use: SELECT [SKIP n]
 * [FIRST n] with columns, aliases, * and scalar subqueries with count(*); FROM with comma joins, [INNER] JOIN and
 * LEFT [OUTER] JOIN ... ON; WHERE with AND, OR, NOT, =, <>, <, >, <=, >=, LIKE, IN (...), IS [NOT] NULL and
 * parentheses; ORDER BY one or more columns.
 */
package stubs.ucm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses one SELECT into records and evaluates it by a nested-loop join over every row of each
 * table, then applies WHERE, projection, ORDER BY and the SKIP/FIRST slice. Conditions use
 * two-valued logic, unlike SQL's three-valued logic. A comparison with NULL is false, so NOT of it
 * is true and keeps the row. In SQL that result is unknown, and NOT keeps the row out.
 */
public class AxlSql {

    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(?:('(?:[^']|'')*')|(\\d+(?:\\.\\d+)?)|([A-Za-z_][A-Za-z0-9_]*(?:\\.[A-Za-z_*][A-Za-z0-9_]*)?)|(<=|>=|<>|!=|[=<>(),*]))");
    private static final Set<String> KEYWORDS = Set.of("select", "skip", "first", "from", "where", "join", "inner",
            "left", "outer", "on", "and", "or", "not", "like", "in", "is", "null", "order", "by", "as", "asc", "desc",
            "count");

    private final UcmData data;

    public AxlSql(UcmData data) {
        this.data = data;
    }

    /**
     * The result: column names in select order, and the rows (null for a NULL value).
     */
    public record Result(List<String> columns, List<List<String>> rows) {
    }

    public Result query(String sql) {
        Parser parser = new Parser(tokenize(sql));
        Select select = parser.select();
        parser.expectEnd();
        return run(select, null);
    }

    // ---- tokens ----

    private record Token(String text, boolean string, boolean number) {
        boolean is(String word) {
            return !string && text.equalsIgnoreCase(word);
        }
    }

    private static List<Token> tokenize(String sql) {
        List<Token> tokens = new ArrayList<>();
        sql = sql.strip();
        Matcher matcher = TOKEN.matcher(sql);
        int position = 0;
        while (position < sql.length()) {
            if (!matcher.find(position) || matcher.start() != position) {
                throw new IllegalArgumentException("Cannot read SQL at: " + sql.substring(position));
            }
            if (matcher.group(1) != null) {
                String literal = matcher.group(1);
                tokens.add(new Token(literal.substring(1, literal.length() - 1).replace("''", "'"), true, false));
            } else if (matcher.group(2) != null) {
                tokens.add(new Token(matcher.group(2), false, true));
            } else if (matcher.group(3) != null) {
                tokens.add(new Token(matcher.group(3), false, false));
            } else {
                tokens.add(new Token(matcher.group(4), false, false));
            }
            position = matcher.end();
            while (position < sql.length() && Character.isWhitespace(sql.charAt(position))) {
                position++;
            }
        }
        return tokens;
    }

    // ---- syntax ----

    private record TableRef(String table, String alias, boolean leftOuter, Expr on) {
    }

    private record Item(Expr expr, String name, boolean star) {
    }

    private record Select(Integer skip, Integer first, List<Item> items, List<TableRef> from, Expr where,
                          List<String> orderBy, boolean descending) {
    }

    private interface Expr {
    }

    private record Column(String qualifier, String name) implements Expr {
    }

    private record Literal(String value) implements Expr {
    }

    private record Count() implements Expr {
    }

    private record SubQuery(Select select) implements Expr {
    }

    private record Binary(String operator, Expr left, Expr right) implements Expr {
    }

    private record Not(Expr expr) implements Expr {
    }

    private record Like(Expr expr, Expr pattern, boolean negated) implements Expr {
    }

    private record In(Expr expr, List<Expr> values, boolean negated) implements Expr {
    }

    private record IsNull(Expr expr, boolean negated) implements Expr {
    }

    private static class Parser {
        private final List<Token> tokens;
        private int index;

        Parser(List<Token> tokens) {
            this.tokens = tokens;
        }

        private Token peek() {
            return index < tokens.size() ? tokens.get(index) : new Token("", false, false);
        }

        private boolean accept(String word) {
            if (peek().is(word)) {
                index++;
                return true;
            }
            return false;
        }

        private void expect(String word) {
            if (!accept(word)) {
                throw new IllegalArgumentException("Expected " + word + " at " + peek().text());
            }
        }

        private Token next() {
            if (index >= tokens.size()) {
                throw new IllegalArgumentException("Unexpected end of SQL");
            }
            return tokens.get(index++);
        }

        void expectEnd() {
            if (index < tokens.size()) {
                throw new IllegalArgumentException("Unexpected " + peek().text());
            }
        }

        Select select() {
            expect("select");
            Integer skip = null;
            Integer first = null;
            while (peek().is("skip") || peek().is("first")) {
                if (accept("skip")) {
                    skip = Integer.valueOf(next().text());
                } else if (accept("first")) {
                    first = Integer.valueOf(next().text());
                }
            }
            List<Item> items = new ArrayList<>();
            do {
                items.add(item());
            } while (accept(","));
            expect("from");
            List<TableRef> from = new ArrayList<>();
            from.add(tableRef(false, null));
            while (true) {
                if (accept(",")) {
                    from.add(tableRef(false, null));
                } else if (peek().is("join") || peek().is("inner") || peek().is("left")) {
                    boolean leftOuter = accept("left");
                    if (leftOuter) {
                        accept("outer");
                    } else {
                        accept("inner");
                    }
                    expect("join");
                    TableRef ref = tableRef(leftOuter, null);
                    expect("on");
                    from.add(new TableRef(ref.table(), ref.alias(), leftOuter, condition()));
                } else {
                    break;
                }
            }
            Expr where = accept("where") ? condition() : null;
            List<String> orderBy = new ArrayList<>();
            boolean descending = false;
            if (accept("order")) {
                expect("by");
                do {
                    // Only a name is read here. ORDER BY 1, by select-list position, which
                    // Informix accepts, becomes the column "1" and ends in the not-found error in
                    // run.
                    orderBy.add(next().text());
                    // One DESC anywhere sets a single flag that reverses the whole ordering, every
                    // column included. Informix applies ASC or DESC to each ORDER BY column on its
                    // own.
                    if (accept("desc")) {
                        descending = true;
                    } else {
                        accept("asc");
                    }
                } while (accept(","));
            }
            return new Select(skip, first, items, from, where, orderBy, descending);
        }

        private Item item() {
            if (accept("*")) {
                return new Item(null, null, true);
            }
            Expr expr = operand();
            String name;
            if (accept("as")) {
                name = next().text();
            } else if (!peek().string && !peek().number && !KEYWORDS.contains(peek().text().toLowerCase(Locale.ROOT))
                    && peek().text().matches("[A-Za-z_][A-Za-z0-9_]*")) {
                name = next().text();
            } else if (expr instanceof Column column) {
                name = column.name();
            } else {
                name = "expression";
            }
            return new Item(expr, name.toLowerCase(Locale.ROOT), false);
        }

        private TableRef tableRef(boolean leftOuter, Expr on) {
            String table = next().text().toLowerCase(Locale.ROOT);
            String alias = table;
            if (accept("as")) {
                alias = next().text().toLowerCase(Locale.ROOT);
            } else if (!peek().string && !peek().number && !KEYWORDS.contains(peek().text().toLowerCase(Locale.ROOT))
                    && peek().text().matches("[A-Za-z_][A-Za-z0-9_]*")) {
                alias = next().text().toLowerCase(Locale.ROOT);
            }
            return new TableRef(table, alias, leftOuter, on);
        }

        Expr condition() {
            Expr left = conjunction();
            while (accept("or")) {
                left = new Binary("or", left, conjunction());
            }
            return left;
        }

        private Expr conjunction() {
            Expr left = negation();
            while (accept("and")) {
                left = new Binary("and", left, negation());
            }
            return left;
        }

        private Expr negation() {
            if (accept("not")) {
                return new Not(negation());
            }
            return predicate();
        }

        private Expr predicate() {
            if (peek().is("(") && !(index + 1 < tokens.size() && tokens.get(index + 1).is("select"))) {
                next();
                Expr inner = condition();
                expect(")");
                return inner;
            }
            Expr left = operand();
            if (accept("is")) {
                boolean negated = accept("not");
                expect("null");
                return new IsNull(left, negated);
            }
            boolean negated = accept("not");
            if (accept("like")) {
                return new Like(left, operand(), negated);
            }
            if (accept("in")) {
                expect("(");
                List<Expr> values = new ArrayList<>();
                do {
                    values.add(operand());
                } while (accept(","));
                expect(")");
                return new In(left, values, negated);
            }
            String operator = next().text();
            if (!List.of("=", "<>", "!=", "<", ">", "<=", ">=").contains(operator)) {
                throw new IllegalArgumentException("Unknown operator " + operator);
            }
            return new Binary(operator, left, operand());
        }

        private Expr operand() {
            Token token = next();
            if (token.string() || token.number()) {
                return new Literal(token.text());
            }
            if (token.is("null")) {
                return new Literal(null);
            }
            if (token.is("count")) {
                expect("(");
                expect("*");
                expect(")");
                return new Count();
            }
            if (token.is("(")) {
                Select select = select();
                expect(")");
                return new SubQuery(select);
            }
            String text = token.text().toLowerCase(Locale.ROOT);
            int dot = text.indexOf('.');
            return dot < 0 ? new Column(null, text) : new Column(text.substring(0, dot), text.substring(dot + 1));
        }
    }

    // ---- evaluation ----

    /**
     * One combination of table rows, alias to row (null for the missing side of an outer join), with the scope
     * of the enclosing query for correlated subqueries.
     */
    private record Scope(Map<String, Map<String, String>> rows, Map<String, String> tables, Scope outer) {
    }

    private Result run(Select select, Scope outer) {
        for (TableRef ref : select.from()) {
            if (!data.hasTable(ref.table())) {
                throw new IllegalArgumentException("The specified table (" + ref.table() + ") is not in the database.");
            }
        }
        List<Scope> scopes = new ArrayList<>();
        scopes.add(new Scope(new LinkedHashMap<>(), new LinkedHashMap<>(), outer));
        for (TableRef ref : select.from()) {
            List<Scope> joined = new ArrayList<>();
            for (Scope scope : scopes) {
                boolean matched = false;
                for (Map<String, String> row : data.rows(ref.table())) {
                    Scope candidate = extend(scope, ref, row);
                    if (ref.on() == null || truth(ref.on(), candidate)) {
                        joined.add(candidate);
                        matched = true;
                    }
                }
                if (!matched && ref.leftOuter()) {
                    joined.add(extend(scope, ref, null));
                }
            }
            scopes = joined;
        }
        if (select.where() != null) {
            scopes.removeIf(scope -> !truth(select.where(), scope));
        }

        List<String> columns = new ArrayList<>();
        for (Item item : select.items()) {
            if (item.star()) {
                for (TableRef ref : select.from()) {
                    columns.addAll(data.columns(ref.table()));
                }
            } else {
                columns.add(item.name());
            }
        }
        // Any count(*) in the list turns the result into one row holding only the row count,
        // whatever other items sit beside it. Informix rejects a plain column next to an aggregate
        // when there is no GROUP BY.
        boolean counting = select.items().stream().anyMatch(item -> item.expr() instanceof Count);
        List<List<String>> rows = new ArrayList<>();
        if (counting) {
            rows.add(List.of(String.valueOf(scopes.size())));
        } else {
            for (Scope scope : scopes) {
                List<String> values = new ArrayList<>();
                for (Item item : select.items()) {
                    if (item.star()) {
                        for (TableRef ref : select.from()) {
                            Map<String, String> row = scope.rows().get(ref.alias());
                            for (String column : data.columns(ref.table())) {
                                values.add(row == null ? null : row.get(column));
                            }
                        }
                    } else {
                        values.add(value(item.expr(), scope));
                    }
                }
                rows.add(values);
            }
        }
        if (!select.orderBy().isEmpty()) {
            Comparator<List<String>> order = null;
            for (String column : select.orderBy()) {
                String name = column.toLowerCase(Locale.ROOT);
                // Only names of the select list can be sorted on, after dropping any qualifier.
                // Informix also accepts a column of the joined tables that is not selected.
                int position = columns.indexOf(name.contains(".") ? name.substring(name.indexOf('.') + 1) : name);
                if (position < 0) {
                    throw new IllegalArgumentException("Column (" + column + ") not found in the select list.");
                }
                Comparator<List<String>> byColumn = (a, b) -> compare(a.get(position), b.get(position));
                order = order == null ? byColumn : order.thenComparing(byColumn);
            }
            rows.sort(select.descending() ? order.reversed() : order);
        }
        int from = select.skip() == null ? 0 : Math.min(select.skip(), rows.size());
        int to = select.first() == null ? rows.size() : Math.min(rows.size(), from + select.first());
        return new Result(columns, new ArrayList<>(rows.subList(from, to)));
    }

    private static Scope extend(Scope scope, TableRef ref, Map<String, String> row) {
        Map<String, Map<String, String>> rows = new LinkedHashMap<>(scope.rows());
        rows.put(ref.alias(), row);
        Map<String, String> tables = new LinkedHashMap<>(scope.tables());
        tables.put(ref.alias(), ref.table());
        return new Scope(rows, tables, scope.outer());
    }

    private boolean truth(Expr expr, Scope scope) {
        if (expr instanceof Binary binary && binary.operator().equals("and")) {
            return truth(binary.left(), scope) && truth(binary.right(), scope);
        }
        if (expr instanceof Binary binary && binary.operator().equals("or")) {
            return truth(binary.left(), scope) || truth(binary.right(), scope);
        }
        if (expr instanceof Not not) {
            return !truth(not.expr(), scope);
        }
        if (expr instanceof IsNull isNull) {
            return (value(isNull.expr(), scope) == null) != isNull.negated();
        }
        if (expr instanceof Like like) {
            String value = value(like.expr(), scope);
            String pattern = value(like.pattern(), scope);
            if (value == null || pattern == null) {
                return false;
            }
            StringBuilder regex = new StringBuilder();
            for (char c : pattern.toCharArray()) {
                regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
            }
            return value.matches(regex.toString()) != like.negated();
        }
        if (expr instanceof In in) {
            String value = value(in.expr(), scope);
            if (value == null) {
                return false;
            }
            // A NULL among the listed values just fails to match. So x NOT IN (1, NULL) is true
            // here when x is 2, where SQL gives unknown and drops the row.
            boolean found = in.values().stream().anyMatch(candidate -> compare(value, value(candidate, scope)) == 0);
            return found != in.negated();
        }
        if (expr instanceof Binary binary) {
            String left = value(binary.left(), scope);
            String right = value(binary.right(), scope);
            if (left == null || right == null) {
                return false;
            }
            int comparison = compare(left, right);
            return switch (binary.operator()) {
                case "=" -> comparison == 0;
                case "<>", "!=" -> comparison != 0;
                case "<" -> comparison < 0;
                case ">" -> comparison > 0;
                case "<=" -> comparison <= 0;
                default -> comparison >= 0;
            };
        }
        throw new IllegalArgumentException("Not a condition: " + expr);
    }

    private String value(Expr expr, Scope scope) {
        if (expr instanceof Literal literal) {
            return literal.value();
        }
        if (expr instanceof SubQuery subQuery) {
            Result result = run(subQuery.select(), scope);
            // A scalar subquery that returns several rows yields its first value here. Informix
            // raises an error for such a subquery instead.
            return result.rows().isEmpty() ? null : result.rows().get(0).get(0);
        }
        if (expr instanceof Column column) {
            return column(column, scope);
        }
        throw new IllegalArgumentException("Not a value: " + expr);
    }

    /**
     * A qualified column is looked up by alias (or table name); an unqualified one in the tables of the query
     * that have it, then in the enclosing query.
     */
    private String column(Column column, Scope scope) {
        for (Scope current = scope; current != null; current = current.outer()) {
            if (column.qualifier() != null) {
                String alias = column.qualifier();
                if (!current.tables().containsKey(alias)) {
                    alias = current.tables().entrySet().stream().filter(e -> e.getValue().equals(column.qualifier()))
                            .map(Map.Entry::getKey).findFirst().orElse(null);
                }
                if (alias != null) {
                    if (!data.columns(current.tables().get(alias)).contains(column.name())) {
                        throw new IllegalArgumentException("Column (" + column.name() + ") not found in any table in the query (or SLV is undefined).");
                    }
                    Map<String, String> row = current.rows().get(alias);
                    return row == null ? null : row.get(column.name());
                }
            } else {
                // The first table in FROM order that has the column wins. SQL reports an ambiguous
                // column when several tables of the query have it.
                for (Map.Entry<String, String> table : current.tables().entrySet()) {
                    if (data.columns(table.getValue()).contains(column.name())) {
                        Map<String, String> row = current.rows().get(table.getKey());
                        return row == null ? null : row.get(column.name());
                    }
                }
            }
        }
        throw new IllegalArgumentException("Column (" + (column.qualifier() == null ? "" : column.qualifier() + ".")
                + column.name() + ") not found in any table in the query (or SLV is undefined).");
    }

    private static int compare(String a, String b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        // Two values are compared as numbers whenever both look numeric, whatever the column type.
        // For example, '9' sorts before '10' here, where Informix compares two character values as
        // text.
        if (a.matches("-?\\d+(\\.\\d+)?") && b.matches("-?\\d+(\\.\\d+)?")) {
            return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        }
        return a.compareTo(b);
    }
}
