/* Part of the host stand-in (stubs/): runs a callback on the connection of the host's EntityManager, in a transaction. */
package com.atlassian.sal.api.rdbms;

import com.atlassian.confluence.persistence.EntityManagerProvider;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import org.hibernate.Session;

public class TransactionalExecutor {
    private final EntityManagerProvider entityManagerProvider;

    public TransactionalExecutor(EntityManagerProvider entityManagerProvider) {
        this.entityManagerProvider = entityManagerProvider;
    }

    public <T> T execute(ConnectionCallback<T> callback) {
        return new TransactionTemplate(entityManagerProvider).execute(() ->
                entityManagerProvider.getEntityManager().unwrap(Session.class).doReturningWork(callback::execute));
    }
}
