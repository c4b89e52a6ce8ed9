/*
 * Assigns each source column a name to use on the external side. Names matching the system columns
 * gp_segment_id or ctid in any case are replaced by a prefixed name built from the column's
 * 1-based position. Names that collide case-insensitively with an earlier one are also replaced by
 * such a prefixed name. build() returns the ordered source/external pairs plus a case-insensitive
 * lookup from source name to external name.
 */
package io.trino.plugin.greengagedb.gpfdist.read;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import io.trino.plugin.jdbc.JdbcColumnHandle;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import static java.util.Locale.ENGLISH;

final class GreengageDbGpfdistColumnLayout
{
    private static final String SAFE_COLUMN_PREFIX = "trino_gpfdist_col_";

    private GreengageDbGpfdistColumnLayout() {}

    static ColumnLayout build(List<JdbcColumnHandle> columns)
    {
        ImmutableList.Builder<ExternalColumn> externalColumns = ImmutableList.builderWithExpectedSize(columns.size());
        Map<String, String> sourceToExternal = new LinkedHashMap<>(columns.size());
        Set<String> usedExternalNames = new HashSet<>();

        for (int i = 0; i < columns.size(); i++) {
            String sourceName = columns.get(i).getColumnName();
            String externalName = nextExternalName(sourceName, i + 1, usedExternalNames);
            externalColumns.add(new ExternalColumn(sourceName, externalName));
            // Keyed by lower-case source name; if two columns differ only in case, the lookup
            // returns the first one's external name.
            sourceToExternal.putIfAbsent(sourceName.toLowerCase(ENGLISH), externalName);
        }

        return new ColumnLayout(externalColumns.build(), sourceToExternal);
    }

    static boolean isReservedSystemColumnName(String columnName)
    {
        return "gp_segment_id".equalsIgnoreCase(columnName)
                || "ctid".equalsIgnoreCase(columnName);
    }

    private static String nextExternalName(String sourceName, int position, Set<String> usedExternalNames)
    {
        String baseName = isReservedSystemColumnName(sourceName)
                ? SAFE_COLUMN_PREFIX + position
                : sourceName;

        String candidate = baseName;
        int suffix = 1;
        // For columns [ctid, a, A]: ctid at position 1 becomes trino_gpfdist_col_1, and a stays a.
        // A at position 3 collides with a, so it becomes trino_gpfdist_col_3_1. The suffix grows
        // until a free lower-case name is found.
        while (!usedExternalNames.add(candidate.toLowerCase(ENGLISH))) {
            candidate = SAFE_COLUMN_PREFIX + position + "_" + suffix;
            suffix++;
        }
        return candidate;
    }

    record ColumnLayout(List<ExternalColumn> columns, Map<String, String> sourceToExternal)
    {
        ColumnLayout
        {
            columns = ImmutableList.copyOf(columns);
            sourceToExternal = ImmutableMap.copyOf(sourceToExternal);
        }

        Optional<String> getExternalName(String sourceName)
        {
            return Optional.ofNullable(sourceToExternal.get(sourceName.toLowerCase(ENGLISH)));
        }
    }

    record ExternalColumn(String sourceName, String externalName) {}
}
