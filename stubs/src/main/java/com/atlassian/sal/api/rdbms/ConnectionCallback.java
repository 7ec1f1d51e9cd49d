/* Part of the host stand-in (stubs/): work on a JDBC connection of the host's database. */
package com.atlassian.sal.api.rdbms;

import java.sql.Connection;

public interface ConnectionCallback<T> {
    T execute(Connection connection);
}
