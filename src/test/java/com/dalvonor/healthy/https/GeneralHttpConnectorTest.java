/*
 * Checks that GeneralHttpConnector.sendGeneralRequestBody sends each request outcome to exactly
 * one result callback and then to onComplete, using a StubServer on a local port. The test assigns
 * the static baseURL, so every later request in the process goes to that server until baseURL is
 * set again. The call helper records callback events in order and waits for onComplete, so
 * onComplete must come last and must fire even when the connection fails.
 */
package com.dalvonor.healthy.https;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GeneralHttpConnectorTest {

    /**
     * Set by the test and set back to null once the test stops the server itself, so tearDown only
     * stops a server that is still running.
     */
    private StubServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /** 200 -> onSuccess(body), another code -> onFailure(code), no server -> onError; then onComplete. */
    @Test
    public void eachOutcomeReachesItsCallbackThenOnComplete() throws Exception {
        // The port is read back from the server rather than fixed, and the account passed here is
        // the number the user lookup body must contain.
        server = StubServer.start(0, "13800000001", "pw");
        GeneralHttpConnector.baseURL = "http://127.0.0.1:" + server.port() + "/";

        List<String> ok = call("userCtrl/getUserByUserId.do", "userId", "1");
        assertEquals(2, ok.size());
        // The result field's value is a string that holds a further JSON object, so it opens with
        // a quote followed by a brace.
        assertTrue(ok.get(0), ok.get(0).startsWith("success {\"result\":\"{"));
        assertTrue(ok.get(0), ok.get(0).contains("13800000001"));
        assertEquals("complete", ok.get(1));

        // An unknown action is answered with 404, which goes to onFailure with the status code,
        // not to onError.
        assertEquals(List.of("faile 404", "complete"), call("noSuchCtrl/nothing.do", "userId", "1"));

        // A stopped server makes the next request fail to connect, the case that must reach
        // onError; setting the field to null keeps tearDown from stopping it a second time.
        server.stop();
        server = null;
        List<String> down = call("userCtrl/getUserByUserId.do", "userId", "1");
        assertEquals(2, down.size());
        assertTrue(down.get(0), down.get(0).startsWith("error "));
        assertEquals("complete", down.get(1));
    }

    private static List<String> call(String action, String key, String value) throws InterruptedException {
        // Callbacks may run on another thread, so the list is copy-on-write and the latch makes
        // the recorded events visible to the test thread.
        List<String> events = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        GeneralHttpConnector.sendGeneralRequestBody(RuntimeEnvironment.getApplication(), action,
                new FormBody.Builder().add(key, value).build(), new GeneralHttpCallBack() {
                    @Override
                    public void onFailure(int code) {
                        events.add("faile " + code);
                    }

                    @Override
                    public void onSuccess(String body) {
                        events.add("success " + body);
                    }

                    @Override
                    public void onError(String message) {
                        events.add("error " + message);
                    }

                    @Override
                    public void onComplete() {
                        events.add("complete");
                        done.countDown();
                    }
                });
        // The 10 s limit keeps a missing onComplete from hanging the test and makes it fail with
        // the action's name.
        assertTrue("no onComplete for " + action, done.await(10, TimeUnit.SECONDS));
        return events;
    }
}
