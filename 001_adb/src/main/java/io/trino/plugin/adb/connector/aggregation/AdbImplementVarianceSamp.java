/*
 * Maps Trino's variance to the database's var_samp, the sample variance.
 */
package io.trino.plugin.adb.connector.aggregation;

public class AdbImplementVarianceSamp
        extends AdbBaseImplementStddevVariance
{
    public AdbImplementVarianceSamp()
    {
        super("variance", "var_samp");
    }
}
