/*
 * Maps Trino's stddev to the database's stddev_samp, the sample standard deviation.
 */
package io.trino.plugin.adb.connector.aggregation;

public class AdbImplementStddevSamp
        extends AdbBaseImplementStddevVariance
{
    public AdbImplementStddevSamp()
    {
        super("stddev", "stddev_samp");
    }
}
