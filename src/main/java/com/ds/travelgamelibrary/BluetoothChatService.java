/*
 * Keeps at most one live link at a time. The link is made either by an accept thread waiting on
 * this instance's service record or by a connect thread that tries each record in turn, and is
 * then handed to a reader thread that frames messages by their length. The three thread fields and
 * mState are only touched under the instance lock. Each thread reports back through the
 * synchronized connected or failed, which first check that the caller is still the current thread,
 * so a cancelled thread cannot change the state. Callers begin with startListen or connect, write
 * once getState is STATE_CONNECTED, and finish with stop; mState changes only in setState, which
 * reports every change to the Handler.
 */
package com.ds.travelgamelibrary;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * The link to one other device over classic Bluetooth RFCOMM. It listens for a device, or
 * connects to one, then carries whole messages both ways: each write arrives as the obj of one
 * Utils.MESSAGE_READ on the other side. Every change is reported to the Handler with the
 * Utils.MESSAGE_* codes.
 */
@SuppressLint("MissingPermission")
public class BluetoothChatService {

    /**
     * These go out as arg1 of Utils.MESSAGE_STATE_CHANGE, and the tests compare getState with the
     * bare numbers 0 and 3.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    private static final String NAME = "TravelGame";
    /**
     * One service record per joining device: the starting device listens on UUIDS[index].
     */
    private static final UUID[] UUIDS = {
            UUID.fromString("7b1f3a52-4c1e-4d2a-9a61-2f4e8b0c1d01"),
            UUID.fromString("7b1f3a52-4c1e-4d2a-9a61-2f4e8b0c1d02"),
            UUID.fromString("7b1f3a52-4c1e-4d2a-9a61-2f4e8b0c1d03")};

    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    /**
     * Chooses the record to listen on and where the connect loop starts; it must be 0, 1 or 2, or
     * UUIDS[index] throws.
     */
    private final int index;
    private int mState = STATE_NONE;
    /**
     * Stays empty until the first link. connected overwrites it, and neither a lost link nor stop
     * clears it.
     */
    private String remoteAddress = "";
    private AcceptThread mAcceptThread;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;

    public BluetoothChatService(Context context, Handler handler, int index) {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mHandler = handler;
        this.index = index;
    }

    public synchronized int getState() {
        return mState;
    }

    public synchronized String getRemoteAddress() {
        return remoteAddress;
    }

    public synchronized void setRemoteAddress(String remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    private synchronized void setState(int state, String address) {
        mState = state;
        Message msg = mHandler.obtainMessage(Utils.MESSAGE_STATE_CHANGE, state, -1);
        if (address != null) {
            Bundle bundle = new Bundle();
            bundle.putString(Utils.DEVICE_ADDRESS, address);
            msg.setData(bundle);
        }
        msg.sendToTarget();
    }

    /**
     * Waits for one device on this service's record.
     */
    public synchronized void startListen() {
        // Leaves an accept thread that is already waiting in place and drops only the outgoing and
        // connected links, so a second call does not reopen the server socket.
        cancelConnecting();
        if (mAcceptThread == null) {
            try {
                mAcceptThread = new AcceptThread(mAdapter.listenUsingRfcommWithServiceRecord(NAME, UUIDS[index]));
            } catch (IOException e) {
                // If the record cannot be registered, the state falls to STATE_NONE instead of
                // reporting that it is listening.
                setState(STATE_NONE, null);
                return;
            }
            mAcceptThread.start();
        }
        setState(STATE_LISTEN, null);
    }

    /**
     * Connects to a device: this service's record first, then the others.
     */
    public synchronized void connect(BluetoothDevice device, boolean secure) {
        // This also cancels a listening accept thread, so the device stops taking incoming links
        // while it dials out.
        cancelAll();
        mConnectThread = new ConnectThread(device, secure);
        mConnectThread.start();
        // The thread's callbacks are synchronized on this service, so they cannot run until this
        // method returns; STATE_CONNECTING therefore reaches the Handler before STATE_CONNECTED or
        // MESSAGE_CONNECT_FAILED.
        setState(STATE_CONNECTING, null);
    }

    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device, Thread from) {
        // A socket from a thread that has since been replaced or cancelled is closed and ignored.
        if (from == mConnectThread) {
            // The field is cleared before cancelAll so that cancelAll does not call this thread's
            // cancel, which would close the socket that was just connected.
            mConnectThread = null;
        } else if (from == mAcceptThread) {
            mAcceptThread = null;
        } else {
            closeQuietly(socket);
            return;
        }
        // This ends what remains: the listener after an outgoing link, and any older connected
        // link.
        cancelAll();
        try {
            mConnectedThread = new ConnectedThread(socket);
        } catch (IOException e) {
            closeQuietly(socket);
            // A null caller skips the current-thread check in failed, so this loss is always
            // reported.
            failed(Utils.MESSAGE_CONNECTION_LOST, null);
            return;
        }
        mConnectedThread.start();
        remoteAddress = device.getAddress();
        setState(STATE_CONNECTED, remoteAddress);
        Message msg = mHandler.obtainMessage(Utils.MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        bundle.putString(Utils.DEVICE_NAME, device.getName());
        msg.setData(bundle);
        msg.sendToTarget();
    }

    /**
     * Sends one whole message; it is dropped when there is no connection.
     */
    public void write(byte[] out) {
        ConnectedThread r;
        // Only the reference is taken under the lock. The blocking socket write runs outside it,
        // so a slow peer does not hold up getState, stop or the threads' callbacks.
        synchronized (this) {
            if (mState != STATE_CONNECTED) {
                return;
            }
            r = mConnectedThread;
        }
        // If the write fails, ConnectedThread closes its socket and its reader reports the loss;
        // nothing is reported here.
        r.write(out);
    }

    /**
     * Ends every thread and socket.
     */
    public synchronized void stop() {
        cancelAll();
        setState(STATE_NONE, null);
    }

    /**
     * This is only called from synchronized methods, so it always runs under the service lock.
     */
    private void cancelAll() {
        cancelConnecting();
        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }
    }

