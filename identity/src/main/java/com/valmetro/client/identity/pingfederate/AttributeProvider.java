/*
 * Single-method function that turns an input of type T into a result of type R.
 */
package com.valmetro.client.identity.pingfederate;

@FunctionalInterface
public interface AttributeProvider<T,R> {

    R apply(T t);
    
}
