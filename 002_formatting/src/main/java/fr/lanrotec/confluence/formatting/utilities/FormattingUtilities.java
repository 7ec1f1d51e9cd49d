/*
 * Stateless static helpers for the formatting macros. The only shared data is a color lookup
 * table, filled once when the class loads. The helpers build progress-step models from entities,
 * map palette names to hex codes, escape markup characters and shorten long labels.
 */
package fr.lanrotec.confluence.formatting.utilities;

import fr.lanrotec.confluence.formatting.entities.ProgressStep;
import fr.lanrotec.confluence.formatting.models.ProgressStepModel;

import java.util.HashMap;
import java.util.Map;

public class FormattingUtilities
{
    /**
     * Keys are lowercase and matched case-sensitively. Any name not listed here maps to null.
     */
    private static Map<String, String> colorMap = new HashMap<>();

    static
    {
        colorMap.put("blue", Constants.BLUE);
        colorMap.put("green", Constants.GREEN);
        colorMap.put("yellow", Constants.YELLOW);
        colorMap.put("red", Constants.RED);
        colorMap.put("gray", Constants.GRAY);
        colorMap.put("purple", Constants.PURPLE);
        colorMap.put("charcoal", Constants.CHARCOAL);
    }

    /**
     * Copies only string fields that are non-null and non-empty, so empty values leave the model's
     * defaults untouched. A null entity yields a freshly constructed, unfilled model.
     */
    public static ProgressStepModel convertProgressStepEntityToModel(ProgressStep entity)
    {
        ProgressStepModel model = new ProgressStepModel();
        if (entity != null)
        {
            if (entity.getIdBar() != null && !entity.getIdBar().isEmpty())
            {
                model.setIdBar(entity.getIdBar());
            }

            if (entity.getIdStep() != null && !entity.getIdStep().isEmpty())
            {
                model.setIdStep(entity.getIdStep());
            }

            if (entity.getName() != null && !entity.getName().isEmpty())
            {
                model.setName(entity.getName());
            }

            if (entity.getLink() != null && !entity.getLink().isEmpty())
            {
                model.setLink(entity.getLink());
            }

            if (entity.getDescription() != null && !entity.getDescription().isEmpty())
            {
                model.setDescription(entity.getDescription());
            }
        }

        return model;
    }

    /**
     * For example, "red" returns "#FF5630", while "Red" or "orange" return null.
     */
    public static String convertColorFromStringToHexCode(String color)
    {
        return colorMap.get(color);
    }

    /**
     * Each input character is examined once, so existing entities are escaped again. For example,
     * "a<b" becomes "a&lt;b" and "&lt;" becomes "&amp;lt;". Null input returns null.
     */
    public static String customEscape(String value)
    {
        if (value == null)
        {
            return null;
        }
        
        StringBuilder escaped = new StringBuilder();
        
        for (char c : value.toCharArray())
        {
            switch (c)
            {
                case '&':
                    escaped.append("&amp;");
                    break;
                case '<':
                    escaped.append("&lt;");
                    break;
                case '>':
                    escaped.append("&gt;");
                    break;
                case '"':
                    escaped.append("&quot;");
                    break;
                default:
                    escaped.append(c);
            }
        }
        
        return escaped.toString();
    }

    /**
     * A name longer than 60 characters keeps its first 60 and gains "...", so a 75-character name
     * becomes 63 characters. A name of exactly 60 is returned unchanged. A null argument throws at
     * the length call.
     */
    public static String shortName(String tabName)
    {
        String result = tabName;
        if (tabName.length() > 60)
        {
            result = tabName.substring(0, 60) + "...";
        }
        return result;
    }
}
