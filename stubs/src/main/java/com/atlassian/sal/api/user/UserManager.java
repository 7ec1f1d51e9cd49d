/* Part of the host stand-in (stubs/): the shared plug-in API's user service; a macro hands it to its template, which reads nothing
 * from it. */
package com.atlassian.sal.api.user;

public class UserManager {
}
