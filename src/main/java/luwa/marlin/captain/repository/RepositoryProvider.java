/*
 * Factory that opens a new Repositories bundle; connect may throw, and the caller is responsible
 * for closing the result.
 */
package luwa.marlin.captain.repository;

public interface RepositoryProvider {
    Repositories connect() throws Exception;
}
