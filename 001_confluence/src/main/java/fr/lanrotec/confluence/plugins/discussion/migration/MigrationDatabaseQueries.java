package fr.lanrotec.confluence.plugins.discussion.migration;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;

import fr.lanrotec.confluence.plugins.api.util.SPGDbUtils;
import fr.lanrotec.confluence.plugins.discussion.migration.dto.CategoryDTO;
import fr.lanrotec.confluence.plugins.discussion.migration.dto.DiscussionDTO;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Reads the plug-in's category and discussion tables by space key, for the cloud export and the
 * restriction clean-up. Space keys come as a comma list, with or without a trailing comma ("A,B,"
 * or "A"); blank entries are ignored and no key gives an empty result.
 */
@Component
public class MigrationDatabaseQueries {

    @ComponentImport
    private TransactionalExecutorFactory transactionalExecutorFactory;

    @Autowired
    public MigrationDatabaseQueries(final TransactionalExecutorFactory transactionalExecutorFactory) {
        this.transactionalExecutorFactory = transactionalExecutorFactory;
    }

    public List<CategoryDTO> getCategories(String spaceKey) {
        return query("SELECT \"ID\", \"NAME\", \"SPACE_KEY\", \"MANAGERS\", \"COLOR\", \"INDEX_PAGE_ID\" FROM \"AO_0FD6DB_DISCUSSION_CATEGORY\" WHERE \"SPACE_KEY\" = ?",
                Collections.singletonList(spaceKey), rs -> {
                    Long indexPageId = rs.getLong(6);
                    indexPageId = rs.wasNull() ? null : indexPageId;
                    return new CategoryDTO(rs.getInt(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5), indexPageId);
                });
    }

    /**
     * Number of discussions of each listed space that has any.
     */
    public Map<String, Integer> discussionsCountBySpaceKeys(String spaceKeys) {
        Map<String, Integer> counts = new HashMap<String, Integer>();
        List<String> keys = splitKeys(spaceKeys);
        for (Object[] row : query("SELECT \"SPACE_KEY\", COUNT(\"ID\") FROM \"AO_0FD6DB_DISCUSSION\" WHERE \"SPACE_KEY\" IN (" + placeholders(keys)
                + ") GROUP BY \"SPACE_KEY\"", keys, rs -> new Object[] {rs.getString(1), rs.getInt(2)})) {
            counts.put((String) row[0], (Integer) row[1]);
        }
        return counts;
    }

    /**
     * The discussions of the listed spaces. creationDate is in epoch milliseconds, status is the
     * enum name and categoryId is 0 for an uncategorized discussion.
     */
    public List<DiscussionDTO> discussionsBySpaceKeys(String spaceKeys) {
        List<String> keys = splitKeys(spaceKeys);
        return query("SELECT \"PAGE_ID\", \"CREATION_DATE\", \"CREATOR\", \"VIEWS\", \"STATUS\", \"SPACE_KEY\", \"RESOLVED_COMMENTS_ID\", \"CATEGORY_ID\" FROM \"AO_0FD6DB_DISCUSSION\" WHERE \"SPACE_KEY\" IN ("
                + placeholders(keys) + ")", keys, rs -> {
                    Timestamp creationDate = rs.getTimestamp(2);
                    DiscussionDTO discussion = new DiscussionDTO(rs.getLong(1), creationDate == null ? 0L : creationDate.getTime(), rs.getString(3),
                            rs.getInt(4), rs.getString(5));
                    discussion.setSpaceKey(rs.getString(6));
                    discussion.setResolvedComment(rs.getString(7));
                    discussion.setCategoryId(rs.getInt(8));
                    return discussion;
                });
    }

    private interface RowReader<T> {
        T read(ResultSet rs) throws SQLException;
    }

    /**
     * Runs the query with the values bound in order and reads each row. The identifiers are
     * written quoted, as PostgreSQL needs them; other databases get them unquoted.
     */
    private <T> List<T> query(String sql, List<String> values, RowReader<T> reader) {
        List<T> rows = new ArrayList<T>();
        if (values.isEmpty()) {
            return rows;
        }
        final String finalSql = SPGDbUtils.isPostgreSQLDatabase() ? sql : sql.replace("\"", "");
        return transactionalExecutorFactory.create().execute(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(finalSql)) {
                for (int index = 0; index < values.size(); index++) {
                    ps.setString(index + 1, values.get(index));
                }
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        rows.add(reader.read(rs));
                    }
                }
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
            return rows;
        });
    }

    private static List<String> splitKeys(String spaceKeys) {
        return Arrays.stream(spaceKeys.split(",")).map(String::trim).filter(key -> !key.isEmpty()).collect(Collectors.toList());
    }

    private static String placeholders(List<String> keys) {
        return String.join(",", Collections.nCopies(keys.size(), "?"));
    }
}
