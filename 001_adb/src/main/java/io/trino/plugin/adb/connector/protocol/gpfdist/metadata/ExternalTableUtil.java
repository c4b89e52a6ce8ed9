/*
 * Generates unique external table names from a table type and a random UUID, using static helpers
 * only.
 */
package io.trino.plugin.adb.connector.protocol.gpfdist.metadata;

import java.util.Locale;
import java.util.UUID;

public final class ExternalTableUtil {
    private ExternalTableUtil() {
    }

    public static String createExternalTableName(ExternalTableType tableType) {
        // Hyphens are removed, giving e.g. trino_external_writable_ followed by 32 hex digits.
        return String.format("trino_external_%s_%s", tableType.name().toLowerCase(Locale.ENGLISH),
                UUID.randomUUID().toString().replace("-", ""));
    }
}
