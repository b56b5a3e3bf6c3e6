// Stand-in for the app's backend server (outside service): HTTPS routes and socket.io namespaces on one local TLS port.
package backendstub;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketConfig;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.multipart.Attribute;
import io.netty.handler.codec.http.multipart.DefaultHttpDataFactory;
import io.netty.handler.codec.http.multipart.FileUpload;
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;

/**
 * A local replacement for the app's backend: HTTPS on /fecli, /feope, /wsope, /workf and socket.io
 * (engine.io v4) namespaces /fecliio and /feopeio, all on one TLS port of localhost, with an
 * in-memory store seeded from stubs/server/seed.json.
 *
 * <pre>
 * BackendServer server = new BackendServer();      // or new BackendServer(seedFile)
 * int port = server.start(0);                      // 0 = any free port
 * // app: settings.server_host = "localhost:" + port; trust Certificates.getCertificate()
 * server.stop();
 * </pre>
 */
public final class BackendServer {
    public static final String DEFAULT_SEED = "stubs/server/seed.json";
    private static final int MAX_CONTENT = 64 * 1024 * 1024;

    private final File seedFile;
    private Store store;
    private SocketIOServer server;
    private SocketApi sockets;
    private ScheduledExecutorService timer;
    private int port;

    public BackendServer() {
        this(new File(System.getProperty("backendstub.seed", DEFAULT_SEED)));
    }

    public BackendServer(File seedFile) {
        this.seedFile = seedFile;
    }

