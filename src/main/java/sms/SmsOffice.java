/*
 * Single shared office, created once by initialize with the gateway host and port; getInstance
 * throws until then. Accounts live in a map keyed by lower-cased user name and are created on
 * first request. send opens a new connection for each message and stores the message under the id
 * the gateway returns. incomingReport later finds the message by that id and rewrites its status.
 * incomingSms routes incoming text to the account whose name starts the text, or to every account.
 */
package sms;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import zyneo.sms.Sms;
import zyneo.sms.gateway.adaptor.xml.tcp.client.SendConnection;

/** Singleton that sends messages through the sms gateway and dispatches
 *  incoming messages and delivery reports to the accounts.
 *
 *  important property:
 *  m_sent_messages
 */
public class SmsOffice {
    protected static SmsOffice m_instance = null;

    protected Map m_accounts = Collections.synchronizedMap(new TreeMap());
    protected String m_host;
    protected int m_port;
    protected Map m_sent_messages = Collections.synchronizedMap(new TreeMap());

    private SmsOffice(String host, int port) {
        m_host = host;
        m_port = port;
    }


    /**
     * Later calls do nothing once the instance exists, so the first host and port are kept.
     */
    protected static synchronized void initialize(String host, int port) {
        if (m_instance == null) {
            m_instance = new SmsOffice(host, port);
        }
    }

    public static synchronized SmsOffice getInstance() {
        if (m_instance == null) {
            throw new RuntimeException("SmsOffice is not initialized");
        }
        return m_instance;
    }

    /**
     * Lower-casing makes "Bob" and "bob" share one account, and incomingSms relies on these
     * lower-case keys when it matches against the lower-cased text.
     */
    public synchronized SmsAccount getAccount(String user) {
        String user_name = user.toLowerCase();
        SmsAccount account = (SmsAccount) m_accounts.get(user_name);
        if (account == null) {
            account = new SmsAccount(this, user_name);
            m_accounts.put(user_name, account);
        }
        return account;
    }

    protected SendConnection getConnection() {
        return new SendConnection(m_host, m_port);
    }


    /**
     * The connection is disconnected in finally even when connect or send throws; the exception
     * then propagates and the message is not recorded. A message is stored only after the gateway
     * returns an id, and incomingReport needs that entry to find it.
     */
    protected void send(SmsAccount account, SmsBean sms) throws Exception {
        SendConnection conn = null;
        try {
            conn = getConnection();
            conn.connect();
            String id = conn.send(sms);
            sms.setId(id);
            sms.setStatus("Sent to Gateway");
            synchronized (m_sent_messages) {
                m_sent_messages.put(id, sms);
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
/* listener of incoming messages. The account is chosen by the user name the
   text starts with (case-insensitive), which is then cut off the text.
   If no account matches, the message is broadcast to all accounts */
    public void incomingSms(String sender, String text, Date received) {
        SmsAccount account = null;
        String user_name = null;
        Iterator i;
        if (text != null && !"".equals(text)) {
            String lower_text = text.toLowerCase();
            // Walks a copy of the keys in TreeMap order, so a name that is a prefix of another
            // wins: with "al" and "alice", the text "alice hi" goes to "al" as "ice hi".
            i = new ArrayList(m_accounts.keySet()).iterator();
            while (i.hasNext()) {
                user_name = (String) i.next();
                if (lower_text.startsWith(user_name)) {
                    account = (SmsAccount) m_accounts.get(user_name);
                    // Only the name's length is cut, so a following separator stays: "bob hello"
                    // becomes " hello".
                    text = text.substring(user_name.length());
                    break;
                }
            }
        }

        // Also reached when the text is null or empty, since no matching was tried.
        if (account == null) {
            // broadcast to all accounts
            Sms sms = new Sms(sender, text, received);
            // The same Sms object is handed to every account.
            sms.setTo("all");
            i = new ArrayList(m_accounts.values()).iterator();
            while (i.hasNext()) {
                account = (SmsAccount) i.next();
                account.incoming(sms);
            }
        } else {
            Sms sms = new Sms(sender, text, received);
            sms.setTo(account.getUser());
            account.incoming(sms);
        }
    }

    public void incomingReport(String id, int type, Date date) {
        // Reports for ids not in the map are ignored.
        SmsBean sms = (SmsBean) m_sent_messages.get(id);
        if (sms != null) {
            String status = null;
            // Codes 0 to 4 map to status texts; any other code leaves status null, which then
            // overwrites the previous status.
            switch (type) {
                case 0:
                    status = "Sent to SMSC";
                    break;
                case 1:
                    status = "Delivered to recipient";
                    break;
                case 2:
                    status = "Expired";
                    break;
                case 3:
                    status = "Later delivery";
                    break;
                case 4:
                    status = "Failed";
                    break;
            }
            sms.setStatus(status);
        }
    }

    /**
     * Returns the synchronized map itself, so changes made by callers affect routing.
     */
    public Map getAccounts() {
        return m_accounts;
    }
}
