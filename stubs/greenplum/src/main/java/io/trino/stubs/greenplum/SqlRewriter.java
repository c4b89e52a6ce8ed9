/*
 * STAND-IN: not Greenplum code. Part of the Greenplum/Greengage stand-in: it rewrites the
 * Greenplum-only SQL that the connector plugins send into PostgreSQL SQL for the cluster behind
 * the stand-in (DISTRIBUTED clauses, storage options, external tables, parallel retrieve cursors,
 * gp_segment_id, Greenplum settings). Written from what the plugins send.
 */
package io.trino.stubs.greenplum;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import static java.util.stream.Collectors.joining;

final class SqlRewriter
{
    private static final Pattern CANDIDATE = Pattern.compile("(?i)gp_|gpfdist|optimizer|distributed|external|parallel|encoding|append|orientation|compress|blocksize|checksum");
    private static final Set<String> STORAGE_OPTIONS = Set.of("appendonly", "appendoptimized", "orientation", "compresstype", "compresslevel", "blocksize", "checksum");

    private final GpfdistSegments gpfdist;
    private final Predicate<Set<String>> namesRelationWithSegmentColumn;

    /**
     * @param namesRelationWithSegmentColumn tells whether any of the given names is a relation with
     * a real column gp_segment_id (a view exposing it); such statements keep gp_segment_id as written
     */
    SqlRewriter(GpfdistSegments gpfdist, Predicate<Set<String>> namesRelationWithSegmentColumn)
    {
        this.gpfdist = gpfdist;
        this.namesRelationWithSegmentColumn = namesRelationWithSegmentColumn;
    }

    String rewrite(String sql)
    {
        // Greenplum accepts its clauses wherever they appear. This stub rewrites only SQL that
        // contains one of these words, and on any rewrite failure it sends the text unchanged, so
        // PostgreSQL then rejects clauses Greenplum would take.
        if (!CANDIDATE.matcher(sql).find()) {
            return sql;
        }
        try {
            String withSegments = rewriteSegmentIds(sql);
            List<Token> tokens = tokenize(withSegments);
            StringBuilder result = new StringBuilder();
            int start = 0;
            for (int i = 0; i <= tokens.size(); i++) {
                if (i == tokens.size() || tokens.get(i).isSymbol(';')) {
                    result.append(rewriteStatement(tokens.subList(start, i)));
                    if (i < tokens.size()) {
                        result.append(';');
                    }
                    start = i + 1;
                }
            }
            return result.toString();
        }
        catch (RuntimeException e) {
            // PostgreSQL then reports the statement as it was sent
            System.err.println("Greenplum stand-in could not rewrite SQL (" + e.getMessage() + "): " + sql);
            return sql;
        }
    }

    /**
     * gp_segment_id becomes pg_catalog.gp_segment_id(ctid), and q.gp_segment_id becomes
     * pg_catalog.gp_segment_id(q.ctid); the output column keeps the name gp_segment_id.
     */
    private String rewriteSegmentIds(String sql)
    {
        List<Token> tokens = tokenize(sql);
        List<Integer> positions = new ArrayList<>();
        Set<String> names = new HashSet<>();
        for (int i = 0; i < tokens.size(); i++) {
            Token token = tokens.get(i);
            if (token.kind == Kind.WORD || token.kind == Kind.QUOTED) {
                names.add(token.identifier());
            }
            if ((token.is("gp_segment_id") || (token.kind == Kind.QUOTED && token.identifier().equals("gp_segment_id")))
                    && !at(tokens, next(tokens, i)).isSymbol('(')
                    && !(previous(tokens, i) >= 0 && at(tokens, previous(tokens, i)).is("as"))) {
                positions.add(i);
            }
        }
        // gp_get_endpoints() has a real gp_segment_id column too
        if (positions.isEmpty() || names.contains("gp_get_endpoints") || namesRelationWithSegmentColumn.test(names)) {
            return sql;
        }
        Edits edits = new Edits(tokens);
        for (int position : positions) {
            int start = position;
            while (previous(tokens, start) >= 1 && at(tokens, previous(tokens, start)).isSymbol('.')) {
                int qualifier = previous(tokens, previous(tokens, start));
                if (qualifier < 0 || (tokens.get(qualifier).kind != Kind.WORD && tokens.get(qualifier).kind != Kind.QUOTED)) {
                    break;
                }
                start = qualifier;
            }
            edits.replace(start, position, "pg_catalog.gp_segment_id(" + text(tokens, start, position - 1) + "ctid)");
        }
        return edits.apply();
    }

