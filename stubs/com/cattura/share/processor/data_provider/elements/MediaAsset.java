// Working replacement for the maker's media file asset element.
package com.cattura.share.processor.data_provider.elements;

/**
 * An audio or video file asset.
 */
public class MediaAsset extends Asset {
}
