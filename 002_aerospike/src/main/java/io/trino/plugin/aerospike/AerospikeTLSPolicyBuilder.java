package io.trino.plugin.aerospike;

import com.google.inject.Inject;

import io.trino.plugin.aerospike.config.AerospikeTLSPolicyConfig;

import static java.util.Objects.requireNonNull;

/**
 * Builds nothing yet: the TLS config has no settings, and connections are plain.
 */
public class AerospikeTLSPolicyBuilder
{
    private final AerospikeTLSPolicyConfig tlsPolicyConfig;

    @Inject
    public AerospikeTLSPolicyBuilder(AerospikeTLSPolicyConfig tlsPolicyConfig)
    {
        this.tlsPolicyConfig = requireNonNull(tlsPolicyConfig, "tlsPolicyConfig is null");
    }
}