    private String rewriteStatement(List<Token> tokens)
    {
        List<Integer> words = new ArrayList<>();
        for (int i = 0; i < tokens.size(); i++) {
            if (tokens.get(i).kind != Kind.SPACE) {
                words.add(i);
            }
        }
        if (words.isEmpty()) {
            return text(tokens, 0, tokens.size() - 1);
        }
        Token first = tokens.get(words.get(0));
        if (first.is("create")) {
            for (int w = 1; w < words.size() && w < 6; w++) {
                Token word = tokens.get(words.get(w));
                if (word.is("external")) {
                    return createExternalTable(tokens, words);
                }
                if (word.is("table")) {
                    return createTable(tokens, words.get(w));
                }
                if (!Set.of("global", "local", "temp", "temporary", "unlogged", "readable", "writable", "web").contains(word.identifier())) {
                    break;
                }
            }
        }
        if (first.is("drop") && words.size() > 2 && tokens.get(words.get(1)).is("external")) {
            return dropExternalTable(tokens, words);
        }
        if (first.is("declare")) {
            for (int w = 2; w + 2 < words.size(); w++) {
                if (tokens.get(words.get(w)).is("parallel") && tokens.get(words.get(w + 1)).is("retrieve") && tokens.get(words.get(w + 2)).is("cursor")) {
                    // pg_cursors shows the statement text, so gp_get_endpoints() finds the marker
                    Edits edits = new Edits(tokens);
                    // A Greenplum PARALLEL RETRIEVE CURSOR opens an endpoint on each segment for
                    // parallel retrieval. This stub declares an ordinary cursor on the single
                    // database, with only the comment left to mark it.
                    edits.replace(words.get(w), words.get(w + 2), "CURSOR /*PARALLEL RETRIEVE*/");
                    return edits.apply();
                }
            }
        }
        if ((first.is("set") || first.is("reset") || first.is("show")) && words.size() > 1) {
            int w = tokens.get(words.get(1)).is("session") || tokens.get(words.get(1)).is("local") ? 2 : 1;
            if (w < words.size() && isGreenplumSetting(tokens.get(words.get(w)))) {
                Edits edits = new Edits(tokens);
                // Greenplum knows gp_*, gpfdist_* and optimizer settings as server parameters, but
                // PostgreSQL does not. The name gets the greenplum. prefix, which makes it a
                // custom setting that only stores the value.
                edits.replace(words.get(w), words.get(w), "greenplum." + tokens.get(words.get(w)).identifier());
                return edits.apply();
            }
        }
        return text(tokens, 0, tokens.size() - 1);
    }

    private static boolean isGreenplumSetting(Token token)
    {
        return token.kind == Kind.WORD && isGreenplumSetting(token.identifier());
    }

    static boolean isGreenplumSetting(String name)
    {
        return name.startsWith("gp_") || name.startsWith("gpfdist_") || name.equals("optimizer") || name.startsWith("optimizer_");
    }

    /**
     * Strips column ENCODING (...), Greenplum storage options in WITH (...) and DISTRIBUTED ...
     * and appends them as a marker comment that the stand-in's event trigger records.
     */
    private String createTable(List<Token> tokens, int tableKeyword)
    {
        Edits edits = new Edits(tokens);
        Map<String, Object> marker = new LinkedHashMap<>();
        Map<String, Object> encodings = new LinkedHashMap<>();
        int i = next(tokens, tableKeyword);
        int depth = 0;
        boolean query = false;
        int columnList = -1;
        while (i < tokens.size()) {
            Token token = tokens.get(i);
            if (token.isSymbol('(')) {
                if (depth == 0 && columnList < 0 && !query) {
                    columnList = i;
                    i = stripColumnEncodings(tokens, i, edits, encodings);
                    continue;
                }
                depth++;
            }
            else if (token.isSymbol(')')) {
                depth--;
            }
            else if (depth == 0 && token.is("as")) {
                query = true;
            }
            else if (depth == 0 && !query && token.is("with") && at(tokens, next(tokens, i)).isSymbol('(')) {
                i = stripStorageOptions(tokens, i, edits, marker);
                continue;
            }
            else if (depth == 0 && token.is("distributed")) {
                i = distribution(tokens, i, edits, marker);
                continue;
            }
            i = next(tokens, i);
        }
        if (!encodings.isEmpty()) {
            marker.put("e", encodings);
        }
        return edits.apply() + marker(marker);
    }

