/*
 * Spring JAX-WS port proxy factory bean that sets the JAX-WS runtime's connect and request
 * timeouts. The defaults are 2.5 and 15 seconds, and the setters change them.
 */
package com.valmetro.client.identity.utils.spring;

import org.springframework.remoting.jaxws.JaxWsPortProxyFactoryBean;

public class JaxWsPortProxyTimeoutAwareFactoryBean extends JaxWsPortProxyFactoryBean {

    /**
     * Both values are in milliseconds.
     */
    public static final int CONNECT_TIMEOUT = 2500;
    public static final int REQUEST_TIMEOUT = 15000;

    public JaxWsPortProxyTimeoutAwareFactoryBean() {
        super();
        addCustomProperty("com.sun.xml.ws.connect.timeout", CONNECT_TIMEOUT);
        addCustomProperty("com.sun.xml.ws.request.timeout", REQUEST_TIMEOUT);
    }

    /**
     * The same property key is written again, so the last value set wins.
     */
    public void setConnectTimeout(int timeout) {
        addCustomProperty("com.sun.xml.ws.connect.timeout", timeout);
    }

    public void setRequestTimeout(int timeout) {
        addCustomProperty("com.sun.xml.ws.request.timeout", timeout);
    }
}
