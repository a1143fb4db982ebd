/*
 * Defines the regression parameters A, with unit m², and v, with unit m/s. Each has a key used for
 * lookup and a symbol and unit used for display.
 */
package luwa.marlin.captain.model.regression;

import java.util.NoSuchElementException;

public enum RegressionParameter {

    A("A") {
        @Override
        public String symbol() {
            return "A";
        }

        @Override
        public String unit() {
            return "m²";
        }
    },

    v("v") {
        @Override
        public String symbol() {
            return "v";
        }

        @Override
        public String unit() {
            return "m/s";
        }
    };

    public abstract String symbol();
    public abstract String unit();

    private final String key;

    RegressionParameter(String key) {
        this.key = key;
    }

    public String key() {
        return key;
    }

    /**
     * Searches every constant and compares keys exactly and case-sensitively, so "a" or a null key
     * matches nothing. An unknown key throws NoSuchElementException instead of returning null.
     */
    public static RegressionParameter fromKey(String key) {
        for (RegressionParameter it : RegressionParameter.values()) {
            if (it.key().equals(key)) return it;
        }
        throw new NoSuchElementException("Regressions-Parameter '" + key + "' wird nicht unterstützt");
    }

}
