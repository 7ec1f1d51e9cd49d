/*
 * Active Objects entity for a progress bar keyed by macro id; its current step is text, parsed to
 * int by the mapper.
 */
package fr.lanrotec.confluence.formatting.entities;

import net.java.ao.Entity;

public interface ProgressBar extends Entity {

    public String getIdMacro();

    public void setIdMacro(String idMacro);

    public String getColor();

    public void setColor(String color);

    public String getCurrentStep();

    public void setCurrentStep(String currentStep);
}
