package com.bokai.drawing;

import java.awt.Font;

/**
 * Stand-in for the barcode library's font: a name, an AWT style and a point size.
 */
public class SimpleFont {
    private final Font font;

    public SimpleFont(String name, int style, int size) {
        font = new Font(name, style, size);
    }

    public Font getFont() {
        return font;
    }
}
