/* Part of the host stand-in (stubs/): the host's pages, kept in CONTENT (CONTENTTYPE PAGE) and BODYCONTENT. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.Modification;
import com.atlassian.confluence.core.SaveContext;
import com.atlassian.confluence.event.events.content.page.PageMoveEvent;
import com.atlassian.confluence.event.events.content.page.PageTrashedEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventPublisher;
import standin.Host;
import standin.Sql;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PageManager {
    /** The tables whose rows hang off a content row by its CONTENTID. */
    public static final String[] CONTENT_TABLES = {"BODYCONTENT", "CONTENT_LABEL", "LIKES", "CONTENT_PERM"};

    static final String SELECT = "select c.CONTENTID, c.CONTENTTYPE, c.TITLE, c.VERSION, c.CREATOR, c.CREATIONDATE, c.LASTMODIFIER,"
            + " c.LASTMODDATE, c.SPACEID, c.PARENTID, c.PAGEID, c.CONTENT_STATUS, b.BODY"
            + " from CONTENT c left join BODYCONTENT b on b.CONTENTID = c.CONTENTID where ";

    private final Map<Long, ContentEntityObject> loaded = new HashMap<>();

    public Page getPage(long id) {
        List<ContentEntityObject> pages = load("c.CONTENTTYPE = 'PAGE' and c.CONTENTID = ?", id);
        return pages.isEmpty() ? null : (Page) pages.get(0);
    }

    /** The current (not trashed) page of that title in that space, or null. */
    public Page getPage(String spaceKey, String title) {
        List<ContentEntityObject> pages = load("c.CONTENTTYPE = 'PAGE' and c.CONTENT_STATUS = 'current' and c.TITLE = ?"
                + " and c.SPACEID = (select SPACEID from SPACES where SPACEKEY = ?)", title, spaceKey);
        return pages.isEmpty() ? null : (Page) pages.get(0);
    }

    /** Every current page, oldest first. */
    public List<Page> getCurrentPages() {
        return pages("c.CONTENTTYPE = 'PAGE' and c.CONTENT_STATUS = 'current' order by c.CONTENTID");
    }

    public List<Page> getChildren(Page page) {
        return pages("c.CONTENTTYPE = 'PAGE' and c.CONTENT_STATUS = 'current' and c.PARENTID = ? order by c.CONTENTID", page.getId());
    }

    /** The space's first page at the top of its tree, or null. */
    public Page getHomePage(Space space) {
        List<Page> pages = pages("c.CONTENTTYPE = 'PAGE' and c.CONTENT_STATUS = 'current' and c.PARENTID is null"
                + " and c.SPACEID = (select SPACEID from SPACES where SPACEKEY = ?) order by c.CONTENTID", space.getKey());
        return pages.isEmpty() ? null : pages.get(0);
    }

    /** Creates a page by the logged-in user; a space holds one current page of a title. */
    public Page createPage(Space space, String title, Page parent, String body) {
        Page page = new Page();
        page.setSpace(space);
        page.setTitle(title);
        page.setParentId(parent == null ? null : parent.getId());
        page.setBodyAsString(body);
        saveContentEntity(page, null);
        return page;
    }

    /** Saves the page's title and body; a page not saved yet is created (by the logged-in user) in its space, under its parent. */
    public void saveContentEntity(ContentEntityObject content, SaveContext saveContext) {
        Page page = (Page) content;
        if (page.getId() == 0) {
            if (getPage(page.getSpaceKey(), page.getTitle()) != null) {
                throw new IllegalArgumentException("a page titled " + page.getTitle() + " exists in space " + page.getSpaceKey());
            }
            page.setId(insertContent("PAGE", page.getTitle(), page.getSpace().getId(), page.getParentId(), null, page.getBodyAsString()));
            loaded.put(page.getId(), page);
        } else {
            Host.current().sql().update("update CONTENT set TITLE = ? where CONTENTID = ?", page.getTitle(), page.getId());
            Host.current().sql().update("update BODYCONTENT set BODY = ? where CONTENTID = ?", page.getBodyAsString(), page.getId());
        }
        getPage(page.getId());
    }

    /** Applies the change, then writes the page back as its next version (PageUpdateEvent). */
    public void saveNewVersion(Page page, Modification<Page> modification) {
        modification.modify(page);
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        page.setVersion(page.getVersion() + 1);
        page.setLastModifier(user);
        page.setLastModificationDate(new Date());
        Sql sql = Host.current().sql();
        sql.update("update CONTENT set TITLE = ?, VERSION = ?, LASTMODIFIER = ?, LASTMODDATE = ? where CONTENTID = ?", page.getTitle(),
                page.getVersion(), user == null ? null : user.getKey(), new Timestamp(page.getLastModificationDate().getTime()), page.getId());
        sql.update("update BODYCONTENT set BODY = ? where CONTENTID = ?", page.getBodyAsString(), page.getId());
        publish(new PageUpdateEvent(this, page));
    }

    /** Reads the page's stored state back into it. */
    public void refreshPage(Page page) {
        Page stored = getPage(page.getId());
        page.setTitle(stored.getTitle());
        page.setVersion(stored.getVersion());
        page.setBodyAsString(stored.getBodyAsString());
        page.setLastModifier(stored.getLastModifier());
        page.setLastModificationDate(stored.getLastModificationDate());
        page.setSpace(stored.getSpace());
        page.setParentId(stored.getParentId());
        page.setContentStatus(stored.getContentStatus());
    }

    /** Puts the page under a new parent (none: the top of its space) and publishes PageMoveEvent. */
    public void movePage(Page page, Page newParent) {
        Page oldParent = page.getParent();
        setParent(page, newParent);
        publish(new PageMoveEvent(this, page, oldParent, newParent));
    }

    /** Sets the parent link; a page put under a page of another space goes there with its descendants. */
    void setParent(Page child, Page parent) {
        Sql sql = Host.current().sql();
        sql.update("update CONTENT set PARENTID = ? where CONTENTID = ?", parent == null ? null : parent.getId(), child.getId());
        child.setParentId(parent == null ? null : parent.getId());
        if (parent != null && parent.getSpace().getId() != child.getSpace().getId()) {
            List<Long> ids = new ArrayList<>(List.of(child.getId()));
            for (int i = 0; i < ids.size(); i++) {
                sql.update("update CONTENT set SPACEID = ? where CONTENTID = ?", parent.getSpace().getId(), ids.get(i));
                for (Object[] row : sql.query("select CONTENTID from CONTENT where PARENTID = ?", ids.get(i))) {
                    ids.add((Long) row[0]);
                }
            }
            child.setSpace(parent.getSpace());
        }
    }

    /** Moves the page to the trash (its children go up to its parent) and publishes PageTrashedEvent. */
    public void trashPage(Page page) {
        Sql sql = Host.current().sql();
        sql.update("update CONTENT set CONTENT_STATUS = 'deleted' where CONTENTID = ?", page.getId());
        sql.update("update CONTENT set PARENTID = ? where CONTENTTYPE = 'PAGE' and PARENTID = ?", page.getParentId(), page.getId());
        page.setContentStatus("deleted");
        publish(new PageTrashedEvent(this, page));
    }

    /** Inserts a CONTENT row and its BODYCONTENT row, created and last modified now by the logged-in user; answers the id. */
    static long insertContent(String type, String title, Long spaceId, Long parentId, Long pageId, String body) {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        String key = user == null ? null : user.getKey();
        Timestamp now = new Timestamp(System.currentTimeMillis());
        Sql sql = Host.current().sql();
        sql.update("insert into CONTENT (CONTENTTYPE, TITLE, CREATOR, CREATIONDATE, LASTMODIFIER, LASTMODDATE, SPACEID, PARENTID, PAGEID)"
                + " values (?, ?, ?, ?, ?, ?, ?, ?, ?)", type, title, key, now, key, now, spaceId, parentId, pageId);
        long id = ((Number) sql.value("select max(CONTENTID) from CONTENT")).longValue();
        sql.update("insert into BODYCONTENT (BODY, CONTENTID) values (?, ?)", body == null ? "" : body, id);
        return id;
    }

    static void publish(Object event) {
        Host.current().service(EventPublisher.class).publish(event);
    }

    private List<Page> pages(String where, Object... params) {
        List<Page> pages = new ArrayList<>();
        for (ContentEntityObject content : load(where, params)) {
            pages.add((Page) content);
        }
        return pages;
    }

    /**
     * Pages and comments from their rows (SELECT + where). Like the host's session, it hands out one object per id during the run,
     * refreshed from its row on each read, so the same page read twice is the same object.
     */
    List<ContentEntityObject> load(String where, Object... params) {
        UserAccessor users = Host.current().service(UserAccessor.class);
        SpaceManager spaces = Host.current().service(SpaceManager.class);
        List<ContentEntityObject> result = new ArrayList<>();
        for (Object[] row : Host.current().sql().query(SELECT + where, params)) {
            ContentEntityObject content = loaded.computeIfAbsent((Long) row[0], id -> "PAGE".equals(row[1]) ? new Page() : new Comment());
            if (content instanceof Page) {
                Page page = (Page) content;
                page.setSpace(row[8] == null ? null : spaces.getSpace((Long) row[8]));
                page.setParentId((Long) row[9]);
            } else {
                ((Comment) content).setContainerId((Long) row[10]);
            }
            content.setId((Long) row[0]);
            content.setTitle((String) row[2]);
            content.setVersion((Integer) row[3]);
            content.setCreator(users.getUserByKey((String) row[4]));
            content.setCreationDate(row[5] == null ? null : new Date(((Timestamp) row[5]).getTime()));
            content.setLastModifier(users.getUserByKey((String) row[6]));
            content.setLastModificationDate(row[7] == null ? null : new Date(((Timestamp) row[7]).getTime()));
            content.setContentStatus((String) row[11]);
            content.setBodyAsString((String) row[12]);
            result.add(content);
        }
        return result;
    }
}
