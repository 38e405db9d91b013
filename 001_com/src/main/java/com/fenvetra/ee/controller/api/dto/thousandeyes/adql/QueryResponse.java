/*
 * Holds query result rows as lists of strings plus a total count. getDomainsForAppKeys groups the
 * rows into a map from app key to the set of distinct domains seen for it.
 */
package com.fenvetra.ee.controller.api.dto.thousandeyes.adql;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@UiCodeGen
@TSCodeGen(exclude = true)
@JsonIgnoreProperties(ignoreUnknown = true)
@NoArgsConstructor
@AllArgsConstructor
@Data
public class QueryResponse {
    List<List<String>> results;
    private int total;

    public Map<String, Set<String>> getDomainsForAppKeys() {
        if (results == null || results.isEmpty()) {
            // With no rows this returns an immutable empty map, while the path with rows returns a
            // mutable HashMap.
            return Collections.emptyMap();
        }

        Map<String, Set<String>> appKeyDomainsMap = new HashMap<>();

        for (List<String> innerList : results) {
            if (innerList == null || innerList.isEmpty()) {
                continue;
            }

            // A row must hold at least two entries: index 0 is the domain and index 1 the app key.
            String domain = innerList.get(0);
            String appKey = innerList.get(1);
            // Rows without a domain are dropped, but a null app key is still kept as a HashMap
            // key.
            if (domain == null) {
                continue;
            }

            // Example: rows [a.com,K1], [b.com,K1], [a.com,K1] yield {K1=[a.com, b.com]}, because
            // repeated domains collapse in the set.
            if (appKeyDomainsMap.containsKey(appKey)) {
                appKeyDomainsMap.get(appKey).add(domain);
            } else {
                appKeyDomainsMap.put(appKey, new HashSet<>(Arrays.asList(domain)));
            }
        }

        return appKeyDomainsMap;
    }
}
