// Stand-in for the UI code generator's annotation, which can't be had: it marks a class for
// the generator and does nothing here.
package com.appdynamics.ui.codegen.annotations;

public @interface UiCodeGen {}
