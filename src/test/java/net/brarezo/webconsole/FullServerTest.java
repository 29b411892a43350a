package net.brarezo.webconsole;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/** Boots one {@link TestServer#full} server for all the tests of a class. */
abstract class FullServerTest {

    @TempDir static Path dir;
    static TestServer s;

    @BeforeAll
    static void boot() throws Exception { s = TestServer.full(dir); }

    @AfterAll
    static void stop() throws Exception { s.close(); }
}
