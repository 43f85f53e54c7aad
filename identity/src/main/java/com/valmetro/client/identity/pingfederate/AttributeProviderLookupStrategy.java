/*
 * Finds an optional provider by name and exposes the set of names it can resolve.
 */
package com.valmetro.client.identity.pingfederate;

import java.util.Optional;
import java.util.Set;

public interface AttributeProviderLookupStrategy<T,R> {

    Optional<AttributeProvider<T,R>> get(String name);

    Set<String> keySet();
    
}
