/* Part of the host stand-in (stubs/): tells database kinds apart by the dialect's class name. */
package com.atlassian.config.db;

public final class HibernateConfig {
    private HibernateConfig() {
    }

    public static boolean isOracleDialect(String dialect) {
        return dialect != null && dialect.contains("Oracle");
    }

    public static boolean isSqlServerDialect(String dialect) {
        return dialect != null && dialect.contains("SQLServer");
    }

    public static boolean isPostgreSqlDialect(String dialect) {
        return dialect != null && dialect.contains("PostgreSQL");
    }

    public static boolean isMySqlDialect(String dialect) {
        return dialect != null && dialect.contains("MySQL");
    }
}
