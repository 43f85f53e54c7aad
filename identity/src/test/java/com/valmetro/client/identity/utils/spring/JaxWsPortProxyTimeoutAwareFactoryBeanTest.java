/*
 * Publishes a small JAX-WS greeter endpoint on a free loopback port and checks that the factory
 * bean builds a working client proxy whose request context carries both timeouts. The bean is set
 * up with the interface, WSDL URL, namespace, service and port names and a request timeout.
 * afterPropertiesSet must run before getObject returns the proxy. The endpoint is stopped in
 * finally.
 */
package com.valmetro.client.identity.utils.spring;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;
import java.net.URL;
import java.util.Map;

import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Endpoint;

import org.junit.Test;

public class JaxWsPortProxyTimeoutAwareFactoryBeanTest {

    /**
     * The same namespace appears on the interface, on the service and in the factory, so the
     * service and port QNames the factory looks up match the published WSDL.
     */
    static final String NS = "http://spring.utils.identity.client.valmetro.com/";

    @WebService(name = "Greeter", targetNamespace = NS)
    public interface Greeter {
        @WebMethod
        String greet(String name);
    }

    @WebService(name = "Greeter", serviceName = "GreeterService", portName = "GreeterPort", targetNamespace = NS)
    public static class GreeterService {
        @WebMethod
        public String greet(String name) {
            return "Hello " + name;
        }
    }

    @Test
    public void proxyCallsTheServiceWithTimeoutsInItsRequestContext() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String address = "http://127.0.0.1:" + port + "/greeter";
        Endpoint endpoint = Endpoint.publish(address, new GreeterService());
        try {
            JaxWsPortProxyTimeoutAwareFactoryBean factory = new JaxWsPortProxyTimeoutAwareFactoryBean();
            factory.setServiceInterface(Greeter.class);
            factory.setWsdlDocumentUrl(new URL(address + "?wsdl"));
            factory.setNamespaceUri(NS);
            factory.setServiceName("GreeterService");
            factory.setPortName("GreeterPort");
            factory.setRequestTimeout(4000);
            factory.afterPropertiesSet();
            Greeter greeter = (Greeter) factory.getObject();

            assertEquals("Hello Ann", greeter.greet("Ann"));
            Map<String, Object> context = ((BindingProvider) greeter).getRequestContext();
            // The connect timeout comes from the bean's constant and the request timeout is the
            // 4000 set above; both are read under the com.sun.xml.ws keys used by the JAX-WS
            // reference implementation.
            assertEquals(JaxWsPortProxyTimeoutAwareFactoryBean.CONNECT_TIMEOUT, context.get("com.sun.xml.ws.connect.timeout"));
            assertEquals(4000, context.get("com.sun.xml.ws.request.timeout"));
        } finally {
            endpoint.stop();
        }
    }
}
