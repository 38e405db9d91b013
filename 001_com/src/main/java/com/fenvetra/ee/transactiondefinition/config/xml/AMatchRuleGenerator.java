/*
 * Base for turning a match-point rule into an XML element. toXML creates an element named by the
 * subclass and writes the common enabled, priority, ruleId and excluded child text nodes. It then
 * hands the same writer and element to the subclass to append rule-specific children before
 * returning the element.
 */
package com.fenvetra.ee.transactiondefinition.config.xml;

import com.appdynamics.javax.xml.parsers.ParserConfigurationException;
import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.transactiondefinition.config.xml.boot.TagNames;
import com.fenvetra.ee.util.xml.XMLWriter;

public abstract class AMatchRuleGenerator implements TagNames, IMatchPointRuleGenerator
{
    @Override
    public Element toXML(IMatchPointRule rule) throws ParserConfigurationException  {
        XMLWriter writer = new XMLWriter();
        String ruleId = String.valueOf(rule.getRuleId());

        Element element = writer.createElement(getMatchRuleTagName());
        // The order of these calls fixes the order of the child nodes, so the subclass details
        // always follow excluded.
        writer.addTextNode(element, TagNames.ENABLED, String.valueOf(rule.isEnabled()));
        writer.addTextNode(element, TagNames.PRIORITY, String.valueOf(rule.getPriority()));
        if(ruleId != null)
            writer.addTextNode(element, TagNames.RULE_ID, ruleId);
        writer.addTextNode(element, TagNames.EXCLUDED, String.valueOf(rule.isExcluded()));

        // To be implemented by the child class
        addMatchRuleDetail(writer, element, rule);

        return element;
    }

    @Override
    public abstract String getMatchRuleTagName();

    /**
     * Subclasses append their own children to parent through the shared writer; toXML ignores the
     * returned element.
     */
    public abstract Element addMatchRuleDetail(XMLWriter writer, Element parent,
                         IMatchPointRule rule) throws ParserConfigurationException;

}
