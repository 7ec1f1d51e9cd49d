/*
 * Renders the panel macro through a Velocity template, picking each style value (background, font
 * size, font colour, icon) from a stored PanelEntity found under a "panelmacro"-prefixed id, else
 * from the macro parameters, else from a fixed default. When the page exists, the viewer may edit
 * it, type is "customized" and no style parameter is given, it also copies the stored values into
 * the matching macros of the page body and saves that as a new page version. The services come in
 * through the constructor. Each render builds a fresh context, but it also overwrites the baseUrl,
 * listLogos and conversionContext fields.
 */
package fr.lanrotec.confluence.formatting.macros;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.Modification;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionUpdater;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;

import fr.lanrotec.confluence.formatting.entities.PanelEntity;
import fr.lanrotec.confluence.formatting.services.ConfigurationService;
import fr.lanrotec.confluence.formatting.servlet.LicensedMacro;
import fr.lanrotec.confluence.plugins.api.util.SPGGeneralUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Récupère les différenets tous les paramètres d'un panel
 *
 */
public class Panel extends LicensedMacro {
  /**
   * Classpath Velocity template that executeWithLicense renders with the context map it builds.
   */
  private final static String MACRO_TEMPLATE = "macros/sfa/panel.vm";

  private ConfigurationService configurationService;

  private BandanaManager bandanaManager;

  @ComponentImport
  private SpaceManager spaceManager;

  @ComponentImport
  private SettingsManager settingsManager;

  @ComponentImport
  private PermissionManager permissionManager;

  @ComponentImport
  private PageManager pageManager;

  /**
   * Global base URL, read again on every render; it is not put into the template context.
   */
  private String baseUrl;

  /**
   * Replaced on every render by the icon list from SPGGeneralUtils, which the template receives as
   * "listLogos".
   */
  private List<String> listLogos = new ArrayList<>();

  /**
   * Set only on the write-back path, and built from the page's own context rather than from the
   * rendering context.
   */
  private DefaultConversionContext conversionContext;
  private XhtmlContent xhtmlUtils;

  private I18nResolver i18nResolver;

  private static final Logger log = LoggerFactory.getLogger(Panel.class);


  /**
   * The licence manager, i18n resolver and template renderer go to LicensedMacro; the other
   * services are kept in fields.
   */
  public Panel(
          final @ComponentImport PluginLicenseManager licenseManager,
      final SpaceManager spaceManager,
      final SettingsManager settingsManager,
      final PermissionManager permissionManager,
      final PageManager pageManager,
      final ConfigurationService configurationService,
      final XhtmlContent xhtmlUtils,
      final I18nResolver i18nResolver,
               final @ComponentImport TemplateRenderer templateRenderer
    ) {
    super(licenseManager, i18nResolver, templateRenderer);

    this.configurationService = configurationService;
    this.bandanaManager = bandanaManager;
    this.spaceManager = spaceManager;
    this.settingsManager = settingsManager;
    this.permissionManager = permissionManager;
    this.pageManager = pageManager;
    this.xhtmlUtils = xhtmlUtils;
  }

  /**
   * Reads a string stored in the space's Bandana context under the key spaceKey + macroid + param,
   * joined with no separator. For example, "DOC", "panelmacroIntro" and "bgcolor" give
   * "DOCpanelmacroIntrobgcolor". It returns vdefault when nothing is stored, and the cast throws
   * ClassCastException if a non-String value is stored.
   */
  public String getBandanaParam(final String param, final String spaceKey, final String macroid, final String vdefault) {
    String res = vdefault;
    final Object oVal = bandanaManager.getValue(new ConfluenceBandanaContext(spaceKey), spaceKey + macroid + param);
    if (oVal != null) {
      res = (String) oVal;
    }
    return res;

  }

