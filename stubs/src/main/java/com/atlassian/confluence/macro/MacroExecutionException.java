/* Part of the host stand-in (stubs/): a macro that cannot render. */
package com.atlassian.confluence.macro;

public class MacroExecutionException extends Exception {
}
