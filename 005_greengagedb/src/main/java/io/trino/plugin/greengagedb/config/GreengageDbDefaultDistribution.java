/*
 * Lists the three accepted values for the default table distribution.
 */
package io.trino.plugin.greengagedb.config;

public enum GreengageDbDefaultDistribution
{
    RANDOM,
    FIRST_COLUMN,
    NONE,
}
