/* Part of the host stand-in (stubs/): pages where each word of the text is found (any case) in one of the fields named
 * (title, contentBody: the body's text). */
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.Arrays;
import java.util.Locale;

public class MultiTextFieldQuery implements SearchQuery {
    private final String text;
    private final String[] fields;

    public MultiTextFieldQuery(String text, String[] fields) {
        this.text = text;
        this.fields = fields;
    }

    @Override
    public boolean matches(Page page) {
        StringBuilder content = new StringBuilder();
        for (String field : fields) {
            content.append(' ').append("title".equals(field) ? page.getTitle() : "contentBody".equals(field) ? page.getBodyAsStringWithoutMarkup() : "");
        }
        String searched = content.toString().toLowerCase(Locale.ROOT);
        return Arrays.stream(text.toLowerCase(Locale.ROOT).split("\\s+")).allMatch(searched::contains);
    }
}
