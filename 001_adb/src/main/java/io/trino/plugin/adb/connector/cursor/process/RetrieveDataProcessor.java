/*
 * Contract for consuming result set rows and reporting the totals built up while processing them.
 */
package io.trino.plugin.adb.connector.cursor.process;

import io.trino.plugin.adb.connector.protocol.gpfdist.unload.ProcessingDataResult;

import java.sql.ResultSet;

public interface RetrieveDataProcessor
{
    void process(ResultSet rs);
    ProcessingDataResult getResult();
}
