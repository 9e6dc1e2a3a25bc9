/*
 * Renders an EAN-13 image into a stream and reads it back with a zxing decoder, then checks that a
 * wrong check digit and an unsupported type are refused with the barcode library's exceptions.
 */
package se.brarafen.utils;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.bokai.barcodes.BarcodeNotSupportedException;
import com.bokai.barcodes.InvalidDataException;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.EAN13Reader;

public class EANBarCodeTest {

    @Test
    public void validNumberGivesADecodableImage() throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        EANBarCode barCode = new EANBarCode();
        barCode.setBarwidth(2);
        barCode.streamBarCode(os, "7350053850019");
        // Decoding the written image proves the bars are readable, not only that some picture was
        // produced.
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
            new BufferedImageLuminanceSource(ImageIO.read(new ByteArrayInputStream(os.toByteArray())))));
        assertEquals("7350053850019", new EAN13Reader().decode(bitmap).getText());
    }

    @Test(expected = InvalidDataException.class)
    public void badNumberIsRefused() throws Exception {
        // The weighted sum of the first twelve digits is 71, so the check digit must be 9; ending
        // in 0 makes the number invalid.
        new EANBarCode().streamBarCode(new ByteArrayOutputStream(), "7350053850010");
    }

    @Test(expected = BarcodeNotSupportedException.class)
    public void unsupportedTypeIsRefused() throws Exception {
        EANBarCode barCode = new EANBarCode();
        barCode.setType(1);
        barCode.streamBarCode(new ByteArrayOutputStream(), "7350053850019");
    }
}
