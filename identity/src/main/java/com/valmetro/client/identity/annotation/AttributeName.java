/*
 * Runtime-retained annotation for classes; its string array lists the names the processor maps to
 * that class.
 */
package com.valmetro.client.identity.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface AttributeName {
    String[] value();
}
