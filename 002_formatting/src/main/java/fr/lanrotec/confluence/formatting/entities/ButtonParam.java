/*
 * Active Objects entity for a button's stored styling: each getter and setter pair maps to one
 * column, holding the macro and space key plus colours, font size, icon and box shadow, all as
 * text.
 */
package fr.lanrotec.confluence.formatting.entities;

import net.java.ao.Entity;

public interface ButtonParam extends Entity {
	public String getMacroId();

	public void setMacroId(String macroId);

	public String getSpaceKey();

	public void setSpaceKey(String spaceKey);

	public String getBgColor();

	public void setBgColor(String bgColor);

	public String getFontSize();

	public void setFontSize(String fontSize);

	public String getIconName();

	public void setIconName(String iconName);

	public String getFontColor();

	public void setFontColor(String fontColor);

	public String getBoxShadow();

	public void setBoxShadow(String boxShadow);
}
