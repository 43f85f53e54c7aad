/*
 * Runs a callable through a circuit breaker and returns the fall-back's result when the call fails
 * or the breaker refuses it. With no fall-back, the failure is rethrown. If the fall-back fails,
 * the breaker is reset and that newer failure is rethrown.
 */
package com.valmetro.client.identity.utils.addons;

import com.valmetro.client.identity.utils.freemarker.extensions.LocalFileNotFoundException;

import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class FaultTolerantCommand<V> {

  protected final static Log log = LogFactory.getLog(FaultTolerantCommand.class);

  private final Callable<V> fallBack;

  private final CircuitBreaker circuitBreaker;

  public FaultTolerantCommand(Callable<V> fallBack) {
    // Uses the one default breaker held by CircuitBreakerSingletonFactory, so every command built
    // this way shares its state.
    circuitBreaker = new CircuitBreakerSingletonFactory().create();
    this.fallBack = fallBack;
  }

  public FaultTolerantCommand(String name, Callable<V> fallBack) {
    // Breakers are registered by name, so commands created with the same name share one breaker.
    circuitBreaker = CircuitBreakerFactory.getInstance().create(name);
    this.fallBack = fallBack;
  }

  public FaultTolerantCommand(CircuitBreaker circuitBreaker, Callable<V> fallBack) {
    this.circuitBreaker = circuitBreaker;
    this.fallBack = fallBack;
  }

  public V execute(final Callable<V> callable) throws Exception {
    try {
      return circuitBreaker.invoke(new Callable<V>() {
        @Override
        public V call() throws Exception {
          return callable.call();
        }
      });
    } catch (Throwable e) { // NOSONAR Exception can be swallowed, does not provide for escalation
      return handleException(e, callable);
    }
  }

  public Callable<V> getFallback() {
    return fallBack;
  }

  private V handleException(Throwable cause, Callable<V> callable) throws Exception {

    if (fallBack != null) {
      try {
        // This exception skips the fall-back. Rethrown here, it is caught below, which resets the
        // breaker that invoke just tripped and then propagates it.
        if (cause instanceof LocalFileNotFoundException) {
          log.error(cause);
          throw cause;
        }
        else if (cause instanceof CircuitBreakerException || !(cause instanceof RuntimeException || cause.getClass() == Throwable.class)) {
          log.warn(String.format("Main execution flow failed due to: [%s]. Proceeding in fall-back mode.", cause.getMessage()));
        }
        else { // unknown failure
          log.error(String.format("Main execution flow failed due to: [%s]. Proceeding in fall-back mode.", cause.getMessage()), cause);
        }

        return fallBack.call();
      } catch (Throwable t) { // NOSONAR Exception can be swallowed, does not provide for escalation
        log.error(String.format("Fall-back %s failed due to exception below. Resetting circuit breaker <<%s>> back to main mode.", callable.getClass().getName(), circuitBreaker.getName()));
        // Closing the breaker lets the next execute try the main callable again instead of failing
        // fast.
        circuitBreaker.reset();
        cause = t;
      }
    }

    if (cause instanceof Exception) {
      throw (Exception) cause;
    }
    else if (cause instanceof Error) {
      throw (Error) cause;
    }
    else {
      throw (RuntimeException) cause;
    }
  }
}
