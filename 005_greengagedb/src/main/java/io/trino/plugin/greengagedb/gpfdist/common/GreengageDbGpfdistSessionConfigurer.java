/*
 * Fixes the session time zone to UTC, date style to ISO and interval style to sql_standard, either
 * through a startup options string or through SET statements run on an open connection.
 */
package io.trino.plugin.greengagedb.gpfdist.common;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.stream.Collectors;

public final class GreengageDbGpfdistSessionConfigurer
{
    private static final Map<String, String> SESSION_SETTINGS = Map.of(
            "TimeZone", "UTC",
            "DateStyle", "ISO",
            "IntervalStyle", "sql_standard");

    /**
     * Each entry becomes "-c key=value" and entries are joined by spaces, for example "-c
     * TimeZone=UTC -c DateStyle=ISO ..."; Map.of gives no fixed entry order, so the order of
     * options can vary.
     */
    public static final String STARTUP_OPTIONS = SESSION_SETTINGS.entrySet().stream()
            .map(entry -> String.format("-c %s=%s", entry.getKey(), entry.getValue()))
            .collect(Collectors.joining(" "));

    private GreengageDbGpfdistSessionConfigurer() {}

    public static void configure(Connection connection)
            throws SQLException
    {
        try (Statement statement = connection.createStatement()) {
            for (Map.Entry<String, String> entry : SESSION_SETTINGS.entrySet()) {
                statement.execute(String.format("SET %s = '%s'", entry.getKey(), entry.getValue()));
            }
        }
    }
}
