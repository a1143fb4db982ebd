/*
 * Adjusts a station's curve validities to the edited ranges of time series "q". apply joins ranges
 * lying at most one minute apart. For each joined range it reads the current validities, deletes
 * every one touching the range, and inserts the surviving head and tail pieces plus one curve-less
 * validity for the range. All reads and writes go through the repository injected at construction.
 * An insert that violates a database constraint is logged and skipped rather than ending the run.
 */
package luwa.marlin.captain.bearbeitung.kurvengueltigkeiten;

import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import luwa.marlin.captain.bearbeitung.zeitreihen.BearbeitungsPaket;
import luwa.marlin.captain.bearbeitung.zeitreihen.ZeitreihenBearbeitung;
import luwa.marlin.captain.model.abflusskurve.Kurvengueltigkeit;
import luwa.marlin.captain.model.benutzer.Benutzer;
import luwa.marlin.captain.model.messtelle.Messstelle;
import luwa.marlin.captain.repository.KurvengueltigkeitenRepository;
import luwa.marlin.captain.utils.Benchmark;
import luwa.marlin.logging.Logger;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.joda.time.Minutes;

public class KurvengueltigkeitenAnpasser {
    /**
     * Every read, delete and insert performed by apply goes through this repository.
     */
    private final KurvengueltigkeitenRepository kurvengültigkeitenRepository;

    public KurvengueltigkeitenAnpasser(KurvengueltigkeitenRepository kurvengültigkeitenRepository) {
        this.kurvengültigkeitenRepository = kurvengültigkeitenRepository;
    }

    /**
     * apply passes this date with the station to löscheKurvengültigkeit; equality and hash use the
     * date alone.
     */
    public static class Delete {
        /**
         * Das "von"-Datum der zu löschenden Kurvengültigkeit.
         */
        private final DateTime bisherigesVonDatum;

        public Delete(DateTime bisherigesVonDatum) {
            this.bisherigesVonDatum = bisherigesVonDatum;
        }

        @Override
        public String toString() {
            return "Delete{" +
                    "bisherigesVonDatum=" + bisherigesVonDatum +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Delete delete = (Delete) o;
            return Objects.equals(bisherigesVonDatum, delete.bisherigesVonDatum);
        }

        @Override
        public int hashCode() {
            return Objects.hash(bisherigesVonDatum);
        }
    }

    /**
     * Ermittelt alle Kurvengültigkeiten, die innerhalb des
     * bearbeiteten Zeitbereichs gültig sind.
     *
     * @param kurvengültigkeiten        aktuelle Kurvengültigkeiten
     * @param bearbeiteterZeitbereich   bearbeiteter Zeitbereich
     * @return Löschungen der betroffenen Kurvengültigkeiten
     */
    public List<Delete> deletes(List<Kurvengueltigkeit> kurvengültigkeiten, Interval bearbeiteterZeitbereich) {
        // Keeps input order, one Delete per matching validity; an empty input gives an empty list.
        return included(kurvengültigkeiten, bearbeiteterZeitbereich)
                .stream().
                map(validity -> new Delete(validity.gültigVon())).
                collect(Collectors.toList());
    }

    private static List<Kurvengueltigkeit> included(List<Kurvengueltigkeit> kurvengültigkeiten, Interval bearbeiteterZeitbereich) {
        return kurvengültigkeiten.
                stream().
                filter(validity -> isIncluded(validity, bearbeiteterZeitbereich)).collect(Collectors.toList());
    }

    /**
     * Example with edited range 10:00–12:00: [11:00, 13:00) passes the first test, [08:00, 11:00)
     * the second, and [08:00, open) the third. [06:00, 10:00) and [12:00, 14:00) pass none,
     * because a validity that only touches a boundary is left alone.
     */
    private static boolean isIncluded(Kurvengueltigkeit validity, Interval edited) {
        return
                // 0. ..............
                // 1. [....)
                // 2.     [.........)
                (isEqualOrAfter(validity.gültigVon(), edited.getStart()) && validity.gültigVon().isBefore(edited.getEnd())) ||
                        // 0. ...........[..]
                        // 1. [....)
                        // 2.     [.........)
                        (validity.gültigBis().isPresent() &&
                                validity.gültigBis().get().isAfter(edited.getStart()) &&
                                isEqualOrBefore(validity.gültigBis().get(), edited.getEnd())) ||
                        // 0. .........................
                        // 1. [....)
                        // 2.     [.........)
                        (validity.gültigVon().isBefore(edited.getStart()) && (validity.gültigBis().isEmpty() || isEqualOrAfter(validity.gültigBis().get(), edited.getEnd())))
                ;
    }

