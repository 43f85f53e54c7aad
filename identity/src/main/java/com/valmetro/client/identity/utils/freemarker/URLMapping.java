package com.valmetro.client.identity.utils.freemarker;

import java.util.Locale;

/**
 * This interface can be used to compose mappings more locale-sensitive.
 * 
 */
public interface URLMapping {
    
    /**
     * Maps given resource to another.
     * 
     * @param resource is template to be mapped
     * @param locale is locale defines locale-specific mapping
     * @return the mapped resource
     */
    public String map(String resource, Locale locale);
    
   
}
