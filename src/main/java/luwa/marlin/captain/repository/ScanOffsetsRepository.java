/*
 * Declares storing one ScanOffsets record, meaning its sheet id together with the four corner
 * offsets.
 */
package luwa.marlin.captain.repository;

import luwa.marlin.captain.model.zeitreihe.ScanOffsets;

public interface ScanOffsetsRepository {
    void speichereOffsets(ScanOffsets tabellennameMitUrsprünglichenValues);
}
