/* Part of the host stand-in (stubs/): adds a label named by its text. */
package com.atlassian.confluence.util;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.labels.Labelable;

public final class LabelUtil {
    private LabelUtil() {
    }

    public static void addLabel(String labelName, LabelManager labelManager, Labelable content) {
        labelManager.addLabel(content, new Label(labelName));
    }
}
