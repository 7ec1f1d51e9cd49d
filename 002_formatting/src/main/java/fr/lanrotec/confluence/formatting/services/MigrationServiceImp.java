/*
 * Moves macro settings into the Active Objects tables named below, from two sources. The first is
 * the per-space Bandana values that ConfigurationService lists: migrationButtonParam,
 * migrationPanelParam and migrationNavTabGroup parse and write these one key at a time. The second
 * is the rows of the AO_93F731 tables, which migrationSFAData copies table by table into the
 * AO_79C616 tables through native queries, each copy first checking through checkSFMTable that its
 * target is readable and empty. Every write goes through ConfigurationService, while this class
 * only reads, parses and picks defaults. checkSFATable answers whether a table exists, using JDBC
 * metadata rather than a query.
 */
package fr.lanrotec.confluence.formatting.services;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.persistence.EntityManagerProvider;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.rdbms.ConnectionCallback;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;

import fr.lanrotec.confluence.formatting.entities.ButtonParam;
import fr.lanrotec.confluence.formatting.entities.PanelEntity;
import fr.lanrotec.confluence.formatting.utilities.ConversionUtils;
import fr.lanrotec.confluence.plugins.api.util.SPGDbUtils;

import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Manage Specific table installation
 */
@Component
public class MigrationServiceImp implements MigrationService {

	/**
	 * Active Objects table names
	 */
	private static final String BUTTON_TABLE_NAME = getTableName("AO_79C616_BUTTON_PARAM");
	/**
	 * These names are computed once, at class load, through getTableName, and the copy methods
	 * compare their own computed target names against them before inserting.
	 */
	private static final String PANEL_TABLE_NAME = getTableName("AO_79C616_PANEL_ENTITY");
	private static final String PERCENTAGE_TABLE_NAME = getTableName("AO_79C616_PERCENTAGE_BAR");
	private static final String ADVANCED_NAV_TABLE_NAME = getTableName("AO_79C616_NAV_GROUP");
	private static final String ADVANCED_BAR_TABLE_NAME = getTableName("AO_79C616_PROGRESS_BAR");
	private static final String STEP_TABLE_NAME = getTableName("AO_79C616_PROGRESS_STEP");

	private static final String SFA_BUTTON_TABLE_NAME = getTableName("AO_93F731_BUTTON_PARAM");
	private static final String SFA_PANEL_TABLE_NAME = getTableName("AO_93F731_PANEL_ENTITY");
	private static final String SFA_PERCENTAGE_TABLE_NAME = getTableName("AO_93F731_PERCENTAGE_BAR");
	private static final String SFA_ADVANCED_NAV_TABLE_NAME = getTableName("AO_93F731_NAV_GROUP");
	private static final String SFA_ADVANCED_BAR_TABLE_NAME = getTableName("AO_93F731_PROGRESS_BAR");
	private static final String SFA_STEP_TABLE_NAME = getTableName("AO_93F731_PROGRESS_STEP");

	/**
	 * Read once per instance; when true the native queries below use bare column names, otherwise
	 * every column name is wrapped in double quotes.
	 */
	protected final Boolean isItMySqlServer = SPGDbUtils.isMYSQLDatabase();

	private static final Logger log = LoggerFactory.getLogger(MigrationServiceImp.class);
	/**
	 * Bandana
	 */
	@ComponentImport
	private BandanaManager bandanaManager;

	/**
	 * Used only by checkSFATable, which needs a raw JDBC connection for its metadata lookup.
	 */
	@ComponentImport
	TransactionalExecutorFactory transactionalExecutorFactory;

	/**
	 * DB entity
	 */
	private ConfigurationService configurationService;

	/**
	 * Supplies the EntityManager for every native SELECT in the data copy and for the row counts
	 * in checkSFMTable.
	 */
	@ComponentImport
	private EntityManagerProvider entityManagerProvider;

