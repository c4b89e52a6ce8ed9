package io.trino.plugin.aerospike.config;

/**
 * Settings of the event loops that run async scans and queries. None are configurable yet; the
 * client defaults apply.
 */
public class AerospikeEventPolicyConfig
{
}
