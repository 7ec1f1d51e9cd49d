/* Part of the host stand-in (stubs/): the kinds of content the host holds. */
package com.atlassian.confluence.search.service;

public enum ContentTypeEnum {
    PAGE, COMMENT
}
