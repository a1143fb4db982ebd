/*
 * Times an action between two Instant.now calls and logs the elapsed Duration under the given
 * name; CallableThrowing lets that action throw a checked type T, which benchmark passes on
 * unchanged.
 */
package luwa.marlin.captain.utils;

import java.time.Duration;
import java.time.Instant;

import luwa.marlin.logging.Logger;

public final class Benchmark {

  private Benchmark() {

  }

  public static <T extends Throwable> void benchmark(String nameDerAktion, CallableThrowing<T> callable) throws T {
    Instant start = Instant.now();
    // If the action throws, the exception leaves before the log line, so failed runs are not
    // logged.
    callable.call();
    Duration dauer = Duration.between(start, Instant.now());

    Logger.log().info("[Benchmark] " + nameDerAktion + " dauerte " + dauer);
  }

  @FunctionalInterface
  public interface CallableThrowing<T extends Throwable> {

    void call() throws T;
  }
}
