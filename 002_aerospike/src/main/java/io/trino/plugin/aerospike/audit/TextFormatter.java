/*
 * Renders each log record as its raw message text followed by a newline.
 */
package io.trino.plugin.aerospike.audit;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

class TextFormatter extends Formatter {

    @Override
    public String format(final LogRecord record)
    {
        // Uses the raw message, so record parameters are not substituted as formatMessage would.
        return record.getMessage() + "\n";
    }
}
