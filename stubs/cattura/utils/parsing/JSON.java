// Working replacement for the maker's JSON parser, handing on to Gson.
package cattura.utils.parsing;

import cattura.utils.data_structures.Result;

import com.google.gson.Gson;

/**
 * Parses and writes JSON.
 */
public interface JSON {

    /**
     * @param json JSON text.
     * @return The parsed Map, List or value.
     */
    Result<Object> parse(String json);

    /**
     * @param value A Map, List or value.
     * @return Its JSON text.
     */
    Result<String> stringify(Object value);

    /**
     * The Gson based implementation.
     */
    class Default implements JSON {

        private final Gson _gson = new Gson();

        @Override
        public Result<Object> parse(String json) {
            return Result.of(() -> _gson.fromJson(json, Object.class));
        }

        @Override
        public Result<String> stringify(Object value) {
            return Result.of(() -> _gson.toJson(value));
        }

    }

}
