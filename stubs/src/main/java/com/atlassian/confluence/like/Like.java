/* Part of the host stand-in (stubs/): one user's like of a piece of content, a LIKES row. */
package com.atlassian.confluence.like;

import java.util.Date;

public class Like {
    private final String username;
    private final Date createdDate;

    public Like(String username, Date createdDate) {
        this.username = username;
        this.createdDate = createdDate;
    }

    public String getUsername() {
        return username;
    }

    public Date getCreatedDate() {
        return createdDate;
    }
}
