package com.renrinex.jaltalio;

import apiserver.ApiServer;
import java.io.File;
import org.junit.rules.ExternalResource;

/**
 * JUnit 4 rule, meant as a {@code @ClassRule}, that runs the stand-in backend (stubs/server, apiserver.ApiServer) for
 * one test class: it listens on 127.0.0.1:443, where the hosts file of the test JVM sends api.example, with the key
 * store ${basedir}/target/api-example.p12 (password changeit) that the test JVM also trusts. Each class gets a fresh
 * server with the data of stubs/server/data, and {@link #server()} gives the tests its state accessors.
 */
public class ApiServerRule extends ExternalResource {
    private ApiServer server;

    @Override
    protected void before() throws Throwable {
        File keyStore = new File(System.getProperty("basedir", System.getProperty("user.dir")), "target/api-example.p12");
        server = ApiServer.start(keyStore, "changeit", 443);
    }

    @Override
    protected void after() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** The running server, for reading its state (members, answers, uploads). */
    public ApiServer server() {
        return server;
    }
}
