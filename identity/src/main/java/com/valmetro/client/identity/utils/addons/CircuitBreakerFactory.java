package com.valmetro.client.identity.utils.addons;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Singleton factory for handling holding and creation of circuit breakers by name
 */
public class CircuitBreakerFactory {

  private final Log log = LogFactory.getLog(CircuitBreakerFactory.class);

  private static class InstanceHolder {
    private static final CircuitBreakerFactory INSTANCE = new CircuitBreakerFactory();
  }

  private CircuitBreakerFactory() {
  }

  private final ConcurrentMap<String, CircuitBreaker> panel = new ConcurrentHashMap<>();

  /**
   * The holder class is loaded, and the single instance built, on the first call only.
   */
  public static CircuitBreakerFactory getInstance() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * Creates a circuit breaker with the default timeout
   *
   * @see CircuitBreaker#DEFAULT_RESET_MILLISECONDS
   * @param name name of circuit breaker
   */
  public CircuitBreaker create(String name) {
    return create(name, CircuitBreaker.DEFAULT_RESET_MILLISECONDS);
  }

  /**
   * Creates a circuit breaker with a custom timeout
   *
   * @param name name of circuit breaker
   * @param coolDownPeriod custom time out in milliseconds
   */
  public CircuitBreaker create(String name, long coolDownPeriod) {
    CircuitBreaker cb = new CircuitBreaker(coolDownPeriod, name);

    // The first breaker registered under a name wins. A later call with a different cool-down gets
    // the existing breaker, with its original period and current state.
    CircuitBreaker old = panel.putIfAbsent(name, cb);
    if (old == null) {
      log.info(String.format("Created Circuit Breaker <<%s>>. Cool-down period=[%s] ms.", name, cb.getCoolDownPeriod()));
      return cb;
    }
    // what if not successfully registered? what if returned cb is in different state than just newly created?
    return old;
  }

  /**
   * Returns null for a name that create has never registered.
   */
  public CircuitBreaker get(String name) {
    return panel.get(name);
  }

}
