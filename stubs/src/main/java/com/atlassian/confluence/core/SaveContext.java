/* Part of the host stand-in (stubs/): how content is saved (the plug-ins pass none). */
package com.atlassian.confluence.core;

public interface SaveContext {
}
