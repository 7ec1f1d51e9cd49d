package fr.lanrotec.confluence.plugins.api.model.dto;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;

import java.util.Date;
import java.util.Map;

/**
 * DTO for a space shown in the dashboard
 */
public class DashboardSpaceResult {

  /**
   * The public fields and the accessors reach the same values, so direct field reads and getter
   * reads must stay in step.
   */
  public Page home;
  public Space space;
  public Map<String, Integer> metrics;
  public Date lastUpdate;
  /**
   * Boxed, so null means unset, and unboxing a null throws.
   */
  public Boolean watch;

	/**
	 * Default constructor
	 */
	public DashboardSpaceResult() {		
	}
	
	/**
	 * Constructor
	 * 
	 * @param home the home page
	 * @param space the space
	 * @param metrics the metrics
	 * @param watch the watch flag
	 * @param lastUpdate the last update date
	 */
	public DashboardSpaceResult(Page home, Space space,
			Map<String, Integer> metrics, Boolean watch, Date lastUpdate) {
		// Arguments come in the order (home, space, metrics, watch, lastUpdate), not field order.
		// The metrics map is kept by reference.
		this.home = home;
		this.space = space;
		this.lastUpdate = lastUpdate;
		this.watch = watch;
		this.metrics = metrics;
	}

	/**
	 * @return the home
	 */
	public Page getHome() {
		return home;
	}

	/**
	 * @param home the home to set
	 */
	public void setHome(final Page home) {
		this.home = home;
	}

	/**
	 * @return the space
	 */
	public Space getSpace() {
		return space;
	}

	/**
	 * @param space the space to set
	 */
	public void setSpace(final Space space) {
		this.space = space;
	}

	/**
	 * @return the lastUpdate
	 */
	public Date getLastUpdate() {
		return lastUpdate;
	}

	/**
	 * @param lastUpdate the lastUpdate to set
	 */
	public void setLastUpdate(final Date lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	/**
	 * @return the watch
	 */
	public Boolean getWatch() {
		return watch;
	}

	/**
	 * @param watch the watch to set
	 */
	public void setWatch(final Boolean watch) {
		this.watch = watch;
	}
	
  /**
   * @return the metrics
   */
  public Map<String, Integer> getMetrics() {
      return metrics;
  }

  /**
   * @param metrics the metrics to set
   */
  public void setMetrics(final Map<String, Integer> metrics) {
      this.metrics = metrics;
  }
}
