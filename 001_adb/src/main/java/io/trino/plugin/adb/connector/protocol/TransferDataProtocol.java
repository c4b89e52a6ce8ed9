/*
 * Lists the data transfer protocols; GPFDIST is its only constant.
 */
package io.trino.plugin.adb.connector.protocol;

public enum TransferDataProtocol
{
    GPFDIST,
}
