package fr.lanrotec.confluence.formatting.services;

import com.atlassian.activeobjects.tx.Transactional;

import fr.lanrotec.confluence.formatting.entities.ButtonParam;
import fr.lanrotec.confluence.formatting.entities.NavGroup;
import fr.lanrotec.confluence.formatting.entities.PanelEntity;
import fr.lanrotec.confluence.formatting.entities.PercentageBar;
import fr.lanrotec.confluence.formatting.entities.ProgressBar;
import fr.lanrotec.confluence.formatting.entities.ProgressStep;

import java.sql.SQLException;
import java.util.List;

/**
 * Each method call runs inside an Active Objects transaction. A multi-step upsert below is
 * therefore committed or rolled back as one unit.
 */
@Transactional
public interface ConfigurationService {

    /**
     * Create a new ProgressBar for a specified idMacro
     *
     * @param idMacro unique id attribute of the macro
     * @param color the color
     * @param currentStep current step
     * @return the progressBar Object
     */
    public ProgressBar addProgressBar(String idMacro, String color, String currentStep);

    /**
     * retrieve ProgressBar defined for a specified idMacro
     *
     * @param idMacro unique id attribute of the macro
     * @return the progressBar Object
     */
    public ProgressBar getProgressBar(String idMacro);

    /**
     * Update an existing ProgressBar (retrieved using idMacro), or create it if missing
     *
     * @param idMacro unique id attribute of the macro
     * @param color new color of the progress bar
     * @param currentStep new current step
     * @return the progressBar object
     */
    public ProgressBar updateProgressBar(String idMacro, String color, String currentStep);

    /**
     * Get all steps existing in the database by macro id
     *
     * @param idbar macro id
     * @return a progressStep array object
     */
    public ProgressStep[] getPregressBarSteps(String idbar);

    /**
     * Add a new step to the ProgressBar
     *
     * @param idMacro the macro id
     * @param idStep the step index
     * @param stepName the name of the step
     * @param link the link or the redirection of the step
     * @param desc the description of the step
     * @return a ProgessStep object
     */
    public ProgressStep addProgressStep(String idMacro, String idStep, String stepName, String link, String desc);

    /**
     * Get the progressStep by macroId and stepindex
     *
     * @param id macro id
     * @param idstep step index
     * @return a progessStep object
     */
    public ProgressStep getProgressStep(String id, String idstep);

    /**
     * get the progessStep Object by merge between idprogressBar, a stepname and a stepIndex
     * @param idProgressBar macro Id
     * @param stepName step name
     * @param stepIndex step index
     * @return a progessStep object
     */
    public ProgressStep getProgressStepByNameAndIndex(String idProgressBar, String stepName, String stepIndex);

    /**
     * delete a step by its id
     * @param id step id
     */
    public void deleteStep(int id);

    /**
     * get number of step existing a progress bar using idProgressbar
     * @param idProgressBar the progressbar id
     * @return an Integer which receive number of steps
     */
    public Integer getStepsCount(String idProgressBar);

    /**
     * edit step details of an existing step, or add it if missing
     * @param idMacro  macro Id
     * @param idStep step id
     * @param stepName name of the step
     * @param link link or the redirection
     * @param desc the description
     * @return a progessStep Object
     */
    public ProgressStep updateProgressStep(String idMacro, String idStep, String stepName, String link, String desc);

    /**
     * update the step index by macro id and step index
     * @param idMacro macro Id
     * @param idStep step id
     * @param idUpStep new step index
     * @return a progessStep object
     */
    public ProgressStep updateProgressStepIndex(String idMacro, String idStep, String idUpStep);

    /**
     * get percentageBar object by idPercentage
     * @param idPercentage macro percentage Id
     * @return a percentageBar object
     */
    public PercentageBar getPercentageBar(String idPercentage);

    /**
     * add pecentage bar by idPercentage, color, percentage value, percentage description, width, font size
     * @param idPercentage macro percentage Id
     * @param percentageColor percentage color
     * @param percentage percentage value
     * @param percentageDescription percentage description
     * @param percentageWidth percentage width
     * @param percentageFontSize percentage font size
     * @return a percentageBar object
     */
    public PercentageBar addProgressPercentageBar(String idPercentage, String percentageColor, String percentage,
                                                  String percentageDescription, String percentageWidth, String percentageFontSize);

