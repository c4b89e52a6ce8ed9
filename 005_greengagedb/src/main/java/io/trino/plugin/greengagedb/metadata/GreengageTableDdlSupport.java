/*
 * Turns Trino CREATE TABLE requests into Greengage DDL. Table properties are first checked and
 * resolved against configured defaults into a ValidatedStorage, which then drives both the
 * per-column ENCODING clauses and the WITH storage clause. createTableSqls builds the CREATE TABLE
 * statement and appends the storage, tablespace, distribution and partition clauses in that order.
 * It then adds a COMMENT statement for the table and for each commented column. Quoting, type
 * mapping and identifier mapping come in through the constructor, and the class keeps no mutable
 * state.
 */
package io.trino.plugin.greengagedb.metadata;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import io.trino.plugin.base.mapping.IdentifierMapping;
import io.trino.plugin.base.mapping.RemoteIdentifiers;
import io.trino.plugin.greengagedb.config.GreengageDbCreateTableConfig;
import io.trino.plugin.greengagedb.config.GreengageDbTableOrientation;
import io.trino.plugin.greengagedb.config.GreengageDbTableProperties;
import io.trino.plugin.greengagedb.config.GreengageStorageOptions;
import io.trino.plugin.jdbc.RemoteTableName;
import io.trino.plugin.jdbc.WriteMapping;
import io.trino.spi.TrinoException;
import io.trino.spi.connector.ColumnMetadata;
import io.trino.spi.connector.ConnectorSession;
import io.trino.spi.connector.ConnectorTableMetadata;
import io.trino.spi.type.Type;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.BiFunction;
import java.util.function.Function;

import static io.trino.plugin.greengagedb.config.GreengageDbTableOrientation.ROW;
import static io.trino.plugin.jdbc.BaseJdbcClient.varcharLiteral;
import static io.trino.spi.StandardErrorCode.INVALID_TABLE_PROPERTY;
import static java.lang.String.format;
import static java.lang.String.join;
import static java.util.Locale.ENGLISH;
import static java.util.Objects.requireNonNull;

public final class GreengageTableDdlSupport
{
    /**
     * Lower bound for block_size and also the step it must be a multiple of.
     */
    private static final int MIN_BLOCK_SIZE = 8192;
    /**
     * Upper bound, equal to 256 × 8192 and so itself a valid block size.
     */
    private static final int MAX_BLOCK_SIZE = 2_097_152;
    /**
     * Inclusive fillfactor range checked by validateFillfactor; the error message there repeats
     * these numbers as literals.
     */
    private static final int MIN_FILLFACTOR = 10;
    private static final int MAX_FILLFACTOR = 100;

    private final GreengageDbCreateTableConfig createTableConfig;
    private final GreengageTableSqlBuilder tableSqlBuilder;
    private final IdentifierMapping identifierMapping;
    /**
     * Maps a Trino type to the remote write mapping whose data type name is written into column
     * definitions.
     */
    private final BiFunction<ConnectorSession, Type, WriteMapping> writeMappingProvider;
    private final Function<RemoteTableName, String> quoteTable;
    private final Function<String, String> quoteIdentifier;

    public GreengageTableDdlSupport(
            GreengageDbCreateTableConfig createTableConfig,
            GreengageTableSqlBuilder tableSqlBuilder,
            IdentifierMapping identifierMapping,
            BiFunction<ConnectorSession, Type, WriteMapping> writeMappingProvider,
            Function<RemoteTableName, String> quoteTable,
            Function<String, String> quoteIdentifier)
    {
        this.createTableConfig = requireNonNull(createTableConfig, "createTableConfig is null");
        this.tableSqlBuilder = requireNonNull(tableSqlBuilder, "tableSqlBuilder is null");
        this.identifierMapping = requireNonNull(identifierMapping, "identifierMapping is null");
        this.writeMappingProvider = requireNonNull(writeMappingProvider, "writeMappingProvider is null");
        this.quoteTable = requireNonNull(quoteTable, "quoteTable is null");
        this.quoteIdentifier = requireNonNull(quoteIdentifier, "quoteIdentifier is null");
    }

