// Stand-in for the host's marker of generated code: names the class it was generated from.
package com.oracle.truffle.api.dsl;

public @interface GeneratedBy {

    Class<?> value();
}
