package com.valmetro.client.identity.utils.addons;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CircuitBreaker {

  /**
   * 20 seconds.
   */
  public final static long DEFAULT_RESET_MILLISECONDS = 20 * 1000;
  private static final String DEFAULT_CIRCUIT = "DEFAULT";
  private final String name;
  private final long coolDownPeriod;

  enum BreakerState {
    OPEN, HALF_CLOSED, CLOSED
  }

  private Lock lock = new ReentrantLock();

  /**
   * CLOSED lets every call through. OPEN fails fast until the cool-down has passed, then becomes
   * HALF_CLOSED, which lets one trial call through.
   */
  private volatile BreakerState state = BreakerState.CLOSED;

  private AtomicLong lastFailure = new AtomicLong(0L);

  private boolean isCallInProgress = false;

  public long getCoolDownPeriod() {
    return coolDownPeriod;
  }

  public String getName() {
    return name;
  }

  public CircuitBreaker() {
    this(DEFAULT_RESET_MILLISECONDS);
  }

  public CircuitBreaker(String name) {
    this(DEFAULT_RESET_MILLISECONDS, name);
  }

  public CircuitBreaker(long coolDownPeriod) {
    this(coolDownPeriod, DEFAULT_CIRCUIT);
  }

  public CircuitBreaker(long coolDownPeriod, String name) {
    this.name = name;
    this.coolDownPeriod = coolDownPeriod;
  }

  @SuppressWarnings("boxing")
  public <V> V invoke(Callable<V> callable) throws Exception {
    // short circuit
    if (!isCallAllowed())
      throw new CircuitBreakerException(String.format("Cicruit <<%s>> is OPEN. %s seconds left till HALF-OPEN state. Failing fast for now...", name, getTimeToEndOfCoolDown()));

    try {
      isCallInProgress = true;
      V result = callable.call();
      // Any success closes the circuit, including a trial call made while half closed.
      close();
      return result;
    } catch (Throwable cause) { // NOSONAR any failure trips the circuit breaker and is rethrown
      handleFailure(cause);

      // handleFailure always throws, so this line only satisfies the compiler's need for a return
      // or throw.
      throw new IllegalStateException("not possible");
    }
  }

  protected void handleFailure(Throwable cause) throws Exception {
    // Tripping comes before the rethrow so the circuit is already OPEN when the caller sees the
    // failure.
    trip();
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

  /**
   * Marks a failed operation in a transaction
   */
  public void trip() {
    lastFailure.set(System.currentTimeMillis());
    isCallInProgress = false;
    state = BreakerState.OPEN;
  }

  /**
   * Forces an immediate normal state, regardless of status of {@link #invoke(Callable)}
   */
  public void reset() {
    isCallInProgress = false;
    state = BreakerState.CLOSED;
  }

  /**
   * Marks a successful operation in a transaction
   */
  protected void close() {
    isCallInProgress = false;
    state = BreakerState.CLOSED;
  }

  /**
   * Checks if a transaction is allowed in this circuit breaker
   *
   * @return True is permissible
   */
  protected boolean isCallAllowed() {
    if (BreakerState.CLOSED == state)
      return true;
    else {
      if (BreakerState.OPEN == state && System.currentTimeMillis() - lastFailure.get() >= coolDownPeriod) {
        state = BreakerState.HALF_CLOSED;
      }

      return isTestCallAllowed();
    }
  }

  /**
   * Checks if a test transaction is allowed in this circuit breaker
   *
   * @return True is permissible
   */
  private boolean isTestCallAllowed() {
    // tryLock makes callers that contend for the trial slot get a refusal instead of waiting. The
    // slot is claimed under the lock, so only one caller gets the trial call.
    if (lock.tryLock()) {
      try {
        if (state == BreakerState.HALF_CLOSED && !isCallInProgress) {
          isCallInProgress = true;
          return true;
        }
        return false;
      } finally {
        lock.unlock();
      }
    }
    else
      return false;
  }

  /**
   * Calculates the remaining cool down time in seconds
   *
   * @return Remaining cool down time in seconds
   */
  private float getTimeToEndOfCoolDown() {
    // For example, a cool-down of 20000 ms with the failure 5000 ms ago gives 15.0 seconds.
    // Negative values are clamped to 0.
    float t = (coolDownPeriod - (System.currentTimeMillis() - lastFailure.get())) * 0.001F;
    return t >= 0 ? t : 0;
  }
}
