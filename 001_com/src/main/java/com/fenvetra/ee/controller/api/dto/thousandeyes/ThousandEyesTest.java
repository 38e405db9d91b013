/*
 * Plain id and name pair. Lombok generates accessors, a builder, a no-argument and an all-argument
 * constructor, and equals and hashCode over both fields.
 */
package com.fenvetra.ee.controller.api.dto.thousandeyes;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A test selected for a manual sync. Lombok generates value equality, as requests compare sets of
 * these.
 */
@UiCodeGen
@TSCodeGen(exclude = true)
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ThousandEyesTest {
    private String id;
    private String name;
}
