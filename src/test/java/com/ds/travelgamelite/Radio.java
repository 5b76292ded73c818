/*
 * Stands in for the Bluetooth link between two app instances running in one process. The adapter
 * and device shadows record each server socket opened for a service UUID and each client socket
 * made for one. When a client connects, connect picks an open server socket for that UUID, reports
 * the connection from the other party's address and joins the two sockets with a Link. The Link
 * copies bytes each way on daemon threads. Closing either socket, or calling dropAll, ends the
 * link. Because the maps and list are static and are touched by both app threads and the test
 * thread, they are concurrent collections, and reset or shutDown must clear them between tests.
 */
package com.ds.travelgamelite;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.ds.travelgamelibrary.BluetoothChatService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The radio's part, for tests only: service records that listen, a fresh client socket per
 * connection, and bytes carried both ways between two joined sockets. Devices share the one
 * adapter of the process, so the test says which address connects.
 */
final class Radio {
    /**
     * The address that plays the hosting device; connect compares each dialed address with it to
     * decide which side is calling.
     */
    static final String SERVER = "00:11:22:33:44:01";
    /**
     * The address a joining device calls from. It is volatile because the test changes it while
     * app threads read it in connect.
     */
    static volatile String joining = "00:11:22:33:44:02";
    /** While set, what either side sends is lost in the air. */
    static volatile boolean lost;

    /**
     * Server sockets opened for each service UUID, in opening order; connect takes one out when it
     * accepts a client.
     */
    private static final Map<UUID, List<BluetoothServerSocket>> LISTENING = new ConcurrentHashMap<>();
    /**
     * The UUID each client socket was made for; connect does nothing more for a socket that is not
     * in this map.
     */
    private static final Map<BluetoothSocket, UUID> CLIENTS = new ConcurrentHashMap<>();
    /**
     * Live links, in a copy-on-write list so that drop can remove entries while dropAll or closed
     * is iterating.
     */
    private static final List<Link> LINKS = new CopyOnWriteArrayList<>();

    private Radio() {
    }

    static void reset() {
        // Drops the links first, then forgets listeners and clients and restores the default
        // joining address and delivery.
        dropAll();
        LISTENING.clear();
        CLIENTS.clear();
        joining = "00:11:22:33:44:02";
        lost = false;
    }

