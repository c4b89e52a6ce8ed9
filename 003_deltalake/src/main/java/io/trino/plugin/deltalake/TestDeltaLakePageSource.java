/*
 * Checks that the Delta Lake page source overrides every method of the ConnectorPageSource
 * interface, failing otherwise.
 */
package io.trino.plugin.deltalake;

import io.trino.spi.connector.ConnectorPageSource;
import io.trino.spi.testing.InterfaceTestUtils;

import org.junit.jupiter.api.Test;

public class TestDeltaLakePageSource
{
    @Test
    public void testEverythingImplemented()
    {
        InterfaceTestUtils.assertAllMethodsOverridden(ConnectorPageSource.class, DeltaLakePageSource.class);
    }
}
