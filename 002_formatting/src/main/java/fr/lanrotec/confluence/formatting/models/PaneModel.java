package fr.lanrotec.confluence.formatting.models;

/**
 * One tab or navigation entry of a group macro, read by its template: the anchor (id of the
 * element it shows), the full name, the name cut for display and the icon class.
 */
public class PaneModel {

    private String anchor;
    private String name;
    private String shortName;
    private String icon;

    public String getAnchor() {
        return anchor;
    }

    public void setAnchor(String anchor) {
        this.anchor = anchor;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
