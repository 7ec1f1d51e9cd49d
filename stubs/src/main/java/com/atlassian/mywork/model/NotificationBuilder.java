/* Part of the host stand-in (stubs/): builds a notification. */
package com.atlassian.mywork.model;

public class NotificationBuilder {
    String application;
    String title;
    String itemTitle;
    String itemUrl;
    String iconUrl;
    String itemIconUrl;
    String description;
    String url;
    String groupingId;

    public NotificationBuilder application(String value) {
        application = value;
        return this;
    }

    public NotificationBuilder title(String value) {
        title = value;
        return this;
    }

    public NotificationBuilder itemTitle(String value) {
        itemTitle = value;
        return this;
    }

    public NotificationBuilder itemUrl(String value) {
        itemUrl = value;
        return this;
    }

    public NotificationBuilder iconUrl(String value) {
        iconUrl = value;
        return this;
    }

    public NotificationBuilder itemIconUrl(String value) {
        itemIconUrl = value;
        return this;
    }

    public NotificationBuilder description(String value) {
        description = value;
        return this;
    }

    public NotificationBuilder url(String value) {
        url = value;
        return this;
    }

    public NotificationBuilder groupingId(String value) {
        groupingId = value;
        return this;
    }

    public Notification createNotification() {
        return new Notification(this);
    }
}
