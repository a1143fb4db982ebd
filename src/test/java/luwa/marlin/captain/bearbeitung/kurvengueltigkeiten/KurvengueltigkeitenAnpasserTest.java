/*
 * Checks how KurvengueltigkeitenAnpasser turns existing curve validities and one edited window,
 * 10:00 to 12:00 UTC, into Delete and Insert steps, and how merge joins intervals. All times fall
 * on one day, and each case checks deletes and inserts for the same input.
 */
package luwa.marlin.captain.bearbeitung.kurvengueltigkeiten;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import luwa.marlin.captain.bearbeitung.kurvengueltigkeiten.KurvengueltigkeitenAnpasser.Delete;
import luwa.marlin.captain.bearbeitung.kurvengueltigkeiten.KurvengueltigkeitenAnpasser.Insert;
import luwa.marlin.captain.model.abflusskurve.Kurvengueltigkeit;
import luwa.marlin.captain.model.messtelle.Messstelle;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Interval;
import org.junit.jupiter.api.Test;

class KurvengueltigkeitenAnpasserTest {

    private final KurvengueltigkeitenAnpasser anpasser = new KurvengueltigkeitenAnpasser(null);
    private static final Interval bearbeitet = new Interval(um("10:00"), um("12:00"));
    /**
     * The insert every case expects for the edited window itself: 10:00 to 12:00, no curve ids and
     * an empty remark, although the calls pass "bearbeitet".
     */
    private static final Insert ohneKurve = new Insert(um("10:00"), Optional.of(um("12:00")), Optional.empty(), Optional.empty(), "");

    private static DateTime um(String uhrzeit) {
        return new DateTime("2024-03-01T" + uhrzeit + ":00Z", DateTimeZone.UTC);
    }

    /**
     * A null bis gives an open-ended period; zuKurve is always empty here.
     */
    private static Kurvengueltigkeit gültigkeit(String von, String bis, long kurve) {
        return new Kurvengueltigkeit(new Messstelle(1), Optional.of(kurve), Optional.empty(), um(von),
            Optional.ofNullable(bis).map(KurvengueltigkeitenAnpasserTest::um), "");
    }

    @Test
    void gültigkeitenVorUndNachDemBereichBleiben() {
        // Periods ending exactly at 10:00 or starting exactly at 12:00 only touch the window, so
        // nothing is deleted and only the window is inserted.
        List<Kurvengueltigkeit> gültigkeiten = List.of(gültigkeit("06:00", "10:00", 1), gültigkeit("12:00", null, 2));

        assertEquals(List.of(), anpasser.deletes(gültigkeiten, bearbeitet));
        assertEquals(List.of(ohneKurve), anpasser.inserts(gültigkeiten, bearbeitet, "bearbeitet"));
    }

    @Test
    void eineÜberspannendeGültigkeitWirdUmDenBereichGeteilt() {
        // An open period from 08:00 covers the window, so it is deleted and replaced by 08:00 to
        // 10:00 with curve 1, the empty window, and an open tail from 12:00 with curve 1.
        List<Kurvengueltigkeit> gültigkeiten = List.of(gültigkeit("08:00", null, 1));

        assertEquals(List.of(new Delete(um("08:00"))), anpasser.deletes(gültigkeiten, bearbeitet));
        assertEquals(List.of(
                new Insert(um("08:00"), Optional.of(um("10:00")), Optional.of(1L), Optional.empty(), ""),
                ohneKurve,
                new Insert(um("12:00"), Optional.empty(), Optional.of(1L), Optional.empty(), "")),
            anpasser.inserts(gültigkeiten, bearbeitet, "bearbeitet"));
    }

    @Test
    void gültigkeitenImBereichWerdenErsetzt() {
        // All three overlap the window and are deleted: curve 1 keeps 09:00 to 10:00, curve 3
        // keeps 12:00 to 13:00, and curve 2 lies wholly inside and disappears.
        List<Kurvengueltigkeit> gültigkeiten = List.of(gültigkeit("09:00", "10:30", 1), gültigkeit("10:30", "11:00", 2),
            gültigkeit("11:00", "13:00", 3));

        assertEquals(List.of(new Delete(um("09:00")), new Delete(um("10:30")), new Delete(um("11:00"))),
            anpasser.deletes(gültigkeiten, bearbeitet));
        assertEquals(List.of(
                new Insert(um("09:00"), Optional.of(um("10:00")), Optional.of(1L), Optional.empty(), ""),
                ohneKurve,
                new Insert(um("12:00"), Optional.of(um("13:00")), Optional.of(3L), Optional.empty(), "")),
            anpasser.inserts(gültigkeiten, bearbeitet, "bearbeitet"));
    }

    @Test
    void mergeFasstAngrenzendeUndEnthalteneBereicheZusammen() {
        // Unsorted input in a mutable list. 08:00 to 09:00 and 09:01 to 10:00 are expected to join
        // though a minute apart, 08:30 to 08:45 is absorbed, and 10:02 to 11:00 stays separate
        // after a two-minute gap.
        List<Interval> bereiche = new ArrayList<>(List.of(
            new Interval(um("09:01"), um("10:00")), new Interval(um("08:00"), um("09:00")),
            new Interval(um("08:30"), um("08:45")), new Interval(um("10:02"), um("11:00"))));

        assertEquals(List.of(new Interval(um("08:00"), um("10:00")), new Interval(um("10:02"), um("11:00"))),
            KurvengueltigkeitenAnpasser.merge(bereiche));
    }
}
