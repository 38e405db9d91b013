/*
 * Lombok-generated data holder that wraps a single API key string, with accessors, equals,
 * hashCode, builder and both constructors.
 */
package com.fenvetra.ee.controller.api.dto.thousandeyes;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@UiCodeGen
@TSCodeGen(exclude = true)
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ApiKey {
    private String apiKey;
}
