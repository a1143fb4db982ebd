/*
 * Exercises the curve endpoints over HTTP against the environment from TestUmgebung.starte, then
 * reads the resulting rows back with SQL through zeilen and spalte. The helpers build the JSON
 * bodies: kurve renders one curve object, erstelleKurve posts it and returns the new id,
 * ändereKurve posts a full replacement, and warGültig inserts a validity row directly so the curve
 * counts as having been valid. Each test uses its own station number from 4001 to 4007, so the
 * tests share one database without seeing each other's rows.
 */
package luwa.marlin.captain.http;

import static luwa.marlin.captain.TestUmgebung.post;
import static luwa.marlin.captain.TestUmgebung.spalte;
import static luwa.marlin.captain.TestUmgebung.sql;
import static luwa.marlin.captain.TestUmgebung.zeilen;
import static luwa.marlin.captain.TestUmgebung.zeit;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.List;

import luwa.marlin.captain.TestUmgebung;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The curve jobs: create, update, delete, lock, unlock, check and change a check.
 */
class AbflusskurvenTest {

    /**
     * Used only to parse response bodies, either to read ids out of them or to compare whole JSON
     * trees.
     */
    private static final ObjectMapper json = new ObjectMapper();

    /**
     * Runs once before any test in the class, because every post and sql call below needs the
     * started environment.
     */
    @BeforeAll
    static void starte() throws Exception {
        TestUmgebung.starte();
    }

    /**
     * Renders one curve with two points listed in descending W order, which the database queries
     * later re-sort. zwangspunkte is pasted verbatim into forced_points: "" gives an empty array
     * and an object literal gives one forced point. name is not escaped, so it must not contain a
     * double quote.
     */
    private static String kurve(long station, String name, String zwangspunkte) {
        return """
            {"station":%d,"name":"%s","comment":"neu","created_by":7,"points":[{"w":101,"q":11},{"w":100,"q":10}],
             "forced_points":[%s],"can_edit_valid_curves":false}""".formatted(station, name, zwangspunkte);
    }

    /**
     * /create_curve takes a list, so the single curve is wrapped in brackets and the id is read
     * from the first element of the returned array.
     */
    private static long erstelleKurve(long station) throws Exception {
        return json.readTree(post("/create_curve", "[" + kurve(station, "K", "") + "]").body()).get(0).get("id").asLong();
    }

    /**
     * Replaces name, comment and author, and reduces the points to the single point (120, 15.5).
     * gültigeÄndern becomes can_edit_valid_curves, the permission that decides whether a curve
     * that has been valid may be changed. The raw response is returned so callers can check
     * success or refusal.
     */
    private static HttpResponse<String> ändereKurve(long station, long id, boolean gültigeÄndern) throws Exception {
        return post("/update_curve", """
            [{"station":%d,"curve_id":%d,"name":"K neu","comment":"geändert","created_by":8,"points":[{"w":120,"q":15.5}],
              "forced_points":[],"can_edit_valid_curves":%b}]""".formatted(station, id, gültigeÄndern));
    }

    /**
     * Writes an open-ended validity from 2024-01-01 by SQL rather than through an endpoint. The
     * tests rely on it both to make a curve count as once valid and to give the recomputation a
     * range to request.
     */
    private static void warGültig(long station, long id) throws Exception {
        sql("insert into ak_gueltigkeit (messtellen_nr, kurve, von) values (?, ?, ?)", station, id, zeit("2024-01-01T00:00:00Z"));
    }

    @Test
    void kurvenErstellen() throws Exception {
        // Two curves in one request: the first has a name padded with spaces and one forced point,
        // the second has none.
        HttpResponse<String> antwort = post("/create_curve",
            "[" + kurve(4001, " K1 ", "{\"w\":100,\"q\":10}") + "," + kurve(4001, "K2", "") + "]");

        assertEquals(200, antwort.statusCode());
        JsonNode kurven = json.readTree(antwort.body());
        long k1 = kurven.get(0).get("id").asLong();
        long k2 = kurven.get(1).get("id").asLong();
        // The name " K1 " is stored and returned trimmed as "K1".
        assertEquals("K1", kurven.get(0).get("name").asText());
        // The id is cast to bigint so it compares equal to the long k1. The author 7 comes from
        // the kurve template, and ordering by id reproduces the request order.
        assertEquals(List.of(List.of(k1, "K1", 7), List.of(k2, "K2", 7)),
            zeilen("select cast(id as bigint), kurve, erstellt_von from ak where messtellen_nr=4001 order by id"));
        // The points were sent as 101 then 100; ordering by w makes the check independent of
        // insertion order.
        assertEquals(List.of(List.of(100.0, 10.0), List.of(101.0, 11.0)), zeilen("select w, q from ak_wert where kurve=? order by w", k1));
        assertEquals(List.of(List.of(100.0, 10.0)), zeilen("select w, q from ak_zwangspunkt where kurve=?", k1));
        assertEquals(List.of(), zeilen("select w, q from ak_zwangspunkt where kurve=?", k2));
        // Each new curve gets one quality row with this remark, so the check holds whatever order
        // the two rows come back in.
        assertEquals(List.of("Neue Kurve erstellt, ohne Bewertung", "Neue Kurve erstellt, ohne Bewertung"),
            spalte("select bemerkung from ak_qualitaet where kurve in (?, ?)", k1, k2));
    }