    private static boolean isEqualOrBefore(DateTime a, DateTime b) {
        return !a.isAfter(b);
    }

    private static boolean isEqualOrAfter(DateTime a, DateTime b) {
        return !a.isBefore(b);
    }

    /**
     * equals and hashCode compare dates and curves but ignore bemerkung, so inserts differing only
     * in remark count as equal; toString still shows the remark.
     */
    public static class Insert {
        /**
         * Gültig-Von-Datum der neu einzufügenden Kurvengültigkeit.
         */
        private final DateTime gültigVon;

        /**
         * Gültig-Bis-Datum der neu einzufügenden Kurvengültigkeit.
         */
        private final Optional<DateTime> gültigBis;

        /**
         * Kurve der neu einzufügenden Kurvengültigkeit.
         */
        private final Optional<Long> kurve;

        /**
         * Zu-Kurve des Kurvenübergangs der neu einzufügenden Kurvengültigkeit.
         */
        private final Optional<Long> zuKurve;

        /**
         * Bemerkung der neu einzufügenden Kurvengültigkeit.
         */
        private final String bemerkung;

        public Insert(DateTime gültigVon, Optional<DateTime> gültigBis, Optional<Long> kurve, Optional<Long> zuKurve, String bemerkung) {
            this.gültigVon = gültigVon;
            this.gültigBis = gültigBis;
            this.kurve = kurve;
            this.zuKurve = zuKurve;
            this.bemerkung = bemerkung;
        }

        @Override
        public String toString() {
            return "Insert{" +
                    "gültigVon=" + gültigVon +
                    ", gültigBis=" + gültigBis +
                    ", kurve=" + kurve +
                    ", zuKurve=" + zuKurve +
                    ", bemerkung=" + bemerkung+
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Insert insert = (Insert) o;
            return Objects.equals(gültigVon, insert.gültigVon) && Objects.equals(gültigBis, insert.gültigBis) && Objects.equals(kurve, insert.kurve) && Objects.equals(zuKurve, insert.zuKurve);
        }

        @Override
        public int hashCode() {
            return Objects.hash(gültigVon, gültigBis, kurve, zuKurve);
        }
    }

    /**
     * Ermittelt die einzufügenden Kurvengültigkeiten für den
     * bearbeiteten Zeitbereich, sortiert nach Gültig-Von-Datum.
     *
     * @param kurvengültigkeiten        aktuelle Kurvengültigkeiten
     * @param bearbeiteterZeitbereich   bearbeiteter Zeitbereich
     * @param bemerkung                 Bemerkung der Kurvengültigkeit für den bearbeiteten Zeitbereich
     * @return einzufügende Kurvengültigkeiten
     */
    public List<Insert> inserts(List<Kurvengueltigkeit> kurvengültigkeiten, Interval bearbeiteterZeitbereich, String bemerkung) {
        // Example: stored [08:00, open) with curve 5 and range 10:00–12:00 yield [08:00, 10:00)
        // with curve 5, [10:00, 12:00) without curve carrying bemerkung, and [12:00, open) with
        // curve 5. Every validity that yields a head or tail piece also passes isIncluded, so
        // deletes removes it in the same round.
        List<Insert> result = new ArrayList<>();
        for (Kurvengueltigkeit gültigkeit : kurvengültigkeiten) {
            // Teil der Gültigkeit vor dem bearbeiteten Zeitbereich bleibt erhalten
            if (
                        gültigkeit.gültigVon().isBefore(bearbeiteterZeitbereich.getStart()) &&
                        (gültigkeit.gültigBis().isEmpty() || gültigkeit.gültigBis().get().isAfter(bearbeiteterZeitbereich.getStart()))
                    ) {
                result.add(new Insert(
                        gültigkeit.gültigVon(),
                        Optional.ofNullable(bearbeiteterZeitbereich.getStart()),
                        gültigkeit.kurve(),
                        gültigkeit.zuKurve(),
                        ""
                ));
            }
            // Teil der Gültigkeit nach dem bearbeiteten Zeitbereich bleibt erhalten
            if (
                        gültigkeit.gültigVon().isBefore(bearbeiteterZeitbereich.getEnd()) &&
                        (gültigkeit.gültigBis().isEmpty() || gültigkeit.gültigBis().get().isAfter(bearbeiteterZeitbereich.getEnd()))
                    ) {
                result.add(new Insert(
                        bearbeiteterZeitbereich.getEnd(),
                        gültigkeit.gültigBis(),
                        gültigkeit.kurve(),
                        gültigkeit.zuKurve(),
                        ""
                ));
            }
        }
        // Added once per call, whatever the stored data, so the edited range always gets one
        // validity without kurve or zuKurve from this list.
        result.add(new Insert(
                bearbeiteterZeitbereich.getStart(),
                Optional.ofNullable(bearbeiteterZeitbereich.getEnd()),
                Optional.empty(),
                Optional.empty(),
                bemerkung
        ));
        // List.sort is stable, so inserts with equal von dates keep the order they were added in.
        result.sort(Comparator.comparing(it -> it.gültigVon));
        return result;
    }

