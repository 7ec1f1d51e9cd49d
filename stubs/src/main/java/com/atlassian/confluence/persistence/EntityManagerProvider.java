/* Part of the host stand-in (stubs/): a JPA EntityManager (Hibernate) on the host's database, for native SQL; it maps no entities.
 * One per host run, made on first use. */
package com.atlassian.confluence.persistence;

import com.atlassian.confluence.setup.BootstrapManager;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import standin.Host;

import javax.persistence.EntityManager;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EntityManagerProvider {
    /** Hibernate tells of its start at length; only its errors are wanted. */
    private static final Logger HIBERNATE_LOG = Logger.getLogger("org.hibernate");
    private EntityManager entityManager;

    public synchronized EntityManager getEntityManager() {
        if (entityManager == null) {
            HIBERNATE_LOG.setLevel(Level.SEVERE);
            StandardServiceRegistryBuilder registry = new StandardServiceRegistryBuilder()
                    .applySetting("hibernate.connection.url", Host.current().sql().url())
                    .applySetting("hibernate.connection.username", "SA")
                    .applySetting("hibernate.connection.password", "")
                    .applySetting("hibernate.connection.autocommit", "true")
                    .applySetting("hibernate.dialect", BootstrapManager.DIALECT);
            entityManager = new MetadataSources(registry.build()).buildMetadata().buildSessionFactory().createEntityManager();
        }
        return entityManager;
    }
}
