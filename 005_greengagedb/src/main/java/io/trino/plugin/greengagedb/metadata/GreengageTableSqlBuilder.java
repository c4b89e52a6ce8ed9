/*
 * Turns Trino table properties into the trailing clauses of a Greengage CREATE TABLE statement:
 * tablespace, distribution and partitioning. Each builder returns either an empty string or text
 * starting with a space, so the results can be concatenated after the column list. Distribution
 * first rejects conflicting properties, then maps and checks named columns against the given
 * remote column names, and falls back to the configured default distribution. Invalid input raises
 * IllegalArgumentException; the static parse and validate methods only delegate to
 * GreengageStorageOptions.
 */
package io.trino.plugin.greengagedb.metadata;

import io.trino.plugin.base.mapping.IdentifierMapping;
import io.trino.plugin.base.mapping.RemoteIdentifiers;
import io.trino.plugin.greengagedb.config.GreengageDbCreateTableConfig;
import io.trino.plugin.greengagedb.config.GreengageDbTableProperties;
import io.trino.plugin.greengagedb.config.GreengageStorageOptions;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;

import static java.lang.String.format;

public final class GreengageTableSqlBuilder
{
    private final GreengageDbCreateTableConfig createTableConfig;
    private final IdentifierMapping identifierMapping;

    /**
     * The config is read only when no distribution property is set; the mapping turns Trino column
     * names into remote ones for distributed_by.
     */
    public GreengageTableSqlBuilder(GreengageDbCreateTableConfig createTableConfig, IdentifierMapping identifierMapping)
    {
        this.createTableConfig = createTableConfig;
        this.identifierMapping = identifierMapping;
    }

    /**
     * Delegates unchanged, so results and exceptions are those of GreengageStorageOptions.
     */
    static GreengageStorageOptions.ColumnEncodingSpec parseColumnEncodingSpec(List<String> directives)
    {
        return GreengageStorageOptions.parseColumnEncodingSpec(directives);
    }

    static Optional<GreengageStorageOptions.CompressionType> parseCompressionType(Optional<String> compressionType)
    {
        return GreengageStorageOptions.parseCompressionType(compressionType);
    }

    static void validateCompressionLevel(GreengageStorageOptions.CompressionType compressionType, int compressionLevel)
    {
        GreengageStorageOptions.validateCompressionLevel(compressionType, compressionLevel);
    }

    /**
     * Wraps the name in double quotes and doubles any embedded quote, for example my"col becomes
     * "my""col".
     */
    private static String quote(String identifier)
    {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    /**
     * The value is trimmed and a blank or absent one gives "", while " fast " gives TABLESPACE
     * "fast" with the quotes.
     */
    String buildTablespaceClause(Map<String, Object> tableProperties)
    {
        Optional<String> tablespace = GreengageDbTableProperties.getTablespace(tableProperties)
                .map(String::trim)
                .filter(value -> !value.isEmpty());
        return tablespace.isEmpty() ? "" : " TABLESPACE " + quote(tablespace.get());
    }

    String buildDistributionClause(Map<String, Object> tableProperties, List<String> columnNames, RemoteIdentifiers remoteIdentifiers)
    {
        Optional<List<String>> distributedBy = GreengageDbTableProperties.getDistributedBy(tableProperties);
        Optional<Boolean> distributedRandomly = GreengageDbTableProperties.getDistributedRandomly(tableProperties);
        Optional<Boolean> distributedReplicated = GreengageDbTableProperties.getDistributedReplicated(tableProperties);
        // For distributed by user specified property, any two properties can't be specified
        if (distributedBy.isPresent() && distributedRandomly.orElse(false)) {
            throw new IllegalArgumentException("distributed_by cannot be used when distributed_randomly is true");
        }
        // The three checks enforce that at most one distribution choice is active; a flag set to
        // false never conflicts, so distributed_by with distributed_randomly=false is allowed.
        if (distributedBy.isPresent() && distributedReplicated.orElse(false)) {
            throw new IllegalArgumentException("distributed_by cannot be used when distributed_replicated is true");
        }
        if (distributedRandomly.orElse(false) && distributedReplicated.orElse(false)) {
            throw new IllegalArgumentException("distributed_randomly cannot be used when distributed_replicated is true");
        }

        // If DISTRIBUTED BY present explicitly
        if (distributedBy.isPresent()) {
            List<String> columns = distributedBy.get();
            if (columns.isEmpty()) {
                throw new IllegalArgumentException("distributed_by must contain at least one column");
            }
            StringJoiner joiner = new StringJoiner(", ", " DISTRIBUTED BY (", ")");
            Set<String> unique = new HashSet<>();
            for (String column : columns) {
                // Each name is mapped to its remote form before checking, so columnNames must hold
                // remote names and duplicates are detected after mapping. With an identity
                // mapping, ["id", "ts"] gives DISTRIBUTED BY ("id", "ts").
                String remoteColumn = identifierMapping.toRemoteColumnName(remoteIdentifiers, column);
                if (!columnNames.contains(remoteColumn)) {
                    throw new IllegalArgumentException(format("distributed_by references non-existent column %s", column));
                }
                if (!unique.add(remoteColumn)) {
                    throw new IllegalArgumentException(format("distributed_by contains duplicate column %s", column));
                }
                joiner.add(quote(remoteColumn));
            }
            return joiner.toString();
        }

        // If DISTRIBUTED REPLICATED present explicitly
        if (distributedReplicated.orElse(false)) {
            return " DISTRIBUTED REPLICATED";
        }

        // Otherwise DISTRIBUTED RANDOMLY present explicitly
        if (distributedRandomly.isPresent()) {
            // An explicit false yields "" and so skips the configured default;
            // distributed_replicated=false alone falls through to here or to the default.
            return distributedRandomly.get() ? " DISTRIBUTED RANDOMLY" : "";
        }

        // Reached only when no distribution property applies; FIRST_COLUMN quotes the first entry
        // of columnNames as given, with no mapping.
        return switch (createTableConfig.getDefaultDistribution()) {
            case RANDOM -> " DISTRIBUTED RANDOMLY";
            case FIRST_COLUMN -> {
                if (columnNames.isEmpty()) {
                    throw new IllegalArgumentException("Cannot use FIRST_COLUMN distribution with no columns");
                }
                yield " DISTRIBUTED BY (" + quote(columnNames.getFirst()) + ")";
            }
            case NONE -> "";
        };
    }

    String buildPartitionClause(Map<String, Object> tableProperties)
    {
        // Trimmed before checks; an absent property gives no clause.
        Optional<String> partitionBy = GreengageDbTableProperties.getPartitionBy(tableProperties).map(String::trim);
        if (partitionBy.isEmpty()) {
            return "";
        }

        String clause = partitionBy.get();
        if (clause.isEmpty()) {
            throw new IllegalArgumentException("partition_by must be non-empty");
        }
        // The clause is DDL text and cannot be a parameter, so a ';' that would end the CREATE
        // TABLE and start another statement is refused.
        if (clause.contains(";")) {
            throw new IllegalArgumentException("partition_by must not contain ';'");
        }

        // If the user provided the full PARTITION BY clause, trust it and just append it.
        if (clause.regionMatches(true, 0, "partition by", 0, "partition by".length())) {
            // The prefix test ignores case, so "Partition By range(d) (...)" is appended verbatim,
            // while "range(d) (...)" gets PARTITION BY prepended.
            return " " + clause;
        }

        // Otherwise treat it as a fragment and prepend PARTITION BY.
        return " PARTITION BY " + clause;
    }
}
