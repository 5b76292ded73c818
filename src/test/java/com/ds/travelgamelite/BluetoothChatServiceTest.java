/*
 * Runs two BluetoothChatService instances in one JVM, with the Radio shadows replacing the
 * framework's Bluetooth classes, and records every message each one sends to its Handler. seen
 * reduces the recorded messages to "state N" or "what N" strings so whole sequences can be
 * compared. join, which each test calls, brings both sides to STATE_CONNECTED. tearDown stops both
 * services before shutting the Radio down.
 */
package com.ds.travelgamelite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ds.travelgamelibrary.BluetoothChatService;
import com.ds.travelgamelibrary.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The link between two devices, with the test playing the radio. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Radio.Adapter.class, Radio.Device.class, Radio.Socket.class})
public class BluetoothChatServiceTest {
    private final List<Message> serverMessages = new ArrayList<Message>();
    private final List<Message> clientMessages = new ArrayList<Message>();
    private BluetoothChatService server;
    private BluetoothChatService client;

    @Before
    public void setUp() {
        Radio.reset();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        server = new BluetoothChatService(RuntimeEnvironment.getApplication(), recorder(serverMessages), 0);
        // The server at index 0 listens on record 0. The client at index 1 tries records 1 and 2
        // first, so its connect succeeds on the third record it tries.
        client = new BluetoothChatService(RuntimeEnvironment.getApplication(), recorder(clientMessages), 1);
    }

    @After
    public void tearDown() {
        server.stop();
        client.stop();
        Radio.shutDown();
    }

    private static Handler recorder(final List<Message> messages) {
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The Looper recycles a message once handleMessage returns, so a copy is kept
                // instead.
                Message copy = Message.obtain(msg);
                messages.add(copy);
            }
        };
    }

    private static List<String> seen(List<Message> messages) {
        List<String> seen = new ArrayList<String>();
        for (Message msg : messages) {
            seen.add(msg.what == Utils.MESSAGE_STATE_CHANGE ? "state " + msg.arg1 : "what " + msg.what);
        }
        return seen;
    }

    private static byte[] lastRead(List<Message> messages) {
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (messages.get(i).what == Utils.MESSAGE_READ) {
                return (byte[]) messages.get(i).obj;
            }
        }
        return null;
    }

    private void join() {
        server.startListen();
        client.connect(Radio.device(Radio.SERVER, "Server"), true);
        // 3 is STATE_CONNECTED on both sides.
        Radio.await(() -> server.getState() == 3 && client.getState() == 3);
        Radio.settle();
    }

    @Test
    public void listeningAndConnectingServicesCarryWholeMessagesBothWays() {
        Radio.device(Radio.joining, "Joiner");
        join();
        // The joining device tried its own record first, then the one the server listens on
        assertEquals(Radio.joining, server.getRemoteAddress());
        assertEquals(Radio.SERVER, client.getRemoteAddress());
        assertTrue(seen(serverMessages).containsAll(List.of("state 1", "state 3", "what " + Utils.MESSAGE_DEVICE_NAME)));
        // The client's sequence is exact: STATE_CONNECTING comes before STATE_CONNECTED because
        // the connect thread's callback waits on the service lock until connect returns.
        assertEquals(List.of("state 2", "state 3", "what " + Utils.MESSAGE_DEVICE_NAME), seen(clientMessages));
        // Index 1 is the STATE_CONNECTED message, which carries the peer's address.
        Message connected = clientMessages.get(1);
        assertEquals(Radio.SERVER, connected.getData().getString(Utils.DEVICE_ADDRESS));
        assertEquals("Server", clientMessages.get(2).getData().getString(Utils.DEVICE_NAME));

        // A 9000-byte message followed by a 3-byte one checks that the framing neither splits the
        // first nor merges the two.
        byte[] big = new byte[9000];
        for (int i = 0; i < big.length; i++) {
            big[i] = (byte) (i * 31);
        }
        client.write(big);
        client.write(new byte[] {1, 2, 3});
        // Waiting for the 3-byte message is enough, because messages arrive in the order they were
        // written.
        Radio.await(() -> lastRead(serverMessages) != null && lastRead(serverMessages).length == 3);
        List<byte[]> reads = new ArrayList<byte[]>();
        for (Message msg : serverMessages) {
            if (msg.what == Utils.MESSAGE_READ) {
                reads.add((byte[]) msg.obj);
            }
        }
        assertEquals(2, reads.size());
        assertArrayEquals(big, reads.get(0));
        server.write(new byte[] {7});
        Radio.await(() -> lastRead(clientMessages) != null);
        assertArrayEquals(new byte[] {7}, lastRead(clientMessages));
    }

    @Test
    public void droppedLinkStopAndFailedConnectAreReported() {
        join();
        // Cutting the link makes both readers fail, so each side reports MESSAGE_CONNECTION_LOST
        // and drops to STATE_NONE.
        Radio.dropAll();
        Radio.await(() -> server.getState() == 0 && client.getState() == 0);
        Radio.settle();
        assertTrue(seen(serverMessages).contains("what " + Utils.MESSAGE_CONNECTION_LOST));
        assertTrue(seen(clientMessages).contains("what " + Utils.MESSAGE_CONNECTION_LOST));

        join();
        clientMessages.clear();
        client.stop();
        // The server's reader sees the link close and drops to STATE_NONE.
        Radio.await(() -> server.getState() == 0);
        Radio.settle();
        // Only state 0 appears: stop cancels the connected thread first, so failed ignores its
        // read error and sends no MESSAGE_CONNECTION_LOST.
        assertEquals(List.of("state 0"), seen(clientMessages));
        // Writing without a link drops the message
        client.write(new byte[] {1});

        clientMessages.clear();
        // The server's accept thread ended with its first link and it is not listening again, so
        // all three records fail and MESSAGE_CONNECT_FAILED follows.
        client.connect(Radio.device(Radio.SERVER, "Server"), true);
        Radio.await(() -> seen(clientMessages).contains("what " + Utils.MESSAGE_CONNECT_FAILED));
        assertEquals(0, client.getState());
    }
}
