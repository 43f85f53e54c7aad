package com.valmetro.client.identity.utils.addons;

/**
 * Singleton factory for handling default circuit breaker
 */
public class CircuitBreakerSingletonFactory {

  private static class Holder {
    static final CircuitBreaker instance = new CircuitBreaker();
  }

  /**
   * Every factory instance hands out the same breaker, shared by all commands built without a
   * name.
   */
  public CircuitBreaker create() {
    return Holder.instance;
  }

}
