/*
 * Extends Sms with the message id returned by the gateway and a delivery status text, both set
 * only from package code (SmsOffice) after sending and on delivery reports.
 */
package sms;

import java.util.Date;

import zyneo.sms.Sms;

/** Sms that also holds the gateway id and the delivery status
 */
public class SmsBean extends Sms {
    protected String m_id;
    protected String m_status;

    /**
     * Passes recipient and text to Sms, then sets the delivery notification flag and expiry date.
     */
    public SmsBean(String recipient, String text, boolean notifyDelivery, Date expire) {
        super(recipient, text);
        setNotify(notifyDelivery);
        setExpire(expire);
    }

    public String getId() {
        return m_id;
    }

    public String getStatus() {
        return m_status;
    }

    protected void setId(String id) {
        m_id = id;
    }

    protected void setStatus(String status) {
        m_status = status;
    }
}
