/*
 * Loads the processor-generated class by its fixed name, creates it through its no-argument
 * constructor and casts the result unchecked to a map of string lists.
 */
package com.valmetro.client.identity.processor;

import java.util.List;
import java.util.Map;

public class AnnotatedClassMapFactory {
    
    public static final String GENERATE_CLASS_NAME = "com.valmetro.client.identity.annotation.generated.AnnotatedClassMap";

    private AnnotatedClassMapFactory() {}

    public static Map<String, List<String>> create() throws Exception {

        // Class.forName throws ClassNotFoundException when the generated class is not on the
        // classpath, and the cast itself checks nothing about the entry types.
        return (Map<String, List<String>>) Class.forName(AnnotatedClassMapFactory.GENERATE_CLASS_NAME).newInstance();
    }
    
}
