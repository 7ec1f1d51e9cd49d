/*
 * Active Objects entity for a percentage bar keyed by its macro id; the percentage, width and font
 * size are stored as strings, like the colour and description, so any numeric use needs parsing.
 */
package fr.lanrotec.confluence.formatting.entities;

import net.java.ao.Entity;

public interface PercentageBar extends Entity {
    public String getIdPercentageMacro();
    
    public void setIdPercentageMacro(String idPercentageMacro);

    public String getPercentageColor();

    public void setPercentageColor(String percentageColor);

    public String getPercentage();

    public void setPercentage(String percentage);

    public String getPercentageDescription();

    public void setPercentageDescription(String percentageDescription);

    public String getWidthBar();

    public void setWidthBar(String widthBar);

    public String getPercentageFontSize();

    public void setPercentageFontSize(String percentageFontSize);
}
