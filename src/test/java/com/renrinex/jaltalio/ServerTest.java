package com.renrinex.jaltalio;

import org.junit.After;
import org.junit.ClassRule;

/**
 * The tests that run against the stand-in backend: one server for each test class, and after each test the app's
 * requests still running end in that test.
 */
public abstract class ServerTest {
    @ClassRule
    public static ApiServerRule api = new ApiServerRule();

    @After
    public void settle() {
        Await.settle();
    }
}