	/**
	 * Constructor, use autowired
	 *
	 * @param configMan
	 * @param bandManager
	 * @param transactionalExecutorFactory
	 * @param entityManagerProvider
	 */
	@Autowired
	public MigrationServiceImp(final ConfigurationService configMan, final BandanaManager bandManager, final TransactionalExecutorFactory transactionalExecutorFactory, final EntityManagerProvider entityManagerProvider) {
		this.configurationService = configMan;
		this.bandanaManager = bandManager;
		this.transactionalExecutorFactory = transactionalExecutorFactory;
		this.entityManagerProvider = entityManagerProvider;
	}

	/**
	 * Migration for BUTTON MACRO
	 *
	 */
	@Override
	public void migrationButtonParam() {

		// Each Bandana key names one attribute of one button: the space key, the literal
		// buttonmcro, the macro id, then the attribute word. For "DEVbuttonmcro42bgcolor",
		// SpaceKey is "DEV", macroid is "42", and the stored value becomes the background colour
		// of the row for ("42", "DEV").
		try {

			final List<String> buttonSFA = configurationService.getbuttonSFABandana();
			for (final String bandanaSFA : buttonSFA) {
				// indexOf finds the first buttonmcro, so everything before it is taken as the
				// space key; a key without that marker makes indexOf return -1 and substring
				// throw, which the SQLException catch does not handle.
				final String SpaceKey = bandanaSFA.substring(0, bandanaSFA.indexOf("buttonmcro"));
				final String backupButtonSFA = (String) bandanaManager.getValue(new ConfluenceBandanaContext(SpaceKey), bandanaSFA);
				// The attribute words are tested in this order, so a key holding two of them is
				// treated as the first one matched, and a key holding none of the five is skipped.
				if (bandanaSFA.contains("bgcolor")) {
					final String macroid = bandanaSFA.substring(bandanaSFA.indexOf("buttonmcro") + "buttonmcro".length(), bandanaSFA.indexOf("bgcolor"));
					// Looks the row up by macro id and space key and creates it when missing, so
					// the several keys of one macro update the same row, one attribute and one
					// save at a time.
					ButtonParam buttonAO = configurationService.getButtonParam(macroid, SpaceKey);
					if (buttonAO == null)
						buttonAO = configurationService.addButton(macroid, SpaceKey);
					// A missing Bandana value still writes the row, with the default from the else
					// branch.
					if (backupButtonSFA != null)
						buttonAO.setBgColor(backupButtonSFA);
					else
						buttonAO.setBgColor("");
					buttonAO.save();
				} else if (bandanaSFA.contains("fontsize")) {
					final String macroid = bandanaSFA.substring(bandanaSFA.indexOf("buttonmcro") + "buttonmcro".length(), bandanaSFA.indexOf("fontsize"));
					ButtonParam buttonAO = configurationService.getButtonParam(macroid, SpaceKey);
					if (buttonAO == null)
						buttonAO = configurationService.addButton(macroid, SpaceKey);
					if (backupButtonSFA != null)
						buttonAO.setFontSize(backupButtonSFA);
					else
						buttonAO.setFontSize("15");
					buttonAO.save();
				} else if (bandanaSFA.contains("iconname")) {
					final String macroid = bandanaSFA.substring(bandanaSFA.indexOf("buttonmcro") + "buttonmcro".length(), bandanaSFA.indexOf("iconname"));
					ButtonParam buttonAO = configurationService.getButtonParam(macroid, SpaceKey);
					if (buttonAO == null)
						buttonAO = configurationService.addButton(macroid, SpaceKey);
					if (backupButtonSFA != null)
						buttonAO.setIconName(backupButtonSFA);
					else
						buttonAO.setIconName("");
					buttonAO.save();
				} else if (bandanaSFA.contains("fontcolor")) {
					final String macroid = bandanaSFA.substring(bandanaSFA.indexOf("buttonmcro") + "buttonmcro".length(), bandanaSFA.indexOf("fontcolor"));
					ButtonParam buttonAO = configurationService.getButtonParam(macroid, SpaceKey);
					if (buttonAO == null)
						buttonAO = configurationService.addButton(macroid, SpaceKey);
					if (backupButtonSFA != null)
						buttonAO.setFontColor(backupButtonSFA);
					else
						buttonAO.setFontColor("");
					buttonAO.save();
				} else if (bandanaSFA.contains("boxshadow")) {
					final String macroid = bandanaSFA.substring(bandanaSFA.indexOf("buttonmcro") + "buttonmcro".length(), bandanaSFA.indexOf("boxshadow"));
					ButtonParam buttonAO = configurationService.getButtonParam(macroid, SpaceKey);
					if (buttonAO == null)
						buttonAO = configurationService.addButton(macroid, SpaceKey);
					if (backupButtonSFA != null)
						buttonAO.setBoxShadow(backupButtonSFA);
					else
						buttonAO.setBoxShadow("");
					buttonAO.save();
				}
			}

		} catch (SQLException e) {
			// Only SQLException is caught; it ends the loop, so keys after the failing one are
			// left unmigrated, and other exceptions reach the caller.
			e.printStackTrace();
		}

	}

