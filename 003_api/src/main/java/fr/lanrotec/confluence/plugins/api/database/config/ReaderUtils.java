package fr.lanrotec.confluence.plugins.api.database.config;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * DOM helpers for the query config files. Only direct children of an element are looked at, and
 * tag names are compared exactly.
 */
public final class ReaderUtils
{
    private ReaderUtils()
    {
    }

    /**
     * Parses a config file.
     * 
     * @param reader the file content
     * @return the root element of the file
     * @throws ParserConfigurationException if no XML parser is available
     * @throws SAXException if the content is not well-formed XML
     * @throws IOException if the content cannot be read
     */
    public static Element loadConfig(final Reader reader) throws ParserConfigurationException, SAXException, IOException
    {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(reader)).getDocumentElement();
    }

    /**
     * @param parent the parent element
     * @param tagName the tag name
     * @return the first child element with this tag name, or null if there is none
     */
    public static Element getChildElement(final Element parent, final String tagName)
    {
        List<Element> elements = getAllChildElement(parent, tagName);
        return elements.isEmpty() ? null : elements.get(0);
    }

    /**
     * @param parent the parent element
     * @param tagName the tag name
     * @return all child elements with this tag name, in document order (empty if there is none)
     */
    public static List<Element> getAllChildElement(final Element parent, final String tagName)
    {
        List<Element> elements = new ArrayList<>();
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (child.getNodeType() == Node.ELEMENT_NODE && tagName.equals(child.getNodeName()))
            {
                elements.add((Element) child);
            }
        }
        return elements;
    }

    /**
     * @param parent the parent element
     * @param tagName the tag name
     * @return the trimmed text of the first child element with this tag name, or null if there is none
     */
    public static String getChildText(final Element parent, final String tagName)
    {
        Element child = getChildElement(parent, tagName);
        return child == null ? null : child.getTextContent().trim();
    }

    /**
     * @param element the element
     * @param attributeName the attribute name
     * @param required whether a missing attribute is an error
     * @return the attribute value, or null if it is missing and not required
     * @throws IllegalArgumentException if the attribute is missing and required
     */
    public static String getAttribute(final Element element, final String attributeName, final boolean required)
    {
        if (!element.hasAttribute(attributeName))
        {
            if (required)
            {
                throw new IllegalArgumentException("Missing attribute " + attributeName + " in <" + element.getNodeName() + ">");
            }
            return null;
        }
        return element.getAttribute(attributeName);
    }
}
