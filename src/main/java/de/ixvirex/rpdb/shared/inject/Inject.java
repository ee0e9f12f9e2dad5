/*
 * Field annotation, retained at runtime, whose string array of targets is empty by default and may
 * be omitted.
 */
package de.ixvirex.rpdb.shared.inject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Inject {
    String[] targets() default {};
}
