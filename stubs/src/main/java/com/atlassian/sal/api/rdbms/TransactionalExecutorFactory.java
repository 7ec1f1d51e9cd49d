/* Part of the host stand-in (stubs/): makes executors that run callbacks on the host's database connection. */
package com.atlassian.sal.api.rdbms;

import com.atlassian.confluence.persistence.EntityManagerProvider;

public class TransactionalExecutorFactory {
    private final EntityManagerProvider entityManagerProvider;

    public TransactionalExecutorFactory(EntityManagerProvider entityManagerProvider) {
        this.entityManagerProvider = entityManagerProvider;
    }

    public TransactionalExecutor create() {
        return new TransactionalExecutor(entityManagerProvider);
    }
}
