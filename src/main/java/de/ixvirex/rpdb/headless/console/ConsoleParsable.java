package de.ixvirex.rpdb.headless.console;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept at runtime so the annotation can be read by reflection on methods and parameters.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.PARAMETER})
public @interface ConsoleParsable {
    /**
     * The name of the console command.
     */
    String name();
    /**
     * The long name of the console command.
     */
    String longName();
    /**
     * Whether the console command or parameter must be given.
     */
    boolean required() default false;
    /**
     * Whether a repeated use of the console command is reported.
     */
    boolean enabled() default true;
}