  /**
   * Fills the Velocity context with style values, permission, ids and body, and returns the
   * rendered HTML. It may save a new page version as a side effect.
   */
  @Override
  public String executeWithLicense(final Map<String, String> parameters, final String body,final ConversionContext context) throws MacroExecutionException {
    final Map ctx = MacroUtils.defaultVelocityContext();

    final String spaceKey = context.getSpaceKey();

    baseUrl = settingsManager.getGlobalSettings().getBaseUrl();

    String macroid = "";

    // The page is found by space key and title of the rendering context; a null page disables the
    // write-back below.
    final Page page = pageManager.getPage(context.getSpaceKey(), context.getPageContext().getPageTitle());
    //check page permissions

    final ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();

    // Anonymous viewers get false here, and this same flag decides whether the body may be
    // rewritten.
    boolean testPermission = false;
    if (currentUser != null) {
      testPermission = permissionManager.hasPermission(currentUser, Permission.EDIT,
              pageManager.getPage(context.getSpaceKey(),context.getPageContext().getPageTitle() ));
      ctx.put("permission", testPermission);
    }else {
      ctx.put("permission", false);
    }
    // adding in context map the space key
    ctx.put("spaceKey", spaceKey);
    if (parameters.containsKey("macroTitle")) {
      macroid = parameters.get("macroTitle");
      macroid = macroid.trim();

    } else {
      // Without macroTitle the id is a new random number on each render, so the stored-panel
      // lookup uses a different key every time.
      macroid = String.valueOf(new Random().nextInt());
    }

    // Example: macroTitle " Intro " is trimmed to "Intro" and becomes "panelmacroIntro", which is
    // both the lookup key and the template's "macroid".
    macroid = "panelmacro" + macroid;

    PanelEntity panel = configurationService.getPanelParam(macroid);


    ctx.put("macroid", macroid);
    String bgcolor = null;
    String fontsize = null;
    String fontColor = null;
    String iconname = null;

    // Each style value follows the same order: a non-empty stored value wins only while the
    // matching parameter is absent, then the parameter, then the default. For example, stored
    // "FFAA00" with no backgroundColor gives "FFAA00", and any backgroundColor parameter overrides
    // it.
    if ((panel!=null) && (panel.getBgColor() != null) && (!panel.getBgColor().isEmpty()) && (!parameters.containsKey("backgroundColor"))) {
      ctx.put("bgcolor", panel.getBgColor());
    } else if (parameters.containsKey("backgroundColor")) {
      bgcolor = parameters.get("backgroundColor");
      ctx.put("bgcolor", bgcolor);
    } else {
      ctx.put("bgcolor", "CFCFCF");
    }

    if ((panel!=null) && (panel.getFontSize() != null) && (!panel.getFontSize().isEmpty()) && (!parameters.containsKey("fontSize"))) {
      ctx.put("fontsize", panel.getFontSize());
    } else if (parameters.containsKey("fontSize")) {
      fontsize = parameters.get("fontSize");
      ctx.put("fontsize", fontsize);
    } else {
      ctx.put("fontsize", "15");
    }
    if ((panel!=null) && (panel.getFontColor() != null) && (!panel.getFontColor().isEmpty()) && (!parameters.containsKey("fontColor"))) {
      ctx.put("fontcolor", panel.getFontColor());
    } else if (parameters.containsKey("fontColor")) {
      fontColor = parameters.get("fontColor");
      ctx.put("fontcolor", fontColor);
    } else {
      ctx.put("fontcolor", "171717");
    }

    if ((panel!=null) && (panel.getIconName() != null) && (!panel.getIconName().isEmpty()) && (!parameters.containsKey("icon"))) {
      // Stored icon names get the "icon-sp-" prefix here, while an icon parameter is used
      // unchanged; the write-back stores the prefixed form.
      ctx.put("iconname", "icon-sp-" + panel.getIconName());
    } else if (parameters.containsKey("icon")) {
      iconname = parameters.get("icon");
      ctx.put("iconname", parameters.get("icon"));
    } else {
      ctx.put("iconname", "");
    }

    listLogos = new SPGGeneralUtils().getIconList();
    ctx.put("listLogos", listLogos);
    String text = "";

    // fetching the text
    if (parameters.containsKey("text")) {
      text = parameters.get("text");
    }
    ctx.put("body", body);

    // fetching the type of the panel
    String type = "";
    // "type" reaches the template only when the parameter exists; it also selects the write-back
    // below.
    if (parameters.containsKey("type")) {
      type = parameters.get("type");
      ctx.put("type", type);
    }

    String storedIcon = null;
    String storedBgcolor = null;
    String storedFontColor = null;
    String storedFontsize = null;
    String storedMacroId = null;
    if (panel != null) {
      storedIcon = panel.getIconName();
      storedBgcolor = panel.getBgColor();
      storedFontColor = panel.getFontColor();
      storedFontsize = panel.getFontSize();
      storedMacroId = panel.getMacroId();
    }
    // Final copies let the anonymous updater capture the stored values; they are all null when no
    // panel was found.
    final String finalIcon = storedIcon;
    final String finalBgcolor = storedBgcolor;
    final String finalFontColor = storedFontColor;
    final String finalFontsize = storedFontsize;
    String panelId = "";


    // Unlike macroid, this is the untrimmed macroTitle, so it is compared with each macro's
    // macroTitle text exactly. A random value matches only a macro whose title is that same
    // number.
    if (parameters.containsKey("macroTitle")) {
      panelId = parameters.get("macroTitle");
    } else {
      panelId = String.valueOf(new Random().nextInt());
    }
      final String macroParamId = panelId;



    // Write-back needs a found page, edit permission, type "customized", and none of the four
    // style parameters. After one write-back the macro carries explicit parameters, so later
    // renders take the parameter branches and skip this block.
    if ((page != null) && testPermission && ("customized".equals(parameters.get("type"))) && (!parameters.containsKey("icon")) && (!parameters.containsKey("backgroundColor")) && (!parameters.containsKey("fontColor")) && (!parameters.containsKey("fontSize"))) {
      conversionContext = new DefaultConversionContext(page.toPageContext());
      try {
        // updateMacroDefinitions visits every macro in the stored body. Only "sp-macro-panels"
        // macros whose macroTitle equals panelId get each non-empty stored value as a parameter;
        // all other macros come back unchanged.
        final String updatedBody = xhtmlUtils.updateMacroDefinitions(page.getBodyAsString(), conversionContext, new MacroDefinitionUpdater() {
          @Override
          public MacroDefinition update(MacroDefinition macroDefinition) {
            String macroName = macroDefinition.getName();
            String macroTitle = macroDefinition.getParameter("macroTitle");
            if ((macroName.equals("sp-macro-panels")) && ((macroParamId.equals(macroTitle)))) {
              if ((finalBgcolor!=null) && (!finalBgcolor.isEmpty())) {
                macroDefinition.setTypedParameter("backgroundColor", finalBgcolor );
              }
              if ((finalFontColor!= null) && (!finalFontColor.isEmpty())) {
                macroDefinition.setTypedParameter("fontColor", finalFontColor);
              }
              if ((finalFontsize != null) && (!finalFontsize.isEmpty()) ) {
                macroDefinition.setTypedParameter("fontSize", finalFontsize);
              }
              if ((finalIcon != null) && (!finalIcon.isEmpty())) {
                macroDefinition.setTypedParameter("icon", "icon-sp-" + finalIcon);
              }
            }
            return macroDefinition;
          }
        });
        // The page is saved as a new version, only when a macro of it was updated.
        if (!updatedBody.equals(page.getBodyAsString())) {
          pageManager.saveNewVersion(page, new Modification<Page>() {
            @Override
            public void modify(Page page) {
              page.setBodyAsString(updatedBody);
            }
          });
        }
      } catch (XhtmlException e) {
        // On a conversion failure the trace is printed, nothing is saved, and rendering goes on.
        e.printStackTrace();
      }
    }

    // The output comes from ctx as chosen above; a rewritten body affects only later renders.
    return VelocityUtils.getRenderedTemplate(MACRO_TEMPLATE, ctx);

  }


  @Override
  public BodyType getBodyType() {
    // Rich-text body, which reaches the template as "body".
    return BodyType.RICH_TEXT;
  }

  @Override
  public OutputType getOutputType() {
    return OutputType.BLOCK;
  }



}
