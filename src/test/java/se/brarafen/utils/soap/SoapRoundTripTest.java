/*
 * Round-trip tests of the SOAP utilities against a real JAX-WS endpoint published on a free local
 * port with MTOM on. Requests pass the server chain in order, SoapAttachmentMessageHandler and
 * then a server-side Recorder, before reaching EchoImpl. Its reply echoes the input followed by
 * the sorted list of attachments it received. Each test builds its own client port with its own
 * handlers, calls it, and checks the reply, the response attachments or what Recorder stored from
 * the last request. The remaining tests run AttachmentValidator, AttachmentVO, SOAPUtils and the
 * SAP fault classifier on hand-built inputs.
 */
package se.brarafen.utils.soap;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;
import javax.activation.DataHandler;
import javax.jws.WebService;
import javax.xml.namespace.QName;
import javax.xml.soap.Detail;
import javax.xml.soap.DetailEntry;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Endpoint;
import javax.xml.ws.Service;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;
import javax.xml.ws.soap.SOAPBinding;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import se.brarafen.utils.ByteDataSource;
import se.brarafen.utils.TestSoapContext;
import se.brarafen.utils.Utils;
import se.brarafen.utils.attachment.AttachmentHandler;
import se.brarafen.utils.attachment.AttachmentVO;
import se.brarafen.utils.attachment.SoapAttachmentMessageHandler;
import se.brarafen.utils.attachment.utils.Attachment;
import se.brarafen.utils.attachment.utils.AttachmentValidator;
import se.brarafen.utils.attachment.utils.AttachmentValidatorException;
import se.brarafen.utils.attachment.utils.AttachmentValidatorReturnCode;
import se.brarafen.utils.http.HttpUtils;
import se.brarafen.utils.http.SOAPUtils;
import se.brarafen.utils.interceptors.InterceptorsTest.Captured;
import se.brarafen.utils.sap.SAPSOAPFaultException;
import se.brarafen.utils.sap.SAPSoapFaultHandler;
import se.brarafen.utils.sap.SAPSoapFaultResponseError;

public class SoapRoundTripTest {

    @WebService(targetNamespace = "urn:test")
    public interface Echo {
        String call(String input);

        String fail(String text);
    }

    /**
     * The endpoint interface is given by its binary name, with $ for the nested type; serviceName
     * and portName must match the names the client asks for.
     */
    @WebService(endpointInterface = "se.brarafen.utils.soap.SoapRoundTripTest$Echo", targetNamespace = "urn:test",
        serviceName = "EchoService", portName = "EchoPort")
    public static class EchoImpl implements Echo {
        /**
         * Filled by the JAX-WS runtime and read on each call for the message context.
         */
        @Resource
        WebServiceContext context;

        @SuppressWarnings("unchecked")
        public String call(String input) {
            MessageContext messageContext = context.getMessageContext();
            List<String> received = new ArrayList<String>();
            // Each attachment becomes contentType=text, and sorting makes the reply independent of
            // the map's order.
            for (DataHandler handler : ((Map<String, DataHandler>) messageContext.get(MessageContext.INBOUND_MESSAGE_ATTACHMENTS)).values()) {
                received.add(handler.getContentType() + "=" + text(handler));
            }
            Collections.sort(received);
            // Only a reply request gets an attachment back, the single one the round-trip test
            // expects.
            if ("reply".equals(input)) {
                SoapAttachmentMessageHandler.addAttachments(messageContext, dataHandler("answer", "text/plain"));
            }
            // List.toString formats the result, e.g. reply[application/pdf=%PDF,
            // text/plain=hello], or x[] when nothing was attached.
            return input + received;
        }

