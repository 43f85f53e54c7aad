/*
 * Builds an optional provider from a lazily supplied context id string, and reports a set of
 * attribute names.
 */
package com.valmetro.client.identity.pingfederate;

import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

public interface AttributeProviderFactory<T,R> {

    Optional<? extends AttributeProvider<T,R>> from(Supplier<String> contextIdSupplier);
    Set<String> attributeNameSet();
    
}