    /** Starts on 127.0.0.1 (localhost) at the given port, 0 for a free one; returns the bound port. */
    public synchronized int start(int requestedPort) throws IOException {
        if (server != null) return port;
        // A server stopped and started again (a network loss, as the app sees it) keeps its data.
        if (store == null) store = Store.load(seedFile);
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "backendstub-timer");
            thread.setDaemon(true);
            return thread;
        });
        sockets = new SocketApi(store, timer);
        HttpApi http = new HttpApi(store, sockets);

        Configuration config = new Configuration();
        config.setHostname("localhost");
        config.setPort(requestedPort);
        config.setAllowCustomRequests(true);
        config.setMaxHttpContentLength(MAX_CONTENT);
        config.setMaxFramePayloadLength(MAX_CONTENT);
        config.setPingInterval(25000);
        config.setPingTimeout(20000);
        config.setBossThreads(1);
        config.setWorkerThreads(4);
        config.setKeyStoreFormat("PKCS12");
        config.setKeyStorePassword(Certificates.getPassword());
        try (InputStream keyStore = new FileInputStream(Certificates.getKeyStoreFile())) {
            config.setKeyStore(new java.io.ByteArrayInputStream(keyStore.readAllBytes()));
        }
        SocketConfig socketConfig = new SocketConfig();
        socketConfig.setReuseAddress(true);
        config.setSocketConfig(socketConfig);

        server = new SocketIOServer(config);
        server.setPipelineFactory(new SocketIOChannelInitializer() {
            @Override
            protected void addSocketioHandlers(ChannelPipeline pipeline) {
                super.addSocketioHandlers(pipeline);
                pipeline.addBefore(WRONG_URL_HANDLER, "backendstubHttp", new HttpHandler(http));
            }
        });
        sockets.register(server.addNamespace("/fecliio"), false);
        sockets.register(server.addNamespace("/feopeio"), true);
        ChannelFuture bound = (ChannelFuture) server.startAsync().syncUninterruptibly();
        port = ((InetSocketAddress) bound.channel().localAddress()).getPort();
        return port;
    }

    public synchronized void stop() {
        if (server == null) return;
        server.stop();
        timer.shutdownNow();
        server = null;
    }

    public int getPort() {
        return port;
    }

    /** "localhost:PORT", the value for the app's settings.server_host preference. */
    public String getServerHost() {
        return "localhost:" + port;
    }

    /** The live in-memory data (seed data plus everything done since start). */
    public Store getStore() {
        return store;
    }

    /** Marks an e-mail sign-up as validated (the step a customer does from the e-mail link). */
    public boolean validateCustomerEmail(String email) {
        synchronized (store) {
            Store.Customer customer = store.customerByUserName(email);
            if (customer == null) return false;
            customer.validated = true;
            return true;
        }
    }

    /** Ends a signed-in customer's sessions, as the service does when it drops a user: the app gets "kicked". */
    public boolean kickCustomer(String customerCode) {
        synchronized (store) {
            Store.Customer customer = store.customers.get(customerCode);
            if (customer == null) return false;
            sockets.kick(customer);
            return true;
        }
    }

    /** Issues the SMS code a phone number must send with registerbysms (no SMS is sent); returns it. */
    public String issueSmsCode(String phoneNumber) {
        synchronized (store) {
            String code = Store.newDigits(6);
            store.smsCodes.put(phoneNumber, code);
            return code;
        }
    }

    public static void main(String[] args) throws Exception {
        int requested = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        BackendServer backend = args.length > 1 ? new BackendServer(new File(args[1])) : new BackendServer();
        int bound = backend.start(requested);
        System.out.println("backendstub listening on https://localhost:" + bound + " (socket.io /fecliio, /feopeio)");
        System.out.println("certificate (PEM): " + Certificates.getCertificatePemFile().getAbsolutePath());
        System.out.println("trust store (PKCS12): " + Certificates.getTrustStoreFile().getAbsolutePath()
                + " password " + Certificates.getPassword());
        Runtime.getRuntime().addShutdownHook(new Thread(backend::stop));
        Thread.currentThread().join();
    }

    /** Serves every request that is not socket.io (the socket.io handlers pass those on). */
    private final class HttpHandler extends SimpleChannelInboundHandler<FullHttpRequest> {
        private final HttpApi http;

        HttpHandler(HttpApi http) {
            this.http = http;
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) {
            HttpApi.Request r = new HttpApi.Request();
            QueryStringDecoder decoder = new QueryStringDecoder(request.uri());
            r.method = request.method().name();
            r.path = decoder.path();
            r.host = "localhost:" + port;
            for (Map.Entry<String, List<String>> e : decoder.parameters().entrySet()) r.query.put(e.getKey(), e.getValue().get(0));
            for (Map.Entry<String, String> e : request.headers()) r.headers.put(e.getKey().toLowerCase(), e.getValue());
            String contentType = request.headers().get(HttpHeaderNames.CONTENT_TYPE, "");
            if (request.method().equals(HttpMethod.POST) && contentType.startsWith("multipart/form-data")) {
                HttpPostRequestDecoder post = new HttpPostRequestDecoder(new DefaultHttpDataFactory(false), request);
                try {
                    for (InterfaceHttpData data : post.getBodyHttpDatas()) {
                        if (data instanceof FileUpload) {
                            FileUpload upload = (FileUpload) data;
                            HttpApi.Part part = new HttpApi.Part();
                            part.fileName = upload.getFilename();
                            part.contentType = upload.getContentType();
                            part.data = upload.get();
                            r.files.put(upload.getName(), part);
                        } else if (data instanceof Attribute) {
                            r.fields.put(data.getName(), ((Attribute) data).getValue());
                        }
                    }
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                } finally {
                    post.destroy();
                }
            } else {
                r.body = ByteBufUtil.getBytes(request.content());
            }
            HttpApi.Response response = http.handle(r);
            FullHttpResponse out = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                    HttpResponseStatus.valueOf(response.status), Unpooled.wrappedBuffer(response.body));
            out.headers().set(HttpHeaderNames.CONTENT_TYPE, response.contentType);
            out.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, response.body.length);
            boolean keepAlive = HttpUtil.isKeepAlive(request);
            if (keepAlive) out.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
            ChannelFuture written = ctx.writeAndFlush(out);
            if (!keepAlive) written.addListener(ChannelFutureListener.CLOSE);
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            byte[] body = String.valueOf(cause).getBytes(StandardCharsets.UTF_8);
            FullHttpResponse out = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                    HttpResponseStatus.INTERNAL_SERVER_ERROR, Unpooled.wrappedBuffer(body));
            out.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, body.length);
            ctx.writeAndFlush(out).addListener(ChannelFutureListener.CLOSE);
        }
    }
}
