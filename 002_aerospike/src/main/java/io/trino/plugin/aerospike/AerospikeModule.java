/*
 * Assembles the Aerospike connector's dependency graph for Guice. `configure` binds the connector
 * id as a fixed instance and makes the connector services, policy builders, caches, session
 * properties and query helpers singletons. It maps three interfaces to implementations and
 * registers the JSON codecs and config classes. Each config class is filled from the catalog
 * properties. The shared `AerospikeSession` is not bound in `configure`; the static `@Provides`
 * method builds it once from collaborators that those bindings supply. `TypeDeserializer` lets
 * JSON-decoded descriptions carry Trino column types as strings.
 */
package io.trino.plugin.aerospike;

import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.FromStringDeserializer;
import com.google.inject.Binder;
import com.google.inject.Inject;
import com.google.inject.Module;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.google.inject.Singleton;

import io.trino.plugin.aerospike.config.AerospikeClientConfig;
import io.trino.plugin.aerospike.config.AerospikeClientPolicyConfig;
import io.trino.plugin.aerospike.config.AerospikeEventPolicyConfig;
import io.trino.plugin.aerospike.config.AerospikeScanPolicyConfig;
import io.trino.plugin.aerospike.config.AerospikeTLSPolicyConfig;
import io.trino.plugin.aerospike.predicate.PredicateParser;
import io.trino.plugin.aerospike.predicate.PredicateParserImpl;
import io.trino.plugin.aerospike.query.EventLoopProvider;
import io.trino.plugin.aerospike.query.QueryProcessor;
import io.trino.plugin.aerospike.schema.SchemaTableDescription;
import io.trino.plugin.aerospike.schema.SchemaTableDescriptionSupplier;
import io.trino.plugin.aerospike.session.AerospikeSessionProperties;
import io.trino.plugin.aerospike.statistics.AerospikeStatisticsProvider;
import io.trino.plugin.aerospike.statistics.StatisticsProvider;
import io.trino.plugin.aerospike.util.AerospikeClientFactory;
import io.trino.plugin.aerospike.util.AerospikeRetry;
import io.trino.plugin.aerospike.util.AerospikeTableCache;
import io.trino.plugin.aerospike.util.ExponentialBackoffRetry;
import io.trino.plugin.aerospike.util.SecondaryIndexCache;
import io.trino.plugin.aerospike.util.VersionUtils;
import io.trino.spi.type.Type;
import io.trino.spi.type.TypeId;
import io.trino.spi.type.TypeManager;

import static io.airlift.configuration.ConfigBinder.configBinder;
import static io.airlift.json.JsonBinder.jsonBinder;
import static io.airlift.json.JsonCodecBinder.jsonCodecBinder;
import static java.util.Objects.requireNonNull;

public class AerospikeModule implements Module {

    /**
     * Raw id handed in by the caller; `configure` wraps it in an `AerospikeConnectorId` so other
     * components can inject it.
     */
    private final String connectorId;

    public AerospikeModule(String connectorId) {
        this.connectorId = connectorId;
    }

    @Singleton
    @Provides
    public static AerospikeSession createAerospikeSession(
            AerospikeClientConfig asClientConfig,
            AerospikeClientFactory asClientFactory,
            AerospikeScanPolicyBuilder scanPolicyBuilder,
            AerospikeConnectorId connectorId,
            AerospikeTableCache aerospikeTableCache,
            AerospikeRetry aerospikeRetry,
            QueryProcessor queryProcessor,
            VersionUtils versionUtils) {
        return new AerospikeSession(
                connectorId.toString(),
                asClientFactory,
                scanPolicyBuilder,
                aerospikeTableCache,
                asClientConfig,
                aerospikeRetry,
                queryProcessor,
                versionUtils);
    }

