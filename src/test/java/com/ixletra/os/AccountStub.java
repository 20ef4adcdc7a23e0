package com.ixletra.os;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/** Starts stubs/AccountServer.java on the port of the ixletra.api setting. */
final class AccountStub {
    static Process start() throws Exception {
        String api = System.getProperty("ixletra.api");
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "stubs/AccountServer.java", api.substring(api.lastIndexOf(':') + 1))
            .redirectErrorStream(true).start();
        // Its first line says it is listening.
        new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        return p;
    }
}
