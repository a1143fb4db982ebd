/*
 * Hands out SQL-backed repositories that all share the one JDBC connection given at construction,
 * building a new repository object on every accessor call. withTransaction turns off auto-commit
 * on that shared connection, runs the action, and then commits or rolls back, so writes made
 * through any handed-out repository during the action succeed or fail together. close closes the
 * shared connection, which every repository created here still refers to. Auto-commit is not
 * switched back on after withTransaction returns.
 */
package luwa.marlin.captain.repository.sql;

import java.sql.Connection;
import java.sql.SQLException;

import luwa.marlin.captain.repository.AbflussBerechnungsRepository;
import luwa.marlin.captain.repository.AbflusskurvenPruefungRepository;
import luwa.marlin.captain.repository.AbflusskurvenRepository;
import luwa.marlin.captain.repository.Action;
import luwa.marlin.captain.repository.AufloesungsRepository;
import luwa.marlin.captain.repository.BearbeitungenLogger;
import luwa.marlin.captain.repository.KorrekturwertRepository;
import luwa.marlin.captain.repository.KurvengueltigkeitenRepository;
import luwa.marlin.captain.repository.MessstellenExportEinstellungenRepository;
import luwa.marlin.captain.repository.Repositories;
import luwa.marlin.captain.repository.ScanOffsetsRepository;
import luwa.marlin.captain.repository.WQPunkteRepository;
import luwa.marlin.captain.repository.ZeitreihenRepository;
import luwa.marlin.logging.Logger;

public class SqlRepositories implements Repositories {

	/**
	 * Shared by every repository created below; those repositories only use it, and it is closed
	 * in close.
	 */
	private final Connection connection;

	public SqlRepositories(Connection connection) {
		this.connection = connection;
	}

	@Override
	public AufloesungsRepository auflösungsRepository() {
		return new SqlAufloesungsRepository(connection);
	}

	@Override
	public KorrekturwertRepository korrekturwertRepository() {
		return new SqlKorrekturwertRepository(connection);
	}

	@Override
	public KurvengueltigkeitenRepository kurvengültigkeitenRepository() {
		return new SqlKurvengueltigkeitenRepository(connection);
	}

	@Override
	public ScanOffsetsRepository scanOffsetsRepository() {
		return new SqlScanOffsetsRepository(connection);
	}

	@Override
	public WQPunkteRepository wqPunkteRepository() {
		return new SqlWQPunkteRepository(connection);
	}

	@Override
	public AbflusskurvenRepository abflusskurvenRepository() {
		return new SqlAbflusskurvenRepository(connection);
	}

	@Override
	public AbflusskurvenPruefungRepository abflusskurvenPrüfungRepository() {
		return new SqlAbflusskurvenPruefungRepository(connection);
	}

	@Override
	public ZeitreihenRepository zeitreihenRepository() {
		return new SqlZeitreihenRepository(connection);
	}

	@Override
	public BearbeitungenLogger bearbeitungenLogger() {
		return new SqlBearbeitungenLogger(connection);
	}

	@Override
	public AbflussBerechnungsRepository abflussBerechnungsRepository() {
		// The two helper repositories are created on the same connection, so their reads run
		// inside whatever transaction the caller has open.
		return new SqlAbflussBerechnungsRepository(
				connection,
				kurvengültigkeitenRepository(),
				korrekturwertRepository());
	}

	@Override
	public MessstellenExportEinstellungenRepository messtellenExportEinstellungenRepository() {
		return new SqlMessstellenExportEinstellungenRepository(connection);
	}

	@Override
	public void withTransaction(Action action) {
		// A failed action or commit is rolled back and rethrown unchecked, as are SQLExceptions
		// from setAutoCommit or rollback.
		try {
			connection.setAutoCommit(false);
			try {
				action.run();
				connection.commit();
			} catch (Exception e) {
				// The failure is logged before rollback because, if rollback itself throws, the
				// outer catch wraps that SQLException instead, and this log entry is the only
				// record of the original exception.
				Logger.log().stackTrace(e);
				connection.rollback();
				throw new RuntimeException("Konnte Datenbank-Transaktion nicht durchführen", e);
			}
		} catch (SQLException e) {
			throw new RuntimeException("Konnte Datenbank-Transaktion nicht durchführen", e);
		}
	}

	@Override
	public void close() throws Exception {
		// Closes the connection for every repository obtained from this object, not only for this
		// wrapper.
		connection.close();
	}

}
