package io.trino.plugin.aerospike;

import com.aerospike.client.policy.TlsPolicy;
import com.google.inject.Inject;

import io.trino.plugin.aerospike.config.AerospikeTLSPolicyConfig;

import java.util.Optional;

import static java.util.Objects.requireNonNull;

public class AerospikeTLSPolicyBuilder
{
    private final AerospikeTLSPolicyConfig tlsPolicyConfig;

    @Inject
    public AerospikeTLSPolicyBuilder(AerospikeTLSPolicyConfig tlsPolicyConfig)
    {
        this.tlsPolicyConfig = requireNonNull(tlsPolicyConfig, "tlsPolicyConfig is null");
    }

    /**
     * A new policy when TLS is enabled, with the JVM's default SSL context; empty otherwise.
     */
    public Optional<TlsPolicy> getPolicy()
    {
        return tlsPolicyConfig.isEnabled() ? Optional.of(new TlsPolicy()) : Optional.empty();
    }
}