        public String fail(String text) {
            try {
                // A SOAP 1.1 Server fault whose detail holds an exception element in urn:sap with
                // context, code and, when text is given, a text child. The SAP fault test puts the
                // message to classify there.
                SOAPFault fault = SOAPFactory.newInstance().createFault("SAP failed",
                    new QName(SOAPConstants.URI_NS_SOAP_ENVELOPE, "Server"));
                DetailEntry entry = fault.addDetail().addDetailEntry(new QName("urn:sap", "exception"));
                entry.addChildElement("context").addTextNode("XIAdapter");
                entry.addChildElement("code").addTextNode("ADAPTER.JAVA_EXCEPTION");
                if (text != null) {
                    entry.addChildElement("text").addTextNode(text);
                }
                // Thrown from the endpoint, it is returned to the client as a SOAP fault.
                throw new SOAPFaultException(fault);
            } catch (javax.xml.soap.SOAPException e) {
                // The service method declares no checked exceptions, so a failure while building
                // the fault is rethrown unchecked.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * On the server it keeps what the library's helpers read from the last request; on the client
     * it adds a ClientName SOAP header to each request.
     */
    public static class Recorder implements SOAPHandler<SOAPMessageContext> {
        /**
         * Static because the server instance runs on the endpoint's threads while tests read the
         * results after the call returns. Each inbound request overwrites them, so they describe
         * only the last one.
         */
        static String dump;
        static String clientName;
        static String userName;
        static String organizationName;
        static List<String> sapRecords;
        static int dynamicConfigurations;
        /**
         * True for the client-side instance, which only writes a header; false for the server one,
         * which only reads.
         */
        private final boolean client;

        Recorder(boolean client) {
            this.client = client;
        }

        public boolean handleMessage(SOAPMessageContext context) {
            // Outbound means the request on the client and the response on the server, so each
            // instance acts once per call.
            boolean outbound = (Boolean) context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY);
            if (client && outbound) {
                try {
                    SOAPEnvelope envelope = context.getMessage().getSOAPPart().getEnvelope();
                    // Reuses an existing header, or adds one when the envelope has none.
                    SOAPHeader header = envelope.getHeader() == null ? envelope.addHeader() : envelope.getHeader();
                    header.addChildElement("ClientName", "h", "urn:test").addTextNode("soap-client");
                } catch (javax.xml.soap.SOAPException e) {
                    // Handler methods cannot throw checked exceptions, so the failure is rethrown
                    // unchecked.
                    throw new IllegalStateException(e);
                }
            } else if (!client && !outbound) {
                dump = Utils.toString(context);
                clientName = SOAPUtils.getClientNameFromHeader(context);
                userName = SOAPUtils.getUserNameFromHeader(context);
                organizationName = SOAPUtils.getOrganizationNameFromHeader(context);
                // Reset here so a request without SAP headers leaves an empty list and a zero
                // count rather than the previous request's values.
                sapRecords = new ArrayList<String>();
                dynamicConfigurations = 0;
                try {
                    Iterator<?> headers = context.getMessage().getSOAPHeader().examineAllHeaderElements();
                    while (headers.hasNext()) {
                        SOAPElement header = (SOAPElement) headers.next();
                        // Only DynamicConfiguration headers in this namespace count, and each
                        // child record becomes name=value, e.g. User=sapuser.
                        if (!new QName("http://sap.com/xi/XI/Message/30", "DynamicConfiguration").equals(header.getElementQName())) {
                            continue;
                        }
                        dynamicConfigurations++;
                        Iterator<?> records = header.getChildElements();
                        while (records.hasNext()) {
                            SOAPElement record = (SOAPElement) records.next();
                            sapRecords.add(record.getAttribute("name") + "=" + record.getValue());
                        }
                    }
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            // Returning true lets the message continue along the chain.
            return true;
        }

        public Set<QName> getHeaders() {
            return null;
        }

        public boolean handleFault(SOAPMessageContext context) {
            return true;
        }

        public void close(MessageContext context) {
        }
    }

    private static Endpoint endpoint;
    private static String address;

    @BeforeClass
    @SuppressWarnings("rawtypes")
    public static void publish() throws Exception {
        // Port 0 lets the system pick a free port; the socket is closed right away so the endpoint
        // can bind that port.
        ServerSocket socket = new ServerSocket(0);
        address = "http://127.0.0.1:" + socket.getLocalPort() + "/echo";
        socket.close();
        endpoint = Endpoint.publish(address, new EchoImpl());
        SOAPBinding binding = (SOAPBinding) endpoint.getBinding();
        binding.setMTOMEnabled(true);
        // Chain order is the attachment handler first, then the recorder.
        binding.setHandlerChain(Arrays.<Handler>asList(new SoapAttachmentMessageHandler(), new Recorder(false)));
    }

    @AfterClass
    public static void unpublish() {
        endpoint.stop();
    }

    @SuppressWarnings("rawtypes")
    private static Echo client(Handler... handlers) throws Exception {
        // Reads the WSDL from the endpoint; the QName must match EchoImpl's serviceName and
        // targetNamespace.
        Echo port = Service.create(new URL(address + "?wsdl"), new QName("urn:test", "EchoService")).getPort(Echo.class);
        SOAPBinding binding = (SOAPBinding) ((BindingProvider) port).getBinding();
        // MTOM is turned on for the client as on the endpoint.
        binding.setMTOMEnabled(true);
        // Passing no handlers gives an empty chain.
        binding.setHandlerChain(new ArrayList<Handler>(Arrays.asList(handlers)));
        return port;
    }

    static DataHandler dataHandler(String text, String contentType) {
        // Bytes are taken in the platform default charset, the same one text decodes with, so the
        // plain ASCII used here round-trips.
        ByteDataSource source = new ByteDataSource(text.getBytes());
        source.setContentType(contentType);
        return new DataHandler(source);
    }

    static String text(DataHandler handler) {
        try {
            return new String(Utils.getBytesFromInputStream(handler.getInputStream()));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Attachment attachment(String text, String name, String contentType) {
        // Data is the Base64 of the text; null text gives null data for the missing-data case.
        return new Attachment(text == null ? null : HttpUtils.base64Encode(text.getBytes()), name, contentType);
    }

    private static void assertRefused(AttachmentValidatorReturnCode code, Attachment attachment, int maxKbytes) {
        try {
            AttachmentValidator.validateAttachment(attachment, maxKbytes, "txt, pdf");
            fail(code.toString());
        } catch (AttachmentValidatorException e) {
            assertEquals(code, e.getAttachmentValidatorReturnCode());
        }
    }

    @Test
    public void attachmentValidationGivesBytesOrItsReturnCode() throws Exception {
        // Accepted though the extension is upper case and the allowed list has a space after its
        // comma.
        assertEquals("hello", new String(AttachmentValidator.validateAttachment(attachment("hello", "a.TXT", "text/plain"), 1, "txt, pdf")));
        // 1024 NUL characters encode to 1024 bytes in UTF-8. With a 1 KB limit, 1024 bytes pass
        // here and 1025 fail two lines below, so the limit is inclusive. The upper-case list still
        // allows pdf.
        assertEquals(1024, AttachmentValidator.validateAttachment(attachment(new String(new char[1024]), "a.pdf", "application/pdf"), 1, "PDF,DOC").length);
        assertRefused(AttachmentValidatorReturnCode.ATTACHMENT_IS_NULL, null, 1);
        assertRefused(AttachmentValidatorReturnCode.NO_ATTACHMENT_DATA, attachment(null, "a.txt", "text/plain"), 1);
        // Raw text that is not Base64, passed without the helper's encoding.
        assertRefused(AttachmentValidatorReturnCode.ILLEGAL_ATTACHMENT_DATA_FORMAT, new Attachment("not base64!", "a.txt", "text/plain"), 1);
        assertRefused(AttachmentValidatorReturnCode.ATTACHMENT_DATA_TOO_LARGE, attachment(new String(new char[1025]), "a.txt", "text/plain"), 1);
        assertRefused(AttachmentValidatorReturnCode.NO_ATTACHMENT_FILENAME, attachment("x", "", "text/plain"), 1);
        // A name ending in a dot has no extension.
        assertRefused(AttachmentValidatorReturnCode.NO_FILENAME_EXTENSION, attachment("x", "readme.", "text/plain"), 1);
        assertRefused(AttachmentValidatorReturnCode.ILLEGAL_FILENAME_EXTENSION, attachment("x", "a.exe", "text/plain"), 1);

        AttachmentVO vo = new AttachmentVO("a.txt", "text/plain", "0123456789abc".getBytes());
        assertEquals("a.txt", vo.getFileName());
        assertEquals("text/plain", vo.getContentType());
        // The size is all 13 bytes, and the sample is the first ten.
        assertEquals(13, vo.dataSize());
        assertEquals("0123456789", vo.getContentDataSample());
        // A null file name, null content type, null data and empty data must each be refused.
        for (Object[] bad : new Object[][] { { null, "t", new byte[1] }, { "f", null, new byte[1] }, { "f", "t", null }, { "f", "t", new byte[0] } }) {
            try {
                new AttachmentVO((String) bad[0], (String) bad[1], (byte[]) bad[2]);
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void attachmentsTravelBothWays() throws Exception {
        Echo port = client(new AttachmentHandler());
        BindingProvider provider = (BindingProvider) port;
        List<Attachment> attachments = Arrays.asList(attachment("hello", "a.txt", "text/plain"),
            attachment("%PDF", "b.pdf", "application/pdf"));
        try {
            // With a maximum of one, two attachments are refused before any call. With two
            // allowed, both go with the next request, each within 10 KB.
            AttachmentValidator.addAttachmetsToRequest(attachments, provider, 1, 10, "txt,pdf");
            fail();
        } catch (AttachmentValidatorException e) {
            assertEquals(AttachmentValidatorReturnCode.TOO_MANY_ATTACHMENTS, e.getAttachmentValidatorReturnCode());
        }
        AttachmentValidator.addAttachmetsToRequest(attachments, provider, 2, 10, "txt,pdf");

        // The server sorted what it received, and the reply input also makes it add one attachment
        // of its own.
        assertEquals("reply[application/pdf=%PDF, text/plain=hello]", port.call("reply"));
        DataHandler[] received = AttachmentHandler.getAttachmentsFromResponse(provider);
        assertEquals(1, received.length);
        assertEquals("answer", text(received[0]));
        assertEquals("text/plain", received[0].getContentType());

        // Clearing removes both the response attachments read above and the request ones, so the
        // next call carries none and the reply ends in [].
        AttachmentHandler.clearAllAttachments(provider);
        assertNull(AttachmentHandler.getAttachmentsFromResponse(provider));
        assertEquals("plain[]", port.call("plain"));
    }

    @Test
    public void sapHeadersGoInOneDynamicConfiguration() throws Exception {
        Echo port = client(new SAPHeadersHandler());
        // User and consumer names must arrive in a single DynamicConfiguration header, as the
        // count of one checks, with two records for each.
        SAPHeadersHandler.addSapHeadersToRequest((BindingProvider) port, "sapuser", "consumer");
        assertEquals("x[]", port.call("x"));
        assertEquals(1, Recorder.dynamicConfigurations);
        // Sorted because the record order is not asserted.
        Collections.sort(Recorder.sapRecords);
        assertEquals(Arrays.asList("Consumer=consumer", "User=sapuser", "XHeaderName1=consumer", "XHeaderName3=sapuser"),
            Recorder.sapRecords);
    }

    @Test
    public void traceHandlerLogsBothDirectionsOnlyAtTrace() throws Exception {
        // MessageTraceHandler logs through its class logger, and the Captured appender from
        // InterceptorsTest collects each message.
        Logger logger = Logger.getLogger(MessageTraceHandler.class);
        Captured captured = new Captured();
        logger.addAppender(captured);
        try {
            Echo port = client(new MessageTraceHandler());
            logger.setLevel(Level.TRACE);
            port.call("traced");
            // One call at TRACE gives two messages: the outgoing request with the input, and the
            // incoming response with the echoed reply.
            assertEquals(2, captured.messages.size());
            assertTrue(captured.messages.get(0).startsWith("TRACE OUT:\n") && captured.messages.get(0).contains("traced"));
            assertTrue(captured.messages.get(1).startsWith("TRACE IN:\n") && captured.messages.get(1).contains("traced[]"));
            // At INFO nothing more is logged, so the count stays at two.
            logger.setLevel(Level.INFO);
            port.call("quiet");
            assertEquals(2, captured.messages.size());
        } finally {
            logger.removeAppender(captured);
            // null makes the logger inherit its level again.
            logger.setLevel(null);
        }
    }

    @Test
    public void soapUtilsReadHeadersAndChains() throws Exception {
        // The client Recorder adds the ClientName header that the server Recorder reads.
        Echo port = client(new Recorder(true));
        SOAPUtils.addHandlerToChain((BindingProvider) port, new MessageTraceHandler());
        SOAPUtils.addHandlerToChain((BindingProvider) port, new MessageTraceHandler());
        // The chain starts with the recorder, and two trace-handler adds leave it at two, so a
        // second handler of the same class does not grow it.
        assertEquals(2, ((BindingProvider) port).getBinding().getHandlerChain().size());

        port.call("headers");
        assertEquals("soap-client", Recorder.clientName);
        // No UserName header was sent, so it is null.
        assertNull(Recorder.userName);
        // The dump also lists HTTP headers such as User-Agent.
        assertTrue(Recorder.dump, Recorder.dump.contains("SOAP Header: name = 'h:ClientName', value = 'soap-client'."));
        assertTrue(Recorder.dump, Recorder.dump.contains("User-Agent"));

        // a SOAP header (local or qualified name, any case) comes before a MIME header
        TestSoapContext context = TestSoapContext.request("ClientName", "soap-client", "OrganizationName", "soap-org");
        context.getMessage().getMimeHeaders().addHeader("clientname", "mime-client");
        context.getMessage().getMimeHeaders().addHeader("USERNAME", "mime-user");
        // ClientName exists both as a SOAP header and as a MIME header, and the SOAP one wins.
        // UserName exists only as the upper-case MIME header USERNAME and is still found.
        assertEquals("soap-client", SOAPUtils.getClientNameFromHeader(context));
        assertEquals("mime-user", SOAPUtils.getUserNameFromHeader(context));
        assertEquals("soap-org", SOAPUtils.getOrganizationNameFromHeader(context));
        // A prefixed, lower-case name still matches the OrganizationName header.
        assertEquals("soap-org", SOAPUtils.getHeaderValue(context, "H:organizationname"));
        assertNull(SOAPUtils.getHeaderValue(context, "Missing"));

        SOAPMessage message = MessageFactory.newInstance().createMessage();
        message.getSOAPBody().addChildElement("ping", "p", "urn:test");
        String xml = SOAPUtils.getMsgAsString(message);
        // Serialized with its envelope and the body element.
        assertTrue(xml, xml.contains("Envelope") && xml.contains("<p:ping xmlns:p=\"urn:test\"/>"));
    }

    private static SAPSOAPFaultException faultFor(Echo port, String text) {
        try {
            port.fail(text);
            // AssertionError is not a SOAPFaultException, so it escapes the catch and fails the
            // test.
            throw new AssertionError("no fault");
        } catch (SOAPFaultException e) {
            // Classifies the fault by the detail text sent with it.
            return SAPSoapFaultHandler.handleSOAPFaultFromSAP(e);
        }
    }

    @Test
    public void sapFaultsAreClassified() throws Exception {
        Echo port = client();
        // Each fault text is this prefix, then one of the known validation keys, then a colon and
        // the value message.
        String prefix = "com.sap.engine.interfaces.messaging.api.exception.MessagingException: "
            + "com.sap.engine.interfaces.messaging.api.exception.MessageFormatException: ";
        String[][] known = { { "cvc-minLength-valid", "Empty field (less than the minimum field length)" },
            { "cvc-maxLength-valid", "Exceeded maximum field length" },
            { "cvc-complex-type.2.4.a", "Missing field/wrong field name" },
            { "cvc-datatype-valid.1.2.1", "Incorrect data type" },
            { "cvc-enumeration-valid", "Illegal enumeration value" } };
        for (String[] key : known) {
            SAPSOAPFaultException fault = faultFor(port, prefix + key[0] + ": Value 'x' is not facet-valid");
            // Known keys all map to INCONSITENCY_ERROR, each with its own readable message.
            assertEquals(SAPSoapFaultResponseError.INCONSITENCY_ERROR, fault.getSAPSoapFaultResponseError());
            assertEquals("Received exception from SAP indicating: " + key[1], fault.getMessage());
        }
        // A colon but no known key gives the generic inconsistency message.
        SAPSOAPFaultException other = faultFor(port, "Some: other failure");
        assertEquals(SAPSoapFaultResponseError.INCONSITENCY_ERROR, other.getSAPSoapFaultResponseError());
        assertEquals("Received exception from SAP indicating: Missing data or incorrect data format", other.getMessage());
        // Text without a colon is classed as UNKNOWN_ERROR_WHEN_COM_WITH_EXTERNAL_SYSTEM.
        assertEquals(SAPSoapFaultResponseError.UNKNOWN_ERROR_WHEN_COM_WITH_EXTERNAL_SYSTEM,
            faultFor(port, "no colon here").getSAPSoapFaultResponseError());
    }
}
