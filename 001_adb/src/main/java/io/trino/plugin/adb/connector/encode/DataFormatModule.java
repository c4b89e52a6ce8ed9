/*
 * Guice module that wires the encode and decode side of the connector to its CSV implementations.
 * It binds the format config, the row encoder factory and the string-based row decoder factory,
 * each as a singleton, so one instance of each is shared by every injection point.
 */
package io.trino.plugin.adb.connector.encode;

import com.google.inject.Binder;
import com.google.inject.Scopes;
import com.google.inject.TypeLiteral;

import io.airlift.configuration.AbstractConfigurationAwareModule;
import io.trino.plugin.adb.connector.decode.RowDecoderFactory;
import io.trino.plugin.adb.connector.decode.csv.CsvRowDecoderFactory;
import io.trino.plugin.adb.connector.encode.csv.CsvFormatConfig;
import io.trino.plugin.adb.connector.encode.csv.CsvRowEncoderFactory;

public class DataFormatModule
        extends AbstractConfigurationAwareModule
{
    @Override
    protected void setup(Binder binder)
    {
        binder.bind(DataFormatConfig.class).to(CsvFormatConfig.class).in(Scopes.SINGLETON);
        binder.bind(RowEncoderFactory.class).to(CsvRowEncoderFactory.class).in(Scopes.SINGLETON);
        // A TypeLiteral is needed because the generic RowDecoderFactory<String> cannot be named as
        // a class literal.
        binder.bind(new TypeLiteral<RowDecoderFactory<String>>() {}).to(CsvRowDecoderFactory.class).in(Scopes.SINGLETON);
    }
}