    private static int stripColumnEncodings(List<Token> tokens, int open, Edits edits, Map<String, Object> encodings)
    {
        int close = matching(tokens, open);
        int elementStart = next(tokens, open);
        int depth = 0;
        for (int i = elementStart; i < close; i = next(tokens, i)) {
            Token token = tokens.get(i);
            if (token.isSymbol('(')) {
                depth++;
            }
            else if (token.isSymbol(')')) {
                depth--;
            }
            else if (depth == 0 && token.isSymbol(',')) {
                elementStart = next(tokens, i);
            }
            else if (depth == 0 && i != elementStart && token.is("encoding") && at(tokens, next(tokens, i)).isSymbol('(')) {
                int optionsOpen = next(tokens, i);
                int optionsClose = matching(tokens, optionsOpen);
                List<String> options = new ArrayList<>();
                for (List<Integer> element : elements(tokens, optionsOpen, optionsClose)) {
                    options.add(option(tokens, element));
                }
                encodings.put(tokens.get(elementStart).identifier(), options);
                edits.replace(i, optionsClose, "");
                i = optionsClose;
            }
        }
        return next(tokens, close);
    }

    private static int stripStorageOptions(List<Token> tokens, int with, Edits edits, Map<String, Object> marker)
    {
        int open = next(tokens, with);
        int close = matching(tokens, open);
        List<String> kept = new ArrayList<>();
        List<String> recorded = new ArrayList<>();
        for (List<Integer> element : elements(tokens, open, close)) {
            String key = tokens.get(element.get(0)).identifier();
            if (STORAGE_OPTIONS.contains(key) && element.size() > 1) {
                recorded.add(option(tokens, element).replace("appendoptimized=", "appendonly="));
            }
            else {
                kept.add(text(tokens, element.get(0), element.get(element.size() - 1)));
            }
        }
        if (!recorded.isEmpty()) {
            marker.put("o", recorded);
            edits.replace(with, close, kept.isEmpty() ? "" : "WITH (" + String.join(", ", kept) + ")");
        }
        return next(tokens, close);
    }

    private static int distribution(List<Token> tokens, int distributed, Edits edits, Map<String, Object> marker)
    {
        int kind = next(tokens, distributed);
        int end = kind;
        if (tokens.get(kind).is("randomly") || tokens.get(kind).is("replicated")) {
            marker.put("p", tokens.get(kind).identifier());
        }
        else if (tokens.get(kind).is("by") && at(tokens, next(tokens, kind)).isSymbol('(')) {
            int open = next(tokens, kind);
            end = matching(tokens, open);
            List<String> key = new ArrayList<>();
            for (List<Integer> element : elements(tokens, open, end)) {
                key.add(tokens.get(element.get(0)).identifier());
            }
            marker.put("p", "by");
            marker.put("k", key);
        }
        else {
            return kind;
        }
        edits.replace(distributed, end, "");
        return next(tokens, end);
    }

