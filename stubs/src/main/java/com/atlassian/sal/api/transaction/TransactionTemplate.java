/* Part of the host stand-in (stubs/): runs a callback in a transaction of the host's EntityManager, as a Spring-managed
 * transaction (so TransactionAspectSupport.currentTransactionStatus() works inside it): committed at the end, rolled back on a
 * runtime exception or when marked rollback-only. A callback inside a running transaction joins it. */
package com.atlassian.sal.api.transaction;

import com.atlassian.confluence.persistence.EntityManagerProvider;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.interceptor.MatchAlwaysTransactionAttributeSource;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.transaction.support.SimpleTransactionStatus;

import javax.persistence.EntityTransaction;
import java.lang.reflect.Method;

public class TransactionTemplate {
    private final EntityManagerProvider entityManagerProvider;

    public TransactionTemplate(EntityManagerProvider entityManagerProvider) {
        this.entityManagerProvider = entityManagerProvider;
    }

    @SuppressWarnings("unchecked")
    public <T> T execute(TransactionCallback<T> callback) {
        Transactions transactions = new Transactions();
        try {
            return (T) transactions.run(TransactionCallback.class.getMethod("doInTransaction"), callback);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }

    /** Spring's transaction handling around the callback, on transactions of the EntityManager. */
    private final class Transactions extends TransactionAspectSupport implements PlatformTransactionManager {
        Transactions() {
            setTransactionManager(this);
            setTransactionAttributeSource(new MatchAlwaysTransactionAttributeSource());
        }

        Object run(Method method, TransactionCallback<?> callback) throws Throwable {
            return invokeWithinTransaction(method, callback.getClass(), callback::doInTransaction);
        }

        private EntityTransaction transaction() {
            return entityManagerProvider.getEntityManager().getTransaction();
        }

        @Override
        public TransactionStatus getTransaction(TransactionDefinition definition) {
            boolean started = !transaction().isActive();
            if (started) {
                transaction().begin();
            }
            return new SimpleTransactionStatus(started);
        }

        @Override
        public void commit(TransactionStatus status) {
            if (status.isNewTransaction()) {
                if (status.isRollbackOnly()) {
                    transaction().rollback();
                } else {
                    transaction().commit();
                }
            }
        }

        @Override
        public void rollback(TransactionStatus status) {
            if (status.isNewTransaction()) {
                transaction().rollback();
            } else {
                // This marks only this joined call's status, whereas Spring's JPA manager marks
                // the shared transaction rollback-only.
                status.setRollbackOnly();
            }
        }
    }
}
