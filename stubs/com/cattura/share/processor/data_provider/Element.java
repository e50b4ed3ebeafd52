// Working replacement for the maker's data element, serialized with Gson.
package com.cattura.share.processor.data_provider;

import cattura.utils.parsing.StringMimeType;

import com.cattura.share.processor.data_provider.elements.Timestamp;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.Setter;

/**
 * An identified, named piece of data.
 */
public class Element {

    /**
     * Reads and writes the JSON of every element: field names without their leading underscore,
     * times as milliseconds.
     */
    public static final Gson GSON = new GsonBuilder()
            .setFieldNamingStrategy(field -> field.getName().replaceFirst("^_", ""))
            .registerTypeAdapter(Timestamp.class, new TypeAdapter<Timestamp>() {
                @Override
                public void write(JsonWriter out, Timestamp timestamp) throws IOException {
                    out.value(timestamp.getTimestamp().toMillis());
                }

                @Override
                public Timestamp read(JsonReader in) throws IOException {
                    return new Timestamp(in.nextLong(), TimeUnit.MILLISECONDS);
                }
            }.nullSafe())
            .create();

    private String _id;

    @Getter
    @Setter
    private String _name;

    /**
     * @return The element's id.
     */
    public String getID() {
        return _id;
    }

    /**
     * @param id The element's id.
     */
    public void setID(String id) {
        _id = id;
    }

    /**
     * @param mimeType The type asked for; this replacement always writes JSON.
     * @return The element's JSON.
     */
    public StringMimeType to(String mimeType) {
        return StringMimeType.ofJSON(GSON.toJson(this));
    }

}
