/*
 * Declares access to the W correction values of a station. It can list all of them, look up the
 * one for a given instant, find when the next one becomes valid, and delete or create one keyed by
 * its valid-from time. Lookups return an Optional when nothing matches, and most methods may throw
 * checked exceptions.
 */
package luwa.marlin.captain.repository;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.Optional;

import luwa.marlin.captain.model.benutzer.Benutzer;
import luwa.marlin.captain.model.korrektur.WKorrektur;
import luwa.marlin.captain.model.messtelle.Messstelle;

import org.joda.time.DateTime;

public interface KorrekturwertRepository {
    List<WKorrektur> W_korrekturen(Messstelle messstelle);
    Optional<WKorrektur> korrekturwert(Messstelle messstelle, DateTime zeitpunkt) throws Exception;
    Optional<DateTime> gültigVonDatumDesNachfolgendenKorrekturwerts(Messstelle messstelle, DateTime zeitpunkt) throws Exception;
    void löscheKorrekturwert(Messstelle messstelle, ZonedDateTime gueltigAb) throws Exception;
    void erstelleKorrekturwert(WKorrektur korrektur, ZonedDateTime gueltigAb, Benutzer benutzer) throws Exception;
}
