/*
 * Declares the Greengage table properties a Trino CREATE TABLE can carry, and reads them back out
 * of a property map. The constructor builds the immutable metadata list once, and
 * getTableProperties hands that same list to the engine. The engine decodes each user value with
 * the property's decoder before putting it in the map. The static getters then take that decoded
 * map and wrap each entry in an Optional. Every property has a null default and is not hidden, so
 * an omitted property reads back as Optional.empty().
 */
package io.trino.plugin.greengagedb.config;

import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;

import io.trino.plugin.jdbc.TablePropertiesProvider;
import io.trino.spi.session.PropertyMetadata;
import io.trino.spi.type.ArrayType;
import io.trino.spi.type.MapType;
import io.trino.spi.type.TypeOperators;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import static io.trino.spi.session.PropertyMetadata.stringProperty;
import static io.trino.spi.type.BooleanType.BOOLEAN;
import static io.trino.spi.type.IntegerType.INTEGER;
import static io.trino.spi.type.VarcharType.VARCHAR;
import static io.trino.spi.type.VarcharType.createUnboundedVarcharType;
import static java.lang.String.format;
import static java.util.Locale.ENGLISH;
import static java.util.Objects.requireNonNull;
import static java.util.stream.Collectors.joining;

public class GreengageDbTableProperties
        implements TablePropertiesProvider
{
    /**
     * These keys are shared by the declarations in the constructor and by the getters. Changing
     * one changes the property name users write in WITH (...) and the key the getters look up.
     */
    public static final String APPEND_ONLY_PROPERTY = "append_only";
    public static final String ORIENTATION_PROPERTY = "orientation";
    public static final String COMPRESSION_TYPE_PROPERTY = "compression_type";
    public static final String COMPRESSION_LEVEL_PROPERTY = "compression_level";
    public static final String BLOCK_SIZE_PROPERTY = "block_size";
    public static final String CHECKSUM_PROPERTY = "checksum";
    public static final String FILLFACTOR_PROPERTY = "fillfactor";
    public static final String DISTRIBUTED_REPLICATED_PROPERTY = "distributed_replicated";
    public static final String DISTRIBUTED_BY_PROPERTY = "distributed_by";
    public static final String DISTRIBUTED_RANDOMLY_PROPERTY = "distributed_randomly";
    public static final String PARTITION_BY_PROPERTY = "partition_by";
    public static final String TABLESPACE_PROPERTY = "tablespace";
    public static final String COLUMN_ENCODING_PROPERTY = "column_encoding";
    public static final String DEFAULT_COLUMN_ENCODING_PROPERTY = "default_column_encoding";

    /**
     * Built once in the constructor and returned unchanged by every getTableProperties call; being
     * an ImmutableList, callers cannot add or remove entries.
     */
    private final List<PropertyMetadata<?>> tableProperties;

    @Inject
    public GreengageDbTableProperties()
    {
        // Scalar properties use the helper factories or stringProperty. The three
        // collection-valued ones (distributed_by, column_encoding, default_column_encoding) are
        // built directly with PropertyMetadata. Their Java class (List.class, Map.class) cannot
        // name the element type, so their decoders only pass the value through or cast it. The
        // getters then cast it again to the element types they return.
        ImmutableList.Builder<PropertyMetadata<?>> propertyBuilder
                = ImmutableList.<PropertyMetadata<?>>builder().
                add(optionalBooleanProperty(APPEND_ONLY_PROPERTY, "Whether table is append-only"))
                .add(optionalEnumProperty(ORIENTATION_PROPERTY, "Storage orientation for append-only tables", GreengageDbTableOrientation.class))
                .add(stringProperty(COMPRESSION_TYPE_PROPERTY, "Compression algorithm for append-only tables", null, false))
                .add(optionalIntegerProperty(COMPRESSION_LEVEL_PROPERTY, "Compression level for append-only tables"))
                .add(optionalIntegerProperty(BLOCK_SIZE_PROPERTY, "Block size for append-only tables (bytes, 8KB-2MB, multiple of 8192)"))
                .add(optionalBooleanProperty(CHECKSUM_PROPERTY, "Enable checksum for append-only tables"))
                .add(optionalIntegerProperty(FILLFACTOR_PROPERTY, "Fillfactor for heap tables (10-100)"))
                .add(new PropertyMetadata(
                        DISTRIBUTED_BY_PROPERTY,
                        "Columns for hash distribution",
                        new ArrayType(VARCHAR),
                        List.class,
                        null,
                        false,
                        value -> value,
                        value -> value))
                .add(optionalBooleanProperty(DISTRIBUTED_RANDOMLY_PROPERTY, "Use random distribution"))
                .add(optionalBooleanProperty(DISTRIBUTED_REPLICATED_PROPERTY, "Replicated distribution"))
                .add(stringProperty(PARTITION_BY_PROPERTY, "Partitioning clause (raw PARTITION BY ...)", null, false))
                .add(stringProperty(TABLESPACE_PROPERTY, "Tablespace name", null, false))
                .add(new PropertyMetadata(
                        COLUMN_ENCODING_PROPERTY,
                        "Column encoding directives map: column -> array of directives (e.g., compresstype=zstd, compresslevel=3)",
                        new MapType(VARCHAR, new ArrayType(VARCHAR), new TypeOperators()),
                        Map.class,
                        null,
                        false,
                        value -> (Map<String, List<String>>) value,
                        value -> value))
                .add(new PropertyMetadata<>(
                        DEFAULT_COLUMN_ENCODING_PROPERTY,
                        "Default column encoding directives applied to columns without explicit encoding",
                        new ArrayType(VARCHAR),
                        List.class,
                        null,
                        false,
                        value -> (List<String>) value,
                        value -> value));

        tableProperties = propertyBuilder.build();
    }

    /**
     * Each getter below looks up its key and casts the stored object. A value of another type
     * would throw ClassCastException, so the map must already hold values decoded through the
     * matching PropertyMetadata.
     */
    public static Optional<Boolean> getAppendOnly(Map<String, Object> tableProperties)
    {
        return Optional.ofNullable(tableProperties.get(APPEND_ONLY_PROPERTY))
                .map(Boolean.class::cast);
    }

    public static Optional<GreengageDbTableOrientation> getOrientation(Map<String, Object> tableProperties)
    {
        return Optional.ofNullable(tableProperties.get(ORIENTATION_PROPERTY))
                .map(GreengageDbTableOrientation.class::cast);
    }

    public static Optional<String> getCompressionType(Map<String, Object> tableProperties)
    {
        return Optional.ofNullable(tableProperties.get(COMPRESSION_TYPE_PROPERTY))
                .map(String.class::cast);
    }

    public static Optional<Integer> getCompressionLevel(Map<String, Object> tableProperties)
    {
        return Optional.ofNullable(tableProperties.get(COMPRESSION_LEVEL_PROPERTY))
                .map(Integer.class::cast);
    }

    public static Optional<Integer> getBlockSize(Map<String, Object> tableProperties)
    {
        return Optional.ofNullable(tableProperties.get(BLOCK_SIZE_PROPERTY))
                .map(Integer.class::cast);
    }

    public static Optional<Boolean> getChecksum(Map<String, Object> tableProperties)
    {
        return Optional.ofNullable(tableProperties.get(CHECKSUM_PROPERTY))
                .map(Boolean.class::cast);
    }

    public static Optional<Integer> getFillfactor(Map<String, Object> tableProperties)
    {
        return Optional.ofNullable(tableProperties.get(FILLFACTOR_PROPERTY))
                .map(Integer.class::cast);
    }

    public static Optional<List<String>> getDistributedBy(Map<String, Object> tableProperties)
    {
        // This getter copies into an ImmutableList, so later changes to the list stored in the map
        // do not reach the caller. ImmutableList.copyOf throws NullPointerException if the list
        // holds a null element.
        @SuppressWarnings("unchecked")
        List<String> value = (List<String>) tableProperties.get(DISTRIBUTED_BY_PROPERTY);
        return value == null ? Optional.empty() : Optional.of(ImmutableList.copyOf(value));
    }

    public static Optional<Boolean> getDistributedRandomly(Map<String, Object> tableProperties)
    {
        return Optional.ofNullable(tableProperties.get(DISTRIBUTED_RANDOMLY_PROPERTY))
                .map(Boolean.class::cast);
    }

    public static Optional<Boolean> getDistributedReplicated(Map<String, Object> tableProperties)
    {
        return Optional.ofNullable(tableProperties.get(DISTRIBUTED_REPLICATED_PROPERTY))
                .map(Boolean.class::cast);
    }

    public static Optional<String> getPartitionBy(Map<String, Object> tableProperties)
    {
        return Optional.ofNullable(tableProperties.get(PARTITION_BY_PROPERTY))
                .map(String.class::cast);
    }

    public static Optional<String> getTablespace(Map<String, Object> tableProperties)
    {
        return Optional.ofNullable(tableProperties.get(TABLESPACE_PROPERTY))
                .map(String.class::cast);
    }

    @SuppressWarnings("unchecked")
    public static Optional<Map<String, List<String>>> getColumnEncoding(Map<String, Object> tableProperties)
    {
        // Returned as stored, without a copy, so the caller shares the same map object that sits
        // in the property map; the unchecked cast does not check key or value types.
        Map<String, List<String>> value = (Map<String, List<String>>) tableProperties.get(COLUMN_ENCODING_PROPERTY);
        return Optional.ofNullable(value);
    }

    public static Optional<List<String>> getDefaultColumnEncoding(Map<String, Object> tableProperties)
    {
        // Like getColumnEncoding, the stored list is returned as is rather than copied, unlike
        // getDistributedBy.
        @SuppressWarnings("unchecked")
        List<String> value = (List<String>) tableProperties.get(DEFAULT_COLUMN_ENCODING_PROPERTY);
        return Optional.ofNullable(value);
    }

    /**
     * Nullable boolean with no default: an omitted property stays null instead of false, which
     * lets callers tell "not given" apart from an explicit false.
     */
    private static PropertyMetadata<Boolean> optionalBooleanProperty(String name, String description)
    {
        return new PropertyMetadata<>(
                name,
                description,
                BOOLEAN,
                Boolean.class,
                null,
                false,
                value -> (Boolean) value,
                value -> value);
    }

    /**
     * Integer counterpart of optionalBooleanProperty: the null default keeps an omitted value
     * distinct from 0, and the decoder only casts the engine's Integer.
     */
    private static PropertyMetadata<Integer> optionalIntegerProperty(String name, String description)
    {
        return new PropertyMetadata<>(
                name,
                description,
                INTEGER,
                Integer.class,
                null,
                false,
                value -> (Integer) value,
                value -> value);
    }

    /**
     * Exposes a Java enum as an unbounded VARCHAR in SQL, so users write strings. The description
     * appends every constant name in declaration order, e.g. "<prefix>. Possible values: [A, B]".
     * The same bracketed list is reused in decode error messages. The encoder writes back name(),
     * the canonical constant name.
     */
    private static <T extends Enum<T>> PropertyMetadata<T> optionalEnumProperty(String name, String descriptionPrefix, Class<T> type)
    {
        requireNonNull(type, "type is null");

        String allValues = EnumSet.allOf(type).stream()
                .map(Enum::name)
                .collect(joining(", ", "[", "]"));

        return new PropertyMetadata<>(
                name,
                format("%s. Possible values: %s", descriptionPrefix, allValues),
                createUnboundedVarcharType(),
                type,
                null,
                false,
                value -> {
                    // A null value decodes to null, matching the null default, so an unset
                    // property stays absent.
                    if (value == null) {
                        return null;
                    }
                    try {
                        // Uppercasing before lookup makes matching ignore case, e.g. "abc" is
                        // looked up as "ABC". The ENGLISH locale keeps letters such as 'i' from
                        // mapping to locale-specific capitals.
                        return Enum.valueOf(type, ((String) value).toUpperCase(ENGLISH));
                    }
                    catch (IllegalArgumentException e) {
                        // Rethrown with the accepted names in the message; the original exception
                        // is kept as the cause.
                        throw new IllegalArgumentException(format("Invalid value [%s]. Valid values: %s", value, allValues), e);
                    }
                },
                enumValue -> enumValue == null ? null : enumValue.name());
    }

    @Override
    public List<PropertyMetadata<?>> getTableProperties()
    {
        return tableProperties;
    }
}
