/*
 * Bundles one accessor per repository behind a single closeable object, plus withTransaction,
 * which runs an Action as a transaction. Because it is AutoCloseable it fits try-with-resources,
 * and RepositoryProvider.connect is the way to obtain one.
 */
package luwa.marlin.captain.repository;

public interface Repositories extends AutoCloseable {

    AufloesungsRepository auflösungsRepository();
    KorrekturwertRepository korrekturwertRepository();
    KurvengueltigkeitenRepository kurvengültigkeitenRepository();
    ScanOffsetsRepository scanOffsetsRepository();
    WQPunkteRepository wqPunkteRepository();
    AbflusskurvenRepository abflusskurvenRepository();
    AbflusskurvenPruefungRepository abflusskurvenPrüfungRepository();
    ZeitreihenRepository zeitreihenRepository();
    BearbeitungenLogger bearbeitungenLogger();
    AbflussBerechnungsRepository abflussBerechnungsRepository();
    MessstellenExportEinstellungenRepository messtellenExportEinstellungenRepository();

    /**
     * The signature declares no checked exception, so implementations decide how failures thrown
     * by the Action reach the caller.
     */
    void withTransaction(Action f);
}