    /**
     * Returns at once unless the package requests the adjustment. Only edits of time series "q"
     * contribute ranges, and apply runs inside Benchmark.benchmark under this step's label. With
     * no q edit the list is empty and nothing is written.
     */
    public void passeKurvengültigkeitenAnFür(BearbeitungsPaket bearbeitungsPaket) throws Exception {
        if (!bearbeitungsPaket.istKurvengültigkeitenAnpassungGewünscht()) {
            return;
        }
        List<Interval> anzupassendeKurvengültigkeitsZeitbereiche = bearbeitungsPaket.bearbeitungen().stream().
                filter(bearbeitung -> "q".equals(bearbeitung.zeitreihe())).
                map(ZeitreihenBearbeitung::zeitbereich).
                collect(Collectors.toList());
        Benchmark.benchmark("Anpassung der Kurvengültigkeiten", () ->
            apply(
                    bearbeitungsPaket.messstelle(),
                    bearbeitungsPaket.bearbeiter(),
                    bearbeitungsPaket.speicherungsZeitpunkt(),
                    bearbeitungsPaket.bemerkung(),
                    anzupassendeKurvengültigkeitsZeitbereiche
            )
        );
    }

    /**
     * Passt die Kurvengültigkeiten der Messstelle
     * in den bearbeiteten Zeitbereichen an.
     */
    private void apply(Messstelle messstelle, Benutzer bearbeiter, DateTime erstellungsDatum, String bemerkung, List<Interval> intervals) throws Exception {
        // Validities are read again for each merged range, so a later range works on the rows left
        // by an earlier one. All deletes run before the inserts because a head piece keeps the von
        // date of the validity it replaces, the same date the delete addresses.
        List<Interval> mergedIntervals = merge(intervals);
        Logger.log().info(mergedIntervals);
        for (Interval interval : mergedIntervals) {
            List<Kurvengueltigkeit> kurvengültigkeiten = kurvengültigkeitenRepository.kurvengültigkeiten(messstelle);
            for (Delete delete : deletes(kurvengültigkeiten, interval)) {
                kurvengültigkeitenRepository.löscheKurvengültigkeit(messstelle, delete.bisherigesVonDatum);
            }
            for (Insert insert : inserts(kurvengültigkeiten, interval, bemerkung)) {
                Kurvengueltigkeit neueGültigkeit = new Kurvengueltigkeit(
                        messstelle,
                        insert.kurve,
                        insert.zuKurve,
                        insert.gültigVon,
                        insert.gültigBis,
                        insert.bemerkung
                );
                // Constraint-Verletzungen werden protokolliert und übersprungen
                try {
                    kurvengültigkeitenRepository.erstelleKurvengültigkeit(neueGültigkeit, erstellungsDatum, bearbeiter);
                } catch (SQLIntegrityConstraintViolationException e) {
                    Logger.log().error("Konnte Kurvengültigkeit nicht anpassen. Constraint-Verletzung: " + e.getMessage());
                    Logger.log().error(neueGültigkeit);
                }
            }
        }
    }

    /**
     * Sorts the given list in place by start, then joins neighbours whose gap is at most one
     * minute; an empty list gives an empty result.
     */
    public static List<Interval> merge(List<Interval> intervals) {
        List<Interval> result = new ArrayList<>();
        intervals.sort(Comparator.comparing(Interval::getStart));
        for (Interval interval : intervals) {
            if (result.isEmpty()) {
                result.add(interval);
                continue;
            }
            Interval prev = result.get(result.size() - 1);
            // Example: [10:00, 11:00) followed by [11:01, 12:00) becomes [10:00, 12:00) because
            // 11:00 plus one minute equals 11:01, while a range starting at 11:02 stays separate.
            if (prev.getEndMillis() + Minutes.minutes(1).toStandardDuration().getMillis() >= interval.getStartMillis()) {
                // Since starts are sorted, a range ending no later than the last kept one lies
                // inside it and is dropped without change.
                if (prev.getEndMillis() < interval.getEndMillis()) {
                    result.remove(prev);
                    result.add(new Interval(prev.getStart(), interval.getEnd()));
                }
            } else {
                result.add(interval);
            }
        }
        return result;
    }
}
