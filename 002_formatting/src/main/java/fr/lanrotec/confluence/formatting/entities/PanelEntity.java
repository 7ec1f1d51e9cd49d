/*
 * Active Objects entity for a panel's styling, identified by space key and macro id, with
 * background colour, font size, icon name and font colour stored as text.
 */
package fr.lanrotec.confluence.formatting.entities;

import net.java.ao.Entity;

public interface PanelEntity extends Entity {
	public String getSpaceKey();

	public void setSpaceKey(String spaceKey);

	public String getMacroId();

	public void setMacroId(String macroId);

	public String getBgColor();

	public void setBgColor(String bgColor);

	public String getFontSize();

	public void setFontSize(String fontSize);

	public String getIconName();

	public void setIconName(String iconName);

	public String getFontColor();

	public void setFontColor(String fontColor);
}
