/*
 * Opens a new connection from the data source on each connect call and wraps it in
 * SqlRepositories, which then closes it in its close method.
 */
package luwa.marlin.captain.repository.sql;

import java.sql.SQLException;

import javax.sql.DataSource;

import luwa.marlin.captain.repository.Repositories;
import luwa.marlin.captain.repository.RepositoryProvider;

public class SqlRepositoryProvider implements RepositoryProvider {

	private final DataSource dataSource;

	public SqlRepositoryProvider(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	@Override
	public Repositories connect() throws SQLException {
		return new SqlRepositories(dataSource.getConnection());
	}

}
