/*
 * Holds a named group of W/Q points for one station, together with a remark. The id is empty for a
 * group not yet stored, as when WQPunkteHandler builds one from a request. Values are set only in
 * the constructor, and the points list is returned as held.
 */
package luwa.marlin.captain.model.abflusskurve;

import java.util.List;
import java.util.Optional;

public class WQPunkteGruppe {

    private Optional<Long> id;
    private long messstellenNummer;
    private String name;
    private List<Datenpunkt> punkte;
    private String bemerkung;

    public WQPunkteGruppe(
        Optional<Long> id,
        long messstellenNummer,
        String name,
        List<Datenpunkt> punkte,
        String bemerkung
    ) {
        this.id = id;
        this.messstellenNummer = messstellenNummer;
        this.name = name;
        this.punkte = punkte;
        this.bemerkung = bemerkung;
    }

    public Optional<Long> id() {
        return id;
    }

    public long messstellenNummer() {
        return messstellenNummer;
    }

    public String name() {
        return name;
    }

    public List<Datenpunkt> punkte() {
        return punkte;
    }

    public String bemerkung() {
        return bemerkung;
    }
}
