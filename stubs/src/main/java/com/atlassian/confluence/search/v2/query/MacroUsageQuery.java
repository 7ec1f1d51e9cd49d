/* Part of the host stand-in (stubs/): pages whose body (storage format) uses the macro. */
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.regex.Pattern;

public class MacroUsageQuery implements SearchQuery {
    private final Pattern macro;

    public MacroUsageQuery(String macroName) {
        this.macro = Pattern.compile("<ac:structured-macro[^>]*\\sac:name=\"" + Pattern.quote(macroName) + "\"");
    }

    @Override
    public boolean matches(Page page) {
        return macro.matcher(page.getBodyAsString()).find();
    }
}
