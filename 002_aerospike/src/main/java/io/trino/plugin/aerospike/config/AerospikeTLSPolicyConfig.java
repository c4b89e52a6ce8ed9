package io.trino.plugin.aerospike.config;

/**
 * TLS settings of the cluster connection. None are configurable yet, so connections are plain.
 */
public class AerospikeTLSPolicyConfig
{
}
