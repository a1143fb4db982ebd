/*
 * Rewrites a station's stored curve validities so that each edited time range of time series "q"
 * gets its own validity with no curve. passeKurvengültigkeitenAnFür collects the q ranges, and
 * apply joins ranges lying at most 16 minutes apart. For each joined range, apply reads the
 * current validities, deletes every one touching the range, and inserts the surviving head and
 * tail pieces plus the new piece. deletes and inserts only compute lists from what was read. All
 * database work goes through a repository built on the connection given at construction.
 */
package luwa.marlin.captain.bearbeitung.korrekturwerte;

import java.sql.Connection;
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
import luwa.marlin.captain.repository.sql.SqlKurvengueltigkeitenRepository;
import luwa.marlin.captain.utils.Benchmark;
import luwa.marlin.logging.Logger;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.joda.time.Minutes;
import org.joda.time.base.AbstractInterval;

/**
 * Passt die gespeicherten Kurvengültigkeiten einer Messstelle an die bearbeiteten Zeitbereiche
 * der Zeitreihe "q" an: betroffene Gültigkeiten werden gelöscht und aufgeteilt neu angelegt.
 */
public class KurvengueltigkeitenAnpasser {

  /**
   * Each apply call wraps this connection in a new SqlKurvengueltigkeitenRepository and does every
   * read, delete and insert on it.
   */
  private final Connection connection;

  public KurvengueltigkeitenAnpasser(Connection connection) {
    this.connection = connection;
  }

  /**
   * Identifies one stored validity to remove by its von date, which apply passes with the station
   * to löscheKurvengültigkeit; equality and hash use that date alone.
   */
  public static class Delete {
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
   * Produces one Delete per validity that touches the edited range, in input order; an empty input
   * list gives an empty result.
   */
  public List<Delete> deletes(
      List<Kurvengueltigkeit> kurvengültigkeiten,
      Interval bearbeiteterZeitbereich
  ) {
    return included(kurvengültigkeiten, bearbeiteterZeitbereich).stream()
        .map(validity -> new Delete(validity.gültigVon()))
        .collect(Collectors.toList());
  }

  private static List<Kurvengueltigkeit> included(
      List<Kurvengueltigkeit> kurvengültigkeiten,
      Interval bearbeiteterZeitbereich
  ) {
    return kurvengültigkeiten.stream()
        .filter(validity -> isIncluded(validity, bearbeiteterZeitbereich))
        .collect(Collectors.toList());
  }

  /**
   * Any one of three tests suffices. Example with edited range 10:00–12:00: [11:00, 13:00) passes
   * the first, [08:00, 11:00) the second, and [08:00, open) the third. [06:00, 10:00) and [12:00,
   * 14:00) pass none, because only touching a boundary does not count.
   */
  private static boolean isIncluded(Kurvengueltigkeit validity, Interval edited) {
    return        (isEqualOrAfter(validity.gültigVon(), edited.getStart()) && validity.gültigVon().isBefore(edited.getEnd()))
        || (validity.gültigBis().isPresent() && validity.gültigBis().get().isAfter(edited.getStart()) && isEqualOrBefore(validity.gültigBis().get(), edited.getEnd()))
        || (validity.gültigVon().isBefore(edited.getStart()) && (validity.gültigBis().isEmpty() || isEqualOrAfter(validity.gültigBis().get(), edited.getEnd())))
        ;
  }

  private static boolean isEqualOrBefore(DateTime a, DateTime b) {
    return !a.isAfter(b);
  }

  private static boolean isEqualOrAfter(DateTime a, DateTime b) {
    return !a.isBefore(b);
  }


  /**
   * One validity to be created. equals and hashCode compare dates and curves but ignore bemerkung,
   * so inserts differing only in their remark count as equal.
   */
  public static class Insert {
    private final DateTime gültigVon;
    private final Optional<DateTime> gültigBis;
    private final Optional<Long> kurve;
    private final Optional<Long> zuKurve;
    private final String bemerkung;

    public Insert(
        DateTime gültigVon,
        Optional<DateTime> gültigBis,
        Optional<Long> kurve,
        Optional<Long> zuKurve,
      String bemerkung) {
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
          ", bemerkung=" + bemerkung +
          '}';
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      Insert insert = (Insert) o;
      return Objects.equals(gültigVon, insert.gültigVon)
          && Objects.equals(gültigBis, insert.gültigBis)
          && Objects.equals(kurve, insert.kurve)
          && Objects.equals(zuKurve, insert.zuKurve);
    }

    @Override
    public int hashCode() {
      return Objects.hash(gültigVon, gültigBis, kurve, zuKurve);
    }
  }



