// Working replacement for the maker's file asset element.
package com.cattura.share.processor.data_provider.elements;

import cattura.utils.parsing.StringMimeType;

import com.cattura.share.processor.data_provider.Element;
import com.google.gson.InstanceCreator;

import java.io.File;

import lombok.Data;

/**
 * An element stored in a file.
 */
@Data
public class Asset extends Element {

    private String _path;

    /**
     * @return The asset's file.
     */
    public File getFile() {
        return new File(_path);
    }

    /**
     * Takes every field present in the JSON.
     *
     * @param json An asset's JSON.
     */
    public void populate(StringMimeType json) {
        GSON.newBuilder().registerTypeAdapter(getClass(), (InstanceCreator<Asset>) type -> this).create().fromJson(json.getContent(), getClass());
    }

}
