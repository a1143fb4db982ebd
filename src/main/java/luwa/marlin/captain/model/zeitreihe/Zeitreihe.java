/*
 * Each constant maps a kind of W/Q time series to its pair of database table names and states
 * whether the series is continuous. Only Q is continuous; Q_MAX and Q_SCHEITEL are not.
 */
package luwa.marlin.captain.model.zeitreihe;

/** Mögliche Zuordnungen für die W- und Q-Zeitreihen in der Datenbank */
public enum Zeitreihe {

    Q {
        @Override
        public boolean istKontinuierlich() {return true;}
        @Override
        public String tabellennameQ() {return "q";}
        @Override
        public String tabellennameW() {return "w";}
    },
    Q_MAX {
        @Override
        public boolean istKontinuierlich() {return false;}

        @Override
        public String tabellennameQ() {return "q_max";}
        @Override
        public String tabellennameW() {return "w_max";}
    },
    Q_SCHEITEL {
        @Override
        public boolean istKontinuierlich() {return false;}
        @Override
        public String tabellennameQ() {return "q_scheitel";}
        @Override
        public String tabellennameW() {return "w_scheitel";}
    };

    /**
     * Implemented per constant, so a new constant must override all three abstract methods or it
     * will not compile.
     */
    public abstract boolean istKontinuierlich();

    /**
     * Returns a literal table name; for example, Q_MAX gives q_max here and w_max from
     * tabellennameW.
     */
    public abstract String tabellennameQ();

    public abstract String tabellennameW();

}
