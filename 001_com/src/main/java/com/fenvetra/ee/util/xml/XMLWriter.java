/*
 * Creates one empty DOM document per instance and builds elements in it, so every element it
 * returns belongs to that document.
 */
package com.fenvetra.ee.util.xml;

import com.appdynamics.javax.xml.parsers.DocumentBuilderFactory;
import com.appdynamics.javax.xml.parsers.ParserConfigurationException;
import com.appdynamics.org.w3c.dom.Document;
import com.appdynamics.org.w3c.dom.Element;

/**
 * Builds elements of one new XML document.
 */
public class XMLWriter
{
    private final Document document;

    public XMLWriter() throws ParserConfigurationException
    {
        document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }

    public Element createElement(String tag)
    {
        return document.createElement(tag);
    }

    /**
     * Appends {@code <tag>text</tag>} to parent.
     */
    public Element addTextNode(Element parent, String tag, String text)
    {
        // The parent must come from this writer's document, because DOM rejects appending a node
        // owned by another document.
        Element child = createElement(tag);
        child.appendChild(document.createTextNode(text));
        parent.appendChild(child);
        return child;
    }
}
