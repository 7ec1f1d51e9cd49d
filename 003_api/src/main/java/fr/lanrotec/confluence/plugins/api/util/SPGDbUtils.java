package fr.lanrotec.confluence.plugins.api.util;

import com.atlassian.config.db.HibernateConfig;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.spring.container.ContainerManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Caches the database type, derived once from the Hibernate dialect, in static fields.
 */
public final class SPGDbUtils
{
    
    /**
     * is Oracle DB
     */
    private static Boolean isOracle;
    
    /**
     * is Microsoft SQL DB
     */
    private static Boolean isSqlServer;
    
    /**
     * is postgresql DB
     */
    private static Boolean isPostgres;
            
    /**
     * is mysql DB 
     */
    private static Boolean isMySQL;
    
    
    /**
     * the date format
     */
    private static String formatDateStr = "";
    
    private static String databaseName;
    
    /**
     * 
     * avoid a public constructor for this class
     */
    private SPGDbUtils ()
    {
        
    }
    
    private static final Logger log=LoggerFactory.getLogger(SPGDbUtils.class

            );

    /**
     *  Check if database type is PostgreSQL
     *  
     * @return true if the database is PostgreSQL
     */
    public static boolean isPostgreSQLDatabase() {
        // Any null flag triggers initialization, which sets all flags and the name together. A
        // concurrent first call may run it twice, but both runs compute the same values.
        if (isPostgres == null) {
            initDBTypeVariables();
        }
        return isPostgres.booleanValue();
    }
    
    /**
     * Check if database type is SQL Server
     * @return true if the database is SQL Server
     */
    public static boolean isSQLServerDatabase() {
        if (isSqlServer == null) {
            initDBTypeVariables();
        }
        return isSqlServer.booleanValue();
    }
    

    /**
     * Check if database type is Oracle
     * @return true if the database is Oracle
     */
    public static  boolean isOracleDatabase() {
        if (isOracle == null) {
            initDBTypeVariables();
        }
        return isOracle.booleanValue();
    }
    
    /**
     * Check if database type is MySQL
     * @return true if the database is MySQL
     */
    public static  boolean isMYSQLDatabase() {
        if (isMySQL == null) {
            initDBTypeVariables();
        }
        return isMySQL.booleanValue();
    }
    
    /**
     * Returns one of "Oracle", "Microsoft SQL", "PostgreSQL", "MySQL" or "H2".
     */
    public static  String getDatabaseName() {
        if (databaseName == null) {
            initDBTypeVariables();
        }
        return databaseName;
    }
    
    /**
     * 
     * @return the date format
     */
    public static String generateDateFormat() {
        return formatDateStr;
    }
    
    private static void initDBTypeVariables() {
        //first we get the instance of bootstrapManager
        //check the database type from the hibernate dialect
        BootstrapManager bootstrapManager = (BootstrapManager) ContainerManager.getComponent("bootstrapManager");
        // The dialect comes from the bootstrap configuration, not from a live connection.
        final String dialect = bootstrapManager.getString("hibernate.dialect");

        // Checks run in order and the first match wins.
        if (HibernateConfig.isOracleDialect(dialect)) {
            isOracle = Boolean.valueOf(true);
            isSqlServer = Boolean.valueOf(false);
            isPostgres = Boolean.valueOf(false);
            isMySQL = Boolean.valueOf(false);
            databaseName = "Oracle";
        } else if (HibernateConfig.isSqlServerDialect(dialect)) {
            isOracle = Boolean.valueOf(false);
            isSqlServer = Boolean.valueOf(true);
            isPostgres = Boolean.valueOf(false);
            isMySQL = Boolean.valueOf(false);
            databaseName = "Microsoft SQL";
        } else if (HibernateConfig.isPostgreSqlDialect(dialect)) {
            isOracle = Boolean.valueOf(false);
            isSqlServer = Boolean.valueOf(false);
            isPostgres = Boolean.valueOf(true);
            isMySQL = Boolean.valueOf(false);
            databaseName = "PostgreSQL";
        } else if (HibernateConfig.isMySqlDialect(dialect)) {
            isOracle = Boolean.valueOf(false);
            isSqlServer = Boolean.valueOf(false);
            isPostgres = Boolean.valueOf(false);
            isMySQL = Boolean.valueOf(true);
            databaseName = "MySQL";
        } else {
            isOracle = Boolean.valueOf(false);
            isSqlServer = Boolean.valueOf(false);
            isPostgres = Boolean.valueOf(false);
            isMySQL = Boolean.valueOf(false);
            databaseName = "H2";
        }
    }

    
}
