/* Part of the host stand-in (stubs/): labels on content, kept in LABEL and CONTENT_LABEL. */
package com.atlassian.confluence.labels;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import standin.Host;
import standin.Sql;

import java.util.ArrayList;
import java.util.List;

public class LabelManager {
    /** Puts the label on the content (once); a label of the my namespace belongs to the logged-in user. */
    public void addLabel(Labelable content, Label label) {
        Sql sql = Host.current().sql();
        String owner = "my".equals(label.getNamespace()) ? AuthenticatedUserThreadLocal.get().getKey() : null;
        Object id = sql.value("select LABELID from LABEL where NAME = ? and NAMESPACE = ? and coalesce(OWNER, '') = ?",
                label.getName(), label.getNamespace(), owner == null ? "" : owner);
        if (id == null) {
            sql.update("insert into LABEL (NAME, OWNER, NAMESPACE) values (?, ?, ?)", label.getName(), owner, label.getNamespace());
            id = sql.value("select max(LABELID) from LABEL");
        }
        if (sql.value("select ID from CONTENT_LABEL where CONTENTID = ? and LABELID = ?", content.getId(), id) == null) {
            sql.update("insert into CONTENT_LABEL (CONTENTID, LABELID) values (?, ?)", content.getId(), id);
        }
    }

    /** Takes the label (by name and namespace) off the content. */
    public void removeLabel(Labelable content, Label label) {
        Host.current().sql().update("delete from CONTENT_LABEL where CONTENTID = ? and LABELID in"
                + " (select LABELID from LABEL where NAME = ? and NAMESPACE = ?)", content.getId(), label.getName(), label.getNamespace());
    }

    /** The labels on the content, in the order they were put on. */
    public List<Label> getLabels(Labelable content) {
        List<Label> labels = new ArrayList<>();
        for (Object[] row : Host.current().sql().query("select l.LABELID, l.NAME, l.NAMESPACE from CONTENT_LABEL cl join LABEL l"
                + " on l.LABELID = cl.LABELID where cl.CONTENTID = ? order by cl.ID", content.getId())) {
            labels.add(new Label((Long) row[0], (String) row[1], (String) row[2]));
        }
        return labels;
    }
}
