/*
 * STAND-IN for the online activation service that com.pelvavel.lac.JLicenseActivator calls over SOAP.
 * That service is a licence server: this stand-in always refuses. It answers every ActivateLicense
 * with a non-zero result_code and the reason, and nothing lets it grant a license.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ActivationServiceStub {

    static final int REFUSED = 3;

    private final HttpServer server;

    public ActivationServiceStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new ActivationServiceStub(args.length > 0 ? Integer.parseInt(args[0]) : 6300);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String namespace;
        String activationKey;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document request = factory.newDocumentBuilder().parse(exchange.getRequestBody());
            Element operation = (Element) request.getElementsByTagNameNS("*", "ActivateLicense").item(0);
            namespace = operation.getNamespaceURI();
            activationKey = operation.getElementsByTagName("activationKey").item(0).getTextContent();
        } catch (Exception ex) {
            exchange.sendResponseHeaders(400, -1);
            return;
        }
        String reason = "activation key " + activationKey.replace("&", "&amp;").replace("<", "&lt;")
                + " is refused: this activation service grants no licenses";
        byte[] reply = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
                + "<soapenv:Body><ns1:ActivateLicenseResponse xmlns:ns1=\"" + namespace + "\""
                + " soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + "<ActivateLicenseReturn xsi:type=\"ns1:Soap_Response_License\">"
                + "<result_code xsi:type=\"xsd:int\">" + REFUSED + "</result_code>"
                + "<result_string xsi:type=\"xsd:string\">" + reason + "</result_string>"
                + "</ActivateLicenseReturn></ns1:ActivateLicenseResponse></soapenv:Body></soapenv:Envelope>")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }
}