    /**
     * Append-only tables take orientation, compression type and compression level from the
     * property or else the configured default. Heap tables ignore those defaults, always get ROW
     * orientation and allow only fillfactor. Example: append_only=false with compression_type set
     * throws, and append_only=true with fillfactor set throws. Checksum is passed through without
     * any check.
     */
    public static ValidatedStorage validateStorageOptions(Map<String, Object> tableProperties, GreengageDbCreateTableConfig createTableConfig)
    {
        boolean appendOnly = GreengageDbTableProperties.getAppendOnly(tableProperties).orElse(createTableConfig.isDefaultAppendOnly());
        Optional<GreengageDbTableOrientation> orientationProperty = GreengageDbTableProperties.getOrientation(tableProperties);
        Optional<String> compressionTypeProperty = GreengageDbTableProperties.getCompressionType(tableProperties);
        Optional<Integer> compressionLevelProperty = GreengageDbTableProperties.getCompressionLevel(tableProperties);
        Optional<Integer> blockSizeProperty = GreengageDbTableProperties.getBlockSize(tableProperties);
        Optional<Boolean> checksumProperty = GreengageDbTableProperties.getChecksum(tableProperties);
        Optional<Integer> fillfactorProperty = GreengageDbTableProperties.getFillfactor(tableProperties);

        // fillfactor is left out because heap tables accept it; it is rejected separately on the
        // append-only path.
        boolean hasStorageOverrides = orientationProperty.isPresent()
                || compressionTypeProperty.isPresent()
                || compressionLevelProperty.isPresent()
                || blockSizeProperty.isPresent()
                || checksumProperty.isPresent();

        if (!appendOnly) {
            if (hasStorageOverrides) {
                throw new TrinoException(INVALID_TABLE_PROPERTY, "Storage properties require append_only=true");
            }
            Optional<Integer> validatedFillfactor = fillfactorProperty.map(GreengageTableDdlSupport::validateFillfactor);
            return new ValidatedStorage(false, ROW, Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), validatedFillfactor);
        }

        GreengageDbTableOrientation orientation = orientationProperty.orElse(createTableConfig.getDefaultOrientation());
        Optional<GreengageStorageOptions.CompressionType> compressionType =
                GreengageTableSqlBuilder.parseCompressionType(compressionTypeProperty.or(createTableConfig::getDefaultCompressionType));
        Optional<Integer> compressionLevel = compressionLevelProperty.or(createTableConfig::getDefaultCompressionLevel);
        // Checked after defaults are applied, so a configured default compression type satisfies a
        // compression_level given as a property.
        if (compressionLevel.isPresent() && compressionType.isEmpty()) {
            throw new TrinoException(INVALID_TABLE_PROPERTY, "compression_level requires compression_type");
        }
        // The level is validated against the resolved compression type rather than the raw
        // property.
        compressionLevel.ifPresent(level -> GreengageTableSqlBuilder.validateCompressionLevel(
                compressionType.orElse(GreengageStorageOptions.CompressionType.ZLIB),
                level));

        // Only an explicit block_size is checked and stored; no configured default is consulted
        // for it.
        Optional<Integer> blockSize = blockSizeProperty.map(GreengageTableDdlSupport::validateBlockSize);

        if (fillfactorProperty.isPresent()) {
            throw new TrinoException(INVALID_TABLE_PROPERTY, "fillfactor is only supported for heap tables (append_only=false)");
        }

