// Working replacement for the maker's video description element.
package com.cattura.share.processor.data_provider.elements;

import com.cattura.share.processor.data_provider.Element;

import lombok.Data;

/**
 * A video source's frame format.
 */
@Data
public class VideoFrame extends Element {

    private int _width;
    private int _height;

}
