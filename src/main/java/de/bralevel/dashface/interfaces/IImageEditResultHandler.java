/*
 * Receives the file path of an edited image.
 */
package de.bralevel.dashface.interfaces;

public interface IImageEditResultHandler
{
    void handleImageResult(String imagePath);
}
