/*
 * Request body that pairs an application key with a set of tests. Jackson skips unknown JSON
 * properties when reading it, and Lombok supplies accessors, toString, builder and constructors.
 * Equality and hashing are written by hand over both fields.
 */
package com.fenvetra.ee.controller.api.dto.thousandeyes;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@UiCodeGen
@TSCodeGen(exclude = true)
@Getter
@Setter
@ToString
@AllArgsConstructor
@Builder
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ThousandEyesManualSyncRequest {
    private String appKey;
    private Set<ThousandEyesTest> tests;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ThousandEyesManualSyncRequest that = (ThousandEyesManualSyncRequest) o;
        // Null-aware comparison: two null app keys count as equal, but a null and a non-null key
        // do not.
        if (appKey != null ? !appKey.equals(that.appKey) : that.appKey != null) {
            return false;
        }
        return tests != null ? tests.equals(that.tests) : that.tests == null;
    }

    @Override
    public int hashCode() {
        int result = appKey != null ? appKey.hashCode() : 0;
        // Null fields add 0. For example, a null appKey and null tests give 31*0+0 = 0, which
        // keeps hashCode consistent with equals.
        result = 31 * result + (tests != null ? tests.hashCode() : 0);
        return result;
    }
}
