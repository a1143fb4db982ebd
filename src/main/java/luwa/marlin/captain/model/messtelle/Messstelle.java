package luwa.marlin.captain.model.messtelle;

/**
 * Pegel-Messstelle, bestimmt durch ihre Nummer.
 */
public class Messstelle {

    /**
     * Messstellen ab dieser Nummer sind Schulungspegel; deren Abfluss wird immer aus W berechnet.
     */
    private static final long ersteSchulungspegelNummer = 99000;

    private final long nummer;

    public Messstelle(long nummer) {
        this.nummer = nummer;
    }

    public long nummer() {
        return nummer;
    }

    /**
     * Example: 98999 is not a Schulungspegel, while 99000 and above are.
     */
    public boolean istSchulungspegel() {
        return nummer >= ersteSchulungspegelNummer;
    }

    @Override
    public String toString() {
        // Only the number is printed, and error messages embed it through string concatenation.
        return String.valueOf(nummer);
    }
}
