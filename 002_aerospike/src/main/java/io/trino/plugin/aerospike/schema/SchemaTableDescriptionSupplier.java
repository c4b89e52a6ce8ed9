/*
 * Reads the optional table-description folder and serves its contents as a map keyed by schema and
 * table name. Guava's memoize defers the read to the first get and reuses the result afterwards,
 * so a bad file surfaces on first use rather than at injection.
 */
package io.trino.plugin.aerospike.schema;

import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;

import io.airlift.json.JsonCodec;
import io.trino.plugin.aerospike.config.AerospikeClientConfig;
import io.trino.spi.TrinoException;
import io.trino.spi.connector.SchemaTableName;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Stream;

import static io.trino.spi.StandardErrorCode.CONFIGURATION_INVALID;

/**
 * The table descriptions of `aerospike.table-desc-dir`: every *.json file there holds one
 * description or an array of them. Read once, on first use; none when the folder is not set.
 */
public class SchemaTableDescriptionSupplier
        implements Supplier<Map<SchemaTableName, SchemaTableDescription>>
{
    private final Supplier<Map<SchemaTableName, SchemaTableDescription>> descriptions;

    @Inject
    public SchemaTableDescriptionSupplier(
            AerospikeClientConfig config,
            JsonCodec<SchemaTableDescription> codec,
            JsonCodec<SchemaTableDescription[]> arrayCodec)
    {
        this.descriptions = Suppliers.memoize(() -> load(config.getTableDescriptionDir(), codec, arrayCodec));
    }

    @Override
    public Map<SchemaTableName, SchemaTableDescription> get()
    {
        return descriptions.get();
    }

    private static Map<SchemaTableName, SchemaTableDescription> load(
            String dir,
            JsonCodec<SchemaTableDescription> codec,
            JsonCodec<SchemaTableDescription[]> arrayCodec)
    {
        if (dir == null) {
            return ImmutableMap.of();
        }
        ImmutableMap.Builder<SchemaTableName, SchemaTableDescription> result = ImmutableMap.builder();
        try (Stream<Path> files = Files.list(Path.of(dir))) {
            // Only direct entries ending in .json are read, in sorted path order, so the result
            // does not depend on the order in which the file system lists them.
            for (Path file : files.filter(path -> path.toString().endsWith(".json")).sorted().toList()) {
                String json = Files.readString(file);
                // The first non-blank character decides the shape: a leading [ is read as an array
                // of descriptions, and anything else as one description.
                List<SchemaTableDescription> tables = json.stripLeading().startsWith("[")
                        ? List.of(arrayCodec.fromJson(json))
                        : List.of(codec.fromJson(json));
                tables.forEach(table -> result.put(table.getSchemaTableName(), table));
            }
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        catch (IllegalArgumentException e) {
            // JsonCodec reports unreadable JSON as IllegalArgumentException, which becomes a
            // configuration error naming the folder.
            throw new TrinoException(CONFIGURATION_INVALID, "Invalid table description in " + dir + ": " + e.getMessage(), e);
        }
        // Two descriptions of the same schema and table, whether in one file or across files, make
        // buildOrThrow throw.
        return result.buildOrThrow();
    }
}