	/**
	 * Migration for NAV TAB GROUP MACRO
	 *
	 */
	@Override
	public void migrationNavTabGroup() {
		// Each entry has the form "spaceKey,bandanaKey". Unlike the button and panel paths, a nav
		// group is created only when none exists yet for the macro and page, so existing rows are
		// never overwritten.
		try {
			final List<String> NavTabGroup = configurationService.getNavGroupBandana();
			for (final String NavTabGroupBandana : NavTabGroup) {
				final String SpaceKey = NavTabGroupBandana.split(",")[0];
				final String bandanaKey = NavTabGroupBandana.split(",")[1];
				// the key holds a 10 character prefix, then the page id, an underscore and the macro id
				final String pageId = bandanaKey.substring(10, bandanaKey.indexOf("_", 11));
				// For ten prefix characters followed by "12345_m1", indexOf("_", 11) gives 15, so
				// pageId is "12345" and macroId starts at 5 + 11 = 16, giving "m1". Starting the
				// search at 11 forces the page id to be at least one character long.
				final String macroId = bandanaKey.substring(pageId.length() + 11, bandanaKey.length());
				// Long.parseLong throws NumberFormatException on a non-numeric page id; that is
				// not a SQLException, so it leaves the method and stops the loop.
				if (configurationService.getNavGroup(macroId, Long.parseLong(pageId)) == null) {
					final String backupNavGroupSFA = (String) bandanaManager.getValue(new ConfluenceBandanaContext(SpaceKey), bandanaKey);
					// The value holds up to four colours joined by "-", taken in the order color,
					// borderColor, textColor, selectColor. For example "AAAAAA-BBBBBB" sets the
					// first two and keeps the defaults for the others, and parts past the fourth
					// are ignored. A null value gives an empty array, so all four defaults stay.
					final String[] tab = backupNavGroupSFA == null ? new String[0] : backupNavGroupSFA.split("-");
					String color = "E9E9E9";
					String borderColor = "CCCCCC";
					String textColor = "333333";
					String selectColor = "FAFAFA";
					if (tab.length > 0)
						color = tab[0];
					if (tab.length > 1)
						borderColor = tab[1];
					if (tab.length > 2)
						textColor = tab[2];
					if (tab.length > 3)
						selectColor = tab[3];
					configurationService.AddNavGroup(Long.parseLong(pageId), SpaceKey, color, borderColor, textColor, selectColor, macroId);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Migration for PANEL MACRO
	 *
	 */
	@Override
	public void migrationPanelParam() {
		// Uses the same key scheme as the buttons, with panelmacro as the marker, but handles only
		// four attributes and no box shadow. The row is looked up by macro id alone, while
		// addPanel still records the space key of a new row.
		try {
			final List<String> panelSFA = configurationService.getPanelSFABandana();
			for (final String bandanaSFA : panelSFA) {
				// For "DEVpanelmacro7fontsize", SpaceKey is "DEV" and macroid is "7", and a
				// missing value writes the font size default "15".
				final String SpaceKey = bandanaSFA.substring(0, bandanaSFA.indexOf("panelmacro"));
				final String backupPanelSFA = (String) bandanaManager.getValue(new ConfluenceBandanaContext(SpaceKey), bandanaSFA);
				if (bandanaSFA.contains("bgcolor")) {
					final String macroid = bandanaSFA.substring(bandanaSFA.indexOf("panelmacro") + "panelmacro".length(), bandanaSFA.indexOf("bgcolor"));
					PanelEntity panelAO = configurationService.getPanelParam(macroid);
					if (panelAO == null)
						panelAO = configurationService.addPanel(macroid, SpaceKey);
					if (backupPanelSFA != null)
						panelAO.setBgColor(backupPanelSFA);
					else
						panelAO.setBgColor("CFCFCF");
					panelAO.save();
				} else if (bandanaSFA.contains("fontsize")) {
					final String macroid = bandanaSFA.substring(bandanaSFA.indexOf("panelmacro") + "panelmacro".length(), bandanaSFA.indexOf("fontsize"));
					PanelEntity panelAO = configurationService.getPanelParam(macroid);
					if (panelAO == null)
						panelAO = configurationService.addPanel(macroid, SpaceKey);
					if (backupPanelSFA != null)
						panelAO.setFontSize(backupPanelSFA);
					else
						panelAO.setFontSize("15");
					panelAO.save();
				} else if (bandanaSFA.contains("iconname")) {
					final String macroid = bandanaSFA.substring(bandanaSFA.indexOf("panelmacro") + "panelmacro".length(), bandanaSFA.indexOf("iconname"));
					PanelEntity panelAO = configurationService.getPanelParam(macroid);
					if (panelAO == null)
						panelAO = configurationService.addPanel(macroid, SpaceKey);
					if (backupPanelSFA != null)
						panelAO.setIconName(backupPanelSFA);
					else
						panelAO.setIconName("pencil");
					panelAO.save();
				} else if (bandanaSFA.contains("fontcolor")) {
					final String macroid = bandanaSFA.substring(bandanaSFA.indexOf("panelmacro") + "panelmacro".length(), bandanaSFA.indexOf("fontcolor"));
					PanelEntity panelAO = configurationService.getPanelParam(macroid);
					if (panelAO == null)
						panelAO = configurationService.addPanel(macroid, SpaceKey);
					if (backupPanelSFA != null)
						panelAO.setFontColor(backupPanelSFA);
					else
						panelAO.setFontColor("171717");
					panelAO.save();
				}
			}

		} catch (SQLException e) {
			// As with buttons, only SQLException is caught, and it ends the loop at the failing
			// key.
			e.printStackTrace();
		}
	}

	/**
	 * Prepare data migration by transforming pluginKey into prefix Function to
	 * generate Prefix table name
	 *
	 * @param pluginKey : use to generate prefix
	 */

	private String getApplicationPrefix(final String pluginKey) {
		String key = null;
		try {
			// Get a digest object using the MD5 algorithm
			final MessageDigest md = MessageDigest.getInstance("MD5");

			// Hash
			final byte[] bytes = md.digest(pluginKey.getBytes());

			// Convert hashed bytes to HEX code
			final StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				sb.append(String.format("%02x", b));
			}

			key = sb.toString();

			return key.substring(sb.toString().length() - 6, sb.toString().length()).toUpperCase();

		} catch (Exception e) {

			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Migration function use to port SFA data to SFM
	 */
	@Override
	public void migrationSFAData() {
		// The source and target prefixes are those of the old and the new plugin's tables, as the
		// table names above and SFAEventListener name them.
		String fromPrefix = "AO_93F731";
		String toPrefix = "AO_79C616";

		// The five copies run in this order inside one try, so an exception in any step stops the
		// steps after it. Each step checks its own target table independently.
		try {
			migrationButtonParamData(fromPrefix, toPrefix);
			migrationNavGroupData(fromPrefix, toPrefix);
			migrationPanelEntityData(fromPrefix, toPrefix);
			migrationPercentageBarData(fromPrefix, toPrefix);
			migrationProgressBarData(fromPrefix, toPrefix);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void migrationButtonParamData(String fromPrefix, String toPrefix) throws Exception {
		String fromTable = getTableName(fromPrefix + "_BUTTON_PARAM");
		String toTable = getTableName(toPrefix + "_BUTTON_PARAM");

		// Copies only when the target can be read and is empty: a null count or a true result both
		// return early, which keeps a later run from inserting the rows a second time. The count
		// query runs twice here.
		if (checkSFMTable(toTable) == null || checkSFMTable(toTable))
			return;

		final EntityManager entityManager = entityManagerProvider.getEntityManager();

		String selectDataFromSFA = "";
		if (isItMySqlServer) {
			selectDataFromSFA = String.format("SELECT MACRO_ID, SPACE_KEY, BG_COLOR, ICON_NAME, FONT_COLOR, BOX_SHADOW, FONT_SIZE FROM %s", fromTable);
		} else {
			selectDataFromSFA = String.format("SELECT \"MACRO_ID\", \"SPACE_KEY\", \"BG_COLOR\", \"ICON_NAME\", \"FONT_COLOR\", \"BOX_SHADOW\", \"FONT_SIZE\" FROM %s", fromTable);
		}
		// Every selected column is cast to String below, so the driver must return these columns
		// as strings, or the cast throws and the remaining copies stop.
		final Query query = entityManager.createNativeQuery(selectDataFromSFA);

		@SuppressWarnings("unchecked")
		List<Object[]> data = query.getResultList();

		// Both names come from getTableName, so they match when toPrefix is AO_79C616, as
		// migrationSFAData passes. Any other target prefix reads the rows but inserts nothing.
		if (BUTTON_TABLE_NAME.equals(toTable)) {
			for (Object[] oneLineResult : data) {
				// The argument order differs from the SELECT order: index 6, FONT_SIZE, is passed
				// fourth, ahead of ICON_NAME, FONT_COLOR and BOX_SHADOW at indexes 3, 4 and 5.
				configurationService.addButton((String) oneLineResult[0], (String) oneLineResult[1], (String) oneLineResult[2], (String) oneLineResult[6], (String) oneLineResult[3], (String) oneLineResult[4],
						(String) oneLineResult[5]);
			}
		}
	}

	private void migrationNavGroupData(String fromPrefix, String toPrefix) throws Exception {
		String fromTable = getTableName(fromPrefix + "_NAV_GROUP");
		String toTable = getTableName(toPrefix + "_NAV_GROUP");

		// Same empty-target guard as the button copy, applied to the nav group table.
		if (checkSFMTable(toTable) == null || checkSFMTable(toTable))
			return;

		final EntityManager entityManager = entityManagerProvider.getEntityManager();

		String selectDataFromSFA = "";
		if (isItMySqlServer) {
			selectDataFromSFA = String.format("SELECT PAGE_ID, SPACE_KEY, COLOR, BORDER_COLOR, TEXT_COLOR, SELECT_COLOR, NAV_TAB_NAME FROM %s", fromTable);
		} else {
			selectDataFromSFA = String.format("SELECT \"PAGE_ID\", \"SPACE_KEY\", \"COLOR\", \"BORDER_COLOR\", \"TEXT_COLOR\", \"SELECT_COLOR\", \"NAV_TAB_NAME\" FROM %s", fromTable);
		}

		final Query query = entityManager.createNativeQuery(selectDataFromSFA);

		@SuppressWarnings("unchecked")
		List<Object[]> data = query.getResultList();

		if (ADVANCED_NAV_TABLE_NAME.equals(toTable)) {
			for (Object[] oneLineResult : data) {
				// PAGE_ID goes through ConversionUtils.convertToInteger and is passed as an int
				// instead of being cast, while the other six columns are cast to String, with
				// NAV_TAB_NAME last.
				configurationService.AddNavGroup(ConversionUtils.convertToInteger(oneLineResult[0]).intValue(), (String) oneLineResult[1], (String) oneLineResult[2], (String) oneLineResult[3], (String) oneLineResult[4],
						(String) oneLineResult[5], (String) oneLineResult[6]);
			}
		}
	}

	private void migrationPanelEntityData(String fromPrefix, String toPrefix) throws Exception {
		String fromTable = getTableName(fromPrefix + "_PANEL_ENTITY");
		String toTable = getTableName(toPrefix + "_PANEL_ENTITY");

		if (checkSFMTable(toTable) == null || checkSFMTable(toTable))
			return;

		final EntityManager entityManager = entityManagerProvider.getEntityManager();

		String selectDataFromSFA = "";
		if (isItMySqlServer) {
			selectDataFromSFA = String.format("SELECT MACRO_ID, SPACE_KEY, BG_COLOR, FONT_SIZE, ICON_NAME, FONT_COLOR FROM %s", fromTable);
		} else {
			selectDataFromSFA = String.format("SELECT \"MACRO_ID\", \"SPACE_KEY\", \"BG_COLOR\", \"FONT_SIZE\", \"ICON_NAME\", \"FONT_COLOR\" FROM %s", fromTable);
		}

		final Query query = entityManager.createNativeQuery(selectDataFromSFA);

		@SuppressWarnings("unchecked")
		List<Object[]> data = query.getResultList();

		if (PANEL_TABLE_NAME.equals(toTable)) {
			for (Object[] oneLineResult : data) {
				// Unlike the button copy, the columns are passed in the same order as the SELECT.
				configurationService.addPanel((String) oneLineResult[0], (String) oneLineResult[1], (String) oneLineResult[2], (String) oneLineResult[3], (String) oneLineResult[4], (String) oneLineResult[5]);
			}
		}
	}

	private void migrationPercentageBarData(String fromPrefix, String toPrefix) throws Exception {
		String fromTable = getTableName(fromPrefix + "_PERCENTAGE_BAR");
		String toTable = getTableName(toPrefix + "_PERCENTAGE_BAR");

		if (checkSFMTable(toTable) == null || checkSFMTable(toTable))
			return;

		final EntityManager entityManager = entityManagerProvider.getEntityManager();

		String selectDataFromSFA = "";
		if (isItMySqlServer) {
			selectDataFromSFA = String.format("SELECT ID_PERCENTAGE_MACRO, PERCENTAGE_COLOR, PERCENTAGE, PERCENTAGE_DESCRIPTION, WIDTH_BAR, PERCENTAGE_FONT_SIZE FROM %s", fromTable);
		} else {
			selectDataFromSFA = String.format("SELECT \"ID_PERCENTAGE_MACRO\", \"PERCENTAGE_COLOR\", \"PERCENTAGE\", \"PERCENTAGE_DESCRIPTION\", \"WIDTH_BAR\", \"PERCENTAGE_FONT_SIZE\" FROM %s", fromTable);
		}

		final Query query = entityManager.createNativeQuery(selectDataFromSFA);

		@SuppressWarnings("unchecked")
		List<Object[]> data = query.getResultList();

		if (PERCENTAGE_TABLE_NAME.equals(toTable)) {
			for (Object[] oneLineResult : data) {
				// PERCENTAGE and WIDTH_BAR are passed as strings like the rest, in SELECT order.
				configurationService.addProgressPercentageBar((String) oneLineResult[0], (String) oneLineResult[1], (String) oneLineResult[2], (String) oneLineResult[3], (String) oneLineResult[4],
						(String) oneLineResult[5]);
			}
		}

	}

	private void migrationProgressBarData(String fromPrefix, String toPrefix) throws Exception {
		String fromProgressBarTable = getTableName(fromPrefix + "_PROGRESS_BAR");
		String toProgressBarTable = getTableName(toPrefix + "_PROGRESS_BAR");

		// Written as an if instead of an early return, so the step table below is still copied
		// when the bar table already holds rows.
		if (checkSFMTable(toProgressBarTable) != null && !checkSFMTable(toProgressBarTable)) {

			final EntityManager entityManager = entityManagerProvider.getEntityManager();

			String selectDataFromSFA = "";
			if (isItMySqlServer) {
				selectDataFromSFA = String.format("SELECT ID_MACRO, COLOR, CURRENT_STEP FROM %s", fromProgressBarTable);
			} else {
				selectDataFromSFA = String.format("SELECT \"ID_MACRO\", \"COLOR\", \"CURRENT_STEP\" FROM %s", fromProgressBarTable);
			}

			final Query query = entityManager.createNativeQuery(selectDataFromSFA);

			@SuppressWarnings("unchecked")
			List<Object[]> data = query.getResultList();

			if (ADVANCED_BAR_TABLE_NAME.equals(toProgressBarTable)) {
				for (Object[] oneLineResult : data) {
					configurationService.addProgressBar((String) oneLineResult[0], (String) oneLineResult[1], (String) oneLineResult[2]);
				}
			}
		}

		String fromProgressStepTable = getTableName(fromPrefix + "_PROGRESS_STEP");
		String toProgressStepTable = getTableName(toPrefix + "_PROGRESS_STEP");

		// The step table has its own empty-target check, independent of the bar table's result.
		if (checkSFMTable(toProgressStepTable) == null || checkSFMTable(toProgressStepTable))
			return;

		final EntityManager entityManager = entityManagerProvider.getEntityManager();

		String selectDataFromSFAStep = "";
		if (isItMySqlServer) {
			selectDataFromSFAStep = String.format("SELECT ID_BAR, ID_STEP, NAME, LINK, DESCRIPTION FROM %s", fromProgressStepTable);
		} else {
			selectDataFromSFAStep = String.format("SELECT \"ID_BAR\", \"ID_STEP\", \"NAME\", \"LINK\", \"DESCRIPTION\" FROM %s", fromProgressStepTable);
		}
		final Query queryStep = entityManager.createNativeQuery(selectDataFromSFAStep);

		@SuppressWarnings("unchecked")
		List<Object[]> dataStep = queryStep.getResultList();

		if (STEP_TABLE_NAME.equals(toProgressStepTable)) {
			for (Object[] oneLineResult : dataStep) {
				configurationService.addProgressStep((String) oneLineResult[0], (String) oneLineResult[1], (String) oneLineResult[2], (String) oneLineResult[3], (String) oneLineResult[4]);
			}
		}
	}


	/**
	 * Tells whether the given table holds rows, null if it cannot be read
	 */
	private Boolean checkSFMTable(String toTable) throws Exception {
		// The query runs outside the try, so a failure there, such as a missing table, is thrown
		// to the caller instead of being turned into null.
		final EntityManager entityManager = entityManagerProvider.getEntityManager();
		String checkQuery = String.format("SELECT COUNT(*) FROM %s", toTable);
		final Query query = entityManager.createNativeQuery(checkQuery);


		@SuppressWarnings("unchecked")
		List<Object> data = query.getResultList();

		try {
			if (data == null || data.isEmpty()) {
				return null;
			}

			// COUNT(*) comes back as whatever number type the database driver gives.
			Integer count = ((Number) data.get(0)).intValue();
			// A count of 0 gives false, which lets the caller copy; a count of 3 gives true, which
			// makes it skip.
			return count > 0;

		}catch (Exception e){
			// A first value that is not a Number lands here and yields null, so the caller skips
			// the copy.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Function return table name using his prefix
	 */
	private static String getTableName(String name){
		// PostgreSQL folds unquoted identifiers to lower case, so there the upper-case Active
		// Objects names are wrapped in double quotes; other databases get the bare name. For
		// example, AO_79C616_PANEL_ENTITY becomes "AO_79C616_PANEL_ENTITY" with the quotes
		// included.
		return (SPGDbUtils.isPostgreSQLDatabase() ? ("\"" + name + "\"") : name);
	}

	@Override
	public boolean checkSFATable(final String tableName) {
		// The callback returns a String, which is parsed back to a boolean here. Any exception
		// inside the callback ends as "false", the same answer as a missing table.
		String doesExit = transactionalExecutorFactory.create().execute(new ConnectionCallback<String>() {

			@Override
			public String execute(Connection connection) {
				try {
					// getTables treats tableName as a JDBC name pattern with no catalog or schema
					// limit, so a match in any schema counts as present.
					ResultSet rs = connection.getMetaData().getTables(null, null, tableName, null);
					if (!rs.next()) {
						return "false";

					} else {
						return "true";
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				return "false";
			}
		});
		return Boolean.parseBoolean(doesExit);
	}

}
