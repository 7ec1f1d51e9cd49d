/*
 * Renders each macro of the formatting plug-in on pages built by Host scripts and checks the
 * produced HTML, the AO_79C616 rows the macros read or write, and the page versions they create.
 * Every test builds its own host through host(), so no row, page or rendering state carries over
 * between tests. render() turns a compact "k=v;k=v" string into macro parameters and a body, while
 * macro() turns the same form into storage-format markup for page bodies. Several tests render
 * twice on one host to show that a render starts from defaults or that a stored row overrides
 * parameters.
 */
package fr.lanrotec.confluence.formatting.macros;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.pages.CommentManager;
import com.atlassian.confluence.pages.Page;
import fr.lanrotec.confluence.formatting.services.ConfigurationService;
import fr.lanrotec.confluence.formatting.servlet.LicensedMacro;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import standin.Host;
import standin.HostCommands;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The 20 macros rendered behind the licence check (executeWithLicense) on pages of the host stand-in. */
class FormattingMacrosTest {
    /**
     * The admin creates space FM, so its page Home gets id 1 and the first page a script adds gets
     * id 2; the second user may only view FM and serves where edit right matters.
     */
    private static final String SETUP = String.join("\n",
            "user ann \"Ann Lee\" ann@example.com admin",
            "user bob \"Bob Ray\" bob@example.com",
            "login ann",
            "space FM \"Formatting\"",
            "grant bob VIEW FM",
            "page FM Home");

    /** A host with ann logged in, space FM and its page FM:Home (id 1), then the script. */
    private static Host host(String script) {
        Host host = Host.start();
        // SETUP and the script run as one batch, so script lines run with the admin logged in.
        host.run(SETUP + "\n" + script);
        return host;
    }

    /** Renders the live macro behind the licence check; params are "k=v" joined by ';', the key body is the body. */
    private static String render(Host host, String macro, String page, String params) throws Exception {
        Map<String, String> parameters = new LinkedHashMap<>();
        // An empty params string splits into one empty entry, which the isEmpty check skips, so ""
        // gives no parameters.
        for (String kv : params.split(";")) {
            if (!kv.isEmpty()) {
                // Splits at the first '=', so a value may itself hold '='; an entry without '='
                // makes substring throw.
                parameters.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
            }
        }
        // The body travels as the macro body, not as a parameter: "name=Intro;body=<p>i</p>" gives
        // parameters {name=Intro} and body <p>i</p>.
        String body = parameters.remove("body");
        LicensedMacro live = host.module("fr.lanrotec.confluence.plugins.formatting.macros", macro);
        // The context is built from the page named "SPACE:Title", so a macro that looks at its
        // page sees that page.
        return live.executeWithLicense(parameters, body == null ? "" : body, new DefaultConversionContext(HostCommands.page(page).toPageContext()));
    }

    private static void assertHas(String out, String... parts) {
        for (String part : parts) {
            // The message is built only on failure and shows the whole output.
            assertTrue(out.contains(part), () -> "no " + part + " in\n" + out);
        }
    }

    /**
     * Builds storage-format markup with one ac:parameter per k=v; values go in as given, so
     * callers escape them themselves (Q&amp;A) and turn each '"' into backslash-quote to fit the
     * markup inside a quoted script argument.
     */
    private static String macro(String name, String params) {
        StringBuilder out = new StringBuilder("<ac:structured-macro ac:name=\"" + name + "\">");
        for (String kv : params.split(";")) {
            if (!kv.isEmpty()) {
                out.append("<ac:parameter ac:name=\"").append(kv, 0, kv.indexOf('=')).append("\">").append(kv.substring(kv.indexOf('=') + 1))
                        .append("</ac:parameter>");
            }
        }
        return out.append("</ac:structured-macro>").toString();
    }

    @Test
    void aMacroShowsTheLicenceMessageFromItsStart() {
        Host host = host("");
        // Rendered through the host's macro command rather than executeWithLicense, the macro
        // answers the licence message, and the zero count shows it stored nothing before stopping.
        assertHas(host.line("macro nav-group-advanced FM:Home"), "formatting-license-error", "<strong>No licence found</strong>", "This app needs a licence.");
        assertEquals(0L, host.sql().value("select count(*) from AO_79C616_NAV_GROUP"));
    }

