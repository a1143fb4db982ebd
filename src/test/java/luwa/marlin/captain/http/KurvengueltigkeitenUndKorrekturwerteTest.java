/*
 * Posts curve-validity events and W-correction events, each a JSON array of insert, update or
 * delete entries, then checks the stored rows, the validity log and the recomputation requests in
 * q_neuberechnung. Update and delete find the existing row through the station and
 * identifyingFromDate, the row's current from date. Each test uses its own station from 3001 to
 * 3004, and the last test checks that rejected ranges leave nothing behind in any of these tables.
 */
package luwa.marlin.captain.http;

import static luwa.marlin.captain.TestUmgebung.post;
import static luwa.marlin.captain.TestUmgebung.spalte;
import static luwa.marlin.captain.TestUmgebung.zeilen;
import static luwa.marlin.captain.TestUmgebung.zeit;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import luwa.marlin.captain.TestUmgebung;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * POST /curve_validity_events and /korrekturwerte_events.
 */
class KurvengueltigkeitenUndKorrekturwerteTest {

    @BeforeAll
    static void starte() throws Exception {
        TestUmgebung.starte();
    }

    /**
     * Rows are ordered by creation time and then by from date, so requests written by one event
     * with equal timestamps still come out in a fixed order.
     */
    private static List<Object> neuberechnungenAb(long station) throws Exception {
        return spalte("select von from q_neuberechnung where messtellen_nr=? order by erstellt_am, von", station);
    }

    @Test
    void kurvengültigkeitEinfügenÄndernLöschen() throws Exception {
        // No toCurve is sent, so zu_kurve stays null.
        assertEquals(200, post("/curve_validity_events", """
            [{"event":"insert","station":3001,"author":7,"fromDate":"2024-01-01T00:00:00.000Z",
              "toDate":"2024-06-01T00:00:00.000Z","curve":1,"comment":"gilt"}]""").statusCode());
        assertEquals(Arrays.asList(Arrays.asList(1, null, zeit("2024-01-01T00:00:00Z"), zeit("2024-06-01T00:00:00Z"), "gilt")),
            zeilen("select kurve, zu_kurve, von, bis, bemerkung from ak_gueltigkeit where messtellen_nr=3001"));

        // The update finds the row by its old from date and replaces all fields, including the
        // from date itself; toCurve fills zu_kurve.
        assertEquals(200, post("/curve_validity_events", """
            [{"event":"update","station":3001,"author":7,"identifyingFromDate":"2024-01-01T00:00:00.000Z",
              "fromDate":"2024-02-01T00:00:00.000Z","toDate":"2024-07-01T00:00:00.000Z","curve":2,"toCurve":3,
              "comment":"Übergang"}]""").statusCode());
        assertEquals(List.of(List.of(2, 3, zeit("2024-02-01T00:00:00Z"), zeit("2024-07-01T00:00:00Z"), "Übergang")),
            zeilen("select kurve, zu_kurve, von, bis, bemerkung from ak_gueltigkeit where messtellen_nr=3001"));

        // A delete needs only the station and the identifying from date.
        assertEquals(200, post("/curve_validity_events", """
            [{"event":"delete","station":3001,"author":7,"identifyingFromDate":"2024-02-01T00:00:00.000Z"}]""").statusCode());
        assertEquals(List.of(), zeilen("select * from ak_gueltigkeit where messtellen_nr=3001"));

        // Each log row keeps the old from date and the new from date and curve: insert has no old
        // value and delete no new one. The descending sort on typ (update, insert, delete) keeps
        // event order if the timestamps tie.
        assertEquals(Arrays.asList(
                Arrays.asList("insert", null, zeit("2024-01-01T00:00:00Z"), 1),
                Arrays.asList("update", zeit("2024-01-01T00:00:00Z"), zeit("2024-02-01T00:00:00Z"), 2),
                Arrays.asList("delete", zeit("2024-02-01T00:00:00Z"), null, null)),
            zeilen("select typ, von_alt, von_neu, kurve_neu from ak_gueltigkeit_aktualisierung "
                + "where messtellen_nr=3001 order by angelegt_am, typ desc"));
        // Each edit asks for its range; the first two also for the time after the last validity.
        assertEquals(List.of(zeit("2024-01-01T00:00:00Z"), zeit("2024-06-01T00:00:00Z"),
                zeit("2024-01-01T00:00:00Z"), zeit("2024-07-01T00:00:00Z"), zeit("2024-02-01T00:00:00Z")),
            neuberechnungenAb(3001));
    }

