/* Part of the host stand-in (stubs/): one user's like of a piece of content, a LIKES row (the plug-ins only count them). */
package com.atlassian.confluence.like;

public class Like {
}
