package com.valmetro.client.identity.utils.addons;

/**
 * Thrown by CircuitBreaker.invoke to fail fast while the circuit is OPEN.
 */
public class CircuitBreakerException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public CircuitBreakerException(String message) {
    super(message);
  }
}