    /**
     * mAcceptThread is left alone, and startListen relies on that.
     */
    private void cancelConnecting() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    private synchronized void failed(int what, Thread from) {
        // A null caller is an internal report and always passes. A thread that is no longer the
        // current connect or connected thread was cancelled, so its error is dropped; this is why
        // stop produces STATE_NONE and no MESSAGE_CONNECTION_LOST.
        if (from != null && from != mConnectThread && from != mConnectedThread) {
            return;
        }
        mConnectThread = null;
        mConnectedThread = null;
        setState(STATE_NONE, null);
        mHandler.obtainMessage(what).sendToTarget();
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
        }
    }

    private class AcceptThread extends Thread {
        private final BluetoothServerSocket mServerSocket;

        AcceptThread(BluetoothServerSocket serverSocket) {
            mServerSocket = serverSocket;
        }

        public void run() {
            try {
                // Blocks until one device connects, or until cancel closes the server socket and
                // accept throws.
                BluetoothSocket socket = mServerSocket.accept();
                connected(socket, socket.getRemoteDevice(), this);
            } catch (IOException e) {
                // Closed or cancelled
            } finally {
                // Because the server socket is closed after the first accept, each AcceptThread
                // takes only one device; startListen has to be called again to take another.
                closeQuietly(mServerSocket);
            }
        }

        void cancel() {
            // The socket is closed first because interrupt alone does not wake a blocked accept.
            closeQuietly(mServerSocket);
            interrupt();
        }
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice mDevice;
        private final boolean mSecure;
        /**
         * Volatile so that cancel, running on another thread, closes the socket that is being
         * tried at that moment.
         */
        private volatile BluetoothSocket mSocket;

        ConnectThread(BluetoothDevice device, boolean secure) {
            mDevice = device;
            mSecure = secure;
        }

        public void run() {
            mAdapter.cancelDiscovery();
            // isInterrupted stops the loop after cancel, and a connect that is already blocked is
            // woken when cancel closes mSocket.
            for (int x = 0; x < UUIDS.length && !isInterrupted(); x++) {
                // Starts at this service's own record and wraps around: with index 1 the order is
                // records 1, 2, 0.
                UUID uuid = UUIDS[(index + x) % UUIDS.length];
                try {
                    mSocket = mSecure ? mDevice.createRfcommSocketToServiceRecord(uuid)
                            : mDevice.createInsecureRfcommSocketToServiceRecord(uuid);
                    mSocket.connect();
                    connected(mSocket, mDevice, this);
                    return;
                } catch (IOException e) {
                    closeQuietly(mSocket);
                }
            }
            // This is reported only if the thread is still current; a cancelled loop ends
            // silently.
            failed(Utils.MESSAGE_CONNECT_FAILED, this);
        }

        void cancel() {
            interrupt();
            closeQuietly(mSocket);
        }
    }

    /**
     * Each message goes as its length, then its bytes, so the reader hands on whole messages.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mSocket;
        private final DataInputStream mIn;
        private final DataOutputStream mOut;

        ConnectedThread(BluetoothSocket socket) throws IOException {
            mSocket = socket;
            mIn = new DataInputStream(socket.getInputStream());
            mOut = new DataOutputStream(socket.getOutputStream());
        }

        public void run() {
            try {
                while (true) {
                    // Reads a big-endian int length, then exactly that many bytes. readFully waits
                    // across partial reads, so a 9000-byte message still arrives as one array, and
                    // each message gets its own new array.
                    byte[] buffer = new byte[mIn.readInt()];
                    mIn.readFully(buffer);
                    mHandler.obtainMessage(Utils.MESSAGE_READ, buffer.length, -1, buffer).sendToTarget();
                }
            } catch (IOException e) {
                // Any read error ends the loop, including the socket being closed by cancel or by
                // a failed write; failed reports it only if this is still the current connected
                // thread.
                failed(Utils.MESSAGE_CONNECTION_LOST, this);
            }
        }

        void write(byte[] buffer) {
            try {
                // Locking the stream keeps each length next to its bytes when two threads write at
                // once; for example {1, 2, 3} goes out as 0, 0, 0, 3 followed by 1, 2, 3.
                synchronized (mOut) {
                    mOut.writeInt(buffer.length);
                    mOut.write(buffer);
                    mOut.flush();
                }
            } catch (IOException e) {
                // A failed write closes the socket; the reader's next read then fails and reports
                // MESSAGE_CONNECTION_LOST.
                cancel();
            }
        }

        void cancel() {
            interrupt();
            closeQuietly(mSocket);
        }
    }
}
