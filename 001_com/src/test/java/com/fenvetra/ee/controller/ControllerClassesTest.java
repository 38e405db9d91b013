/*
 * Tests the controller's data and XML classes. Jackson binding and value equality are checked for
 * the manual sync request and the API key. Query rows are grouped into domains per app key, and a
 * match-rule generator's element is checked. Each test builds its own inputs, and only the mapper
 * is shared between tests.
 */
package com.fenvetra.ee.controller;

import static org.junit.jupiter.api.Assertions.*;

import com.appdynamics.org.w3c.dom.Element;
import com.appdynamics.org.w3c.dom.Node;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenvetra.ee.controller.api.dto.thousandeyes.ApiKey;
import com.fenvetra.ee.controller.api.dto.thousandeyes.ThousandEyesManualSyncRequest;
import com.fenvetra.ee.controller.api.dto.thousandeyes.ThousandEyesTest;
import com.fenvetra.ee.controller.api.dto.thousandeyes.adql.QueryResponse;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.transactiondefinition.config.xml.AMatchRuleGenerator;
import com.fenvetra.ee.util.xml.XMLWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;

class ControllerClassesTest {
    /**
     * A default ObjectMapper fails on unknown properties, so the parse at 28 passes only if the
     * request class itself ignores them.
     */
    final ObjectMapper mapper = new ObjectMapper();

    @Test
    void syncRequestBindsJsonIgnoringUnknownPropertiesAndComparesByValue() throws Exception {
        // The "extra" field has no matching property and must be dropped without an error.
        ThousandEyesManualSyncRequest request = mapper.readValue(
                "{\"appKey\":\"AD-1\",\"tests\":[{\"id\":\"7\",\"name\":\"web\"}],\"extra\":1}",
                ThousandEyesManualSyncRequest.class);
        ThousandEyesManualSyncRequest expected =
                new ThousandEyesManualSyncRequest("AD-1", Set.of(new ThousandEyesTest("7", "web")));
        // Equality is by value over the app key and the set of tests, and hashCode must agree with
        // it.
        assertEquals(expected, request);
        assertEquals(expected.hashCode(), request.hashCode());
        // The two requests differ only in a test id (7 against 8), so the id must take part in
        // equality.
        assertNotEquals(new ThousandEyesManualSyncRequest("AD-1", Set.of(new ThousandEyesTest("8", "web"))), request);
        // Writing the request to JSON and reading it back must give an equal object.
        assertEquals(request, mapper.readValue(mapper.writeValueAsString(request), ThousandEyesManualSyncRequest.class));
        assertEquals(new ThousandEyesManualSyncRequest(), new ThousandEyesManualSyncRequest());
    }

    @Test
    void apiKeyBindsJson() throws Exception {
        ApiKey key = mapper.readValue("{\"apiKey\":\"secret\"}", ApiKey.class);
        assertEquals(ApiKey.builder().apiKey("secret").build(), key);
        // Serialisation must write exactly one property, so no other getter of the key may reach
        // the JSON.
        assertEquals("{\"apiKey\":\"secret\"}", mapper.writeValueAsString(key));
    }

    @Test
    void domainsAreGroupedByAppKey() {
        // Trace: d1 and d2 under k1, with the repeated d1 collapsing in the set. The k2 row has a
        // null domain and must leave no k2 key at all. The empty row at 55 must be skipped without
        // an index error.
        List<List<String>> rows = new ArrayList<>();
        rows.add(Arrays.asList("d1", "k1"));
        rows.add(Arrays.asList("d2", "k1"));
        rows.add(Arrays.asList("d1", "k1"));
        rows.add(Arrays.asList(null, "k2"));
        rows.add(Arrays.asList("d3", "k3"));
        rows.add(List.of());
        Map<String, Set<String>> domains = new QueryResponse(rows, 6).getDomainsForAppKeys();
        assertEquals(Map.of("k1", Set.of("d1", "d2"), "k3", Set.of("d3")), domains);
        // A response built with no rows must give an empty map, not null or an exception.
        assertTrue(new QueryResponse().getDomainsForAppKeys().isEmpty());
    }

    @Test
    void matchRuleXmlHasTheCommonChildrenThenTheDetail() throws Exception {
        // The anonymous generator supplies only the tag name and the detail. toXML writes the
        // common children itself and then asks for the detail.
        AMatchRuleGenerator generator = new AMatchRuleGenerator() {
            @Override
            public String getMatchRuleTagName() {
                return "pojo-rule";
            }

            @Override
            public Element addMatchRuleDetail(XMLWriter writer, Element parent, IMatchPointRule rule) {
                return writer.addTextNode(parent, "class-name", "com.shop.Cart");
            }
        };
        IMatchPointRule rule = new IMatchPointRule() {
            public int getRuleId() { return 42; }
            public boolean isEnabled() { return true; }
            public int getPriority() { return 3; }
            public boolean isExcluded() { return false; }
        };
        Element element = generator.toXML(rule);
        assertEquals("pojo-rule", element.getTagName());
        StringBuilder children = new StringBuilder();
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            children.append(child.getNodeName()).append('=').append(child.getTextContent()).append(' ');
        }
        // The common children come first, in the fixed order enabled, priority, ruleId, excluded,
        // with the detail last. The trailing space comes from the loop appending one after every
        // child.
        assertEquals("enabled=true priority=3 ruleId=42 excluded=false class-name=com.shop.Cart ", children.toString());
    }
}
