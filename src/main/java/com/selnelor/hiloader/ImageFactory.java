package com.selnelor.hiloader;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Loads the plug-in's images from its own class path and keeps them.
 */
public class ImageFactory {

    private static final Map<String, Image> images = new HashMap<String, Image>();

    private ImageFactory() {
    }

    /**
     * @param path
     *            path of the image from the class path root, e.g. "icons/check.bmp" or "/icons/add.jpg"
     * @return the image, loaded once per path
     */
    public static Image getImage(String path) {
        String name = path.startsWith("/") ? path.substring(1) : path;
        Image image = images.get(name);
        if (image == null) {
            try (InputStream in = ImageFactory.class.getClassLoader().getResourceAsStream(name)) {
                image = new Image(Display.getDefault(), in);
            } catch (IOException e) {
                return null;
            }
            images.put(name, image);
        }
        return image;
    }
}
