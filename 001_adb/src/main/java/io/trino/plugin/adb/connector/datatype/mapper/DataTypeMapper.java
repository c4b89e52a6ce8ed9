package io.trino.plugin.adb.connector.datatype.mapper;

import io.trino.plugin.adb.connector.datatype.ColumnDataType;
import io.trino.plugin.jdbc.ColumnMapping;
import io.trino.plugin.jdbc.JdbcColumnHandle;
import io.trino.plugin.jdbc.JdbcOutputTableHandle;
import io.trino.plugin.jdbc.JdbcTypeHandle;
import io.trino.plugin.jdbc.WriteMapping;
import io.trino.spi.connector.ConnectorSession;
import io.trino.spi.type.Type;

import java.sql.Connection;
import java.util.List;
import java.util.Optional;

/**
 * @description The data type mapper
 */
public interface DataTypeMapper {
    /**
     * From greenplum type to trino type
     *
     * @param session     connector session
     * @param connection  connection
     * @param typeHandle  type handle
     * @return optional column mapping
     */
    Optional<ColumnMapping> toColumnMapping(ConnectorSession session, Connection connection, JdbcTypeHandle typeHandle);

    /**
     * From trino type to greenplum type
     *
     * @param session connector session
     * @param type    type
     * @return write mapping
     */
    WriteMapping toWriteMapping(ConnectorSession session, Type type);

    /**
     * From jdbc type to greenplum column data type
     *
     * @param session    connector session
     * @param typeHandle type handle
     * @return column data type
     */
    ColumnDataType getColumnDataType(ConnectorSession session, JdbcTypeHandle typeHandle);

    /**
     * From jdbc output table handle to column data type list
     *
     * @param session         connector session
     * @param outputTableHandle output table handle
     * @return a list of column data type
     */
    List<ColumnDataType> getColumnDataTypes(ConnectorSession session, JdbcOutputTableHandle outputTableHandle);

    /**
     * From jdbc column handle to column data type list
     *
     * @param session connector session
     * @param handles jdbc column handles
     * @return a list of column data type
     */
    List<ColumnDataType> getColumnDataTypes(ConnectorSession session, List<JdbcColumnHandle> handles);

    /**
     * From a trino type to a column data type
     *
     * @param session connector session
     * @param type    trino type
     * @return optional column data type
     */
    Optional<ColumnDataType> fromTrinoType(ConnectorSession session, Type type);
}
