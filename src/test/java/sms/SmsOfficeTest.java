package sms;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

import zyneo.sms.Sms;
import zyneo.sms.gateway.GatewayStandIn;

/** Start, accounts, sending, incoming messages and reports, through the servlet and init parameters
 *  of web.xml and the gateway stand-in on that port. Only the first initialization counts, so the
 *  tests share one office.
 */
public class SmsOfficeTest {
    protected static Document m_web_xml;
    protected static Map m_params = new HashMap();
    protected static GatewayStandIn m_gateway;
    protected static SmsOffice m_office;

    @BeforeClass
    public static void start() throws Exception {
        m_web_xml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse("src/main/webapp/WEB-INF/web.xml");
        // Pairs the i-th param-name with the i-th param-value, so web.xml must list both tags in
        // the same order and count.
        for (int i = 0; i < m_web_xml.getElementsByTagName("param-name").getLength(); i++) {
            m_params.put(text("param-name", i), text("param-value", i));
        }
        // The port comes from the parsed parameters, and the office is fetched only after init has
        // run.
        startGateway();
        init(m_params);
        m_office = SmsOffice.getInstance();
    }

    /**
     * Looks at every element with that tag in web.xml; item returns null past the end, which makes
     * getTextContent throw a NullPointerException.
     */
    protected static String text(String tag, int i) {
        return m_web_xml.getElementsByTagName(tag).item(i).getTextContent();
    }

    protected static void startGateway() throws Exception {
        // The port value must be a decimal string, or parseInt throws NumberFormatException; the
        // send-failure test also calls this to replace a closed gateway.
        m_gateway = new GatewayStandIn(Integer.parseInt((String) m_params.get("port")));
        m_gateway.start();
    }

    /** Creates the servlet and calls its init as the container does. */
    protected static void init(final Map params) throws Exception {
        Servlet servlet = (Servlet) Class.forName(text("servlet-class", 0)).newInstance();
        // Each ServletConfig call is answered by looking up its first argument in params, so
        // getInitParameter(name) yields params.get(name).
        servlet.init((ServletConfig) Proxy.newProxyInstance(servlet.getClass().getClassLoader(),
                new Class[] {ServletConfig.class}, (proxy, method, args) -> params.get(args[0])));
    }

    @Test
    public void startAnswersAndRejectsNonNumericPort() throws Exception {
        assertNotNull(m_office);
        assertNotNull("init at start", m_web_xml.getElementsByTagName("load-on-startup").item(0));
        // A copy keeps the shared parameters intact for later tests.
        Map params = new HashMap(m_params);
        params.put("port", "x");
        try {
            init(params);
            fail();
        } catch (NumberFormatException e) {
        }
    }

    @Test
    public void accountsIgnoreCase() {
        SmsAccount account = m_office.getAccount("Bob");
        assertSame(account, m_office.getAccount("bob"));
        assertEquals("bob", account.getUser());
        assertSame(account, m_office.getAccounts().get("bob"));
    }

    @Test
    public void sendListsMessagesWithGatewayIds() throws Exception {
        SmsAccount alice = m_office.getAccount("alice");
        alice.send("+4917", "first", true, null);
        alice.send("+4917", "<&>\n", false, new Date());
        List sent = alice.getSent();
        // Takes the last two entries because other tests may already have sent through the same
        // alice account.
        SmsBean first = (SmsBean) sent.get(sent.size() - 2);
        SmsBean second = (SmsBean) sent.get(sent.size() - 1);
        assertEquals("first", first.getText());
        assertFalse(first.getId().equals(second.getId()));
        assertEquals("Sent to Gateway", first.getStatus());
        assertEquals("Sent to Gateway", second.getStatus());
    }

    @Test
    public void failedSendThrowsAndIsNotListed() throws Exception {
        SmsAccount alice = m_office.getAccount("alice");
        int before = alice.getSent().size();
        m_gateway.close();
        try {
            alice.send("+4917", "lost", true, null);
            fail();
        } catch (Exception e) {
            assertEquals(before, alice.getSent().size());
        } finally {
            startGateway();
        }
    }

    @Test
    public void incomingGoesToNamedAccountOrToAll() {
        // Routing is by case-insensitive account-name prefix with the prefix stripped: "BOBhello"
        // reaches bob as "hello", and once bo exists "bobby" reaches bo as "bby".
        m_office.incomingSms("+4917", "BOBhello", new Date());
        assertLastReceived("bob", "bob", "hello");
        m_office.getAccount("bo");
        m_office.incomingSms("+4917", "bobby", new Date());
        assertLastReceived("bo", "bo", "bby");
        // Text matching no account, including the empty string, is copied to every account with to
        // set to "all".
        m_office.incomingSms("+4917", "nobody", new Date());
        assertLastReceived("bob", "all", "nobody");
        assertLastReceived("bo", "all", "nobody");
        m_office.incomingSms("+4917", "", new Date());
        assertLastReceived("bob", "all", "");
        // Delivers messages while another thread creates 1000 accounts, so any exception from
        // concurrent delivery and account creation fails the test.
        Thread creator = new Thread(() -> {
            for (int n = 0; n < 1000; n++) {
                m_office.getAccount("new" + n);
            }
        });
        creator.start();
        while (creator.isAlive()) {
            m_office.incomingSms("+4917", "anyone", new Date());
        }
    }

    /**
     * Checks the newest message in the user's received list.
     */
    protected void assertLastReceived(String user, String to, String text) {
        List received = m_office.getAccount(user).getReceived();
        Sms sms = (Sms) received.get(received.size() - 1);
        assertEquals(to, sms.getTo());
        assertEquals(text, sms.getText());
    }

    @Test
    public void reportSetsStatusOfSentMessage() throws Exception {
        SmsAccount alice = m_office.getAccount("alice");
        alice.send("+4917", "report", true, null);
        SmsBean sms = (SmsBean) alice.getSent().get(alice.getSent().size() - 1);
        // Report code 1 sets "Delivered to recipient"; a report for an unknown id leaves that
        // status unchanged.
        m_office.incomingReport(sms.getId(), 1, new Date());
        assertEquals("Delivered to recipient", sms.getStatus());
        m_office.incomingReport("unknown", 4, new Date());
        assertEquals("Delivered to recipient", sms.getStatus());
    }
}
