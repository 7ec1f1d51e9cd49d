/* Part of the host stand-in (stubs/): a label, a LABEL row; two labels are equal when name and namespace are. */
package com.atlassian.confluence.labels;

import java.util.Objects;

public class Label {
    private final long id;
    private final String name;
    private final String namespace;

    public Label(String name) {
        this(0, name, "global");
    }

    public Label(long id, String name, String namespace) {
        this.id = id;
        this.name = name;
        this.namespace = namespace;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** global for shared labels, my for a user's own labels. */
    public String getNamespace() {
        return namespace;
    }

    public String getDisplayTitle() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Label && Objects.equals(((Label) other).name, name) && Objects.equals(((Label) other).namespace, namespace);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, namespace);
    }

    @Override
    public String toString() {
        return name;
    }
}
