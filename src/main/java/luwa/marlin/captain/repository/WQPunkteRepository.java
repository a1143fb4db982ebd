/*
 * Declares adding a group of W/Q points, which returns its new long id, and deleting a group by
 * that id.
 */
package luwa.marlin.captain.repository;

import luwa.marlin.captain.model.abflusskurve.WQPunkteGruppe;

public interface WQPunkteRepository {
    long fügeGruppeHinzu(WQPunkteGruppe wqPunkteGruppe);
    void löscheGruppe(long id);
}
