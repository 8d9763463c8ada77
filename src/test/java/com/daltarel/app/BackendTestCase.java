/*
 * Gives every test a fresh BackendStub, created before the test and stopped after it, so backend
 * state never carries over between tests.
 */
package com.daltarel.app;

import org.junit.After;
import org.junit.Before;

import stubs.BackendStub;

/**
 * Runs the backend stand-in for each test.
 */
abstract class BackendTestCase {
    protected BackendStub backend;

    @Before
    public void startBackend() throws Exception {
        backend = new BackendStub(443);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }
}
