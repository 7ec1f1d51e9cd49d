/* Part of the host stand-in (stubs/): the host's data-side services, each under the bean name the plug-ins ask the container for. */
package standin;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.like.LikeManager;
import com.atlassian.confluence.pages.CommentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.persistence.EntityManagerProvider;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.mywork.service.LocalNotificationService;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import java.util.Map;

/**
 * Fills a new host's service map with fresh instances keyed by bean name and clears the logged-in
 * user. The user manager shares the UserAccessor, and the transaction services share the
 * EntityManagerProvider, so they see the same data. Host.service(Class) gives the first match in
 * insertion order.
 */
final class HostServices {
    private HostServices() {
    }

    /** Makes the services of a new host run; nobody is logged in at the start. */
    static void register(Host host) {
        AuthenticatedUserThreadLocal.set(null);
        Map<String, Object> services = host.services();
        UserAccessor userAccessor = new UserAccessor();
        EntityManagerProvider entityManagerProvider = new EntityManagerProvider();
        services.put("eventPublisher", new EventPublisher());
        services.put("userAccessor", userAccessor);
        services.put("userManager", new com.atlassian.user.UserManager(userAccessor));
        services.put("salUserManager", new com.atlassian.sal.api.user.UserManager());
        services.put("spaceManager", new SpaceManager());
        services.put("pageManager", new PageManager());
        services.put("commentManager", new CommentManager());
        services.put("labelManager", new LabelManager());
        services.put("likeManager", new LikeManager());
        services.put("bandanaManager", new BandanaManager());
        services.put("permissionManager", new PermissionManager());
        services.put("spacePermissionManager", new SpacePermissionManager());
        services.put("contentPermissionManager", new ContentPermissionManager());
        services.put("searchManager", new SearchManager());
        services.put("settingsManager", new SettingsManager());
        services.put("bootstrapManager", new BootstrapManager());
        services.put("systemInformationService", new SystemInformationService());
        services.put("formatSettingsManager", new FormatSettingsManager());
        services.put("localeManager", new LocaleManager());
        services.put("entityManagerProvider", entityManagerProvider);
        services.put("transactionTemplate", new TransactionTemplate(entityManagerProvider));
        services.put("transactionalExecutorFactory", new TransactionalExecutorFactory(entityManagerProvider));
        services.put("multiQueueTaskManager", new MultiQueueTaskManager());
        services.put("localNotificationService", new LocalNotificationService());
    }
}
