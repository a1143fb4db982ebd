package luwa.marlin.captain.repository;

/**
 * All repositories share one connection; closing this object ends them together.
 */
public interface Repositories extends AutoCloseable {

    Aufluf6sungsRepository auflösungsRepository();
    KorrekturwertRepository korrekturwertRepository();
    KurvengufcltigkeitenRepository kurvengültigkeitenRepository();
    ScanOffsetsRepository scanOffsetsRepository();
    WQPunkteRepository wqPunkteRepository();
    AbflusskurvenRepository abflusskurvenRepository();
    AbflusskurvenPrufcfungRepository abflusskurvenPrüfungRepository();
    ZeitreihenRepository zeitreihenRepository();
    BearbeitungenLogger bearbeitungenLogger();
    AbflussBerechnungsRepository abflussBerechnungsRepository();
    MessstellenExportEinstellungenRepository messtellenExportEinstellungenRepository();

    /**
     * Runs f in a single transaction so the writes of several repositories either all commit or
     * all fail.
     */
    void withTransaction(Action f);
}