    /**
     * Update percentageBar details if its existing else add new
     * @param idPercentage macro percentage Id
     * @param percentageColor percentage color
     * @param percentage percentage value
     * @param percentageDescription percentage description
     * @param percentageWidth percentage width
     * @param percentageFontSize percentage font size
     * @return a percentageBar object
     */
    public PercentageBar updatePercentageBar(String idPercentage, String percentageColor, String percentage,
                                             String percentageDescription, String percentageWidth, String percentageFontSize);

    /**
     * add new button details attached to a macroId
     * @param macroid macro id
     * @param spacekey space id
     * @param bgcolor background color
     * @param fontsize font size
     * @param iconname icon name
     * @param fontcolor font color
     * @param boxShadow box shadow
     * @return a ButtonParam object
     */
    public ButtonParam addButton(String macroid, String spacekey, String bgcolor, String fontsize, String iconname,
                                 String fontcolor, String boxShadow
    );

    /**
     * get the buttonparam attached to a macroid
     * @param macroid macro id
     * @param spacekey space id
     * @return a buttonParam object
     */
    public ButtonParam getButtonParam(String macroid, String spacekey);

    /**
     * Update button details attached to a macroId, or add them if missing
     * @param macroid macro id
     * @param spacekey space key
     * @param bgcolor background color
     * @param fontsize font size
     * @param iconname icon name
     * @param fontcolor font color
     * @param boxShadow box shadow
     * @return a ButtonParam object
     */
    public ButtonParam updateButtonParam(String macroid, String spacekey, String bgcolor, String fontsize,
                                         String iconname,
                                         String fontcolor, String boxShadow
    );

    /**
     * add new button details attached to a macroId
     * @param macroid macro id
     * @param spacekey space key
     * @return a ButtonParam object
     */
    public ButtonParam addButton(String macroid, String spacekey);

    /**
     * Returns the raw BANDANAKEY values that contain "buttonmcro". The list is empty, never null,
     * when nothing matches.
     */
    public List<String> getbuttonSFABandana() throws SQLException;

    /**
     * Always inserts a new row and does not look for an existing one with the same tab name and
     * page. Use updateNavGroup for insert-or-update.
     */
    public NavGroup AddNavGroup(long pageId, String spaceKey, String color, String bordercolor, String textcolor,
                                String selectcolor, String navtabName

    );

    /**
     * The id argument is matched against the nav tab name, together with the page id. Returns null
     * when there is no match.
     */
    public NavGroup getNavGroup(String id, long pageId);


    /**
     * Counts every row in the table, whatever the page or space.
     */
    public Integer countAllNavGroup();

    /**
     * The row is identified by navtabName and pageId, not by spaceKey. The stored spaceKey is
     * overwritten with the given one. A new row is created when no match is found.
     */
    public NavGroup updateNavGroup(long pageId, String spaceKey, String color, String bordercolor, String textcolor,
                                   String selectcolor, String navtabName

    );

    /**
     * Each entry is "BANDANACONTEXT,BANDANAKEY" for keys containing "SP_NAVTAB_". A context with a
     * comma cannot be split back apart unambiguously.
     */
    public List<String> getNavGroupBandana() throws SQLException;

    /**
     * Always inserts a new row. Use updatePanelParam for insert-or-update.
     */
    public PanelEntity addPanel(String macroid, String spaceKey, String bgColor, String fontsize, String iconname,
                                String fontcolor
    );

    /**
     * Matches on the macro id alone, with no space key. Returns the first match, or null.
     */
    public PanelEntity getPanelParam(String macroid);

    /**
     * Looks the panel up by macro id only, then overwrites its space key. A new row is created
     * when no match is found.
     */
    public PanelEntity updatePanelParam(String macroid, String spaceKey, String bgcolor, String fontsize, String iconname,
                                        String fontcolor
    );

    /**
     * Creates a row holding only the macro id and space key. Every style field stays unset.
     */
    public PanelEntity addPanel(String macroid, String spacekey);

    /**
     * Returns the raw BANDANAKEY values that contain "panelmacro". The list is empty when nothing
     * matches.
     */
    public List<String> getPanelSFABandana() throws SQLException;

}
