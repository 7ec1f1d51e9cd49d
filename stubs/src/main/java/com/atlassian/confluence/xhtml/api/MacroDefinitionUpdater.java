/* Part of the host stand-in (stubs/): changes one macro of a page body (see XhtmlContent.updateMacroDefinitions). */
package com.atlassian.confluence.xhtml.api;

public interface MacroDefinitionUpdater {
    MacroDefinition update(MacroDefinition macroDefinition);
}