    private String createExternalTable(List<Token> tokens, List<Integer> words)
    {
        boolean writable = false;
        boolean temporary = false;
        int w = 1;
        for (; !tokens.get(words.get(w)).is("table"); w++) {
            Token word = tokens.get(words.get(w));
            if (word.is("writable")) {
                writable = true;
            }
            else if (word.is("temporary") || word.is("temp")) {
                temporary = true;
            }
            else if (!word.is("readable") && !word.is("external")) {
                throw new IllegalArgumentException("unsupported external table kind: " + word.text);
            }
        }
        int nameStart = next(tokens, words.get(w));
        int open = nameStart;
        while (!tokens.get(open).isSymbol('(')) {
            open = next(tokens, open);
        }
        String name = text(tokens, nameStart, previous(tokens, open));
        int close = matching(tokens, open);
        String columns = text(tokens, open, close);

        List<String> locations = new ArrayList<>();
        boolean csv = true;
        Map<String, String> format = new LinkedHashMap<>();
        List<String> forceQuote = new ArrayList<>();
        Map<String, Object> marker = new LinkedHashMap<>();
        for (int i = next(tokens, close); i < tokens.size(); i = next(tokens, i)) {
            Token token = tokens.get(i);
            if (token.is("location")) {
                int locationsOpen = next(tokens, i);
                i = matching(tokens, locationsOpen);
                for (List<Integer> element : elements(tokens, locationsOpen, i)) {
                    locations.add(tokens.get(element.get(0)).stringValue());
                }
            }
            else if (token.is("format")) {
                i = next(tokens, i);
                csv = tokens.get(i).stringValue().equalsIgnoreCase("csv");
                if (at(tokens, next(tokens, i)).isSymbol('(')) {
                    int formatOpen = next(tokens, i);
                    i = matching(tokens, formatOpen);
                    formatOptions(tokens, formatOpen, i, format, forceQuote);
                }
            }
            else if (token.is("encoding")) {
                i = next(tokens, i);
                format.put("encoding", tokens.get(i).kind == Kind.STRING ? tokens.get(i).stringValue() : tokens.get(i).text);
            }
            else if (token.is("distributed")) {
                // A DISTRIBUTED clause on an external table goes into the marker map, which only
                // the writable branch appends. For a readable external table the clause is
                // dropped.
                i = previous(tokens, distribution(tokens, i, new Edits(tokens), marker));
            }
        }
        if (locations.isEmpty()) {
            throw new IllegalArgumentException("external table without LOCATION");
        }
        format.putIfAbsent("delimiter", csv ? "," : "\t");
        format.putIfAbsent("null", csv ? "" : "\\N");
        if (csv) {
            format.putIfAbsent("quote", "\"");
            format.putIfAbsent("escape", format.get("quote"));
        }
        GpfdistSegments.ExternalTable table = new GpfdistSegments.ExternalTable(writable, locations, csv, format, forceQuote);
        String program = gpfdist.register(table);
        if (writable) {
            List<String> copyOptions = new ArrayList<>();
            copyOptions.add("FORMAT " + (csv ? "csv" : "text"));
            format.forEach((key, value) -> copyOptions.add(key.equals("header") ? "HEADER" : key.toUpperCase(Locale.ROOT) + " " + literal(value)));
            if (!forceQuote.isEmpty()) {
                copyOptions.add("FORCE_QUOTE " + (forceQuote.contains("*") ? "*" : "(" + String.join(", ", forceQuote) + ")"));
            }
            marker.put("w", List.of(program, String.join(", ", copyOptions)));
            // Greenplum sends rows inserted into a writable external table out to gpfdist. This
            // stub creates a plain table instead, and its marker carries the registered program
            // and the COPY options.
            return "CREATE " + (temporary ? "TEMPORARY " : "") + "TABLE " + name + " " + columns + marker(marker);
        }
        String options = format.entrySet().stream()
                .map(entry -> entry.getKey() + " " + literal(entry.getKey().equals("header") ? "true" : entry.getValue()))
                .collect(joining(", "));
        // A readable external table becomes a foreign table on gp_exttable_server whose program
        // option comes from gpfdist.register. Greenplum instead creates an external table that
        // segments read from the LOCATION URLs directly.
        return "CREATE FOREIGN TABLE " + (temporary && !name.contains(".") ? "pg_temp." : "") + name + " " + columns +
                " SERVER gp_exttable_server OPTIONS (program " + literal(program) + ", format " + literal(csv ? "csv" : "text") + ", " + options + ")";
    }

