/*
 * Exercises Utils: the reflective dump of object graphs, field-by-field equality, reading whole
 * files and streams, BMP to JPEG conversion of data handlers, and Date to XML calendar conversion.
 * Small nested classes build graphs with inherited fields, an @Id field, lists, maps, arrays and
 * cycles.
 */
package se.brarafen.utils;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;
import javax.imageio.ImageIO;
import javax.persistence.Id;
import javax.xml.datatype.XMLGregorianCalendar;

import org.junit.Test;

public class UtilsTest {

    static class Base {
        String name;
    }

    static class Item extends Base {
        @Id
        long id;
        String text;
        List<Object> items = new ArrayList<Object>();
        Date when;

        Item(long id, String name, String text) {
            this.id = id;
            this.name = name;
            this.text = text;
        }
    }

    static class Holder {
        Map<String, Object> map = new HashMap<String, Object>();
        Object[] array;
    }

    static class Link {
        Object left;
        Object right;
    }

    @Test
    public void toStringDumpsFieldsContainersCyclesAndCutsLongTexts() throws Exception {
        Item item = new Item(1, "first", "x");
        item.items.add("a");
        // The item lists itself, so the dump must stop at the second visit with the circular
        // reference note instead of recursing forever.
        item.items.add(item);
        Holder holder = new Holder();
        holder.map.put("k", item);
        holder.array = new Object[] { "one", "two", "three" };

        String dump = Utils.toString(holder);
        assertTrue(dump, dump.contains("1 elements in this map"));
        assertTrue(dump, dump.contains("3 elements in this array"));
        assertTrue(dump, dump.contains("2 elements in this list"));
        assertTrue(dump, dump.contains("name = first"));
        assertTrue(dump, dump.contains("three"));
        assertTrue(dump, dump.contains("This object is already traversed (circular reference)."));

        char[] longText = new char[30];
        Arrays.fill(longText, 'y');
        item.text = new String(longText);
        // With a limit of 10, the 30-character text keeps ten characters and gains "...".
        assertTrue(Utils.toString(item, 10).contains("text = yyyyyyyyyy..."));

        String noArrays = Utils.toStringNoArrays(holder);
        assertTrue(noArrays, noArrays.contains("1 elements in this map"));
        // Without arrays the map's size still shows, but the fields of the item inside it are not
        // printed.
        assertFalse(noArrays, noArrays.contains("name = first"));

        String oneLine = Utils.toStringWithOutNewLine(new Item(2, "second", "z"), Utils.DEFAULT_PACKAGE, "", false, 500);
        assertFalse(oneLine, oneLine.contains("\n"));
        // Fields are joined by a comma and three spaces on a single line.
        assertTrue(oneLine, oneLine.contains(",   name = second"));

        // a null limit disables the cut, for a message context's headers too
        TestSoapContext context = TestSoapContext.request("ClientName", "client");
        String uncut = Utils.toString(context, Utils.DEFAULT_PACKAGE, "", false, true, true, null);
        assertTrue(uncut, uncut.contains("SOAP Header: name = 'h:ClientName', value = 'client'."));
    }

    @Test
    public void equalsComparesFieldsWithinThePrefixAndContainersInAnyOrder() {
        Date time = new Date(1000);
        Item a = new Item(1, "n", "t");
        Item b = new Item(2, "n", "t");
        a.when = time;
        // A separate Date with the same millis counts as equal, so the only difference between the
        // items is the id.
        b.when = new Date(1000);
        assertFalse(Utils.equals(a, b));
        assertTrue(Utils.equalsIgnoreIdAndVersion(a, b));
        b.when = new Date(2000);
        assertFalse(Utils.equalsIgnoreIdAndVersion(a, b));

        List<Object> one = Arrays.<Object>asList(a, "s", 3);
        List<Object> other = Arrays.<Object>asList(3, a, "s");
        // The same three elements in another order are equal, while swapping "s" for "t" is not.
        assertTrue(Utils.equals(one, other));
        assertFalse(Utils.equals(one, Arrays.<Object>asList(3, a, "t")));
        // outside the prefix an object's own equals decides
        assertFalse(Utils.equals(a, new Item(1, "n", "t"), "no.such.prefix"));
    }