    @Test
    void kurveÄndernProtokolliertDieBisherigenWerte() throws Exception {
        long id = erstelleKurve(4002);

        // Permission false is enough here because this curve was never valid.
        assertEquals(200, ändereKurve(4002, id, false).statusCode());

        assertEquals(List.of(List.of("K neu", "geändert", 8)), zeilen("select kurve, bemerkung, erstellt_von from ak where id=?", id));
        assertEquals(List.of(List.of(120.0, 15.5)), zeilen("select w, q from ak_wert where kurve=?", id));
        // The log keeps the state before the change: old name K and the old points sorted by W,
        // with Q as doubles. The author 8 comes from the update request, not from the creator 7.
        assertEquals(List.of(List.of(4002, 8, "curve_edited", "{\"name\":\"K\",\"values\":[{\"w\":100,\"q\":10.0},{\"w\":101,\"q\":11.0}]}")),
            zeilen("select messtellen_nr, autor, typ, werte_vorher from ak_aktualisierung where kurve=?", id));
    }

    @Test
    void eineEinmalGültigeKurveDarfNurMitErlaubnisGeändertUndNieGelöschtWerden() throws Exception {
        long id = erstelleKurve(4003);
        warGültig(4003, id);

        // Without permission the once-valid curve cannot be changed, and the delete on the next
        // line is refused as well.
        assertEquals(500, ändereKurve(4003, id, false).statusCode());
        assertEquals(500, post("/delete_curve", "[{\"station\":4003,\"curve_id\":%d,\"user\":7}]".formatted(id)).statusCode());
        // After both refusals the name is still K, geloescht_am is still null, and no log row
        // exists.
        assertEquals(Arrays.asList(Arrays.asList("K", null)), zeilen("select kurve, geloescht_am from ak where id=?", id));
        assertEquals(List.of(), zeilen("select * from ak_aktualisierung where kurve=?", id));

        // The same change succeeds once can_edit_valid_curves is true.
        assertEquals(200, ändereKurve(4003, id, true).statusCode());
        assertEquals(List.of("K neu"), spalte("select kurve from ak where id=?", id));

        // A refused curve leaves the other curves of the same request unchanged.
        long andere = erstelleKurve(4003);
        // The first entry targets andere, which was never valid and would pass on its own. The
        // second targets the once-valid id without permission, so the whole request answers 500.
        assertEquals(500, post("/update_curve", """
            [{"station":4003,"curve_id":%d,"name":"A neu","comment":"","created_by":8,"points":[],"forced_points":[],"can_edit_valid_curves":false},
             {"station":4003,"curve_id":%d,"name":"K neu","comment":"","created_by":8,"points":[],"forced_points":[],"can_edit_valid_curves":false}]"""
            .formatted(andere, id)).statusCode());
        // The join also shows that andere kept its two original points rather than the empty list
        // it was sent.
        assertEquals(List.of(List.of("K", 100.0), List.of("K", 101.0)),
            zeilen("select ak.kurve, ak_wert.w from ak join ak_wert on ak_wert.kurve=ak.id where ak.id=? order by ak_wert.w", andere));
        // The recomputation is asked for the range of each validity of the curve.
        assertEquals(List.of(zeit("2024-01-01T00:00:00Z")), spalte("select von from q_neuberechnung where messtellen_nr=4003"));
    }

    @Test
    void kurveLöschen() throws Exception {
        long id = erstelleKurve(4004);

        // The delete is soft: the row stays, with the deletion time and user 9 filled in.
        assertEquals(200, post("/delete_curve", "[{\"station\":4004,\"curve_id\":%d,\"user\":9}]".formatted(id)).statusCode());

        List<Object> gelöscht = zeilen("select geloescht_am, geloescht_von from ak where id=?", id).get(0);
        // The server sets the deletion time, so only its presence is checked.
        assertNotNull(gelöscht.get(0));
        assertEquals(9, gelöscht.get(1));
    }

