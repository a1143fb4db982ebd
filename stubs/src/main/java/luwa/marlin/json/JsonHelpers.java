// Stand-in for the maker's shared library (luwa.marlin.json).
package luwa.marlin.json;

import java.util.Map;

public final class JsonHelpers {

    private JsonHelpers() {}

    /**
     * The string under the key without leading and trailing white space; null if there is none.
     */
    public static String getTrimmedString(Map json, String key) {
        Object value = json.get(key);
        return value == null ? null : ((String) value).trim();
    }
}