    /**
     * Ends the test's radio once its services are stopped: drops every link, waits until no
     * thread of the app's links is left and runs what they posted.
     */
    static void shutDown() {
        reset();
        // Waits for app threads whose class is nested in BluetoothChatService, found by the name
        // prefix plus "$"; await fails the test after five seconds.
        await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getClass().getName().startsWith(BluetoothChatService.class.getName() + "$")));
        Host.idle();
    }

    static BluetoothDevice device(String address, String name) {
        // Sets the name on the device's shadow, so the app reads the name given here.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    static void dropAll() {
        // drop removes the link from LINKS during this loop; the copy-on-write iterator works on a
        // snapshot, so every link is still visited.
        for (Link link : LINKS) {
            link.drop();
        }
    }

    static int links() {
        return LINKS.size();
    }

    /** Idles the main looper until the condition holds, at most five seconds. */
    static void await(BooleanSupplier condition) {
        // The deadline uses wall-clock time, because the threads being waited on run in real time.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            Host.idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The timeout is checked after the condition, so a condition that holds at the
            // deadline still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets messages in flight arrive. */
    static void settle() {
        // Ten rounds of idling plus 30 ms sleeps, about 300 ms in all, give the pump threads,
        // which poll every 2 ms, time to copy bytes and give app reader threads time to post them.
        for (int i = 0; i < 10; i++) {
            Host.idle();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        Host.idle();
    }

    private static boolean isClosed(BluetoothServerSocket socket) {
        // A closed server socket stays in LISTENING until it is taken, so connect uses this
        // private shadow flag to skip it.
        return (Boolean) ReflectionHelpers.getField(shadowOf(socket), "closed");
    }

    static void connect(BluetoothSocket client) throws IOException {
        UUID uuid = CLIENTS.get(client);
        if (uuid == null) {
            return;
        }
        BluetoothServerSocket server = null;
        // Keeps the last open socket it meets, so the most recently opened listener for the UUID
        // wins.
        for (BluetoothServerSocket candidate : LISTENING.getOrDefault(uuid, new ArrayList<>())) {
            if (!isClosed(candidate)) {
                server = candidate;
            }
        }
        if (server == null) {
            // The app sees this as a failed connect when no one is listening for the UUID.
            throw new IOException("No service record " + uuid);
        }
        // Once removed, this listener accepts no further client through here; a later client needs
        // another listen call.
        LISTENING.get(uuid).remove(server);
        String target = client.getRemoteDevice().getAddress();
        // The accepting side must see the caller's address. If the client dialed SERVER, the
        // caller is the joining device; otherwise the caller is taken to be SERVER.
        String local = SERVER.equals(target) ? joining : SERVER;
        // deviceConnected gives the server shadow a socket from that device for its accept call to
        // return.
        BluetoothSocket accepted = shadowOf(server).deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(local));
        LINKS.add(new Link(client, accepted));
    }

    /**
     * Drops every link that has this socket at either end; the pumps then finish and close their
     * pipes.
     */
    static void closed(BluetoothSocket socket) {
        for (Link link : LINKS) {
            if (link.a == socket || link.b == socket) {
                link.drop();
            }
        }
    }

    /** Two joined sockets: a pump each way that polls, so it never blocks in read(). */
    private static final class Link {
        /**
         * In links built by connect, a is the client socket and b the accepted one.
         */
        final BluetoothSocket a;
        final BluetoothSocket b;
        /**
         * Cleared by drop; each pump then drains what is left and closes its pipes.
         */
        private volatile boolean up = true;

        Link(BluetoothSocket a, BluetoothSocket b) {
            this.a = a;
            this.b = b;
            // Each direction copies one socket's output sink into the other socket's input feeder.
            pump(shadowOf(a).getOutputStreamSink(), shadowOf(b).getInputStreamFeeder());
            pump(shadowOf(b).getOutputStreamSink(), shadowOf(a).getInputStreamFeeder());
        }

        private void pump(PipedInputStream in, PipedOutputStream out) {
            Thread thread = new Thread(() -> {
                try {
                    // Keeps going after drop until the sink is empty, so bytes written before the
                    // drop still arrive.
                    while (up || in.available() > 0) {
                        int available = in.available();
                        if (available > 0) {
                            // Reads only what is available, so read does not block waiting for
                            // more.
                            byte[] buffer = new byte[available];
                            int read = in.read(buffer);
                            // While lost is set, the bytes are read and thrown away, so the sender
                            // still sees a successful write.
                            if (!lost) {
                                out.write(buffer, 0, read);
                                out.flush();
                            }
                            // Wakes a writer that is waiting on this pipe's monitor for buffer
                            // space, so it goes on without sitting out its wait.
                            synchronized (in) {
                                in.notifyAll();
                            }
                        } else {
                            Thread.sleep(2);
                        }
                    }
                } catch (IOException | InterruptedException e) {
                    // The link is gone
                }
                // What was sent arrives, then the read ends; a later write fails as over the air
                try {
                    in.close();
                    out.close();
                } catch (IOException e) {
                    // Already closed
                }
            });
            // A daemon thread cannot keep the JVM alive once the tests end.
            thread.setDaemon(true);
            thread.start();
        }

        void drop() {
            up = false;
            // Sockets are left open; only the pumps stop, when they see up is false.
            LINKS.remove(this);
        }
    }

    @Implements(BluetoothAdapter.class)
    public static class Adapter extends ShadowBluetoothAdapter {
        @Implementation
        @Override
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
            BluetoothServerSocket socket = super.listenUsingRfcommWithServiceRecord(name, uuid);
            // Creates the per-UUID list on first listen; it is copy-on-write, so connect can
            // iterate while other threads add to it.
            LISTENING.computeIfAbsent(uuid, key -> new CopyOnWriteArrayList<>()).add(socket);
            return socket;
        }
    }

    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice {
        @RealObject
        private BluetoothDevice realDevice;

        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            // Builds the socket through ShadowBluetoothSocket's static factory for this device,
            // then records the UUID so connect can find the matching listener.
            BluetoothSocket socket = ReflectionHelpers.callStaticMethod(ShadowBluetoothSocket.class, "create",
                    ReflectionHelpers.ClassParameter.from(BluetoothDevice.class, realDevice));
            CLIENTS.put(socket, uuid);
            return socket;
        }
    }

    @Implements(BluetoothSocket.class)
    public static class Socket extends ShadowBluetoothSocket {
        @RealObject
        private BluetoothSocket realSocket;

        @Implementation
        @Override
        protected void connect() throws IOException {
            // The base connect runs first, then the link is made; an IOException from
            // Radio.connect reaches the app as a failed connect.
            super.connect();
            Radio.connect(realSocket);
        }

        @Implementation
        @Override
        protected void close() throws IOException {
            // Closes through the shadow first, then drops any link that uses this socket.
            super.close();
            Radio.closed(realSocket);
        }
    }
}
