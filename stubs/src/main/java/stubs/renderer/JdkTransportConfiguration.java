// Stand-in renderer (part of the stand-in TV, a device: not rebuilt). jUPnP configuration for it:
// 127.0.0.1 only, no multicast, and a JDK-HTTP transport (com.sun.net.httpserver in, java.net.http
// out), since jUPnP's Jetty container is one per JVM and the app's stack may use it in the same JVM.
package stubs.renderer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpServer;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.model.message.Connection;
import org.jupnp.model.message.StreamRequestMessage;
import org.jupnp.model.message.StreamResponseMessage;
import org.jupnp.model.message.UpnpHeaders;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.transport.Router;
import org.jupnp.transport.impl.HttpExchangeUpnpStream;
import org.jupnp.transport.impl.NetworkAddressFactoryImpl;
import org.jupnp.transport.spi.AbstractStreamClientConfiguration;
import org.jupnp.transport.spi.DatagramIO;
import org.jupnp.transport.spi.InitializationException;
import org.jupnp.transport.spi.MulticastReceiver;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.StreamClient;
import org.jupnp.transport.spi.StreamClientConfiguration;
import org.jupnp.transport.spi.StreamServer;
import org.jupnp.transport.spi.StreamServerConfiguration;

class JdkTransportConfiguration extends DefaultUpnpServiceConfiguration {

    private static final Set<String> RESTRICTED = Set.of("connection", "content-length", "expect", "host", "upgrade");

    private final ExecutorService httpExecutor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "renderer-http");
        thread.setDaemon(true);
        return thread;
    });

    JdkStreamServer streamServer;

    JdkTransportConfiguration() {
        super(0, 0, false);
    }

    @Override
    protected NetworkAddressFactory createNetworkAddressFactory(int streamPort, int multicastPort) {
        return new NetworkAddressFactoryImpl(streamPort, multicastPort) {
            @Override
            protected boolean isUsableNetworkInterface(NetworkInterface iface) throws Exception {
                return iface.isLoopback();
            }

            @Override
            protected boolean isUsableAddress(NetworkInterface iface, InetAddress address) {
                return "127.0.0.1".equals(address.getHostAddress());
            }
        };
    }

    @Override
    public DatagramIO createDatagramIO(NetworkAddressFactory factory) {
        return null;
    }

    @Override
    public MulticastReceiver createMulticastReceiver(NetworkAddressFactory factory) {
        return null;
    }

    @Override
    public StreamServer createStreamServer(NetworkAddressFactory factory) {
        return streamServer = new JdkStreamServer();
    }

    @Override
    public StreamClient createStreamClient() {
        return new JdkStreamClient();
    }

    @Override
    public void shutdown() {
        httpExecutor.shutdownNow();
        super.shutdown();
    }

    /** Serves descriptors, SOAP actions and GENA subscriptions on a free port of 127.0.0.1. */
    class JdkStreamServer implements StreamServer<StreamServerConfiguration> {

        private HttpServer server;

        @Override
        public void init(InetAddress address, Router router) throws InitializationException {
            try {
                server = HttpServer.create(new InetSocketAddress(address, 0), 0);
            } catch (IOException e) {
                throw new InitializationException("Cannot bind " + address, e);
            }
            server.setExecutor(httpExecutor);
            server.createContext("/", exchange -> new HttpExchangeUpnpStream(router.getProtocolFactory(), exchange) {
                @Override
                protected Connection createConnection() {
                    return new Connection() {
                        @Override
                        public boolean isOpen() {
                            return true;
                        }

                        @Override
                        public InetAddress getRemoteAddress() {
                            return exchange.getRemoteAddress().getAddress();
                        }

                        @Override
                        public InetAddress getLocalAddress() {
                            return exchange.getLocalAddress().getAddress();
                        }
                    };
                }
            }.run());
        }

        @Override
        public int getPort() {
            return server.getAddress().getPort();
        }

        @Override
        public void run() {
            server.start();
        }

        @Override
        public void stop() {
            server.stop(0);
        }

        @Override
        public StreamServerConfiguration getConfiguration() {
            // Reports a listen port of 0 no matter which port init bound; getPort gives the port
            // actually in use.
            return () -> 0;
        }
    }

    /** Sends GENA event notifications (NOTIFY) with java.net.http. */
    class JdkStreamClient implements StreamClient<StreamClientConfiguration> {

        private final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
                .executor(httpExecutor).connectTimeout(Duration.ofSeconds(5)).build();

        private final StreamClientConfiguration configuration = new AbstractStreamClientConfiguration(httpExecutor) {
        };

        @Override
        public StreamResponseMessage sendRequest(StreamRequestMessage request) {
            HttpRequest.Builder builder = HttpRequest.newBuilder(request.getUri()).timeout(Duration.ofSeconds(10))
                    .method(request.getOperation().getHttpMethodName(), request.hasBody()
                            ? HttpRequest.BodyPublishers.ofByteArray(request.getBodyBytes())
                            : HttpRequest.BodyPublishers.noBody());
            for (Map.Entry<String, List<String>> header : request.getHeaders().entrySet())
                if (!RESTRICTED.contains(header.getKey().toLowerCase()))
                    for (String value : header.getValue())
                        builder.header(header.getKey(), value);
            try {
                HttpResponse<byte[]> response = client.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray());
                StreamResponseMessage message = new StreamResponseMessage(
                        new UpnpResponse(response.statusCode(), ""), response.body());
                message.setHeaders(new UpnpHeaders(response.headers().map()));
                return message;
            } catch (IOException e) {
                return null;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }

        /**
         * Does nothing, so the client stays usable; the tasks it hands to the shared executor end
         * only when shutdown calls shutdownNow.
         */
        @Override
        public void stop() {
        }

        @Override
        public StreamClientConfiguration getConfiguration() {
            return configuration;
        }
    }
}
