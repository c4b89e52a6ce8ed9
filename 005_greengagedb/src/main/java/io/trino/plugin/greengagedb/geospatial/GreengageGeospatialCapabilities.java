/*
 * Immutable summary of a database's geospatial support: whether PostGIS is installed, its version
 * if known, and the set of function signature strings that exist, checked by exact string match in
 * supportsFunction.
 */
package io.trino.plugin.greengagedb.geospatial;

import com.google.common.collect.ImmutableSet;

import java.util.Optional;
import java.util.Set;

import static java.util.Objects.requireNonNull;

public record GreengageGeospatialCapabilities(
        boolean postgisInstalled,
        Optional<String> postgisVersion,
        Set<String> supportedFunctions)
{
    public GreengageGeospatialCapabilities
    {
        postgisVersion = requireNonNull(postgisVersion, "postgisVersion is null");
        // Copies into an immutable set so later changes to the caller's set cannot alter this
        // record.
        supportedFunctions = ImmutableSet.copyOf(requireNonNull(supportedFunctions, "supportedFunctions is null"));
    }

    public static GreengageGeospatialCapabilities unavailable()
    {
        return new GreengageGeospatialCapabilities(false, Optional.empty(), ImmutableSet.of());
    }

    public boolean supportsFunction(String functionSignature)
    {
        return supportedFunctions.contains(functionSignature);
    }
}
