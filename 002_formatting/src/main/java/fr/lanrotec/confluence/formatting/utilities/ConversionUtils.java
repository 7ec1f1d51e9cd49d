package fr.lanrotec.confluence.formatting.utilities;

import java.math.BigDecimal;

/**
 * Turns the values that native SQL returns for a number column (Integer, Long, Short, BigInteger,
 * BigDecimal... depending on the database, or digits in a String) into Integer or Long. Null stays
 * null; a fraction is cut off.
 */
public class ConversionUtils
{
    public static Integer convertToInteger(Object value)
    {
        Number number = toNumber(value);
        return number == null ? null : Integer.valueOf(number.intValue());
    }

    public static Long convertToLong(Object value)
    {
        Number number = toNumber(value);
        return number == null ? null : Long.valueOf(number.longValue());
    }

    /**
     * @throws NumberFormatException if a value that is not a Number is not a number as text
     */
    private static Number toNumber(Object value)
    {
        if (value == null || value instanceof Number)
        {
            return (Number) value;
        }
        return new BigDecimal(value.toString().trim());
    }
}
