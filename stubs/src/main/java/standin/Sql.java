/* Part of the host stand-in (stubs/): plain JDBC on the host run's in-memory database. */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps one JDBC connection that stays open for the object's life. query and value bind parameters
 * by position and copy every row into arrays, update returns the row count, and execute formats a
 * query's rows as pipe-separated text under a header of column labels. script feeds each
 * semicolon-separated piece of a resource to execute. Each SQLException becomes an
 * IllegalStateException.
 */
public class Sql {
    private final String url;
    private final Connection connection;

    Sql(String url) {
        this.url = url;
        try {
            connection = DriverManager.getConnection(url, "SA", "");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The JDBC URL, for the other clients of the same database (ActiveObjects, Hibernate). */
    public String url() {
        return url;
    }

    public List<Object[]> query(String sql, Object... params) {
        try (PreparedStatement statement = prepare(sql, params); ResultSet rows = statement.executeQuery()) {
            List<Object[]> result = new ArrayList<>();
            int columns = rows.getMetaData().getColumnCount();
            while (rows.next()) {
                Object[] row = new Object[columns];
                for (int i = 0; i < columns; i++) {
                    row[i] = rows.getObject(i + 1);
                }
                result.add(row);
            }
            return result;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** The first column of the first row, or null. */
    public Object value(String sql, Object... params) {
        List<Object[]> rows = query(sql, params);
        return rows.isEmpty() ? null : rows.get(0)[0];
    }

    public int update(String sql, Object... params) {
        try (PreparedStatement statement = prepare(sql, params)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Runs a statement of any kind; answers its rows as text for a query, else the update count. */
    public String execute(String sql) {
        try (Statement statement = connection.createStatement()) {
            if (!statement.execute(sql)) {
                return statement.getUpdateCount() + " row(s)";
            }
            StringBuilder out = new StringBuilder();
            try (ResultSet rows = statement.getResultSet()) {
                int columns = rows.getMetaData().getColumnCount();
                for (int i = 1; i <= columns; i++) {
                    out.append(i > 1 ? " | " : "").append(rows.getMetaData().getColumnLabel(i));
                }
                while (rows.next()) {
                    out.append('\n');
                    for (int i = 1; i <= columns; i++) {
                        out.append(i > 1 ? " | " : "").append(rows.getObject(i));
                    }
                }
            }
            return out.toString();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Runs the statements of a class-path resource, separated by semicolons. */
    void script(String resource) {
        try (InputStream in = Sql.class.getResourceAsStream(resource)) {
            for (String statement : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                if (!statement.isBlank()) {
                    execute(statement);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private PreparedStatement prepare(String sql, Object... params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }
}
