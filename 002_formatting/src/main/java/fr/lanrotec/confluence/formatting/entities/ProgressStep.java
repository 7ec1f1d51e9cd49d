/*
 * Active Objects entity for one progress step; its bar id holds the owning bar's macro id and its
 * step id is text that the mapper parses as an integer.
 */
package fr.lanrotec.confluence.formatting.entities;

import net.java.ao.Entity;

public interface ProgressStep extends Entity {

	public String getIdBar();
	
	public String getIdStep();
	
	public void setIdBar(String idBar);
	
	public void setIdStep(String idStep);

    public String getName();

    public void setName(String name);

    public String getLink();

    public void setLink(String link);

    public String getDescription();

    public void setDescription(String description);
}
