/* Stand-in for the gateway library's message class (zyneo.sms is served by no registry). */
package zyneo.sms;

import java.util.Date;

/** A message to send (to, text) or received (from, text, date). */
public class Sms {
    protected String m_from;
    protected String m_to;
    protected String m_text;
    protected Date m_date;
    protected boolean m_notify;
    protected Date m_expire;

    public Sms(String to, String text) {
        m_to = to;
        m_text = text;
    }

    public Sms(String from, String text, Date date) {
        m_from = from;
        m_text = text;
        m_date = date;
    }

    public String getFrom() {
        return m_from;
    }

    public String getTo() {
        return m_to;
    }

    public void setTo(String to) {
        m_to = to;
    }

    public String getText() {
        return m_text;
    }

    public Date getDate() {
        return m_date;
    }

    public boolean isNotify() {
        return m_notify;
    }

    public void setNotify(boolean notify) {
        m_notify = notify;
    }

    public Date getExpire() {
        return m_expire;
    }

    public void setExpire(Date expire) {
        m_expire = expire;
    }
}