    @Test
    void einBisDatumInDerZukunftWirdGespeichert() throws Exception {
        // The end lies far in the future but is stored unchanged.
        assertEquals(200, post("/curve_validity_events", """
            [{"event":"insert","station":3003,"author":7,"fromDate":"2024-01-01T00:00:00.000Z",
              "toDate":"2099-01-01T00:00:00.000Z","curve":1,"comment":"gilt"}]""").statusCode());

        assertEquals(List.of(List.of(zeit("2024-01-01T00:00:00Z"), zeit("2099-01-01T00:00:00Z"))),
            zeilen("select von, bis from ak_gueltigkeit where messtellen_nr=3003"));
        // Only the from date is requested; unlike the 2024-06-01 end in the test above, this
        // future end adds no request.
        assertEquals(List.of(zeit("2024-01-01T00:00:00Z")), neuberechnungenAb(3003));
    }

    @Test
    void korrekturwertEinfügenÄndernLöschen() throws Exception {
        // deltaW is stored as delta_w, read back as a double.
        assertEquals(200, post("/korrekturwerte_events", """
            [{"event":"insert","station":3004,"author":7,"fromDate":"2024-01-01T00:00:00.000Z",
              "toDate":"2024-06-01T00:00:00.000Z","deltaW":2}]""").statusCode());
        assertEquals(List.of(List.of(2.0, zeit("2024-01-01T00:00:00Z"), zeit("2024-06-01T00:00:00Z"))),
            zeilen("select delta_w, von, bis from w_korrektur where messtellen_nr=3004"));

        assertEquals(200, post("/korrekturwerte_events", """
            [{"event":"update","station":3004,"author":7,"identifyingFromDate":"2024-01-01T00:00:00.000Z",
              "fromDate":"2024-01-02T00:00:00.000Z","deltaW":-3.5}]""").statusCode());
        assertEquals(Arrays.asList(Arrays.asList(-3.5, zeit("2024-01-02T00:00:00Z"), null)),
            zeilen("select delta_w, von, bis from w_korrektur where messtellen_nr=3004"));

        assertEquals(200, post("/korrekturwerte_events", """
            [{"event":"delete","station":3004,"author":7,"identifyingFromDate":"2024-01-02T00:00:00.000Z"}]""").statusCode());
        assertEquals(List.of(), zeilen("select * from w_korrektur where messtellen_nr=3004"));

        // Insert and update both request from 2024-01-01; for the update that is the old from
        // date, the earlier of the two. The delete requests from 2024-01-02.
        assertEquals(List.of(zeit("2024-01-01T00:00:00Z"), zeit("2024-01-01T00:00:00Z"), zeit("2024-01-02T00:00:00Z")),
            neuberechnungenAb(3004));
    }

    @Test
    void bisDatumNichtNachDemVonDatumWirdAbgelehnt() throws Exception {
        // An end equal to the start is rejected, and the correction on the next call has an end
        // before its start.
        assertEquals(500, post("/curve_validity_events", """
            [{"event":"insert","station":3002,"author":7,"fromDate":"2024-01-01T00:00:00.000Z",
              "toDate":"2024-01-01T00:00:00.000Z","curve":1,"comment":"leer"}]""").statusCode());
        assertEquals(500, post("/korrekturwerte_events", """
            [{"event":"insert","station":3002,"author":7,"fromDate":"2024-01-01T00:00:00.000Z",
              "toDate":"2023-12-31T00:00:00.000Z","deltaW":2}]""").statusCode());

        // The rejections leave no validity, no log row, no correction and no recomputation
        // request.
        assertEquals(List.of(), zeilen("select * from ak_gueltigkeit where messtellen_nr=3002"));
        assertEquals(List.of(), zeilen("select * from ak_gueltigkeit_aktualisierung where messtellen_nr=3002"));
        assertEquals(List.of(), zeilen("select * from w_korrektur where messtellen_nr=3002"));
        assertEquals(List.of(), neuberechnungenAb(3002));
    }
}
