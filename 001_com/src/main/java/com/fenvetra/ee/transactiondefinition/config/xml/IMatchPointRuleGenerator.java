/*
 * Contract for turning a match rule into a DOM element, which can throw
 * ParserConfigurationException when no document builder can be set up, and for naming a match-rule
 * tag.
 */
package com.fenvetra.ee.transactiondefinition.config.xml;

import com.appdynamics.javax.xml.parsers.ParserConfigurationException;
import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;

/**
 * Writes a match rule as an XML element.
 */
public interface IMatchPointRuleGenerator
{
    Element toXML(IMatchPointRule rule) throws ParserConfigurationException;

    String getMatchRuleTagName();
}
