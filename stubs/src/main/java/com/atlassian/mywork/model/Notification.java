/* Part of the host stand-in (stubs/): an in-app notification for a user. */
package com.atlassian.mywork.model;

public class Notification {
    final String application;
    final String title;
    final String itemTitle;
    final String itemUrl;
    final String iconUrl;
    final String itemIconUrl;
    final String description;
    final String url;
    final String groupingId;

    Notification(NotificationBuilder builder) {
        application = builder.application;
        title = builder.title;
        itemTitle = builder.itemTitle;
        itemUrl = builder.itemUrl;
        iconUrl = builder.iconUrl;
        itemIconUrl = builder.itemIconUrl;
        description = builder.description;
        url = builder.url;
        groupingId = builder.groupingId;
    }

    @Override
    public String toString() {
        return "application=" + application + " title=\"" + title + "\" item=\"" + itemTitle + "\" url=" + url
                + " description=\"" + description + "\"";
    }
}
