/* Part of the host stand-in (stubs/): content that carries labels. */
package com.atlassian.confluence.labels;

import java.util.List;

public interface Labelable {
    long getId();

    List<Label> getLabels();
}
