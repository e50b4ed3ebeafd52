// Working replacement for the maker's settings store.
package cattura.utils.settings;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Named setting values.
 */
public interface Settings {

    /**
     * @param key The setting's name.
     * @return Its value as a boolean, empty when unset.
     */
    Optional<Boolean> getBoolean(String key);

    /**
     * @param key The setting's name.
     * @return Its value, empty when unset.
     */
    Optional<String> getString(String key);

    /**
     * Settings held in memory.
     */
    class Default implements Settings {

        private final Map<String, String> _values = new ConcurrentHashMap<>();

        /**
         * Sets a value.
         *
         * @param key   The setting's name.
         * @param value Its value.
         * @return These settings.
         */
        public Default set(String key, String value) {
            _values.put(key, value);
            return this;
        }

        @Override
        public Optional<Boolean> getBoolean(String key) {
            return getString(key).map(Boolean::parseBoolean);
        }

        @Override
        public Optional<String> getString(String key) {
            return Optional.ofNullable(_values.get(key));
        }

    }

}
