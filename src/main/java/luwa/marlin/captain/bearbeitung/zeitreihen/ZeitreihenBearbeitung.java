/*
 * Common view of one edit, as built by the parser and bundled in a BearbeitungsPaket, with its
 * metadata and JSON renderings of its extra parameters and affected values.
 */
package luwa.marlin.captain.bearbeitung.zeitreihen;

import com.fasterxml.jackson.core.JsonProcessingException;

import luwa.marlin.captain.model.benutzer.Benutzer;
import luwa.marlin.captain.model.messtelle.Messstelle;

import org.joda.time.DateTime;
import org.joda.time.Interval;

public interface ZeitreihenBearbeitung {
    Messstelle messstelle();
    Benutzer bearbeiter();
    DateTime änderungsZeitpunkt();
    String zeitreihe();
    Interval zeitbereich();
    BearbeitungsTyp typ();
    String aktion();
    String zusatzparameterAlsJSONObjekt() throws JsonProcessingException;
    String betroffeneWerteAlsJSONArray() throws JsonProcessingException;
}
