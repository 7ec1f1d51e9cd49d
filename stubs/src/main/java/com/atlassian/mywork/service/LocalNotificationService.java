/* Part of the host stand-in (stubs/): the host's in-app notifications; each one given is kept in the outbox (the runner's `outbox`). */
package com.atlassian.mywork.service;

import com.atlassian.mywork.model.Notification;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

public class LocalNotificationService {
    private final List<String> outbox = new ArrayList<>();

    public Future<Notification> createOrUpdate(String user, Notification notification) {
        outbox.add("notification to=" + user + " " + notification);
        return CompletableFuture.completedFuture(notification);
    }

    /** The notifications given, oldest first. */
    public List<String> getOutbox() {
        return outbox;
    }
}