        return new ValidatedStorage(true, orientation, compressionType, compressionLevel, blockSize, checksumProperty, Optional.empty());
    }

    private static int validateBlockSize(int blockSize)
    {
        // Example: 16384 passes (16384 % 8192 == 0), 12288 fails with remainder 4096, and 4096
        // fails as below the minimum.
        if (blockSize < MIN_BLOCK_SIZE || blockSize > MAX_BLOCK_SIZE || blockSize % MIN_BLOCK_SIZE != 0) {
            throw new TrinoException(INVALID_TABLE_PROPERTY, format("block_size must be a multiple of %s between %s and %s", MIN_BLOCK_SIZE, MIN_BLOCK_SIZE, MAX_BLOCK_SIZE));
        }
        return blockSize;
    }

    private static int validateFillfactor(int fillfactor)
    {
        if (fillfactor < MIN_FILLFACTOR || fillfactor > MAX_FILLFACTOR) {
            throw new TrinoException(INVALID_TABLE_PROPERTY, "fillfactor must be between 10 and 100");
        }
        return fillfactor;
    }

    /**
     * Produces the quoted name, then the remote data type from the write mapping, then NOT NULL
     * for non-nullable columns. For example, a non-nullable column whose mapping yields bigint
     * becomes the quoted name followed by bigint NOT NULL.
     */
    public String getColumnDefinitionSql(ConnectorSession session, ColumnMetadata column, String columnName)
    {
        StringBuilder sb = new StringBuilder()
                .append(quoteIdentifier.apply(columnName))
                .append(" ")
                .append(writeMappingProvider.apply(session, column.getType()).getDataType());
        if (!column.isNullable()) {
            sb.append(" NOT NULL");
        }
        return sb.toString();
    }

    /**
     * columnNames lists the user columns. columnDefinitionNames and columnDefinitions must be
     * parallel lists of the same size and order, because applyColumnEncoding pairs them by index.
     * The CREATE TABLE statement comes first in the result, then the optional table comment, then
     * column comments in table column order.
     */
    public List<String> createTableSqls(
            RemoteTableName remoteTableName,
            List<String> columnNames,
            List<String> columnDefinitionNames,
            List<String> columnDefinitions,
            ConnectorTableMetadata tableMetadata,
            RemoteIdentifiers remoteIdentifiers)
    {
        Map<String, Object> tableProperties = tableMetadata.getProperties();
        ImmutableList.Builder<String> createTableSqlsBuilder = ImmutableList.builder();
        String createTableSql;
        try {
            // Validation runs first, so a bad property fails before any SQL is built;
            // TrinoExceptions it throws pass through the catch unchanged.
            ValidatedStorage storageOptions = validateStorageOptions(tableProperties);
            List<String> columnsWithEncoding = applyColumnEncoding(tableProperties, columnNames, columnDefinitionNames, columnDefinitions, remoteIdentifiers, storageOptions);

            createTableSql = format(
                    "CREATE TABLE %s (%s)",
                    quoteTable.apply(remoteTableName),
                    join(", ", columnsWithEncoding));
            // buildStorageOptions returns either an empty string or a clause that starts with a
            // space, so it can be appended directly.
            createTableSql += buildStorageOptions(storageOptions);
            createTableSql += tableSqlBuilder.buildTablespaceClause(tableProperties);
            createTableSql += tableSqlBuilder.buildDistributionClause(tableProperties, columnNames, remoteIdentifiers);
            createTableSql += tableSqlBuilder.buildPartitionClause(tableProperties);
        }
        catch (IllegalArgumentException e) {
            // The storage option and clause helpers report invalid property values this way
            throw new TrinoException(INVALID_TABLE_PROPERTY, e.getMessage(), e);
        }
        createTableSqlsBuilder.add(createTableSql);

        Optional<String> tableComment = tableMetadata.getComment();
        if (tableComment.isPresent()) {
            // Added only when a comment is given, so the Optional passed here is always present.
            createTableSqlsBuilder.add(buildTableCommentSql(remoteTableName, tableComment));
        }
        for (io.trino.spi.connector.ColumnMetadata column : tableMetadata.getColumns()) {
            Optional<String> columnComment = column.getComment();
            if (columnComment.isPresent()) {
                // Comments target the remote column name, resolved from the Trino name through the
                // identifier mapping.
                String remoteColumnName = identifierMapping.toRemoteColumnName(remoteIdentifiers, column.getName());
                createTableSqlsBuilder.add(buildColumnCommentSql(remoteTableName, remoteColumnName, columnComment.get()));
            }
        }
        return createTableSqlsBuilder.build();
    }

    /**
     * Binds the static validation to this instance's create-table defaults.
     */
    private ValidatedStorage validateStorageOptions(Map<String, Object> tableProperties)
    {
        return validateStorageOptions(tableProperties, createTableConfig);
    }

    /**
     * Explicit column_encoding entries win over default_column_encoding, and the default applies
     * only to names in columnNames, so definitions for any other names stay unchanged. Example:
     * with columns a and b, a column_encoding entry for a and a default, a gets its own spec and b
     * the default, each appended as ENCODING (...).
     */
    private List<String> applyColumnEncoding(
            Map<String, Object> tableProperties,
            List<String> columnNames,
            List<String> columnDefinitionNames,
            List<String> columnDefinitions,
            RemoteIdentifiers remoteIdentifiers,
            ValidatedStorage storageOptions)
    {
        Optional<Map<String, List<String>>> columnEncodingProperty = GreengageDbTableProperties.getColumnEncoding(tableProperties);
        Optional<List<String>> defaultEncodingProperty = GreengageDbTableProperties.getDefaultColumnEncoding(tableProperties);

        // Returning before the append-only check lets heap tables pass when no encoding property
        // is set.
        if (columnEncodingProperty.isEmpty() && defaultEncodingProperty.isEmpty()) {
            return columnDefinitions;
        }
        if (!storageOptions.appendOnly()) {
            throw new TrinoException(INVALID_TABLE_PROPERTY, "column_encoding and default_column_encoding require append_only=true");
        }

        Set<String> userColumns = ImmutableSet.copyOf(columnNames);
        Map<String, GreengageStorageOptions.ColumnEncodingSpec> encodingByColumn = new HashMap<>();
        if (columnEncodingProperty.isPresent()) {
            for (Map.Entry<String, List<String>> entry : columnEncodingProperty.get().entrySet()) {
                // Keys are Trino names, so they are mapped to remote names before the check
                // against columnNames; two keys that map to the same remote name leave the later
                // one in the map.
                String remoteColumn = identifierMapping.toRemoteColumnName(remoteIdentifiers, entry.getKey());
                if (!userColumns.contains(remoteColumn)) {
                    throw new TrinoException(INVALID_TABLE_PROPERTY, format("column_encoding references unknown column %s", entry.getKey()));
                }
                encodingByColumn.put(remoteColumn, GreengageTableSqlBuilder.parseColumnEncodingSpec(entry.getValue()));
            }
        }

        Optional<GreengageStorageOptions.ColumnEncodingSpec> defaultEncoding =
                defaultEncodingProperty.map(GreengageTableSqlBuilder::parseColumnEncodingSpec);

        ImmutableList.Builder<String> updatedColumns = ImmutableList.builderWithExpectedSize(columnDefinitions.size());
        for (int i = 0; i < columnDefinitions.size(); i++) {
            String remoteColumnName = columnDefinitionNames.get(i);
            // Lookups use the remote definition name, which matches the keys stored above.
            GreengageStorageOptions.ColumnEncodingSpec encodingSpec = encodingByColumn.get(remoteColumnName);
            if (encodingSpec == null && userColumns.contains(remoteColumnName)) {
                encodingSpec = defaultEncoding.orElse(null);
            }
            if (encodingSpec == null) {
                updatedColumns.add(columnDefinitions.get(i));
                continue;
            }
            updatedColumns.add(columnDefinitions.get(i) + " ENCODING (" + encodingSpec.toSql() + ")");
        }
        return updatedColumns.build();
    }

    private String buildStorageOptions(ValidatedStorage storageOptions)
    {
        // Insertion order fixes the order of options in the clause. Example: an append-only row
        // table with block size 32768 and nothing else gives WITH (appendonly = true, orientation
        // = row, blocksize = 32768).
        Map<String, String> storageParameters = new LinkedHashMap<>();

        if (storageOptions.appendOnly()) {
            storageParameters.put("appendonly", "true");
            storageParameters.put("orientation", storageOptions.orientation().name().toLowerCase(ENGLISH));
            storageOptions.compressionType().ifPresent(type -> storageParameters.put("compresstype", type.toSql()));
            storageOptions.compressionLevel().ifPresent(level -> storageParameters.put("compresslevel", Integer.toString(level)));
            storageOptions.blockSize().ifPresent(block -> storageParameters.put("blocksize", Integer.toString(block)));
            storageOptions.checksum().ifPresent(checksum -> storageParameters.put("checksum", checksum.toString()));
        }
        else {
            storageOptions.fillfactor().ifPresent(fillfactor -> storageParameters.put("fillfactor", Integer.toString(fillfactor)));
        }

        // A heap table without fillfactor produces no WITH clause at all.
        if (storageParameters.isEmpty()) {
            return "";
        }

        // The prefix starts with a space so the clause can follow the closing parenthesis of the
        // column list directly.
        StringJoiner joiner = new StringJoiner(", ", " WITH (", ")");
        storageParameters.forEach((key, value) -> joiner.add(key + " = " + value));
        return joiner.toString();
    }

    private String buildColumnCommentSql(RemoteTableName remoteTableName, String remoteColumnName, String comment)
    {
        // The comment text goes through varcharLiteral to become a SQL string literal, while table
        // and column names use the supplied quoting functions.
        return format(
                "COMMENT ON COLUMN %s.%s IS %s",
                quoteTable.apply(remoteTableName),
                quoteIdentifier.apply(remoteColumnName),
                varcharLiteral(comment));
    }

    /**
     * An empty comment renders IS NULL, which removes an existing comment instead of setting one.
     */
    public String buildTableCommentSql(RemoteTableName remoteTableName, Optional<String> comment)
    {
        return format(
                "COMMENT ON TABLE %s IS %s",
                quoteTable.apply(remoteTableName),
                comment.map(io.trino.plugin.jdbc.BaseJdbcClient::varcharLiteral).orElse("NULL"));
    }

    /**
     * As built by validateStorageOptions, a heap entry has ROW orientation and at most a
     * fillfactor, while an append-only entry never carries fillfactor; the record itself does not
     * enforce this.
     */
    public record ValidatedStorage(
            boolean appendOnly,
            GreengageDbTableOrientation orientation,
            Optional<GreengageStorageOptions.CompressionType> compressionType,
            Optional<Integer> compressionLevel,
            Optional<Integer> blockSize,
            Optional<Boolean> checksum,
            Optional<Integer> fillfactor) {}
}
