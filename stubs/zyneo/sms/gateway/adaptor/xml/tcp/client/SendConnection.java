/* Stand-in for the gateway library's send connection (zyneo.sms is served by no registry). */
package zyneo.sms.gateway.adaptor.xml.tcp.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

import zyneo.sms.Sms;

/** TCP connection to the sms gateway: a message goes as one XML element on a line, and the
 *  gateway answers a line with its id.
 */
public class SendConnection {
    protected String m_host;
    protected int m_port;
    protected Socket m_socket;

    public SendConnection(String host, int port) {
        m_host = host;
        m_port = port;
    }

    public void connect() throws IOException {
        m_socket = new Socket(m_host, m_port);
    }

    public String send(Sms sms) throws IOException {
        String expire = sms.getExpire() == null ? "" : " expire=\"" + sms.getExpire().getTime() + "\"";
        OutputStream out = m_socket.getOutputStream();
        out.write(("<sms to=\"" + escape(sms.getTo()) + "\" notify=\"" + sms.isNotify() + "\"" + expire
                + ">" + escape(sms.getText()) + "</sms>\n").getBytes("UTF-8"));
        out.flush();
        String id = new BufferedReader(new InputStreamReader(m_socket.getInputStream())).readLine();
        if (id == null) {
            throw new IOException("The gateway gave no id");
        }
        return id;
    }

    /** Does nothing when connect() failed. */
    public void disconnect() throws IOException {
        if (m_socket != null) {
            m_socket.close();
        }
    }

    /** Escapes what XML and the line framing reserve. */
    protected static String escape(String value) {
        StringBuffer escaped = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ("&<>\"\n\r".indexOf(c) >= 0) {
                escaped.append("&#").append((int) c).append(';');
            } else {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
