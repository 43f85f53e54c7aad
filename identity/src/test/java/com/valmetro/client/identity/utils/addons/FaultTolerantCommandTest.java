/*
 * Tests FaultTolerantCommand over a CircuitBreaker. A failing main call opens the circuit and
 * returns the fallback, and later calls skip the main call until the cool-down has passed. A
 * failing fallback resets the circuit and reaches the caller. Without a fallback, or for a
 * LocalFileNotFoundException, the main failure itself reaches the caller. The factories hand out
 * one breaker per name. mainCalls counts every main call the helper callables make, which shows
 * when the main call was skipped.
 */
package com.valmetro.client.identity.utils.addons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.valmetro.client.identity.utils.freemarker.extensions.LocalFileNotFoundException;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class FaultTolerantCommandTest {

    /**
     * JUnit 4 creates a new test instance for each test method, so this counter starts at 0 in
     * every test.
     */
    private final AtomicInteger mainCalls = new AtomicInteger();

    private Callable<String> failing(Exception e) {
        return () -> {
            mainCalls.incrementAndGet();
            throw e;
        };
    }

    private Callable<String> succeeding() {
        return () -> {
            mainCalls.incrementAndGet();
            return "main";
        };
    }

    @Test
    public void fallBackWhileOpenThenTrialCallClosesTheCircuit() throws Exception {
        // The 200 ms cool-down is shorter than the 250 ms sleep below, so the circuit allows a
        // trial call after that sleep.
        CircuitBreaker breaker = new CircuitBreaker(200L, "job");
        FaultTolerantCommand<String> command = new FaultTolerantCommand<>(breaker, () -> "fallback");

        // A single failure is enough to open this circuit: the next execute returns the fallback
        // without calling main.
        assertEquals("fallback", command.execute(failing(new IOException("down"))));
        assertEquals(1, mainCalls.get());

        // open: the main call is not attempted
        assertEquals("fallback", command.execute(succeeding()));
        assertEquals(1, mainCalls.get());
        // Called directly, invoke throws CircuitBreakerException while the circuit is open instead
        // of falling back.
        try {
            breaker.invoke(succeeding());
            fail("an open circuit fails fast");
        } catch (CircuitBreakerException expected) {
        }

        Thread.sleep(250);
        // After the cool-down, the trial call runs main and its success closes the circuit; the
        // following call runs main too, for 3 main calls in all.
        assertEquals("main", command.execute(succeeding()));
        assertEquals("closed again", "main", command.execute(succeeding()));
        assertEquals(3, mainCalls.get());
    }

    @Test
    public void failingFallBackResetsTheCircuitAndReachesTheCaller() throws Exception {
        // With a 60 s cool-down, the circuit would still be open on the next call; main only runs
        // there because the failed fallback reset it.
        CircuitBreaker breaker = new CircuitBreaker(60000L, "reset");
        IllegalStateException fallBackFailure = new IllegalStateException("no copy");
        FaultTolerantCommand<String> command = new FaultTolerantCommand<>(breaker, () -> {
            throw fallBackFailure;
        });
        try {
            command.execute(failing(new IOException("down")));
            fail();
        } catch (IllegalStateException e) {
            assertSame(fallBackFailure, e);
        }
        assertEquals("circuit was reset", "main", command.execute(succeeding()));
    }

    @Test
    public void withoutFallBackOrForMissingLocalFileTheFailureReachesTheCaller() throws Exception {
        IOException down = new IOException("down");
        try {
            // A null fallback makes the command rethrow the main failure itself, the same
            // instance.
            new FaultTolerantCommand<String>(new CircuitBreaker(60000L, "none"), null).execute(failing(down));
            fail();
        } catch (IOException e) {
            assertSame(down, e);
        }

        // fallBacks counts fallback runs; it stays 0 because a LocalFileNotFoundException goes
        // straight to the caller without the fallback being tried.
        AtomicInteger fallBacks = new AtomicInteger();
        LocalFileNotFoundException missing = new LocalFileNotFoundException("no copy");
        try {
            new FaultTolerantCommand<String>(new CircuitBreaker(60000L, "missing"), () -> "x" + fallBacks.incrementAndGet())
                    .execute(failing(missing));
            fail();
        } catch (LocalFileNotFoundException e) {
            assertSame(missing, e);
        }
        assertEquals(0, fallBacks.get());
    }

    @Test
    public void factoriesHandOutOneBreakerPerName() {
        CircuitBreakerFactory factory = CircuitBreakerFactory.getInstance();
        // A second create with the same name returns the first breaker and keeps its 1000 ms
        // cool-down, ignoring the 5000 ms passed.
        CircuitBreaker first = factory.create("per-name", 1000L);
        assertSame(first, factory.create("per-name", 5000L));
        assertEquals(1000L, factory.get("per-name").getCoolDownPeriod());
        assertNotSame(first, factory.create("other-name"));
        // Two separate singleton factory instances hand out the same breaker.
        assertSame(new CircuitBreakerSingletonFactory().create(), new CircuitBreakerSingletonFactory().create());
    }
}
