package sms;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import zyneo.sms.Sms;

/** Mailbox of one user: keeps the messages sent and received by this account.
 */
public class SmsAccount {
    protected SmsOffice m_office;
    protected String m_user;
    protected List m_sent_messages;
    protected List m_received_messages;

    /**
     * The user name is stored as given; SmsOffice passes it already lowercased.
     */
    protected SmsAccount(SmsOffice office, String user) {
        m_office = office;
        m_user = user;
        m_sent_messages = Collections.synchronizedList(new LinkedList());
        m_received_messages = Collections.synchronizedList(new LinkedList());
    }

    public void send(
            String recipient,
            String text,
            boolean notifyDelivery,
            Date expire) throws Exception {

        SmsBean sms = new SmsBean(recipient, text, notifyDelivery, expire);
        m_office.send(this, sms);
        // The message is recorded only after the office call returns, so a failed send is not
        // listed.
        m_sent_messages.add(sms);
    }

    /**
     * Returns the live synchronized list, so callers see later additions; iterating it requires
     * locking on the list.
     */
    public List getSent() {
        return m_sent_messages;
    }

    public List getReceived() {
        return m_received_messages;
    }

    protected void incoming(Sms sms) {
        m_received_messages.add(sms);
    }

    public String getUser() {
        return m_user;
    }
}