    /** Each row: a macro, two parameter sets and what each output holds (parts joined by '^'); a missing parameter shows its default. */
    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', value = {
        "expander-box | paramboxTitle=Read me;paramboxColor=yellow;sizefont=small;body=<p>Hidden</p> | id=\"Read me\"^background-color: yellow;^font-size: 12px;^<p>Hidden</p>"
            + " | paramboxTitle=Specs;paramboxId=box2;paramboxFontColor=red;sizefont=big | id=\"box2\"^color: red;^font-size: 24px;^>Specs<",
        "expander-container | macro_title=All boxes;body=<p>b</p> | sp-cropped-theme^>All boxes<^<p>b</p> | macro_title=More;paramboxTheme=Expanded | sp-expanded-theme^>More<",
        "info-bulle | Term=API;Description=App interface | background-color: WhiteSmoke;^>API<span^>App interface<"
            + " | Term=SLA;Description=Level;Background=LightBlue | background-color: LightBlue;^>SLA<span^>Level<",
        "notification | text=Saved | sp-notification-success^data-position=\"top right\"^data-duration=\"5\"^>Saved<"
            + " | text=Failed;type=error;position=bottom left;duration=10 | sp-notification-error^data-position=\"bottom left\"^data-duration=\"10\"",
        "progress-bar | steps=Plan,Build,Test;current-step=2 | done-step\" style=\"width: 33%;\">Plan^current-step\" style=\"width: 33%;\">Build^class=\"progress-bar\""
            + " | steps=A,B,C,D;current-step=4;background=true | progress-bar-background^done-step\" style=\"width: 25%;\">C^current-step\" style=\"width: 25%;\">D",
    })
    void simpleMacrosFollowTheirParameters(String macro, String params1, String parts1, String params2, String parts2) throws Exception {
        // Both parameter sets render on the same host. In the rows, sizefont small and big give
        // 12px and 24px, and an expander box without paramboxId uses its title as id. A progress
        // bar with three steps gives each one 33% (100 / 3 cut to a whole number), and
        // current-step=2 marks Plan as done and Build as current; with four steps and
        // current-step=4, each step is 25% and D is current.
        Host host = host("");
        assertHas(render(host, macro, "FM:Home", params1), parts1.split("\\^"));
        assertHas(render(host, macro, "FM:Home", params2), parts2.split("\\^"));
    }

    /** Each row: a macro, a first render, then a second one that starts from the defaults (parts joined by '^'). */
    @ParameterizedTest(name = "{0}: {2}")
    @CsvSource(delimiter = '|', value = {
        "expander-box | paramboxTitle=A;paramboxColor=yellow;paramboxFontColor=red;sizefont=small | paramboxTitle=B | style=\"background-color: ; color: ;\" data-size-font=\"\"",
        "info-bulle | Term=API;Description=App interface | Background=LightBlue | title=\"\"><span class",
        "progress-bar | steps=A,B;current-step=1 | steps=A,B,C;currentStep=2 | done-step\" style=\"width: 33%;\">A^current-step\" style=\"width: 33%;\">B",
        "progress-bar | steps=A,B;current-step=1 | background=true | data-current-step=\"0\"^<li class=\"progress-step\" style=\"width: 100%;\"></li>",
    })
    void simpleMacrosStartEachRenderFromTheirDefaults(String macro, String params1, String params2, String parts2) throws Exception {
        // Only the second render is checked. An expander box without colours renders them empty,
        // an info-bulle given only a background renders an empty title, the key currentStep=2
        // makes B current with A done, and a bar without steps renders one empty step of 100% with
        // data-current-step 0.
        Host host = host("");
        render(host, macro, "FM:Home", params1);
        assertHas(render(host, macro, "FM:Home", params2), parts2.split("\\^"));
    }

    @Test
    void pageStatusReportShowsTheSpaceOfItsPage() throws Exception {
        // The report carries the space key of its page; in this fresh space it shows the no-page
        // message.
        assertHas(render(host(""), "page-status-report", "FM:Home", ""), "data-space-key=\"FM\"", "No page to show.");
    }

    @Test
    void footnotesAreNumberedInPageOrder() throws Exception {
        // Page Notes (id 2) holds First and then Second inside one paragraph.
        Host host = host("page FM Notes body=\"<p>A" + (macro("sp-footnote", "data=First;note=One") + " B"
                + macro("sp-footnote", "data=Second;note=Two")).replace("\"", "\\\"") + "</p>\"");
        // Second is numbered [2] from its place in the page, and the notes and data values of the
        // page are each joined with "$*" after every entry.
        assertHas(render(host, "sp-footnote", "FM:Notes", "data=Second;note=Two"), "title=\"Second\">[2]</a>",
                "data-notes=\"One$*Two$*\"", "data-datas=\"First$*Second$*\"");
        // Rendered after Second, First still gets [1], so numbers follow page order, not render
        // order.
        assertHas(render(host, "sp-footnote", "FM:Notes", "data=First;note=One"), "title=\"First\">[1]</a>");
    }

    @Test
    void footnotesAreNumberedFromTheRenderedContentAlone() throws Exception {
        String notes = macro("sp-footnote", "data=First;note=One") + macro("sp-footnote", "data=Second;note=Two");
        Host host = host("page FM Notes body=\"<p>" + notes.replace("\"", "\\\"") + "</p>\"");
        render(host, "sp-footnote", "FM:Notes", "data=Second;note=Two");
        // a page holding no such footnote keeps nothing of the page rendered before
        assertHas(render(host, "sp-footnote", "FM:Home", "data=Second;note=Two"), "data-notes=\"\"", "title=\"Second\">[0]</a>");
        // content that is no page of the space (a preview) numbers the footnotes of its own body
        Page preview = new Page();
        // The new Page is never saved through the host; it only gets FM's space, a title and a
        // body holding both footnotes.
        preview.setSpace(HostCommands.page("FM:Home").getSpace());
        preview.setTitle("Draft");
        preview.setBodyAsString("<p>" + notes + "</p>");
        LicensedMacro live = host.module("fr.lanrotec.confluence.plugins.formatting.macros", "sp-footnote");
        assertHas(live.executeWithLicense(Map.of("data", "Second", "note", "Two"), "", new DefaultConversionContext(preview.toPageContext())),
                "title=\"Second\">[2]</a>");
    }

    @Test
    void pageStatusShowsTheStatusKeptInBandanaOrDraft() throws Exception {
        // Bandana keys end with the page id, so these three rows belong to Reviewed, page 2, and
        // Home has none.
        Host host = host(String.join("\n", "page FM Reviewed",
                "bandana SPpageStatus SPpageStatus-2 approved",
                "bandana SPpageStatus SPpageStatusUser-2 bob",
                "bandana SPpageStatus SPpageStatusDate-2 \"Mar 02, 2024 10:15\""));
        // Without a stored status Home shows draft with the admin's full name and, for the admin,
        // a form whose status field starts at draft.
        assertHas(render(host, "page-status", "FM:Home", ""), "page-status-draft\" data-page-id=\"1\"", ">draft<", ">Ann Lee<",
                "name=\"status\" value=\"draft\"");
        // The stored status, user and date are shown, the user as a full name; the text parameter
        // is shown, width becomes an inline style and hide=true adds the hidden attribute.
        assertHas(render(host, "page-status", "FM:Reviewed", "text=Checked;width=300px;hide=true"), "page-status-approved\" hidden style=\"width: 300px;\"",
                ">Checked<", ">Bob Ray<", ">Mar 02, 2024 10:15<");
        host.line("login bob");
        // The user with view right only gets no form.
        assertFalse(render(host, "page-status", "FM:Reviewed", "").contains("<form"));
    }

    @Test
    void pageStatusShowsNothingOnContentThatIsNotAPage() throws Exception {
        Host host = host("");
        // The comment command answers the new comment's id.
        long comment = Long.parseLong(host.line("comment FM:Home \"Looks good\"").trim());
        assertHas(render(host, "page-status", "FM:Home", ""), ">draft<");
        LicensedMacro live = host.module("fr.lanrotec.confluence.plugins.formatting.macros", "page-status");
        // Rendered in the context of a comment on the same page, the macro returns the empty
        // string.
        assertEquals("", live.executeWithLicense(new LinkedHashMap<>(), "",
                new DefaultConversionContext(host.service(CommentManager.class).getComment(comment).toPageContext())));
    }

    @Test
    void tabsGroupListsItsPanesAndMakesTheFirstActive() throws Exception {
        // Page Tabs (id 2) holds a red tabs-group; the panes are rendered first, and their HTML
        // becomes the group's body.
        Host host = host("page FM Tabs body=\"" + macro("tabs-group", "color=red").replace("\"", "\\\"") + "\"");
        // The second pane has only an anchor, so it shows the default name TabPane and the default
        // icon class fip-icon-block.
        String panes = render(host, "tab-pane", "FM:Tabs", "name=Intro;icon=icon-sp-home;body=<p>i</p>") + render(host, "tab-pane", "FM:Tabs", "anchor=use");
        String out = render(host, "tabs-group", "FM:Tabs", "color=red;disposition=vertical;body=" + panes);
        // red becomes #FF5630, only the first pane is active, and the pane without an anchor gets
        // a numeric id that its tab link points to.
        assertHas(out, "tabs-group vertical\" style=\"border-color: #FF5630;\"", "<li class=\"active-tab\"><a href=\"#70809164\" title=\"Intro\">"
                + "<span class=\"icon-sp-home\"></span>Intro</a>", "<a href=\"#use\" title=\"TabPane\"><span class=\"fip-icon-block\"></span>TabPane</a>", "class=\"active-pane tabs-pane\" id=\"70809164\"", "<p>i</p>",
                "class=\"tabs-pane\" id=\"use\"");
        // A hex colour is used as given, and outline=true adds sp-outline.
        assertHas(render(host, "tabs-group", "FM:Tabs", "color=#00FF00;outline=true;body=" + panes), "sp-outline\" style=\"border-color: #00FF00;\"");
    }

    @Test
    void tabsGroupShowsANamedColourThatThePageDoesNotHold() throws Exception {
        // Home holds no tabs-group, yet the named colour is still turned into its code.
        assertHas(render(host(""), "tabs-group", "FM:Home", "color=red"), "style=\"border-color: #FF5630;\"");
    }

    @Test
    void horizontalNavGroupListsItsItemsAndSelectsTheFirst() throws Exception {
        Host host = host("page FM Nav body=\"" + macro("horizontal-nav-group", "color=blue").replace("\"", "\\\"") + "\"");
        // The second item has only an anchor, so its name defaults to HorizontalNavItem.
        String items = render(host, "horizontal-nav-item", "FM:Nav", "name=Home;icon=icon-sp-home") + render(host, "horizontal-nav-item", "FM:Nav", "anchor=docs");
        // blue becomes #B3D4FF, and the first item carries aui-nav-selected.
        assertHas(render(host, "horizontal-nav-group", "FM:Nav", "color=blue;body=" + items), "style=\"border-color: #B3D4FF;\"",
                "<a href=\"#2255103\" title=\"Home\"><span class=\"icon-sp-home\"></span>Home</a>", "<a href=\"#docs\" title=\"HorizontalNavItem\"><span class=\"fip-icon-block\"></span>",
                "class=\"aui-nav-selected sp-nav-item horizontal-nav-item\" id=\"2255103\"");
        // Even without a color parameter, outline=true adds sp-outline.
        assertHas(render(host, "horizontal-nav-group", "FM:Nav", "outline=true;body=" + items), "horizontal-nav-group sp-outline\"");
    }

    @Test
    void horizontalNavGroupSkipsTitledContentAndShowsANamedColour() throws Exception {
        Host host = host("");
        // A titled paragraph before the item must not be taken for an item; the link below is
        // still Home's.
        String items = "<p title=\"Note\">n</p>" + render(host, "horizontal-nav-item", "FM:Home", "name=Home");
        assertHas(render(host, "horizontal-nav-group", "FM:Home", "color=blue;body=" + items), "style=\"border-color: #B3D4FF;\"",
                "<a href=\"#2255103\" title=\"Home\">");
    }

    @Test
    void verticalNavGroupListsHeadersAndItems() throws Exception {
        Host host = host("page FM Nav body=\"" + macro("vertical-nav-group", "color=green").replace("\"", "\\\"") + "\"");
        // Start carries the header Basics, and Faq has an explicit anchor.
        String items = render(host, "vertical-nav-item", "FM:Nav", "name=Start;header=Basics;icon=icon-sp-star") + render(host, "vertical-nav-item", "FM:Nav", "name=Faq;anchor=faq");
        String out = render(host, "vertical-nav-group", "FM:Nav", "color=green;border=true;body=" + items);
        // green becomes #36B37E and border=true adds sp-border; an item without an anchor links to
        // the absolute hash code of its name, as the assertion computes it.
        assertHas(out, "vertical-nav-group sp-border\" style=\"border-color: #36B37E;\"", "<li class=\"vertical-nav-header\">Basics</li>",
                "<a href=\"#" + Math.abs("Start".hashCode()) + "\"><span class=\"icon-sp-star\"></span>Start</a>",
                "<a href=\"#faq\"><span class=\"fip-icon-block\"></span>Faq</a>", "class=\"aui-nav-selected sp-nav-item vertical-nav-item\"");
        // The header comes before the item that carries it, and the items keep body order.
        assertTrue(out.indexOf(">Basics<") < out.indexOf(">Start</a>") && out.indexOf(">Start</a>") < out.indexOf(">Faq</a>"), out);
        assertHas(render(host, "vertical-nav-group", "FM:Nav", "outline=true;body=" + items), "vertical-nav-group sp-outline\"");
    }

    @Test
    void verticalNavGroupShowsANamedColourThatThePageDoesNotHold() throws Exception {
        // As with the tabs group, the colour code is found even though the page holds no such
        // macro.
        assertHas(render(host(""), "vertical-nav-group", "FM:Home", "color=green"), "style=\"border-color: #36B37E;\"");
    }

    @Test
    void navGroupAdvancedMarksTheActiveTabAndKeepsItsColours() throws Exception {
        Host host = host("");
        // Both items name the tab group t1, the name that the group is given below.
        String items = render(host, "nav-item-advanced", "FM:Home", "name=Q&A;TabId=t1;icon=icon-sp-help") + render(host, "nav-item-advanced", "FM:Home", "name=Intro;TabId=t1");
        // active-tab counts from 1, so 2 makes Intro active; with no stored row the default
        // colours E9E9E9, CCCCCC and 333333 and the selected colour FAFAFA apply.
        String second = render(host, "nav-group-advanced", "FM:Home", "name=t1;navigation=horizontal;active-tab=2;body=" + items);
        // Ids join spnav, the item name and the tab group; in the id the ampersand of Q&A shows as
        // 38, while the name attribute keeps it.
        assertHas(second, "sp-nav-group-advanced horizontal\"", "id=\"spnavQ38At1\" name=\"spnavQ&At1\" icon=\"spicont1icon-sp-help\" data-page-title=\"Home\"", "background-color: #E9E9E9; border-color: #CCCCCC; color: #333333;",
                "<li><a href=\"#spnavQ38At1\"><span class=\"icon-sp-help\"></span>Q&A</a>", "<li class=\"active-tab\" style=\"background-color: #FAFAFA;\"><a href=\"#spnavIntrot1\">",
                "class=\"active-pane tabs-pane sp-nav-item-advanced\" id=\"spnavIntrot1\"");
        // Exactly one pane is active.
        assertEquals(1, second.split("active-pane").length - 1, second);
        // one past the last tab falls back to the first; the row stored on the first render is kept and read back
        host.sql().update("delete from AO_79C616_NAV_GROUP");
        // The stored colours have no '#' and are rendered with one.
        host.sql().update("insert into AO_79C616_NAV_GROUP (PAGE_ID, SPACE_KEY, NAV_TAB_NAME, COLOR, BORDER_COLOR, TEXT_COLOR, SELECT_COLOR)"
                + " values (1, 'FM', 't1', '112233', '445566', 'FFFFFF', 'FFEEDD')");
        // active-tab=3 with two tabs falls back to the first tab, Q&A, which now gets the stored
        // select colour.
        String third = render(host, "nav-group-advanced", "FM:Home", "name=t1;navigation=vertical;active-tab=3;body=" + items);
        assertHas(third, "background-color: #112233; border-color: #445566; color: #FFFFFF;", "<li class=\"active-tab\" style=\"background-color: #FFEEDD;\"><a href=\"#spnavQ38At1\">",
                "class=\"active-pane tabs-pane sp-nav-item-advanced\" id=\"spnavQ38At1\"");
        // Rendering with a stored row present adds no second row.
        assertEquals(1L, host.sql().value("select count(*) from AO_79C616_NAV_GROUP"));
    }

    @Test
    void navGroupAdvancedKeepsItsOwnTabsWhileAnotherGroupRenders() throws Exception {
        Host host = host("");
        String items = render(host, "nav-item-advanced", "FM:Home", "name=Intro;TabId=t1");
        // another group of the shared macro renders while this one reads its stored colours
        NavGroupAdvanced live = host.module("fr.lanrotec.confluence.plugins.formatting.macros", "nav-group-advanced");
        // Reads the real service out of the live macro so the proxy can delegate to it.
        Field field = NavGroupAdvanced.class.getDeclaredField("configurationService");
        field.setAccessible(true);
        ConfigurationService service = (ConfigurationService) field.get(live);
        AtomicBoolean other = new AtomicBoolean();
        // Every call goes on to the real service; only the first getNavGroup call first renders
        // group t2, and compareAndSet keeps the nested render, which calls getNavGroup too, from
        // nesting again.
        field.set(live, Proxy.newProxyInstance(ConfigurationService.class.getClassLoader(), new Class<?>[] {ConfigurationService.class}, (proxy, method, args) -> {
            if (method.getName().equals("getNavGroup") && other.compareAndSet(false, true)) {
                render(host, "nav-group-advanced", "FM:Home", "name=t2;navigation=vertical");
            }
            return method.invoke(service, args);
        }));
        // The outer render must still show t1's id and links, so the nested render of t2 must not
        // overwrite its state.
        assertHas(render(host, "nav-group-advanced", "FM:Home", "name=t1;navigation=horizontal;body=" + items),
                "sp-nav-group-advanced horizontal\" id=\"spnavgroupt1\"", "<a href=\"#spnavIntrot1\">");
    }

    @Test
    void panelShowsItsStoredStylesElseItsParameters() throws Exception {
        Host host = host("");
        // With no stored row, a customized panel uses the defaults #CFCFCF, 15px, #171717 and
        // icon-sp-rocket, and its id is panelmacro followed by the title.
        assertHas(render(host, "sp-macro-panels", "FM:Home", "macroTitle=Intro;type=customized;body=<p>Hello</p>"),
                "id=\"panelmacroIntro\" style=\"background-color: #CFCFCF; font-size: 15px; color: #171717;\"", "<p>Hello</p>", "icon-sp-rocket");
        // The row matches that id; colours are stored without '#' and the icon without its
        // icon-sp- prefix.
        host.sql().update("insert into AO_79C616_PANEL_ENTITY (MACRO_ID, SPACE_KEY, BG_COLOR, FONT_SIZE, ICON_NAME, FONT_COLOR)"
                + " values ('panelmacroIntro', 'FM', 'AA0000', '20', 'star', 'FFFFFF')");
        assertHas(render(host, "sp-macro-panels", "FM:Home", "macroTitle=Intro;type=customized"),
                "background-color: #AA0000; font-size: 20px; color: #FFFFFF;", "sp-panel-icon icon-sp-star");
        // Without type=customized, the macro's own parameters win over the stored row.
        assertHas(render(host, "sp-macro-panels", "FM:Home", "macroTitle=Intro;backgroundColor=FFEEAA;fontSize=18;fontColor=000000;icon=icon-sp-gift"),
                "background-color: #FFEEAA; font-size: 18px; color: #000000;", "sp-panel-icon icon-sp-gift");
    }

    @Test
    void panelWritesItsStoredStylesIntoThePageAsANewVersion() throws Exception {
        // Page Panels (id 2) holds Intro and then Other; only Intro gets a stored row.
        Host host = host("page FM Panels body=\"" + (macro("sp-macro-panels", "macroTitle=Intro;type=customized")
                + macro("sp-macro-panels", "macroTitle=Other;type=customized")).replace("\"", "\\\"") + "\"");
        host.sql().update("insert into AO_79C616_PANEL_ENTITY (MACRO_ID, SPACE_KEY, BG_COLOR, FONT_SIZE, ICON_NAME, FONT_COLOR)"
                + " values ('panelmacroIntro', 'FM', 'AA0000', '20', 'star', 'FFFFFF')");
        render(host, "sp-macro-panels", "FM:Panels", "macroTitle=Other;type=customized");
        // Other has no row, so rendering it leaves the page at version 1.
        assertEquals(1, host.sql().value("select VERSION from CONTENT where CONTENTID = 2"));
        render(host, "sp-macro-panels", "FM:Panels", "macroTitle=Intro;type=customized");
        assertEquals(2, host.sql().value("select VERSION from CONTENT where CONTENTID = 2"));
        // The stored styles are written into Intro's macro as parameters, with the icon completed
        // to icon-sp-star, and Other's macro right after it stays unchanged.
        assertHas((String) host.sql().value("select BODY from BODYCONTENT where CONTENTID = 2"), "<ac:parameter ac:name=\"backgroundColor\">AA0000</ac:parameter>",
                "<ac:parameter ac:name=\"icon\">icon-sp-star</ac:parameter></ac:structured-macro>" + macro("sp-macro-panels", "macroTitle=Other;type=customized"));
    }

    @Test
    void percentageBarShowsItsStoredRowAndWritesItIntoThePage() throws Exception {
        // Page Bars (id 2) holds bar1; bar2 is in no page and has no row, so it shows its own
        // parameters: width, font size, 75%, colour and description.
        Host host = host("page FM Bars body=\"" + macro("percentage-progress-bar", "Id=bar1;percentage=40").replace("\"", "\\\"") + "\"");
        assertHas(render(host, "percentage-progress-bar", "FM:Bars", "Id=bar2;percentage=75;description=Three quarters;width=50;backgroundColor=00AA00;fontSize=16"),
                "style=\"width: 50%; font-size: 16px;\"", "width: 75%; background-color: #00AA00;\">75%", ">Three quarters<");
        // The row id is the Id followed by the page id: bar1 on page 2 gives bar12.
        host.sql().update("insert into AO_79C616_PERCENTAGE_BAR (ID_PERCENTAGE_MACRO, PERCENTAGE_COLOR, PERCENTAGE, WIDTH_BAR, PERCENTAGE_FONT_SIZE)"
                + " values ('bar12', 'FF0000', '40', '100', '22')");
        // The stored width, font size and colour replace the parameters and are written into the
        // page as a new version.
        assertHas(render(host, "percentage-progress-bar", "FM:Bars", "Id=bar1;percentage=40"), "id=\"percentage-bar-bar12\" style=\"width: 100%; font-size: 22px;\"",
                "width: 40%; background-color: #FF0000;\">40%");
        assertEquals(2, host.sql().value("select VERSION from CONTENT where CONTENTID = 2"));
        assertHas((String) host.sql().value("select BODY from BODYCONTENT where CONTENTID = 2"),
                "<ac:parameter ac:name=\"backgroundColor\">FF0000</ac:parameter><ac:parameter ac:name=\"fontSize\">22</ac:parameter>");
    }

    @Test
    void percentageBarSavesThePageOnlyWhenItsBodyChanges() throws Exception {
        Host host = host("page FM Bars body=\"" + macro("percentage-progress-bar", "Id=bar1;percentage=40").replace("\"", "\\\"") + "\"");
        // With no row yet, the render leaves the page at version 1.
        render(host, "percentage-progress-bar", "FM:Bars", "Id=bar1;percentage=40");
        assertEquals(1, host.sql().value("select VERSION from CONTENT where CONTENTID = 2"));
        host.sql().update("insert into AO_79C616_PERCENTAGE_BAR (ID_PERCENTAGE_MACRO, PERCENTAGE_COLOR, PERCENTAGE) values ('bar12', 'FF0000', '40')");
        // The first render with the row writes it into the page; the second finds the body already
        // equal and saves nothing, so the version stays 2.
        render(host, "percentage-progress-bar", "FM:Bars", "Id=bar1;percentage=40");
        render(host, "percentage-progress-bar", "FM:Bars", "Id=bar1;percentage=40");
        assertEquals(2, host.sql().value("select VERSION from CONTENT where CONTENTID = 2"));
    }

    @Test
    void progressBarAdvancedKeepsItsBarAndSteps() throws Exception {
        // Rows for pb1, the Id pb on page 1: colour 00AA00, current step 1, and one step numbered
        // 1 named Old with a link and a description.
        Host host = host(String.join("\n",
                "sql \"insert into AO_79C616_PROGRESS_BAR (ID_MACRO, COLOR, CURRENT_STEP) values ('pb1', '00AA00', '1')\"",
                "sql \"insert into AO_79C616_PROGRESS_STEP (ID_BAR, ID_STEP, NAME, LINK, DESCRIPTION) values ('pb1', '1', 'Old', 'http://ci', 'CI runs')\""));
        // The stored bar id and colour and the stored step's link and description show, while the
        // steps and the current step come from the parameters.
        String out = render(host, "progress-bar-advanced", "FM:Home", "Id=pb;steps=Plan,Build,Ship;current-step=2");
        // data-step counts from 0, so current-step=2 marks step 1, Build, as current; the colour
        // covers the steps up to the current one, and each of the three steps is 33%.
        assertHas(out, "id=\"progress-bar-pb1\" data-current-step=\"2\"", "data-step=\"0\" style=\"width: 33%; background-color: #00AA00;\">Plan",
                "current-step\" data-step=\"1\" style=\"width: 33%; background-color: #00AA00;\"><a href=\"http://ci\">Build</a> <span class=\"progress-step-description\">CI runs",
                "data-step=\"2\" style=\"width: 33%;\">Ship");
        // Four steps give 25% each, and current-step=3 makes Ship current.
        assertHas(render(host, "progress-bar-advanced", "FM:Home", "Id=pb;steps=Plan,Build,Ship,Run;current-step=3"), "width: 25%",
                "current-step\" data-step=\"2\" style=\"width: 25%; background-color: #00AA00;\">Ship", "data-step=\"3\" style=\"width: 25%;\">Run");
        // The render stores the new current step, one step row per step, and the names from the
        // steps parameter, with Build replacing Old.
        assertEquals("3", host.sql().value("select CURRENT_STEP from AO_79C616_PROGRESS_BAR where ID_MACRO = 'pb1'"));
        assertEquals(4L, host.sql().value("select count(*) from AO_79C616_PROGRESS_STEP where ID_BAR = 'pb1'"));
        assertEquals("Build", host.sql().value("select NAME from AO_79C616_PROGRESS_STEP where ID_STEP = '1'"));
    }

    @Test
    void progressBarAdvancedStartsFromItsDefaults() throws Exception {
        Host host = host("");
        // This first render must not leak its steps or colour into the renders below.
        render(host, "progress-bar-advanced", "FM:Home", "Id=pb;steps=Plan,Build;current-step=1");
        // Another Id without steps renders one 100% step in the default colour #4E21FF, with
        // current-step=1 marking data-step 0.
        assertHas(render(host, "progress-bar-advanced", "FM:Home", "Id=other;current-step=1"), "id=\"progress-bar-other1\"", "current-step\" data-step=\"0\" style=\"width: 100%; background-color: #4E21FF;\"> <span");
        // Without Id the bar id is only the page id, 1; without current-step, data-current-step is
        // 0 and Build stays uncoloured.
        assertHas(render(host, "progress-bar-advanced", "FM:Home", "steps=Plan,Build"), "id=\"progress-bar-1\" data-current-step=\"0\"",
                "data-step=\"1\" style=\"width: 50%;\">Build");
    }

    @Test
    void buttonShowsItsStoredStyleAndWritesItIntoThePage() throws Exception {
        // Page Links (id 2) holds the button go.
        Host host = host("page FM Links body=\"" + macro("sp-macro-button", "key=go;label=Go").replace("\"", "\\\"") + "\"");
        assertHas(render(host, "sp-macro-button", "FM:Links", "key=go;label=Go;url=example.com"), "class=\"sp-macro-button\" id=\"buttonmcrogo\" href=\"http://example.com\"",
                "style=\"background-color:  ; font-size: 15px; color:  ;\"", "<span class=\"\"></span>Go</a>");
        // urlconfluence links to the page DOC:User guide under the base URL with spaces as '+',
        // and boxShadowColor=true adds sp-button-shadow.
        assertHas(render(host, "sp-macro-button", "FM:Links", "key=doc;label=Docs;urlconfluence=DOC:User guide;backgroundColor=#0052CC;fontSize=18;fontColor=#FFFFFF;"
                + "boxShadowColor=true;icon=icon-sp-help"), "sp-button-shadow\" id=\"buttonmcrodoc\" href=\"http://localhost:8090/confluence/display/DOC/User+guide\"",
                "title=\"DOC:User guide\" style=\"background-color: #0052CC; font-size: 18px; color: #FFFFFF;\"", "<span class=\"icon-sp-help\"></span>Docs</a>");
        // A row for buttonmcrogo, with the icon stored without its icon-sp- prefix.
        host.sql().update("insert into AO_79C616_BUTTON_PARAM (MACRO_ID, SPACE_KEY, BG_COLOR, FONT_SIZE, ICON_NAME, FONT_COLOR, BOX_SHADOW)"
                + " values ('buttonmcrogo', 'FM', '#FF5630', '20', 'rocket', '#FFFFFF', 'true')");
        // The stored style fills in what the parameters leave out, an https URL is kept, and the
        // style is also written into the page's macro.
        assertHas(render(host, "sp-macro-button", "FM:Links", "key=go;label=Go;url=https://example.com"), "sp-button-shadow\" id=\"buttonmcrogo\" href=\"https://example.com\"",
                "style=\"background-color: #FF5630; font-size: 20px; color: #FFFFFF;\"", "<span class=\"icon-sp-rocket\"></span>Go</a>");
        assertEquals(2, host.sql().value("select VERSION from CONTENT where CONTENTID = 2"));
        assertHas((String) host.sql().value("select BODY from BODYCONTENT where CONTENTID = 2"), "<ac:parameter ac:name=\"backgroundColor\">#FF5630</ac:parameter>",
                "<ac:parameter ac:name=\"boxShadowColor\">true</ac:parameter><ac:parameter ac:name=\"icon\">icon-sp-rocket</ac:parameter>");
    }

    @Test
    void buttonWritesItsStoredStyleIntoItsOwnMacroForAnEditorOnly() throws Exception {
        String other = macro("sp-macro-button", "key=doc;label=Docs");
        // Page Links (id 2) holds go and then doc; the row buttonmcronone has no macro in the
        // page.
        Host host = host("page FM Links body=\"" + (macro("sp-macro-button", "key=go;label=Go") + other).replace("\"", "\\\"") + "\"");
        host.sql().update("insert into AO_79C616_BUTTON_PARAM (MACRO_ID, SPACE_KEY, BG_COLOR, FONT_SIZE, ICON_NAME, FONT_COLOR, BOX_SHADOW)"
                + " values ('buttonmcrogo', 'FM', '#FF5630', '20', 'rocket', '#FFFFFF', 'true'), ('buttonmcronone', 'FM', '#00FF00', '', '', '', '')");
        host.line("login bob");
        // The view-only user renders with a stored row present, yet the page stays at version 1.
        render(host, "sp-macro-button", "FM:Links", "key=go;label=Go");
        assertEquals(1, host.sql().value("select VERSION from CONTENT where CONTENTID = 2"));
        host.line("login ann");
        render(host, "sp-macro-button", "FM:Links", "key=go;label=Go");
        // None has a row but no macro in the page, so only the render of go adds a version.
        render(host, "sp-macro-button", "FM:Links", "key=none;label=None");
        assertEquals(2, host.sql().value("select VERSION from CONTENT where CONTENTID = 2"));
        // Only go's macro changed; doc's follows it unchanged.
        assertHas((String) host.sql().value("select BODY from BODYCONTENT where CONTENTID = 2"), "<ac:parameter ac:name=\"backgroundColor\">#FF5630</ac:parameter>",
                "<ac:parameter ac:name=\"icon\">icon-sp-rocket</ac:parameter></ac:structured-macro>" + other);
    }
}
