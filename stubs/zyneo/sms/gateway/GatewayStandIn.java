/* Stands in for the SMS gateway server: it delivers nothing, but takes each message and answers
 * the next id. Start: java -cp target/classes zyneo.sms.gateway.GatewayStandIn PORT */
package zyneo.sms.gateway;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class GatewayStandIn extends Thread {
    /** Ids go on across the stand-ins of one process. */
    protected static int m_last_id = 0;
    protected ServerSocket m_server;

    /** Listens on the port of this machine; start() serves the connections one at a time. */
    public GatewayStandIn(int port) throws IOException {
        m_server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public void run() {
        while (!m_server.isClosed()) {
            try (Socket socket = m_server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                String line;
                while ((line = in.readLine()) != null) {
                    Element sms = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                            .parse(new InputSource(new StringReader(line))).getDocumentElement();
                    String id = String.valueOf(++m_last_id);
                    System.out.println(id + " to " + sms.getAttribute("to") + ": " + sms.getTextContent());
                    out.println(id);
                }
            } catch (Exception e) {
                if (!m_server.isClosed()) {
                    System.err.println("Gateway stand-in: " + e);
                }
            }
        }
    }

    /** Stops listening; returns once the port refuses connections. */
    public void close() throws Exception {
        m_server.close();
        join();
    }

    public static void main(String[] args) throws IOException {
        new GatewayStandIn(Integer.parseInt(args[0])).start();
    }
}
