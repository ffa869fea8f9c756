package sms;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServlet;

/** method init reads host and port of the sms gateway from the servlet's
 *  init parameters and initializes SmsOffice to connect to this address
 */
public class Initializer extends HttpServlet {
    public void init(ServletConfig servlet_conf) {
        // A missing or non-numeric port parameter makes parseInt throw. Only the first
        // initialization takes effect.
        SmsOffice.initialize(
                servlet_conf.getInitParameter("host"),
                Integer.parseInt(servlet_conf.getInitParameter("port"))
        );
    }

}
