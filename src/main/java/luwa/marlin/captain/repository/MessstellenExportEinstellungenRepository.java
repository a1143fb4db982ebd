/*
 * Declares one setter that chooses which rating curve, if any, a station uses for HVZ handover,
 * passed as an Optional.
 */
package luwa.marlin.captain.repository;

import java.util.Optional;

import luwa.marlin.captain.model.abflusskurve.Abflusskurve;
import luwa.marlin.captain.model.messtelle.Messstelle;

public interface MessstellenExportEinstellungenRepository {
    void setzeHVZÜbergabeAbflusskurve(Messstelle messstelle, Optional<Abflusskurve> abflusskurve);
}
