/*
 * Matches Trino's stddev_pop and emits the database function of the same name.
 */
package io.trino.plugin.adb.connector.aggregation;

public class AdbImplementStddevPop
        extends AdbBaseImplementStddevVariance
{
    public AdbImplementStddevPop()
    {
        super("stddev_pop", "stddev_pop");
    }
}