    @Test
    public void equalsHandlesCyclesFieldEqualElementsOtherClassesAndEnums() {
        Link a = new Link();
        a.left = a;
        Link b = new Link();
        b.left = b;
        // Each link points to itself; the two cycles must compare equal without endless recursion.
        assertTrue(Utils.equals(a, b));
        // Nulls and field-equal items match across positions even though Item has no equals of its
        // own.
        assertTrue(Utils.equals(Arrays.<Object>asList(new Item(1, "apple", "t"), new Item(2, "pear", "t"), null),
            Arrays.<Object>asList(null, new Item(2, "pear", "t"), new Item(1, "apple", "t"))));
        assertFalse(Utils.equals(new Link(), new Holder()));
        assertFalse(Utils.equals(ParameterStatus.INFO, ParameterStatus.NOT_OK));
    }

    @Test
    public void toStringPrintsSiblingsOfTheSameClass() {
        Link customer = new Link();
        customer.left = new Item(1, "billing", "t");
        customer.right = new Item(2, "shipping", "t");
        String dump = Utils.toString(customer);
        // Both items are the same class but distinct objects, so neither may be taken for an
        // already traversed one.
        assertTrue(dump, dump.contains("name = billing") && dump.contains("name = shipping"));
    }

    @Test
    public void demoMainsPrintTheirLines() {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Output is captured, and the finally restores System.out so later tests print normally.
        System.setOut(new PrintStream(buffer));
        try {
            Utils.main(new String[0]);
            SmsUtils.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String printed = buffer.toString();
        assertTrue(printed, printed.contains("equals(map1, map2) = 'false'."));
        assertTrue(printed, printed.contains("equals(student1, student2) = 'true'."));
        assertTrue(printed, printed.contains("smsNumber: '070123454', Match: true"));
    }

    @Test
    public void bytesAreReadBeyondOneChunk() throws Exception {
        byte[] data = new byte[2500];
        for (int i = 0; i < data.length; i++) {
            // The cast wraps every 256 values, so 2500 bytes vary enough that a lost or repeated
            // block would show.
            data[i] = (byte) i;
        }
        File file = File.createTempFile("utils", ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), data);
        assertArrayEquals(data, Utils.getBytesFromFile(file));
        assertArrayEquals(data, Utils.getBytesFromInputStream(new ByteArrayInputStream(data)));
    }

    @Test
    public void bmpDataHandlerBecomesJpeg() throws Exception {
        ByteArrayOutputStream bmp = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "bmp", bmp);
        ByteDataSource source = new ByteDataSource(bmp.toByteArray());
        // The mixed-case type still counts as BMP; the name carries over while the type becomes
        // image/jpeg.
        source.setContentType("image/X-MS-BMP");
        source.setName("picture.bmp");

        DataHandler jpeg = Utils.convertBmpDataHandlerToJpg(new DataHandler(source));
        assertEquals("image/jpeg", jpeg.getContentType());
        assertEquals("picture.bmp", jpeg.getName());
        BufferedImage image = ImageIO.read(jpeg.getInputStream());
        assertEquals(7, image.getWidth());
        assertEquals(5, image.getHeight());

        DataHandler text = new DataHandler("text", "text/plain");
        // A handler that is not BMP comes back as the same instance, unconverted.
        assertSame(text, Utils.convertBmpDataHandlerToJpg(text));
    }

    @Test
    public void datesConvertBothWays() throws Exception {
        // The milliseconds must survive the round trip, and null maps to null both ways.
        Date date = new Date(1234567890123L);
        XMLGregorianCalendar calendar = Utils.convertDateToXMLGregorianCalendar(date);
        assertEquals(date, Utils.convertXMLGregorianCalendarToDate(calendar));
        assertNull(Utils.convertDateToXMLGregorianCalendar(null));
        assertNull(Utils.convertXMLGregorianCalendarToDate(null));
    }
}