    private static void formatOptions(List<Token> tokens, int open, int close, Map<String, String> format, List<String> forceQuote)
    {
        for (int i = next(tokens, open); i < close; i = next(tokens, i)) {
            Token token = tokens.get(i);
            String word = token.kind == Kind.WORD ? token.identifier() : "";
            switch (word) {
                case "delimiter", "null", "quote", "escape", "newline" -> {
                    i = next(tokens, i);
                    if (tokens.get(i).is("as")) {
                        i = next(tokens, i);
                    }
                    // NEWLINE is parsed but its value is never stored, and FORCE NOT NULL columns
                    // are skipped below. Neither takes effect as it would in Greenplum.
                    if (tokens.get(i).kind == Kind.STRING && !word.equals("newline")) {
                        format.put(word, tokens.get(i).stringValue());
                    }
                }
                case "header" -> format.put("header", "true");
                case "force" -> {
                    i = next(tokens, i);
                    boolean quote = tokens.get(i).is("quote");
                    while (next(tokens, i) < close && !isFormatKeyword(at(tokens, next(tokens, i)))) {
                        i = next(tokens, i);
                        Token column = tokens.get(i);
                        if (quote && (column.kind == Kind.QUOTED || (column.kind == Kind.WORD && !column.is("not") && !column.is("null")) || column.isSymbol('*'))) {
                            forceQuote.add(column.isSymbol('*') ? "*" : column.text);
                        }
                    }
                }
                default -> {
                    // FILL MISSING FIELDS and the like have no PostgreSQL counterpart
                }
            }
        }
    }

    private static boolean isFormatKeyword(Token token)
    {
        return token.kind == Kind.WORD && Set.of("delimiter", "null", "quote", "escape", "newline", "header", "force", "fill").contains(token.identifier());
    }

    private static String dropExternalTable(List<Token> tokens, List<Integer> words)
    {
        int w = tokens.get(words.get(2)).is("web") ? 4 : 3;
        boolean ifExists = w + 1 < words.size() && tokens.get(words.get(w)).is("if") && tokens.get(words.get(w + 1)).is("exists");
        // Greenplum drops external tables itself. Here DROP [WEB] EXTERNAL TABLE becomes a DO
        // block that calls pg_catalog.gp_drop_external_table once per comma-separated name,
        // passing whether IF EXISTS was given.
        StringBuilder body = new StringBuilder("DO $gp$BEGIN");
        StringBuilder name = new StringBuilder();
        for (int index : words.subList(ifExists ? w + 2 : w, words.size())) {
            Token token = tokens.get(index);
            if (token.isSymbol(',') || token.is("cascade") || token.is("restrict")) {
                body.append(" PERFORM pg_catalog.gp_drop_external_table(").append(literal(name.toString())).append(", ").append(ifExists).append(");");
                name.setLength(0);
            }
            else {
                name.append(token.text);
            }
        }
        if (!name.isEmpty()) {
            body.append(" PERFORM pg_catalog.gp_drop_external_table(").append(literal(name.toString())).append(", ").append(ifExists).append(");");
        }
        return body.append(" END$gp$").toString();
    }

    private static String marker(Map<String, Object> marker)
    {
        if (marker.isEmpty()) {
            return "";
        }
        return " /*gp:" + Base64.getEncoder().encodeToString(json(marker).getBytes(StandardCharsets.UTF_8)) + "*/";
    }

    private static String json(Object value)
    {
        if (value instanceof Map<?, ?> map) {
            return map.entrySet().stream().map(entry -> json(entry.getKey()) + ":" + json(entry.getValue())).collect(joining(",", "{", "}"));
        }
        if (value instanceof List<?> list) {
            return list.stream().map(SqlRewriter::json).collect(joining(",", "[", "]"));
        }
        StringBuilder builder = new StringBuilder("\"");
        for (char c : value.toString().toCharArray()) {
            if (c == '"' || c == '\\' || c < 0x20) {
                builder.append(String.format("\\u%04x", (int) c));
            }
            else {
                builder.append(c);
            }
        }
        return builder.append('"').toString();
    }

    static String literal(String value)
    {
        return "'" + value.replace("'", "''") + "'";
    }

