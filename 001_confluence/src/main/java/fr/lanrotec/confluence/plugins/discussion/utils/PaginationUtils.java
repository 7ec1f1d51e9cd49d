/*
 * Stores and reads the page size of discussion lists for each space in Bandana, under the key
 * "discussionListPageSize", with 10 used when no value has been saved.
 */
package fr.lanrotec.confluence.plugins.discussion.utils;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.spring.container.ContainerManager;

public class PaginationUtils {

  private static final int DEFAULT_PAGE_SIZE = 10;

  /**
   * Returns the stored size for the space, or 10 when none is stored. The cast assumes the value
   * was written as an Integer, as the setter below does.
   */
  public static final Integer getDiscussionListPageSize(String spaceKey) {
    BandanaManager bandanaManager = (BandanaManager) ContainerManager.getComponent("bandanaManager");
    Integer pageSize =
        (Integer) bandanaManager.getValue(new ConfluenceBandanaContext(spaceKey),
            "discussionListPageSize");
    if (pageSize == null) {
      pageSize = Integer.valueOf(DEFAULT_PAGE_SIZE);
    }
    return pageSize;
  }

  /**
   * Overwrites the value for that space only, and the next call to the getter returns it.
   */
  public static final void setDiscussionListPageSize(String spaceKey, Integer pageSize) {
    BandanaManager bandanaManager = (BandanaManager) ContainerManager.getComponent("bandanaManager");
    bandanaManager.setValue(new ConfluenceBandanaContext(spaceKey), "discussionListPageSize", pageSize);
  }
}
