/*
 * Declares four migration steps and a boolean check on a named table. Through @Transactional,
 * ActiveObjects runs each call in a transaction.
 */
package fr.lanrotec.confluence.formatting.services;

import com.atlassian.activeobjects.tx.Transactional;

import java.sql.SQLException;

@Transactional
public interface MigrationService {

    public void migrationButtonParam() throws SQLException;

    public void migrationNavTabGroup();

    public void migrationPanelParam();

    public void migrationSFAData();

    public boolean checkSFATable(String tableName);
}
