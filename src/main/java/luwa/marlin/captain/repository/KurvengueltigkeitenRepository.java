/*
 * Reads and changes the validity periods of curves per Messstelle, keyed by station and start
 * time: lookup by exact start, the latest one, all of them, the next start after a time, delete
 * and insert. It also checks whether a curve was ever referenced and which curve is valid now.
 * Most methods declare Exception; the SQL implementation narrows that to SQLException, while
 * kurvengültigkeiten and aktuellGültigeAbflusskurve wrap failures in unchecked exceptions.
 */
package luwa.marlin.captain.repository;

import java.util.List;
import java.util.Optional;

import luwa.marlin.captain.model.abflusskurve.Abflusskurve;
import luwa.marlin.captain.model.abflusskurve.Kurvengueltigkeit;
import luwa.marlin.captain.model.benutzer.Benutzer;
import luwa.marlin.captain.model.messtelle.Messstelle;

import org.joda.time.DateTime;

public interface KurvengueltigkeitenRepository {

    Optional<Kurvengueltigkeit> kurvengültigkeit(Messstelle messstelle, DateTime zeitpunkt) throws Exception;

    Optional<Kurvengueltigkeit> letzteKurvengültigkeit(Messstelle messstelle) throws Exception;

    List<Kurvengueltigkeit> kurvengültigkeiten(Messstelle messstelle);

    boolean warMalGültigGeschrieben(Abflusskurve abflusskurve) throws Exception;

    Optional<DateTime> gültigVonDatumDerNachfolgendenGültigkeit(Messstelle messstelle, DateTime gueltigAb) throws Exception;

    void löscheKurvengültigkeit(Messstelle messstelle, DateTime gueltigAb) throws Exception;

    void erstelleKurvengültigkeit(Kurvengueltigkeit gueltigkeit, DateTime gueltigAb, Benutzer benutzer) throws Exception;

    /**
     * @return Optional mit aktuell gültiger Abflusskurve
     */
    Optional<Abflusskurve> aktuellGültigeAbflusskurve(Messstelle messstelle);
}