    @Test
    void kurveSperren() throws Exception {
        long id = erstelleKurve(4005);

        // Locking sets the time and user and overwrites the curve comment with the given one.
        assertEquals(200, post("/lock_curve",
            "[{\"station\":4005,\"curve_id\":%d,\"user\":9,\"comment\":\"gesperrt\"}]".formatted(id)).statusCode());

        List<Object> gesperrt = zeilen("select gesperrt_am, gesperrt_von, bemerkung from ak where id=?", id).get(0);
        assertNotNull(gesperrt.get(0));
        // subList(1, 3) picks gesperrt_von and bemerkung; the time is checked separately because
        // the server sets it.
        assertEquals(List.of(9, "gesperrt"), gesperrt.subList(1, 3));
    }

    @Test
    void kurveEntsperren() throws Exception {
        long id = erstelleKurve(4006);
        // The lock is set by SQL, so this test does not depend on /lock_curve working.
        sql("update ak set gesperrt_am=?, gesperrt_von=9 where id=?", zeit("2024-01-01T00:00:00Z"), id);

        assertEquals(200, post("/unlock_curve",
            "[{\"station\":4006,\"curve_id\":%d,\"user\":9,\"comment\":\"frei\"}]".formatted(id)).statusCode());

        // Unlocking clears both lock columns and again replaces the comment.
        assertEquals(Arrays.asList(Arrays.asList(null, null, "frei")),
            zeilen("select gesperrt_am, gesperrt_von, bemerkung from ak where id=?", id));
    }

    @Test
    void kurvePrüfenUndPrüfungÄndern() throws Exception {
        long id = erstelleKurve(4007);
        warGültig(4007, id);
        sql("insert into station_export_settings (messtellen_nr, hvz_kurve_uebergabe) values (4007, NULL)");

        HttpResponse<String> antwort = post("/check_curve", """
            {"station":4007,"timestamp":1719828000000,"to":1719831600000,"user":7,"curve":%d,"keep_current":true,
             "comment":"passt","reasons":{"am":{"checked":true},"survey":{"checked":false},
             "fgu":{"checked":true,"date":"03.2024","title":"Studie","source":"Büro"},"hy":{"checked":false},
             "hwgk":{"checked":true,"date":"15.03.2024","status":"2"},"misc":{"checked":true}}}""".formatted(id));

        assertEquals(200, antwort.statusCode());
        // Compared as JSON trees so key order in the response does not matter; checked_until
        // echoes the request's to.
        assertEquals(json.readTree("{\"station\":4007,\"curve\":%d,\"checked_until\":1719831600000}".formatted(id)),
            json.readTree(antwort.body()));
        List<Object> prüfung = zeilen("select id, kurve, geprueft_bis, geprueft_von, bestehen_lassen, bemerkung "
            + "from ak_pruefung where messtellen_nr=4007").get(0);
        // subList(1, 6) skips the generated check id. The curve id is cast to int because the
        // column reads back as an Integer, and keep_current is stored as bestehen_lassen.
        assertEquals(Arrays.asList((int) id, zeit("2024-07-01T11:00:00Z"), 7, true, "passt"), prüfung.subList(1, 6));
        Object prüfungId = prüfung.get(0);
        // Only the four checked reasons get rows; the unchecked survey and hy do not. Row 3 holds
        // the fgu date, title and source, and row 5 holds the hwgk date and status. Month-only
        // "03.2024" becomes 2024-02-29T23:00Z and "15.03.2024" becomes 2024-03-14T23:00Z, which is
        // local midnight one hour ahead of UTC. The status "2" is stored as the number 2.
        assertEquals(Arrays.asList(
                Arrays.asList(1, null, null, null, null),
                Arrays.asList(3, zeit("2024-02-29T23:00:00Z"), "Studie", "Büro", null),
                Arrays.asList(5, zeit("2024-03-14T23:00:00Z"), null, null, 2),
                Arrays.asList(6, null, null, null, null)),
            zeilen("select grund, datum, freitext, quelle, status from ak_pruefung_grund where pruefung=? order by grund", prüfungId));
        // The check wrote the curve id into the export setting that had been null.
        assertEquals(List.of((int) id), spalte("select hvz_kurve_uebergabe from station_export_settings where messtellen_nr=4007"));

        // Only the comment and the hwgk reason are sent; the reason is identified by key, not by
        // row.
        assertEquals(200, post("/update_check", """
            {"station":4007,"id":%d,"comment":"neu","reasons":{"hwgk":{"date":"16.03.2024","status":"3"}}}"""
            .formatted(prüfungId)).statusCode());

        assertEquals(List.of("neu"), spalte("select bemerkung from ak_pruefung where id=?", prüfungId));
        // Reason 5 is the hwgk row. "16.03.2024" is stored as 2024-03-15T23:00Z, and status "3"
        // becomes 3.
        assertEquals(List.of(List.of(zeit("2024-03-15T23:00:00Z"), 3)),
            zeilen("select datum, status from ak_pruefung_grund where pruefung=? and grund=5", prüfungId));
    }
}