  /**
   * For each validity that starts before the range and reaches past its start, adds a head piece
   * ending at the range start. For each that starts before the range end and is open or ends after
   * it, adds a tail piece from the range end. Example: stored [08:00, open) with curve 5 and range
   * 10:00–12:00 give [08:00, 10:00) and [12:00, open), both with curve 5 and an empty remark.
   * Every validity yielding a piece also passes isIncluded.
   */
  public List<Insert> inserts(
      List<Kurvengueltigkeit> kurvengültigkeiten,
      Interval bearbeiteterZeitbereich,
      String bemerkung
  ) {

    List<Insert> result = new ArrayList<>();

    for (Kurvengueltigkeit gültigkeit : kurvengültigkeiten) {

      if (gültigkeit.gültigVon().isBefore(bearbeiteterZeitbereich.getStart()) &&
          (gültigkeit.gültigBis().isEmpty() || gültigkeit.gültigBis().get()
              .isAfter(bearbeiteterZeitbereich.getStart()))) {

        result.add(new Insert(
            gültigkeit.gültigVon(),
            Optional.ofNullable(bearbeiteterZeitbereich.getStart()),
            gültigkeit.kurve(),
            gültigkeit.zuKurve(),
            ""
        ));

      }

      if (gültigkeit.gültigVon().isBefore(bearbeiteterZeitbereich.getEnd()) &&
          (gültigkeit.gültigBis().isEmpty() || gültigkeit.gültigBis().get()
              .isAfter(bearbeiteterZeitbereich.getEnd()))) {

        result.add(new Insert(
            bearbeiteterZeitbereich.getEnd(),
            gültigkeit.gültigBis(),
            gültigkeit.kurve(),
            gültigkeit.zuKurve(),
            ""
        ));

      }

    }

    // Added once per call, even when no stored validity touches the range: the edited range
    // becomes a validity without kurve or zuKurve, carrying the caller's remark.
    result.add(new Insert(
        bearbeiteterZeitbereich.getStart(),
        Optional.ofNullable(bearbeiteterZeitbereich.getEnd()),
        Optional.empty(),
        Optional.empty(),
        bemerkung
    ));

    // List.sort is stable, so inserts sharing a von date keep the order they were added in.
    result.sort(Comparator.comparing(it -> it.gültigVon));

    return result;
  }

  /**
   * Returns at once unless the package asks for the adjustment. Only edits of time series "q"
   * contribute ranges, and apply runs inside Benchmark.benchmark under this step's label. With no
   * q edit, nothing is written.
   */
  public void passeKurvengültigkeitenAnFür(BearbeitungsPaket bearbeitungsPaket) throws Exception {

    if (!bearbeitungsPaket.istKurvengültigkeitenAnpassungGewünscht()) {
      return;
    }

    List<Interval> anzupassendeKurvengültigkeitsZeitbereiche = bearbeitungsPaket.bearbeitungen().stream()
        .filter(bearbeitung -> "q".equals(bearbeitung.zeitreihe()))
        .map(ZeitreihenBearbeitung::zeitbereich)
        .collect(Collectors.toList());

    Benchmark.benchmark(
        "Anpassung der Kurvengültigkeiten",
        () -> apply(
            bearbeitungsPaket.messstelle(),
            bearbeitungsPaket.bearbeiter(),
            bearbeitungsPaket.speicherungsZeitpunkt(),
            bearbeitungsPaket.bemerkung(),
            anzupassendeKurvengültigkeitsZeitbereiche
        )
    );
  }

  /**
   * Validities are read again for each merged range, so a later range works on the rows left by an
   * earlier one. Deletes run before inserts because a head piece keeps the von date of the row it
   * replaces, the date the delete addresses. Any exception ends the method.
   */
  private void apply(Messstelle messstelle,
                     Benutzer bearbeiter,
                     DateTime erstellungsDatum,
                     String bemerkung,
                     List<Interval> intervals) throws Exception {
    List<Interval> mergedIntervals = merge(intervals);

    Logger.log().info(mergedIntervals);

    SqlKurvengueltigkeitenRepository kurvengültigkeitenRepository = new SqlKurvengueltigkeitenRepository(connection);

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
        kurvengültigkeitenRepository.erstelleKurvengültigkeit(
            neueGültigkeit,
            erstellungsDatum,
            bearbeiter
        );
      }
    }
  }

  /**
   * Sortiert die Intervalle (in der übergebenen Liste) nach Beginn und fasst solche zusammen,
   * die sich überlappen oder höchstens 16 Minuten auseinanderliegen.
   */
  public static List<Interval> merge(List<Interval> intervals) {
    List<Interval> result = new ArrayList<>();

    intervals.sort(Comparator.comparing(AbstractInterval::getStart));

    for (Interval interval : intervals) {
      if (result.isEmpty()) {
        result.add(interval);
        continue;
      }

      Interval prev = result.get(result.size() - 1);

      // Example: [10:00, 11:00) followed by [11:10, 12:00) becomes [10:00, 12:00) because 11:16 ≥
      // 11:10, while a range starting at 11:20 stays separate.
      if (prev.getEndMillis() + Minutes.minutes(16).toStandardDuration().getMillis() >= interval.getStartMillis()) {
        // A range ending no later than the last kept one lies inside it and is dropped; only a
        // later end extends it.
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
