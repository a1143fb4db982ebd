package luwa.marlin.captain.repository;

import luwa.marlin.captain.model.aufluf6sung.Resolutions;
import luwa.marlin.captain.model.messtelle.Messstelle;

/**
 * Resolutions are looked up per measuring station.
 */
public interface Aufluf6sungsRepository {
    Resolutions auflösungen(Messstelle messstelle);
}
