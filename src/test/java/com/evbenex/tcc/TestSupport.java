/*
 * Static helpers shared by the test classes: they reserve a free loopback port, wait until a port
 * accepts connections, block on a Vert.x future, poll a queue for a wanted item, and build small
 * Ccm extension, endpoint and user messages.
 */
package com.evbenex.tcc;

import com.evbenex.tcc.tfcloud.Ccm;

import io.vertx.core.Future;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/** What several test classes need: free loopback ports, waits, and the cloud's small command parts. */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Binds port 0 on loopback and closes the socket at once. The port is free on return, but
     * nothing stops another process from taking it before the test binds it.
     */
    public static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    public static void awaitPort(int port) throws Exception {
        // 300 tries with 50 ms sleeps bound the wait to about 15 s, plus the time the connect
        // attempts take.
        for (int i = 0; i < 300; i++) {
            try (Socket ignored = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return;
            } catch (Exception e) {
                Thread.sleep(50);
            }
        }
        throw new AssertionError("nothing listens on port " + port);
    }

    public static <T> T await(Future<T> future) throws Exception {
        // Bounded at 60 s; a failed future surfaces as ExecutionException and a timeout as
        // TimeoutException.
        return future.toCompletionStage().toCompletableFuture().get(60, TimeUnit.SECONDS);
    }

    /** The first queued item that is wanted within 10 s; the ones before it are dropped. */
    public static <T> T next(BlockingQueue<T> queue, Predicate<? super T> wanted) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            // Short 100 ms polls keep the 10 s deadline accurate.
            T item = queue.poll(100, TimeUnit.MILLISECONDS);
            if (item != null && wanted.test(item)) {
                return item;
            }
        }
        throw new AssertionError("expected event did not come");
    }

    public static Ccm.Extension extension(String number) {
        return Ccm.Extension.newBuilder().setNumber(number).build();
    }

    public static Ccm.Endpoint endpoint(String number) {
        return Ccm.Endpoint.newBuilder().setName(number).build();
    }

    public static Ccm.User user(String number) {
        // A user with exactly one extension of the given number.
        return Ccm.User.newBuilder().addExtensions(extension(number)).build();
    }
}
