package io.trino.plugin.aerospike.util;

import java.util.HexFormat;

/**
 * Converts record digests to and from the hex text of the digest column.
 */
public final class Converter
{
    private Converter() {}

    public static String bytesToHex(byte[] bytes)
    {
        return HexFormat.of().formatHex(bytes);
    }

    public static byte[] hexToBytes(String hex)
    {
        return HexFormat.of().parseHex(hex);
    }
}