    /**
     * key = value inside WITH (...) or ENCODING (...), normalized as Greenplum keeps it in reloptions.
     */
    private static String option(List<Token> tokens, List<Integer> element)
    {
        String key = tokens.get(element.get(0)).identifier();
        StringBuilder value = new StringBuilder();
        for (int index : element.subList(Math.min(2, element.size()), element.size())) {
            Token token = tokens.get(index);
            value.append(token.kind == Kind.STRING ? token.stringValue() : token.text);
        }
        return key + "=" + value.toString().toLowerCase(Locale.ROOT);
    }

    /**
     * Significant token positions of each comma-separated element between the parentheses.
     */
    private static List<List<Integer>> elements(List<Token> tokens, int open, int close)
    {
        List<List<Integer>> elements = new ArrayList<>();
        List<Integer> current = new ArrayList<>();
        int depth = 0;
        for (int i = next(tokens, open); i < close; i = next(tokens, i)) {
            Token token = tokens.get(i);
            depth += token.isSymbol('(') ? 1 : token.isSymbol(')') ? -1 : 0;
            if (depth == 0 && token.isSymbol(',')) {
                elements.add(current);
                current = new ArrayList<>();
            }
            else {
                current.add(i);
            }
        }
        if (!current.isEmpty()) {
            elements.add(current);
        }
        return elements;
    }

    private static int matching(List<Token> tokens, int open)
    {
        int depth = 0;
        for (int i = open; i < tokens.size(); i++) {
            if (tokens.get(i).isSymbol('(')) {
                depth++;
            }
            else if (tokens.get(i).isSymbol(')') && --depth == 0) {
                return i;
            }
        }
        throw new IllegalArgumentException("unbalanced parentheses");
    }

    private static int next(List<Token> tokens, int index)
    {
        int i = index + 1;
        while (i < tokens.size() && tokens.get(i).kind == Kind.SPACE) {
            i++;
        }
        return Math.min(i, tokens.size());
    }

    private static Token at(List<Token> tokens, int index)
    {
        return index >= 0 && index < tokens.size() ? tokens.get(index) : new Token(Kind.SPACE, "");
    }

    private static int previous(List<Token> tokens, int index)
    {
        int i = index - 1;
        while (i >= 0 && tokens.get(i).kind == Kind.SPACE) {
            i--;
        }
        return i;
    }

    private static String text(List<Token> tokens, int from, int to)
    {
        StringBuilder builder = new StringBuilder();
        for (int i = Math.max(from, 0); i <= to && i < tokens.size(); i++) {
            builder.append(tokens.get(i).text);
        }
        return builder.toString();
    }

    enum Kind
    {
        SPACE, WORD, QUOTED, STRING, NUMBER, SYMBOL
    }

    record Token(Kind kind, String text)
    {
        boolean is(String word)
        {
            return kind == Kind.WORD && text.equalsIgnoreCase(word);
        }

        boolean isSymbol(char symbol)
        {
            return kind == Kind.SYMBOL && text.charAt(0) == symbol;
        }

        String identifier()
        {
            if (kind == Kind.QUOTED) {
                return text.substring(1, text.length() - 1).replace("\"\"", "\"");
            }
            return kind == Kind.WORD ? text.toLowerCase(Locale.ROOT) : text;
        }

        String stringValue()
        {
            if (kind != Kind.STRING) {
                return text;
            }
            if (text.startsWith("$")) {
                int tag = text.indexOf('$', 1) + 1;
                return text.substring(tag, text.length() - tag);
            }
            if (text.charAt(0) == 'E' || text.charAt(0) == 'e') {
                StringBuilder value = new StringBuilder();
                String body = text.substring(2, text.length() - 1);
                for (int i = 0; i < body.length(); i++) {
                    char c = body.charAt(i);
                    if (c == '\\' && i + 1 < body.length()) {
                        char escaped = body.charAt(++i);
                        value.append(switch (escaped) {
                            case 'n' -> '\n';
                            case 't' -> '\t';
                            case 'r' -> '\r';
                            default -> escaped;
                        });
                    }
                    else {
                        value.append(c);
                        if (c == '\'') {
                            i++;
                        }
                    }
                }
                return value.toString();
            }
            return text.substring(1, text.length() - 1).replace("''", "'");
        }
    }

