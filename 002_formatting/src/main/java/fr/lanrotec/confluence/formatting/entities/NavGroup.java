/*
 * Active Objects entity for a navigation group stored per page id and space key, holding
 * background, border, text and selection colours plus a tab name, each as text.
 */
package fr.lanrotec.confluence.formatting.entities;

import net.java.ao.Entity;

public interface NavGroup extends Entity {
		public Long getPageId();
		
		public void setPageId(Long pageId);
		
		public String getSpaceKey();

		public void setSpaceKey(String spaceKey);

	    public String getColor();

		public void setColor(String color);

		public String getBorderColor();

		public void setBorderColor(String borderColor);

		public String getTextColor();

		public void setTextColor(String textColor);

		public String getSelectColor();

		public void setSelectColor(String selectColor);

		public String getNavTabName();
    
		public void setNavTabName(String navTabName);
}
