/*
 * Hex color codes for the palette names that FormattingUtilities accepts, such as RED for
 * "#FF5630".
 */
package fr.lanrotec.confluence.formatting.utilities;

public interface Constants
{
    public static final String BLUE = "#B3D4FF";
    public static final String GREEN = "#36B37E";
    public static final String YELLOW = "#FFAB00";
    public static final String RED = "#FF5630";
    public static final String GRAY = "#EBECF0";
    public static final String CHARCOAL = "#091E42";
    public static final String PURPLE = "#403294";
}
