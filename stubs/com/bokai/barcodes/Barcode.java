package com.bokai.barcodes;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import com.bokai.drawing.SimpleFont;
import com.google.zxing.oned.EAN13Writer;

/**
 * Small working stand-in for the barcode library, handing on to ZXing. It knows type 6, EAN-13,
 * and image format 3, PNG.
 */
public class Barcode {
    public static final int EAN13 = 6;
    public static final int PNG = 3;
    private static final int QUIET_ZONE = 10;

    private final EAN13Writer writer = new EAN13Writer();
    private SimpleFont simpleFont = new SimpleFont("SansSerif", 0, 12);
    private String data;
    private boolean[] modules;

    public Barcode(int type) throws BarcodeNotSupportedException, ClassNotFoundException,
            InstantiationException, IllegalAccessException {
        if (type != EAN13) {
            throw new BarcodeNotSupportedException("Barcode type " + type + " is not supported.");
        }
    }

    /** Has no effect here: invalid data always raises InvalidDataException. */
    public void setInvalidDataAction(int invalidDataAction) {
    }

    public void setSimpleFont(SimpleFont simpleFont) {
        this.simpleFont = simpleFont;
    }

    /** 12 digits, or 13 with a correct check digit. */
    public void setData(String data) throws InvalidDataException {
        try {
            modules = writer.encode(data);
        } catch (IllegalArgumentException iaExc) {
            throw new InvalidDataException("Invalid EAN-13 data '" + data + "'.", iaExc);
        }
        this.data = data;
    }

    public void makeSimpleImage(int imageFormat, int barWidth, int height, boolean showText, OutputStream os)
            throws IOException {
        if (imageFormat != PNG) {
            throw new IllegalArgumentException("Image format " + imageFormat + " is not supported.");
        }
        int textHeight = showText ? simpleFont.getFont().getSize() + 4 : 0;
        int width = (modules.length + 2 * QUIET_ZONE) * barWidth;
        BufferedImage image = new BufferedImage(width, height + textHeight, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.setColor(Color.BLACK);
        for (int i = 0; i < modules.length; i++) {
            if (modules[i]) {
                graphics.fillRect((QUIET_ZONE + i) * barWidth, 0, barWidth, height);
            }
        }
        if (showText) {
            graphics.setFont(simpleFont.getFont());
            FontMetrics metrics = graphics.getFontMetrics();
            graphics.drawString(data, (width - metrics.stringWidth(data)) / 2, height + metrics.getAscent());
        }
        graphics.dispose();
        ImageIO.write(image, "png", os);
    }
}
