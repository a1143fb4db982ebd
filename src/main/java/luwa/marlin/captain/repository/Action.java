/*
 * Callback whose run may throw any checked exception, passed as the body to
 * Repositories.withTransaction.
 */
package luwa.marlin.captain.repository;

@FunctionalInterface
public interface Action {
    void run() throws Exception;
}
