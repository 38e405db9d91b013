// Stand-in for the UI code generator's TypeScript annotation, which can't be had: it marks a
// class for the generator (or, with exclude, keeps it out) and does nothing here.
package com.appdynamics.ui.codegen.annotations;

public @interface TSCodeGen {
    boolean exclude();
}
