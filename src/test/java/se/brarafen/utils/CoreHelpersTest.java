/*
 * Checks small static helpers, one test each: country code conversion, SMS number formatting and
 * checking, building Parameter lists, reflective lookup and change of fields, and the exceptions
 * raised for back end failures.
 */
package se.brarafen.utils;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.List;

import javax.xml.ws.WebServiceContext;

import org.junit.Test;

import se.brarafen.utils.passthru.PassThruException;
import se.brarafen.utils.passthru.PassThruUtils;

public class CoreHelpersTest {

    @Test
    public void isoCodesConvertBothWays() {
        assertEquals("SWE", ISOCodeUtils.iso_3166_1_alpha_2_to_alpha_3("SE"));
        assertEquals("CYM", ISOCodeUtils.iso_3166_1_alpha_2_to_alpha_3("KY"));
        assertEquals("NO", ISOCodeUtils.iso_3166_1_alpha_3_to_alpha_2("NOR"));
        assertEquals("AX", ISOCodeUtils.iso_3166_1_alpha_3_to_alpha_2("ALA"));
        // Lookup is by exact case: lower-case "se" has no match and gives null rather than "SWE".
        assertNull(ISOCodeUtils.iso_3166_1_alpha_2_to_alpha_3("se"));
        assertNull(ISOCodeUtils.iso_3166_1_alpha_3_to_alpha_2("XXX"));
    }

    @Test
    public void smsNumbersAreFormattedAndChecked() {
        // Formatting drops spaces and dashes and turns the leading plus into 00, so "+46 70-123 45
        // 67" becomes "0046701234567".
        assertEquals("0046701234567", SmsUtils.formatNumber("+46 70-123 45 67"));
        String[] accepted = { "+46701234567", "0046701234567", "0701234567", "+4512345678", "004512345678",
            "+4741234567", "004791234567", "+358401234567", "00358501234567" };
        for (String number : accepted) {
            assertTrue(number, SmsUtils.checkSmsFormat(number));
        }
        // The test expects rejection of a Norwegian number beginning with 8, a Finnish one
        // beginning with 60, a Swedish number outside 07, one with a letter, and the empty string.
        String[] refused = { "+4781234567", "+358601234567", "0812345678", "07012a", "" };
        for (String number : refused) {
            assertFalse(number, SmsUtils.checkSmsFormat(number));
        }
    }

    @Test
    public void parameterListsHoldValuesOrNulls() {
        // The two-value overload names its entries serviceIndex and rowNo, turns the int 3 into
        // "3", and keeps a null row number as a null value with INFO status.
        List<Parameter> two = Parameter.createForServiceIndexAndRowNo(3, null);
        assertEquals("serviceIndex", two.get(0).getName());
        assertEquals("3", two.get(0).getValue());
        assertEquals("rowNo", two.get(1).getName());
        assertNull(two.get(1).getValue());
        assertEquals(ParameterStatus.INFO, two.get(1).getStatus());

        List<Parameter> three = Parameter.createForServiceIndexAndRowNo("B1", null, 7);
        assertEquals("bookingNo", three.get(0).getName());
        assertEquals("B1", three.get(0).getValue());
        assertNull(three.get(1).getValue());
        assertEquals("7", three.get(2).getValue());
    }

    /**
     * The context sits in the superclass and counter is static there, so lookups on a SubEndpoint
     * must search superclasses too.
     */
    static class Endpoint {
        WebServiceContext context;
        static long counter;
        static String notALong = "x";
    }

    static class SubEndpoint extends Endpoint {
        int other;
    }

    @Test
    public void reflectionFindsContextAndChangesStaticCounters() {
        SubEndpoint endpoint = new SubEndpoint();
        endpoint.context = (WebServiceContext) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { WebServiceContext.class }, (proxy, method, args) -> null);
        assertSame(endpoint.context, ReflectionUtils.findWebServiceContext(endpoint));

        Endpoint.counter = 5;
        // The counter goes from 5 to 6, decrement takes it back to 5, and an unknown name or a
        // String field gives null instead of a Field.
        Field field = ReflectionUtils.incrementStaticField("counter", endpoint);
        assertNotNull(field);
        assertEquals(6, Endpoint.counter);
        assertNotNull(ReflectionUtils.decrementStaticField(field));
        assertEquals(5, Endpoint.counter);
        assertNull(ReflectionUtils.incrementStaticField("missing", endpoint));
        assertNull(ReflectionUtils.incrementStaticField("notALong", endpoint));
    }

    @Test
    public void passThruErrorsThrowWithTheirTexts() {
        try {
            // The wrapped exception's class and message are expected in the text as
            // "IllegalStateException (down)".
            PassThruUtils.handleThrowablesWhenCallingBackendSystem(new IllegalStateException("down"), "call", false, null,
                "http://backend");
            fail();
        } catch (PassThruException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Error: BackendSystem: Communicating with back end system"));
            assertTrue(e.getMessage(), e.getMessage().contains("IllegalStateException (down)"));
        }
        try {
            PassThruUtils.informBackendSystemNotAvailable("closed");
            fail();
        } catch (PassThruException e) {
            assertEquals("Error: BackendSystemNotAvailable: closed", e.getMessage());
        }
    }
}