    static List<Token> tokenize(String sql)
    {
        List<Token> tokens = new ArrayList<>();
        int n = sql.length();
        int i = 0;
        while (i < n) {
            char c = sql.charAt(i);
            char following = i + 1 < n ? sql.charAt(i + 1) : 0;
            int start = i;
            Kind kind;
            if (Character.isWhitespace(c)) {
                while (i < n && Character.isWhitespace(sql.charAt(i))) {
                    i++;
                }
                kind = Kind.SPACE;
            }
            else if (c == '-' && following == '-') {
                while (i < n && sql.charAt(i) != '\n') {
                    i++;
                }
                kind = Kind.SPACE;
            }
            else if (c == '/' && following == '*') {
                int depth = 0;
                do {
                    if (sql.startsWith("/*", i)) {
                        depth++;
                        i += 2;
                    }
                    else if (sql.startsWith("*/", i)) {
                        depth--;
                        i += 2;
                    }
                    else {
                        i++;
                    }
                }
                while (depth > 0 && i < n);
                kind = Kind.SPACE;
            }
            else if (c == '\'' || ((c == 'E' || c == 'e') && following == '\'')) {
                boolean backslashes = c != '\'';
                i += backslashes ? 2 : 1;
                while (i < n) {
                    char d = sql.charAt(i);
                    if (backslashes && d == '\\') {
                        i += 2;
                    }
                    else if (d == '\'' && i + 1 < n && sql.charAt(i + 1) == '\'') {
                        i += 2;
                    }
                    else if (d == '\'') {
                        i++;
                        break;
                    }
                    else {
                        i++;
                    }
                }
                kind = Kind.STRING;
            }
            else if (c == '"') {
                i++;
                while (i < n && (sql.charAt(i) != '"' || (i + 1 < n && sql.charAt(i + 1) == '"'))) {
                    i += sql.charAt(i) == '"' ? 2 : 1;
                }
                i++;
                kind = Kind.QUOTED;
            }
            else if (c == '$' && dollarTag(sql, i) != null) {
                String tag = dollarTag(sql, i);
                int end = sql.indexOf(tag, i + tag.length());
                i = end < 0 ? n : end + tag.length();
                kind = Kind.STRING;
            }
            else if (Character.isLetter(c) || c == '_' || c > 0x7f) {
                while (i < n && (Character.isLetterOrDigit(sql.charAt(i)) || sql.charAt(i) == '_' || sql.charAt(i) == '$' || sql.charAt(i) > 0x7f)) {
                    i++;
                }
                kind = Kind.WORD;
            }
            else if (Character.isDigit(c) || (c == '$' && Character.isDigit(following))) {
                i++;
                while (i < n && (Character.isLetterOrDigit(sql.charAt(i)) || sql.charAt(i) == '.')) {
                    i++;
                }
                kind = Kind.NUMBER;
            }
            else {
                i++;
                kind = Kind.SYMBOL;
            }
            tokens.add(new Token(kind, sql.substring(start, Math.min(i, n))));
        }
        return tokens;
    }

    private static String dollarTag(String sql, int start)
    {
        int i = start + 1;
        while (i < sql.length() && (Character.isLetterOrDigit(sql.charAt(i)) || sql.charAt(i) == '_')) {
            if (i == start + 1 && Character.isDigit(sql.charAt(i))) {
                return null;
            }
            i++;
        }
        return i < sql.length() && sql.charAt(i) == '$' ? sql.substring(start, i + 1) : null;
    }

    /**
     * Replacements of token ranges, applied in one pass.
     */
    private static final class Edits
    {
        private final List<Token> tokens;
        private final Map<Integer, Integer> ends = new LinkedHashMap<>();
        private final Map<Integer, String> replacements = new LinkedHashMap<>();

        Edits(List<Token> tokens)
        {
            this.tokens = tokens;
        }

        void replace(int from, int to, String text)
        {
            ends.put(from, to);
            replacements.put(from, text);
        }

        String apply()
        {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < tokens.size(); i++) {
                if (replacements.containsKey(i)) {
                    builder.append(replacements.get(i));
                    i = ends.get(i);
                }
                else {
                    builder.append(tokens.get(i).text);
                }
            }
            return builder.toString();
        }
    }
}
