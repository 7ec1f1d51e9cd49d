/* Part of the host stand-in (stubs/): a piece of content (page or comment) loaded from its CONTENT and BODYCONTENT rows. */
package com.atlassian.confluence.core;

import com.atlassian.bonnie.Searchable;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.labels.Labelable;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.user.ConfluenceUser;
import standin.Host;

import java.util.Date;
import java.util.List;

public abstract class ContentEntityObject implements Searchable, Labelable {
    private long id;
    private String title;
    private int version = 1;
    private ConfluenceUser creator;
    private Date creationDate;
    private ConfluenceUser lastModifier;
    private Date lastModificationDate;
    private String body = "";
    private String contentStatus = "current";

    @Override
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getIdAsString() {
        return String.valueOf(getId());
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDisplayTitle() {
        return getTitle();
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public ConfluenceUser getCreator() {
        return creator;
    }

    public void setCreator(ConfluenceUser creator) {
        this.creator = creator;
    }

    public String getCreatorName() {
        return creator == null ? null : creator.getName();
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public ConfluenceUser getLastModifier() {
        return lastModifier;
    }

    public void setLastModifier(ConfluenceUser lastModifier) {
        this.lastModifier = lastModifier;
    }

    public String getLastModifierName() {
        return lastModifier == null ? null : lastModifier.getName();
    }

    public Date getLastModificationDate() {
        return lastModificationDate;
    }

    public void setLastModificationDate(Date lastModificationDate) {
        this.lastModificationDate = lastModificationDate;
    }

    public String getBodyAsString() {
        return body;
    }

    public void setBodyAsString(String body) {
        this.body = body == null ? "" : body;
    }

    /**
     * Builds a new BodyContent from the body text on each call, unlike Confluence, which returns
     * the body object stored with the content.
     */
    public BodyContent getBodyContent() {
        return new BodyContent(body);
    }

    /** The body's text with the markup taken out. */
    public String getBodyAsStringWithoutMarkup() {
        return body.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
    }

    public String getContentStatus() {
        return contentStatus;
    }

    public void setContentStatus(String contentStatus) {
        this.contentStatus = contentStatus;
    }

    public boolean isDeleted() {
        return "deleted".equals(contentStatus);
    }

    /** The labels on this content, read from the host tables. */
    @Override
    public List<Label> getLabels() {
        return Host.current().service(LabelManager.class).getLabels(this);
    }

    public PageContext toPageContext() {
        return new PageContext(this);
    }

    public abstract String getUrlPath();

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && ((ContentEntityObject) other).getId() == getId();
    }

    @Override
    public int hashCode() {
        return Long.hashCode(getId());
    }

    @Override
    public String toString() {
        return getTitle() + " (" + getId() + ")";
    }
}
