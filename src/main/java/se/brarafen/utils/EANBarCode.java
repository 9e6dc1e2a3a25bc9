/*
 * Renders a text string as a barcode image and writes it to a stream the caller supplies, using
 * the com.bokai barcodes library. The instance fields hold rendering settings with defaults, and
 * setters can change them before streamBarCode is called. Each call builds a new Barcode from the
 * settings as they are at that moment, so a change takes effect on the next call. Any exception
 * raised while building or writing the image is logged at warn level and rethrown unchanged.
 */
package se.brarafen.utils;

import com.bokai.barcodes.Barcode;
import com.bokai.barcodes.BarcodeNotSupportedException;
import com.bokai.barcodes.InvalidDataException;
import com.bokai.drawing.SimpleFont;

import java.io.OutputStream;

import org.apache.log4j.Logger;

public class EANBarCode {

    private final static Logger log = Logger.getLogger(EANBarCode.class);

    // Image format passed to Barcode.makeSimpleImage(...)
    private int image = 3;

    // Barcode type passed to the Barcode constructor
    private int type = 6;

    // Rotation setting; not applied by streamBarCode(...)
    private int rotate = 0;

    /**
     * Image height, passed to makeSimpleImage together with the bar width.
     */
    private int height = 100;

    /**
     * Bar width, passed to makeSimpleImage.
     */
    private int barwidth = 1;

    /**
     * Font size used to build the SimpleFont set on the barcode.
     */
    private int fontsize = 12;

    /**
     * Font name used to build the SimpleFont set on the barcode.
     */
    private String fontName = "SansSerif";


    /**
     * Encodes txt with the current settings and writes the resulting image to os. If a step fails,
     * the method stops there and does not undo anything already written to the stream.
     */
    public void streamBarCode (OutputStream os, String txt)
        throws  IllegalAccessException,
                BarcodeNotSupportedException,
                InstantiationException,
                ClassNotFoundException,
                InvalidDataException,
                Exception
    {
        log.debug("streamBarCode(...)");
        try {
            Barcode barcode = new Barcode(type);
            barcode.setInvalidDataAction(3);
            barcode.setSimpleFont(new SimpleFont(fontName, 0, fontsize));
            barcode.setData(txt);
            barcode.makeSimpleImage(image, barwidth, height, true, os);
        } catch (IllegalAccessException iaExc) {
            log.warn(iaExc.getClass().getName(), iaExc);
            throw iaExc;
        } catch (BarcodeNotSupportedException bnsExc) {
            log.warn(bnsExc.getClass().getName(), bnsExc);
            throw bnsExc;
        } catch (InstantiationException instExc) {
            log.warn(instExc.getClass().getName(), instExc);
            throw instExc;
        } catch (ClassNotFoundException cnfExc) {
            log.warn(cnfExc.getClass().getName(), cnfExc);
            throw cnfExc;
        } catch (InvalidDataException idExc) {
            log.warn(idExc.getClass().getName(), idExc);
            throw idExc;
        } catch (Exception exc) {
            log.warn(exc.getClass().getName(), exc);
            throw exc;
        }
    } 

    public int getImage() {
        return image;
    }

    public void setImage(int image) {
        this.image = image;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getRotate() {
        return rotate;
    }

    public void setRotate(int rotate) {
        this.rotate = rotate;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getBarwidth() {
        return barwidth;
    }

    public void setBarwidth(int barwidth) {
        this.barwidth = barwidth;
    }

    public int getFontsize() {
        return fontsize;
    }

    public void setFontsize(int fontsize) {
        this.fontsize = fontsize;
    }

    public String getFontName() {
        return fontName;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }


}
