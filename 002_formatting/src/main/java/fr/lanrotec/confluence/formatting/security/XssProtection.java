package fr.lanrotec.confluence.formatting.security;

import com.atlassian.confluence.velocity.htmlsafe.HtmlSafe;

import org.apache.commons.text.StringEscapeUtils;

public class XssProtection {

    @HtmlSafe
    public static String filterString(String originalString) {

        if (originalString == null || originalString.isEmpty()) {
            return "";
        } else {
            // escapeHtml4 leaves apostrophes alone, so they become &#39; here. That keeps the
            // output usable inside single-quoted HTML attributes. Null and empty input both give
            // "".
            return StringEscapeUtils.escapeHtml4(originalString).replace("'", "&#39;");
        }
    }
}
