/*
 * Stores and looks up per-macro display settings (progress bars and their steps, percentage bars,
 * buttons, navigation groups and panels) as ActiveObjects rows, and reads matching keys from the
 * BANDANA table through a JPA EntityManager. Each update method first calls its matching getter.
 * When that finds a row, it changes and saves it; otherwise it hands the same arguments to the
 * matching add method, so getters and updates must agree on the key columns. Getters return the
 * first matching row, or null when none matches, instead of throwing.
 */
package fr.lanrotec.confluence.formatting.services;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.persistence.EntityManagerProvider;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import fr.lanrotec.confluence.formatting.entities.ButtonParam;
import fr.lanrotec.confluence.formatting.entities.NavGroup;
import fr.lanrotec.confluence.formatting.entities.PanelEntity;
import fr.lanrotec.confluence.formatting.entities.PercentageBar;
import fr.lanrotec.confluence.formatting.entities.ProgressBar;
import fr.lanrotec.confluence.formatting.entities.ProgressStep;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfigurationServiceImpl implements ConfigurationService {
    private static final Logger log = LoggerFactory.getLogger(ConfigurationServiceImpl.class);

    /**
     * ActiveObjects handle that every create, find, update and delete below goes through; the
     * constructor sets it.
     */
    @ComponentImport
    protected ActiveObjects ao;

    /**
     * Used only by the three BANDANA key queries, each of which asks it for an EntityManager on
     * every call.
     */
    @ComponentImport
    private EntityManagerProvider entityManagerProvider;

    /**
     * Constructor injection; both dependencies are imported components, so the object is unusable
     * until Spring wires them.
     */
    @Autowired
    public ConfigurationServiceImpl(ActiveObjects ao, EntityManagerProvider entityManagerProvider) {
        this.ao = ao;
        this.entityManagerProvider = entityManagerProvider;
    }

    /**
     * Always inserts a new row, even when one already exists for this macro id; to keep one row
     * per macro, go through updateProgressBar instead.
     */
    @Override
    public ProgressBar addProgressBar(String ID, String color, String currentStep) {
        ProgressBar Bar = ao.create(ProgressBar.class);
        Bar.setIdMacro(ID);
        Bar.setColor(color);
        Bar.setCurrentStep(currentStep);
        Bar.save();
        return Bar;
    }

    /**
     * Upsert keyed on the macro id: an existing bar gets its color and current step replaced, and
     * a missing one is created with the same three values.
     */
    @Override
    public ProgressBar updateProgressBar(String ID, String color, String currentStep) {

        ProgressBar PB = getProgressBar(ID);
        if (PB != null) {
            PB.setIdMacro(ID);
            PB.setColor(color);
            PB.setCurrentStep(currentStep);
            PB.save();
            return PB;
        } else {
            return addProgressBar(ID, color, currentStep);
        }
    }

    /**
     * Returns the bar's steps sorted by the ID_STEP column, or null rather than an empty array
     * when there are none, so callers must null-check before iterating.
     */
    @Override
    public ProgressStep[] getPregressBarSteps(String ID) {
        if (ao.get(ProgressStep.class) != null) {
            ProgressStep[] PB = ao.find(ProgressStep.class, Query.select().where("ID_BAR = ?", ID).order("ID_STEP"));
            if (PB.length != 0) {
                return PB;
            }
        }
        return null;
    }

    /**
     * The step is tied to its bar only by storing the macro id in ID_BAR; nothing checks that such
     * a bar exists or that the index is free.
     */
    @Override
    public ProgressStep addProgressStep(String ID, String IDSTEP, String stepName, String link, String description) {
        ProgressStep step = ao.create(ProgressStep.class);
        step.setIdBar(ID);
        step.setIdStep(IDSTEP);
        step.setName(stepName);
        step.setLink(link);
        step.setDescription(description);
        step.save();

        return step;
    }

    /**
     * Keyed by the pair (bar id, step index); a match has its name, link and description replaced,
     * otherwise a new step is added with all five values.
     */
    @Override
    public ProgressStep updateProgressStep(String ID, String IDSTEP, String stepName, String link, String description) {
        ProgressStep PBS = getProgressStep(ID, IDSTEP);

        if (PBS != null) {
            PBS.setName(stepName);
            PBS.setLink(link);
            PBS.setDescription(description);
            PBS.setIdStep(IDSTEP);
            PBS.save();
            return PBS;
        } else {
            return addProgressStep(ID, IDSTEP, stepName, link, description);
        }

    }

    /**
     * Only this one row changes. For example, moving step "2" to "3" while another step already
     * holds "3" leaves two rows at "3" unless the caller also moves the other one.
     */
    @Override
    public ProgressStep updateProgressStepIndex(String ID, String IDSTEP, String UpIDSTEP) {
        ProgressStep PBS = getProgressStep(ID, IDSTEP);
        PBS.setIdStep(UpIDSTEP);
        PBS.save();
        return PBS;
    }

    /**
     * The placeholder values are given in the SQL's order, step index first and bar id second;
     * swapping them would silently match nothing. Only the first match is returned, and no order
     * is requested.
     */
    @Override
    public ProgressStep getProgressStep(String ID, String IDSTEP) {
        if (ao.get(ProgressStep.class) != null) {
            ProgressStep[] PB = ao.find(ProgressStep.class, "ID_STEP = ? AND ID_BAR = ?", IDSTEP, ID);
            if (PB.length != 0) {
                return PB[0];
            }
        }
        return null;
    }

    /**
     * All three of bar id, name and index must match exactly; the first such row is returned, or
     * null.
     */
    @Override
    public ProgressStep getProgressStepByNameAndIndex(String idProgressBar, String stepName, String stepIndex) {
        if (ao.get(ProgressStep.class) != null) {
            ProgressStep[] PB = ao.find(ProgressStep.class, "ID_BAR = ? AND NAME = ? AND ID_STEP = ?", idProgressBar, stepName, stepIndex);
            if (PB.length != 0) {
                return PB[0];
            }
        }
        return null;
    }

    /**
     * deleteWithSQL removes the row directly in the database, so flushAll follows to drop cached
     * entity values that could still show the deleted step.
     */
    @Override
    public void deleteStep(int id) {
        ao.deleteWithSQL(ProgressStep.class, "ID = ?", id);
        ao.flushAll();

    }

    /**
     * Lookup by macro id; it returns the first row when duplicates were created through
     * addProgressBar.
     */
    @Override
    public ProgressBar getProgressBar(String ID) {
        if (ao.get(ProgressBar.class) != null) {
            ProgressBar[] PB = ao.find(ProgressBar.class, "ID_MACRO = ?", ID);
            if (PB.length != 0) {
                return PB[0];
            }
        }
        return null;
    }

    /**
     * Stores all six values as given, with no parsing or range check; the 0–100 limits apply only
     * in updatePercentageBar's update branch.
     */
    @Override
    public PercentageBar addProgressPercentageBar(String ID, String color, String percentage, String description, String width, String fontSize) {
        PercentageBar percentageBar = ao.create(PercentageBar.class);
        percentageBar.setIdPercentageMacro(ID);
        percentageBar.setPercentageColor(color);
        percentageBar.setPercentage(percentage);
        percentageBar.setPercentageDescription(description);
        percentageBar.setWidthBar(width);
        percentageBar.setPercentageFontSize(fontSize);
        percentageBar.save();
        return percentageBar;
    }

    @Override
    public PercentageBar getPercentageBar(String ID) {
        if (ao.get(PercentageBar.class) != null) {
            PercentageBar[] PB = ao.find(PercentageBar.class, "ID_PERCENTAGE_MACRO = ?", ID);
            if (PB.length != 0) {
                return PB[0];
            }
        }
        return null;
    }

    /**
     * Upsert keyed on the percentage macro id. For an existing bar with percentage "150" and width
     * "80", the percentage keeps its stored value, the width becomes "80" and all other fields are
     * replaced.
     */
    @Override
    public PercentageBar updatePercentageBar(String ID, String color, String percentage, String description, String width, String fontSize) {
        // Both strings are parsed before the lookup, so a null or non-numeric percentage or width
        // throws NumberFormatException and nothing is saved, even when the bar would have been
        // created.
        int Intpercentage = Integer.parseInt(percentage);
        int Intwidth = Integer.parseInt(width);
        PercentageBar PB = getPercentageBar(ID);
        if (PB != null) {
            PB.setIdPercentageMacro(ID);
            PB.setPercentageColor(color);
            // Out-of-range values are skipped rather than rejected, so the rest of the update
            // still goes through.
            if (Intpercentage >= 0 && Intpercentage <= 100) {
                PB.setPercentage(percentage);
            }
            PB.setPercentageDescription(description);
            if (Intwidth >= 0 && Intwidth <= 100) {
                PB.setWidthBar(width);
            }
            PB.setPercentageFontSize(fontSize);
            PB.save();
            return PB;
        } else {
            return addProgressPercentageBar(ID, color, percentage, description, width, fontSize);
        }
    }

    /**
     * Counts by loading every step row for the bar; it gives 0 when there are none or when the
     * guard below fails.
     */
    @Override
    public Integer getStepsCount(String idProgressBar) {

        Integer Steps = 0;
        if (ao.get(ProgressStep.class) != null) {
            ProgressStep[] PB = ao.find(ProgressStep.class, "ID_BAR = ?", idProgressBar);
            Steps = PB.length;
        }
        return Steps;
    }

    /**
     * Inserts a new row each call, with no check for an existing macro id and space key pair.
     */
    @Override
    public ButtonParam addButton(String macroid, String spacekey, String bgcolor, String fontsize, String iconname,
                                 String fontcolor, String boxShadow
    ) {
        ButtonParam Button = ao.create(ButtonParam.class);
        Button.setMacroId(macroid);
        Button.setSpaceKey(spacekey);
        Button.setBgColor(bgcolor);
        Button.setFontSize(fontsize);
        Button.setIconName(iconname);
        Button.setFontColor(fontcolor);
        Button.setBoxShadow(boxShadow);
        Button.save();
        return Button;
    }

    /**
     * Keyed by macro id and space key together, so the same macro id in two spaces gives two
     * independent rows.
     */
    @Override
    public ButtonParam getButtonParam(String ID, String spaceKey) {
        if (ao.get(ButtonParam.class) != null) {
            ButtonParam[] BP = ao.find(ButtonParam.class, "MACRO_ID = ? AND SPACE_KEY = ?", ID, spaceKey);
            if (BP.length != 0) {
                return BP[0];
            }
        }
        return null;
    }

    /**
     * Upsert on (macro id, space key); the key setters rewrite the values that were just matched.
     */
    @Override
    public ButtonParam updateButtonParam(String macroid, String spacekey, String bgcolor, String fontsize, String iconname,
                                         String fontcolor, String boxShadow
    ) {

        ButtonParam Button = getButtonParam(macroid, spacekey);
        if (Button != null) {
            Button.setMacroId(macroid);
            Button.setSpaceKey(spacekey);
            Button.setBgColor(bgcolor);
            Button.setFontSize(fontsize);
            Button.setIconName(iconname);
            Button.setFontColor(fontcolor);
            Button.setBoxShadow(boxShadow);
            Button.save();
            return Button;
        } else {
            return addButton(macroid, spacekey, bgcolor, fontsize, iconname, fontcolor, boxShadow);
        }
    }

    /**
     * Sets only the two key columns; every style column stays at whatever default the entity gives
     * it.
     */
    @Override
    public ButtonParam addButton(String macroid, String spacekey) {
        ButtonParam Button = ao.create(ButtonParam.class);
        Button.setMacroId(macroid);
        Button.setSpaceKey(spacekey);
        Button.save();
        return Button;
    }

    /**
     * Returns every BANDANA key containing the given substring anywhere, as plain strings; with no
     * matches the list is empty, never null.
     */
    @Override
    public List<String> getbuttonSFABandana() throws SQLException {
        List<String> buttonKeys = new ArrayList<String>();
        EntityManager entityManager = entityManagerProvider.getEntityManager();

        final String requestQuery = "SELECT BANDANAKEY  FROM BANDANA WHERE BANDANAKEY like '%buttonmcro%'";

        javax.persistence.Query query = entityManager.createQuery(requestQuery);

        List<Object> bandanaKeys = query.getResultList();

        if (bandanaKeys.isEmpty()) {
            return buttonKeys;
        }

        for (Object bandanaKey : bandanaKeys) {

            // Each row of this one-column query is a single object, which must be a String or the
            // cast throws ClassCastException.
            buttonKeys.add( (String) bandanaKey);
        }
        return buttonKeys;
    }

    /**
     * Inserts a new row each call; uniqueness of the page and tab name pair is left to
     * updateNavGroup's lookup.
     */
    @Override
    public NavGroup AddNavGroup(long pageId, String spaceKey, String color, String bordercolor, String textcolor,
                                String selectcolor, String navtabName

    ) {
        NavGroup navGroup = ao.create(NavGroup.class);
        navGroup.setPageId(pageId);
        navGroup.setSpaceKey(spaceKey);
        navGroup.setColor(color);
        navGroup.setBorderColor(bordercolor);
        navGroup.setTextColor(textcolor);
        navGroup.setSelectColor(selectcolor);
        navGroup.setNavTabName(navtabName);
        navGroup.save();
        return navGroup;
    }

    /**
     * The id argument is matched against NAV_TAB_NAME, so callers pass the tab name here, together
     * with the page id.
     */
    @Override
    public NavGroup getNavGroup(String id, long pageId) {
        if (ao.get(ButtonParam.class) != null) {
            NavGroup[] navGroups = ao.find(NavGroup.class, "NAV_TAB_NAME= ? AND PAGE_ID = ?", id, pageId);
            if (navGroups.length != 0) {
                return navGroups[0];
            }
        }
        return null;
    }

    /**
     * Counts by loading every navigation group row into memory.
     */
    @Override
    public Integer countAllNavGroup() {

        NavGroup[] navGroups = ao.find(NavGroup.class);
        return navGroups.length;
    }

    /**
     * Looks up by tab name and page id; a match has all seven fields rewritten, including its
     * space key, otherwise a new group is added.
     */
    @Override
    public NavGroup updateNavGroup(long pageId, String spaceKey, String color, String bordercolor, String textcolor,
                                   String selectcolor, String navtabName

    ) {

        NavGroup navGroup = getNavGroup(navtabName, pageId);
        if (navGroup != null) {
            navGroup.setPageId(pageId);
            navGroup.setSpaceKey(spaceKey);
            navGroup.setColor(color);
            navGroup.setBorderColor(bordercolor);
            navGroup.setTextColor(textcolor);
            navGroup.setSelectColor(selectcolor);
            navGroup.setNavTabName(navtabName);
            navGroup.save();
            return navGroup;
        } else {
            return AddNavGroup(pageId, spaceKey, color, bordercolor, textcolor, selectcolor, navtabName);
        }

    }

    /**
     * Each entry is built as context, a comma, then key: context "X" with key "SP_NAVTAB_1" gives
     * "X,SP_NAVTAB_1".
     */
    @Override
    public List<String> getNavGroupBandana() throws SQLException {
        List<String> entries = new ArrayList<String>();
        EntityManager entityManager = entityManagerProvider.getEntityManager();

        final String requestQuery = "SELECT BANDANAKEY, BANDANACONTEXT  FROM BANDANA WHERE BANDANAKEY like '%SP_NAVTAB_%'";

        javax.persistence.Query query = entityManager.createQuery(requestQuery);

        List<Object[]> results = query.getResultList();

        // Each row is an Object[] in the SELECT's column order, key at index 0 and context at
        // index 1, which is why the output reverses them.
        for (Object[] result : results) {
            String bandanaContext = (String) result[1];
            String bandanaKey = (String) result[0];
            entries.add(bandanaContext + "," + bandanaKey);

        }

        return entries;
    }

    /**
     * Inserts a new row each call, with no check for an existing macro id.
     */
    @Override
    public PanelEntity addPanel(String macroid, String spacekey, String bgcolor, String fontsize, String iconname,
                                String fontcolor) 

    {
        PanelEntity panel = ao.create(PanelEntity.class);
        panel.setMacroId(macroid);
        panel.setSpaceKey(spacekey);
        panel.setBgColor(bgcolor);
        panel.setFontSize(fontsize);
        panel.setIconName(iconname);
        panel.setFontColor(fontcolor);
        panel.save();
        return panel;
    }

    /**
     * Panels are keyed by macro id alone, unlike buttons. A panel saved under one space key is
     * found for any space, and updatePanelParam then rewrites its space key.
     */
    @Override
    public PanelEntity getPanelParam(String ID) {
        if (ao.get(ButtonParam.class) != null) {
            PanelEntity[] PE = ao.find(PanelEntity.class, "MACRO_ID = ?", ID);
            if (PE.length != 0) {
                return PE[0];
            }
        }
        return null;
    }

    /**
     * Upsert on macro id; a found panel has all six fields replaced, otherwise addPanel creates
     * one.
     */
    @Override
    public PanelEntity updatePanelParam(final String macroid, final String spacekey, final String bgcolor, final String fontsize,
                                        final String iconname,
                                        final String fontcolor
    ) {

        final PanelEntity panel = getPanelParam(macroid);
        if (panel != null) {
            panel.setMacroId(macroid);
            panel.setSpaceKey(spacekey);
            panel.setBgColor(bgcolor);
            panel.setFontSize(fontsize);
            panel.setIconName(iconname);
            panel.setFontColor(fontcolor);
            panel.save();
            return panel;
        } else {
            return addPanel(macroid, spacekey, bgcolor, fontsize, iconname, fontcolor);
        }
    }

    /**
     * Sets only the two key columns, leaving colors, font size and icon to the entity's defaults.
     */
    @Override
    public PanelEntity addPanel(String macroid, String spacekey) {
        PanelEntity panel = ao.create(PanelEntity.class);
        panel.setMacroId(macroid);
        panel.setSpaceKey(spacekey);
        panel.save();
        return panel;
    }

    /**
     * Collects every BANDANA key containing the given substring, cast to String; with no matches
     * the list is empty.
     */
    @Override
    public List<String> getPanelSFABandana() throws SQLException {
        List<String> panelKeys = new ArrayList<String>();
        EntityManager entityManager = entityManagerProvider.getEntityManager();

        final String requestQuery = "SELECT BANDANAKEY  FROM BANDANA WHERE BANDANAKEY like '%panelmacro%'";

        javax.persistence.Query query = entityManager.createQuery(requestQuery);

        List<Object> results = query.getResultList();

        for (Object result : results) {
            panelKeys.add((String) result);
        }

        return panelKeys;
    }
}
