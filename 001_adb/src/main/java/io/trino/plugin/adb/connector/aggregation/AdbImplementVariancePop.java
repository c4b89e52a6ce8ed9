/*
 * Matches Trino's var_pop and emits the database function of the same name.
 */
package io.trino.plugin.adb.connector.aggregation;

public class AdbImplementVariancePop
        extends AdbBaseImplementStddevVariance
{
    public AdbImplementVariancePop()
    {
        super("var_pop", "var_pop");
    }
}