    @Override
    public void configure(Binder binder) {
        // Instance binding: every injection point, including `createAerospikeSession`, receives
        // this same id object.
        binder.bind(AerospikeConnectorId.class).toInstance(new AerospikeConnectorId(connectorId));

        binder.bind(AerospikeConnector.class).in(Scopes.SINGLETON);
        binder.bind(AerospikeMetadata.class).in(Scopes.SINGLETON);
        binder.bind(AerospikeSplitManager.class).in(Scopes.SINGLETON);
        binder.bind(AerospikeRecordSetProvider.class).in(Scopes.SINGLETON);

        binder.bind(AerospikeClientPolicyBuilder.class).in(Scopes.SINGLETON);
        binder.bind(AerospikeScanPolicyBuilder.class).in(Scopes.SINGLETON);
        binder.bind(AerospikeQueryPolicyBuilder.class).in(Scopes.SINGLETON);
        binder.bind(AerospikeEventPolicyBuilder.class).in(Scopes.SINGLETON);
        binder.bind(AerospikeTLSPolicyBuilder.class).in(Scopes.SINGLETON);

        binder.bind(SchemaTableDescriptionSupplier.class).in(Scopes.SINGLETON);

        binder.bind(AerospikeTableCache.class).in(Scopes.SINGLETON);
        binder.bind(SecondaryIndexCache.class).in(Scopes.SINGLETON);

        binder.bind(AerospikePageSinkProvider.class).in(Scopes.SINGLETON);

        binder.bind(AerospikeSessionProperties.class).in(Scopes.SINGLETON);

        binder.bind(AerospikeClientFactory.class).in(Scopes.SINGLETON);
        binder.bind(VersionUtils.class).in(Scopes.SINGLETON);

        binder.bind(QueryProcessor.class).in(Scopes.SINGLETON);
        binder.bind(EventLoopProvider.class).in(Scopes.SINGLETON);

        // Interface-to-implementation bindings: anything asking for `StatisticsProvider`,
        // `AerospikeRetry` or `PredicateParser` gets the one shared instance of the concrete
        // class.
        binder.bind(StatisticsProvider.class).to(AerospikeStatisticsProvider.class).in(Scopes.SINGLETON);
        binder.bind(AerospikeRetry.class).to(ExponentialBackoffRetry.class).in(Scopes.SINGLETON);

        binder.bind(PredicateParser.class).to(PredicateParserImpl.class).in(Scopes.SINGLETON);

        // Without this, Jackson could not build `Type` fields from JSON; it routes them through
        // `TypeDeserializer`, which needs the injected `TypeManager`.
        jsonBinder(binder).addDeserializerBinding(Type.class).to(TypeDeserializer.class);
        // Codecs for both a single table description and an array of them, plus split ranges, so
        // each can be injected as a `JsonCodec`.
        jsonCodecBinder(binder).bindJsonCodec(SchemaTableDescription.class);
        jsonCodecBinder(binder).bindJsonCodec(SchemaTableDescription[].class);
        jsonCodecBinder(binder).bindJsonCodec(AerospikeSplit.SplitRange.class);

        // Each config class gets its values from catalog properties and is then injectable, as
        // `AerospikeClientConfig` is into the session provider above.
        configBinder(binder).bindConfig(AerospikeClientConfig.class);
        configBinder(binder).bindConfig(AerospikeClientPolicyConfig.class);
        configBinder(binder).bindConfig(AerospikeScanPolicyConfig.class);
        configBinder(binder).bindConfig(AerospikeEventPolicyConfig.class);
        configBinder(binder).bindConfig(AerospikeTLSPolicyConfig.class);
    }

    /**
     * Turns a JSON string holding a type signature into a Trino `Type` by wrapping it in a
     * `TypeId` and asking the injected `TypeManager` to resolve it.
     */
    public static final class TypeDeserializer extends FromStringDeserializer<Type> {
        private static final long serialVersionUID = 1L;
        private final TypeManager typeManager;

        @Inject
        public TypeDeserializer(TypeManager typeManager) {
            super(Type.class);
            this.typeManager = requireNonNull(typeManager, "typeManager is null");
        }

        @Override
        protected Type _deserialize(String value, DeserializationContext context) {
            return typeManager.getType(TypeId.of(value));
        }
    }
}
