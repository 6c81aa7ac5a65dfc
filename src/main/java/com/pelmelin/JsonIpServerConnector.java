/*
 * Keeps one newline-delimited JSON connection to a game server over a non-blocking socket channel,
 * either plain or TLS. connect() starts a worker thread that runs a selector loop. The loop
 * finishes the TCP connect, drives the TLS handshake when enabled, drains messages that
 * sendCommand() queued from any thread, and reads or decrypts incoming bytes into a growing buffer
 * that findMessage() splits at newlines. Each complete line is parsed, and its "cmd" value is
 * routed to main and GUI listeners; these callbacks, like the connect and disconnect notices, are
 * posted to the Handler created on the thread that called connect(). close() shuts the selector,
 * which ends the loop, and the loop's cleanup closes the channel and reports the disconnect.
 */
package com.pelmelin;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses extend it through the protected hooks onConnected, onDisconnected,
 * onExceptionOnConnectionThread, processEmptyMessage, processMessage and notifyMessage, which the
 * worker loop either calls directly or posts to the Handler.
 */
public class JsonIpServerConnector {
    public String mHOST="game-server.example";
    public int mPORT=10770;
    public int mTLSPORT=11870;
    /**
     * Selects both the port (mTLSPORT or mPORT) and the read/write path; it must be set before
     * connect(), because initializeTLS runs there.
     */
    public boolean mTLS = false;
    /**
     * Upper bound in bytes for the receive buffer as it doubles; a single unterminated message
     * that fills a buffer of this size raises BufferOverflowException and ends the connection.
     */
    public int mMAXMSGSIZE=6000000;
    /**
     * Selector timeout in milliseconds; it bounds how long a message queued by sendCommand waits
     * before the loop notices it and adds write interest.
     */
    public int mSOCKETTIMEOUT=200;

    protected Charset mCharSet = Charset.forName("UTF-8");

    /**
     * Keyed by the "cmd" value of incoming messages, with at most one listener per command in each
     * map; the setters and notifyMessage guard access with this object's monitor.
     */
    protected Map<String,JsonCommandListener> mGUIListeners=new HashMap<String, JsonCommandListener>();
    protected Map<String,JsonCommandListener> mMainListeners=new HashMap<String, JsonCommandListener>();

    /**
     * Opened and assigned by the worker thread and set to null in its cleanup; mSelector also
     * serves as the connected flag read by isConnected.
     */
    protected Selector mSelector=null;
    protected SocketChannel mClient=null;

    protected SelectionKey mSelectionKey=null;

    /**
     * Outgoing messages as encoded byte buffers, each ending in a newline; the head may be partly
     * sent, with its position marking how far. The queue is cleared at every connect, after the
     * handshake and when the loop ends, so anything queued before those points is dropped.
     */
    protected Queue<ByteBuffer> mMessageQueue = new ConcurrentLinkedQueue<>();

    private static final int BUFFER_SIZE = 32768;

    protected ConnectionListener mGUIConnectionListener;

    protected ConnectionListener mMainConnectionListener;


    /**
     * Receive buffer: bytes from index 0 up to position are data not yet split into messages, and
     * findMessage leaves only an incomplete tail here. It starts at 32000 bytes and is replaced by
     * larger copies as needed.
     */
    private ByteBuffer buffer = ByteBuffer.allocate(32 * 1000);



    // TLS параметры
    private SSLContext sslContext;
    private SSLEngine sslEngine;
    private static final int APP_BUFFER_SIZE = 16384;
    /**
     * Reset by initializeTLS for every TLS connect; until it is set, the loop sends readable and
     * writable events to performTLSHandshake instead of the data paths.
     */
    private boolean handshakeCompleted = false;

    // Размеры буферов
    private int maxAppSize; // Максимальный размер данных для передачи

    // ==== Configuration ====
    // Pinned server certificate fingerprint (SHA-256), hex with or without colons.
    private static final String EXPECTED_FINGERPRINT = "F4:9B:1E:FD:46:27:9E:63:72:93:B6:E0:27:6E:76:63:42:BA:41:26:AB:8F:A2:0B:73:D9:C1:9F:03:55:88:9D";

    private long connectionStartTime;

    private static final String[] TLS_PROTOCOLS = { "TLSv1.2", "TLSv1.3" };
    public JsonIpServerConnector() {
    }
    /**
     * A null charset is ignored; the charset both encodes sendCommand output and decodes incoming
     * bytes in findMessage.
     */
    public void setCharSet(Charset charset) {
        if(charset != null)
            mCharSet = charset;
    }
    /**
     * Passing null removes the listener for cmd instead of storing null, so notifyMessage's null
     * checks mean that no listener is set.
     */
    public synchronized void setGUICommandListener(String cmd, JsonCommandListener jsl) {
        if(jsl != null) {
            mGUIListeners.put(cmd, jsl);
        } else {
            removeGUICommandListener(cmd);
        }
    }

    public synchronized void removeGUICommandListener(String cmd) {
        mGUIListeners.remove(cmd);
    }

    /**
     * Same contract as setGUICommandListener, for the map that notifyMessage posts to first.
     */
    public synchronized void setMainCommandListener(String cmd, JsonCommandListener jsl) {
        if(jsl != null) {
            mMainListeners.put(cmd, jsl);
        } else {
            removeMainCommandListener(cmd);
        }
    }

    public synchronized void removeMainCommandListener(String cmd) {
        mMainListeners.remove(cmd);
    }

    public synchronized void setGUIConnectionListener(ConnectionListener conListener) {
        mGUIConnectionListener = conListener;
    }

    public synchronized void setMainConnectionListener(ConnectionListener conListener) {
        mMainConnectionListener = conListener;
    }

    /**
     * Sends a message whose only key is "cmd".
     */
    public void sendCommand (String cmdName) {
        sendCommand(cmdName, null);
    }
    /**
     * Adds (or overwrites) the "cmd" key in the caller's JSONObject, serializes it and appends a
     * newline, which matches the newline framing findMessage uses for incoming data. It does
     * nothing when not connected; because isConnected turns true as soon as the selector opens, a
     * message sent before the connect or handshake completes is cleared by the loop. On a JSON
     * error the stack trace is printed and the message is dropped.
     */
    public void sendCommand (String cmdName, JSONObject jo) {
        if(!isConnected() || mSelectionKey==null)
            return;

        synchronized (mMessageQueue) {
            try {
                if(jo==null)
                    jo = new JSONObject();
                jo.put("cmd", cmdName);
                String msg = jo.toString()+"\n";
                mMessageQueue.add(ByteBuffer.wrap(msg.getBytes(mCharSet))); // Put message to queue
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false if already connected, and true once the worker thread is started, which is
     * before the socket connects; success is signalled later through onConnected. If TLS setup,
     * Handler creation or thread start fails, it closes and calls both listeners' onDisconnected
     * directly on the caller's thread, then returns false. The no-argument Handler binds to the
     * calling thread's Looper, so all later callbacks run on that thread.
     */
    public boolean connect() throws Exception{
        if(isConnected())
            return false;

        try {
        // MEASURE START CONNECTION TIME
        connectionStartTime = System.currentTimeMillis();

        // Initialize TLS SSLEngine if needed
            if(mTLS)
            initializeTLS();

        // Create handler for thread
        final Handler handler = new Handler();

        // Start openSocketConnection thread (which cares about connection)
            Thread mSocketThread=new Thread(new Runnable() {
                @Override
                public void run() {
                    doSocketConnectionWork(handler);
                }
            });
            mSocketThread.start();

            return true;

        } catch (Exception e) {
        e.printStackTrace();
        close();
        if (mMainConnectionListener!=null) {
            mMainConnectionListener.onDisconnected();
        }
        if (mGUIConnectionListener!=null) {
            mGUIConnectionListener.onDisconnected();
        }
        return false;
    }

    }

    /**
     * Only closes the selector. The worker thread notices on its next select or isOpen check and
     * leaves the loop, through the exception path if select fails; its finally block then closes
     * the channel and posts the disconnect callbacks.
     */
    public void close() {
        try {
            if(mSelector!=null)
                mSelector.close();
            mSelector=null;
        } catch(IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * True from the moment the worker thread opens the selector until close() or the loop's
     * cleanup, so it does not mean the TCP connect or TLS handshake has finished.
     */
    public boolean isConnected() {
        return mSelector!=null && mSelector.isOpen();
    }

    /**
     * The SSLContext is built once, with a trust manager made from the normalized fingerprint, and
     * reused across reconnects; the engine and its four buffers are new for each connection. The
     * host and port given to createSSLEngine are hints for the session and open no connection.
     */
    private void initializeTLS() throws Exception {
        if (sslContext == null) {
            sslContext = SSLContext.getInstance("TLS");
            // Normalize expected fingerprint (strip colons/spaces, uppercase)
            String normalizedFp = normalizeHex(EXPECTED_FINGERPRINT);
            TrustManager tm = new FingerprintTrustManager(normalizedFp);
            sslContext.init(null, new TrustManager[]{ tm }, new SecureRandom());
        }

        sslEngine = sslContext.createSSLEngine(mHOST, mTLSPORT);
        sslEngine.setUseClientMode(true);

        SSLSession session = sslEngine.getSession();
        int packetBufSize = session.getPacketBufferSize();
        int appBufSize = session.getApplicationBufferSize();

        // Network and application buffers are twice the session sizes
        int netBufSize = Math.max(packetBufSize * 2, 32 * 1024); // at least 32KB
        int appBufSize2 = Math.max(appBufSize * 2, 16 * 1024);   // at least 16KB

        // Outgoing data is cut into chunks of the undoubled session size, so each chunk fits in
        // appData, which is at least twice that size.
        maxAppSize = appBufSize; // use negotiated app data size for writes

        netData = ByteBuffer.allocate(netBufSize);
        peerNetData = ByteBuffer.allocate(netBufSize);
        appData = ByteBuffer.allocate(appBufSize2);
        peerAppData = ByteBuffer.allocate(appBufSize2);

        handshakeCompleted = false;
    }

    /**
     * Runs on the worker thread for the whole life of one connection and owns mClient, mSelector
     * and the TLS buffers there. Any exception leaves the loop and goes to
     * onExceptionOnConnectionThread, which is called on this thread and not posted. The finally
     * block then closes everything and posts onDisconnected and the listener callbacks.
     */
    protected void doSocketConnectionWork(Handler handler) {
        synchronized (mMessageQueue) {
            mMessageQueue.clear();
        }
        try {
            mClient = SocketChannel.open();
            mClient.configureBlocking(false);
            // The non-blocking connect returns at once; completion arrives below as an OP_CONNECT
            // event.
            mClient.connect(new InetSocketAddress(mHOST, (mTLS ? mTLSPORT : mPORT)));
            mSelector = Selector.open();

            // Register for CONNECT first
            mSelectionKey = mClient.register(mSelector, SelectionKey.OP_CONNECT);

            // select never returns a negative count, so the loop runs until the selector is closed
            // or an exception escapes; the timeout only wakes the loop so it can re-check the
            // queue.
            while (mSelector.select(mSOCKETTIMEOUT) >= 0 && mSelector.isOpen()) {
                Set<SelectionKey> keys = mSelector.selectedKeys();
                Iterator<SelectionKey> it = keys.iterator();

                while (it.hasNext()) {
                    SelectionKey selKey = it.next();
                    // The key must be removed from the selected set, or select would report it
                    // again next time.
                    it.remove();

                    SocketChannel ch = (SocketChannel) selKey.channel();

                    // Handle TCP connect
                    if (selKey.isConnectable()) {
                        try {
                            mClient.socket().setKeepAlive(true);
                        } catch (SocketException ex) {
                            Log.e("GAMECLIENT", "setKeepAlive ex: " + ex.getLocalizedMessage());
                        }
                        // finishConnect throws if the connect failed, for example because it was
                        // refused, and that ends the loop through the catch block.
                        if (ch.isConnectionPending()) {
                            ch.finishConnect();
                        }
                        // Clear pending messages before handshake
                        synchronized (mMessageQueue) {
                            mMessageQueue.clear();
                        }
                        long connectionTime = System.currentTimeMillis();

                        // With TLS, onConnected is held back until performTLSHandshake finishes,
                        // whereas the plain path reports it right away.
                        if (mTLS) {
                            // Start TLS handshake
                            sslEngine.beginHandshake();
                            selKey.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                        } else {
                            // plain connection is ready at once
                            selKey.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onConnected();
                                    if (mMainConnectionListener != null) {
                                        mMainConnectionListener.onConnected();
                                    }
                                    if (mGUIConnectionListener != null) {
                                        mGUIConnectionListener.onConnected();
                                    }
                                }
                            });
                        }
                    }

                    // Handle data/handshake
                    if (selKey.isReadable() || selKey.isWritable()) {
                        // While the handshake runs, both read and write readiness go to
                        // performTLSHandshake, and continue skips the data paths for this key.
                        if (!handshakeCompleted && mTLS) {
                            if (performTLSHandshake(selKey)) {
                                long totalHandshakeTime = System.currentTimeMillis();
                                handshakeCompleted = true;

                                // Only after successful handshake
                                synchronized (mMessageQueue) {
                                    mMessageQueue.clear();
                                }
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onConnected();
                                        if (mMainConnectionListener != null) {
                                            mMainConnectionListener.onConnected();
                                        }
                                        if (mGUIConnectionListener != null) {
                                            mGUIConnectionListener.onConnected();
                                        }
                                    }
                                });
                                // Records that arrived with the last handshake records are
                                // unwrapped now, not when more bytes arrive.
                                handleTLSRead(handler);
                            }
                            continue;
                        }

                        // Normal data processing only after handshake
                        if (selKey.isReadable()) {
                            if (mTLS) {
                                handleTLSRead(handler);
                            } else {
                                int read;
                                // Reads until the channel has nothing more (0) or the server has
                                // closed it (-1). findMessage runs after each read, consumes
                                // complete lines and moves any incomplete tail to the front, so a
                                // full buffer means one unterminated message fills it.
                                while ((read = ch.read(buffer)) > 0) {
                                    findMessage(handler);
                                    // Growth doubles the capacity, capped at mMAXMSGSIZE: 32000
                                    // becomes 64000, and with the 6000000 cap, 4096000 becomes
                                    // 6000000 rather than 8192000. Because position was reset to
                                    // 0, put copies the whole old buffer to the start of the new
                                    // one and leaves the new position after it.
                                    if (buffer.position()==buffer.capacity() && buffer.capacity()<mMAXMSGSIZE){ // Buffer overflow
                                        ByteBuffer oldBuffer=buffer;
                                        buffer.position(0);
                                        int newSize = buffer.capacity() * 2;
                                        if(newSize>mMAXMSGSIZE)
                                            newSize=mMAXMSGSIZE;
                                        buffer=ByteBuffer.allocate(newSize);
                                        buffer.put(oldBuffer);
                                    } else if(buffer.position()==buffer.capacity() && buffer.capacity()==mMAXMSGSIZE){
                                        // This dangerous, as we lost all data which arrived from socket
                                        throw new BufferOverflowException();
                                    }
                                }
                                // -1: the server closed the connection
                                if (read < 0)
                                    throw new IOException("closed by the server");
                            }
                        }

                        if (selKey.isWritable()) {
                            if(mTLS){
                                handleTLSWrite();
                            } else {
                                // Write until NO_BYTES or empty
                                if(!mMessageQueue.isEmpty()){
                                    ByteBuffer practicalBuffer = null;
                                    // Writes the head buffer until it is fully sent and then
                                    // polled, or until write returns 0 because the socket send
                                    // buffer is full; a partly sent buffer stays at the head with
                                    // its position advanced.
                                    while((practicalBuffer=mMessageQueue.peek())!=null && ch.write(practicalBuffer)!=0){
                                        if(practicalBuffer.remaining()==0){
                                            synchronized(mMessageQueue){
                                                mMessageQueue.poll(); // remove practicalBuffer from queue
                                            }
                                        }
                                    }
                                }
                                // Write interest is dropped once the queue is empty, so select
                                // stops waking on every writable event; the check after the key
                                // loop restores it.
                                if (mMessageQueue.isEmpty())
                                    selKey.interestOps(SelectionKey.OP_READ);
                            }
                        }
                    } // end if(selKey.isReadable() || selKey.isWritable()) {
                } // end while(it.hasNext()) {

                // Switch in write mode if there is data to send
                if(!mMessageQueue.isEmpty() && handshakeCompleted && mTLS) {
                    // In TLS mode, read interest is kept alongside write; before the handshake
                    // completes, the key already has both from the connect step.
                    mSelectionKey.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                }

                // Switch in write mode if there is data to send
                if(!mMessageQueue.isEmpty() && !mTLS) {
                    // In plain mode, only write interest is set while messages wait, so reading
                    // pauses until the write branch empties the queue and switches back to
                    // OP_READ.
                    mSelectionKey.interestOps(SelectionKey.OP_WRITE);
                }
            } // END while(mSelector.select(mSOCKETTIMEOUT)>=0 && mSelector.isOpen())

        } catch (Exception exc) {
            onExceptionOnConnectionThread(exc,handler); // Callback to inform
        } finally {
            // Clearing the key first makes sendCommand stop queuing messages for this connection.
            mSelectionKey=null;
            synchronized (mMessageQueue) {
                mMessageQueue.clear();
            }
            try {
                if (mClient != null)
                    mClient.close();
                if (mSelector != null)
                    mSelector.close();
                mClient=null;
                mSelector=null;
            } catch(Exception e) {
                e.printStackTrace();
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onDisconnected();
                }
            });
            // Listener exceptions are wrapped in RuntimeException and rethrown on the Handler's
            // thread, after the onDisconnected hook posted above has run.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(mMainConnectionListener!=null) {
                        try {
                            mMainConnectionListener.onDisconnected();
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                    if(mGUIConnectionListener!=null) {
                        try {
                            mGUIConnectionListener.onDisconnected();
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
            });
        }
    }

    // Drive the TLS handshake as far as possible; true when finished
    private boolean performTLSHandshake(SelectionKey key) throws Exception {
        SSLEngineResult result;
        // Loops until the engine reports FINISHED or NOT_HANDSHAKING and then returns true. It
        // returns false if the server closed the channel during NEED_UNWRAP, or if the status is
        // one not handled here, such as NEED_UNWRAP_AGAIN.
        SSLEngineResult.HandshakeStatus status = sslEngine.getHandshakeStatus();

        while (status != SSLEngineResult.HandshakeStatus.FINISHED &&
                status != SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) {

            switch (status) {
                case NEED_UNWRAP:
                    // peerNetData is compacted after each unwrap, so a partial record, or records
                    // that follow the last handshake message, stay at its front for the next
                    // unwrap or for handleTLSRead.
                    if (mClient.read(peerNetData) < 0) {
                        return false;
                    }
                    peerNetData.flip();
                    result = sslEngine.unwrap(peerNetData, peerAppData);
                    peerNetData.compact();
                    status = result.getHandshakeStatus();
                    break;

                case NEED_WRAP:
                    netData.clear();
                    // appData holds no application data during the handshake, so wrap produces
                    // only handshake records.
                    appData.flip();
                    result = sslEngine.wrap(appData, netData);
                    netData.flip();
                    // Writes repeat until the whole record has left, even when write returns 0 on
                    // a full socket buffer.
                    while (netData.hasRemaining()) {
                        mClient.write(netData);
                    }
                    status = result.getHandshakeStatus();
                    break;

                case NEED_TASK:
                    Runnable task;
                    // Delegated tasks run synchronously on the worker thread and block the
                    // selector loop while they run.
                    while ((task = sslEngine.getDelegatedTask()) != null) {
                        task.run();
                    }
                    status = sslEngine.getHandshakeStatus();
                    break;

                default:
                    return false;
            }
        }
        return status == SSLEngineResult.HandshakeStatus.FINISHED ||
                status == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING;
    }

    /**
     * Reads whatever ciphertext is available and unwraps records in a loop until the input is used
     * up or a record is incomplete. Each decrypted piece is appended to the receive buffer, and
     * findMessage then dispatches any complete lines. End of stream throws, which ends the
     * connection.
     */
    private void handleTLSRead(Handler handler) throws Exception {
        int bytesRead = mClient.read(peerNetData);
        // Records already waiting in peerNetData are unwrapped even when nothing new was read.
        if (bytesRead > 0 || (bytesRead == 0 && peerNetData.position() > 0)) {
            peerNetData.flip();
            while (peerNetData.hasRemaining()) {
                SSLEngineResult result = sslEngine.unwrap(peerNetData, peerAppData);
                if (result.getStatus() == SSLEngineResult.Status.OK) {
                    if (peerAppData.position() > 0) {
                        peerAppData.flip();
                        // If the decrypted bytes do not fit, the receive buffer is doubled (up to
                        // mMAXMSGSIZE) and the append is tried once more.
                        if (!addToMainBuffer(peerAppData)) {
                            buffer = expandMainBuffer();
                            addToMainBuffer(peerAppData);
                        }
                        peerAppData.clear();
                    }
                    findMessage(handler);
                } else if (result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
                    // Expand peerAppData and retry
                    ByteBuffer newPeerAppData = ByteBuffer.allocate(peerAppData.capacity() * 2);
                    // The partly filled output is carried into the doubled buffer, whose position
                    // stays after it, and the same record is unwrapped on the next pass, since
                    // BUFFER_OVERFLOW consumed nothing from peerNetData.
                    peerAppData.flip();
                    newPeerAppData.put(peerAppData);
                    peerAppData = newPeerAppData;
                } else if (result.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
                    // Need more data
                    break;
                } else {
                    // Stop on any other status
                    break;
                }
            }
            // compact keeps an incomplete record, left by BUFFER_UNDERFLOW, at the front for the
            // next read.
            peerNetData.compact();
        } else if (bytesRead == 0) {
            // With nothing new and nothing pending, the receive buffer is still scanned.
            findMessage(handler);
        } else {
            // -1: the server closed the connection
            throw new IOException("closed by the server");
        }
    }

    /**
     * Copies either all of data into the receive buffer or nothing; false means neither buffer was
     * changed, for example with 100 bytes free and 300 remaining.
     */
    private boolean addToMainBuffer(ByteBuffer data) {
        int remaining = data.remaining();
        if ((buffer.capacity() - buffer.position()) >= remaining) {
            buffer.put(data);
            return true;
        }
        return false;
    }

    /**
     * Returns a copy with doubled capacity capped at mMAXMSGSIZE (for example 32000 to 64000),
     * holding the same filled bytes and positioned after them; the caller must assign it to
     * buffer. Once the capacity is already at the cap, newCap is not larger and
     * BufferOverflowException ends the connection.
     */
    private ByteBuffer expandMainBuffer() {
        int newCap = Math.min(buffer.capacity() * 2, mMAXMSGSIZE);
        if (newCap <= buffer.capacity()) {
            throw new BufferOverflowException();
        }
        ByteBuffer newBuf = ByteBuffer.allocate(newCap);
        buffer.flip();
        newBuf.put(buffer);
        return newBuf;
    }

    private void handleTLSWrite() throws Exception {
        // First: flush pending encrypted data
        if (netData.hasRemaining()) {
            // Leftover ciphertext from a write that stopped on a full socket buffer goes out
            // first, and encrypting new data waits for the next writable event.
            while (netData.hasRemaining() && mClient.write(netData) != 0) {
                // busy loop until we can't write anymore; rely on next writable event
            }
            return;
        }

        // Then: encrypt next app message (chunked by engine's app buffer size)
        boolean needMore = false;
        if (!mMessageQueue.isEmpty()) {
            while (mMessageQueue.peek() != null) {
                ByteBuffer practicalBuffer = mMessageQueue.peek();

                // write entire message potentially split into multiple TLS records
                while (practicalBuffer.hasRemaining()) {
                    // Compute a chunk size we can give to wrap()
                    int remaining = practicalBuffer.remaining();
                    // Example: with maxAppSize 16384, a 40000-byte message is wrapped as chunks of
                    // 16384, 16384 and 7232 bytes.
                    int chunk = Math.min(remaining, maxAppSize);

                    // Slice the current message into app buffer
                    appData.clear();
                    int oldLimit = practicalBuffer.limit();
                    // Lowering the limit for the moment makes put copy just this chunk and advance
                    // the message's position by it; the old limit is then restored for the next
                    // chunk.
                    practicalBuffer.limit(practicalBuffer.position() + chunk);
                    appData.put(practicalBuffer);
                    practicalBuffer.limit(oldLimit);
                    appData.flip();

                    // wrap to network buffer
                    netData.clear();
                    SSLEngineResult result = sslEngine.wrap(appData, netData);
                    netData.flip();

                    if (result.getStatus() != SSLEngineResult.Status.OK) {
                        // engine cannot proceed with this chunk yet
                        break;
                    }

                    // flush encrypted chunk; write until zero bytes written
                    while (netData.hasRemaining()) {
                        // On a zero-byte write, needMore stops both loops. The head message stays
                        // queued with its position after the wrapped chunk, and netData keeps the
                        // unsent ciphertext for the flush at the top of the next call.
                        int n = mClient.write(netData);
                        if (n == 0) {
                            // socket buffer full; wait for next writable event
                            needMore = true;
                            break;
                        }
                    }
                    if (needMore) break;
                }
                if (needMore) break;

                // remove fully sent message
                synchronized (mMessageQueue) {
                    mMessageQueue.poll();
                }
            }
        }
        // Write interest is dropped only when the queue is empty; otherwise the key stays writable
        // and the next event resumes the work.
        if (mMessageQueue.isEmpty()) {
            mSelectionKey.interestOps(SelectionKey.OP_READ);
        }
    }

    /**
     * peerNetData and peerAppData are left in write mode (filled up to position) between calls,
     * while netData is left flipped, with its unsent bytes between position and limit.
     */
    private ByteBuffer peerNetData; // зашифрованные входящие данные
    private ByteBuffer appData;     // расшифрованные исходящие данные
    private ByteBuffer peerAppData; // расшифрованные входящие данные
    private ByteBuffer netData;     // зашифрованные исходящие данные
    /**
     * Splits the receive buffer into newline-terminated messages and hands each non-empty one to
     * processMessage; with no newline at all, it leaves the buffer as it is to wait for more
     * bytes. Example: {"cmd":"a"}\n{"cm yields one message and keeps the 4-byte tail {"cm, while
     * "a\nb\n" splits (limit -1) into "a", "b" and "" and processes the two non-empty parts. A
     * JSONException from processMessage propagates up and ends the connection.
     */
    protected void findMessage(Handler handler) throws JSONException{
            if(buffer.position()!=0){
        // Only the filled part of the buffer (up to position) is decoded
        int filled=buffer.position();
        String str=new String(buffer.array(),0, filled, mCharSet);

        // Only a buffer that is exactly this one newline triggers processEmptyMessage; empty lines
        // among other data are skipped by the length check below.
        if(str.length()==1 && str.endsWith("\n")) {
            // A single NL is an empty message
            buffer.position(0);
            processEmptyMessage(handler);
            return;
        } // End if(str.length()==1 && str.endsWith("\n")){

        String vs[] = str.split("\n", -1);
        // A single part without NL means no complete message has arrived yet
        if(vs.length == 1 && !str.endsWith("\n")) { // There was no NL at all
        } else { // Else if(vs.length == 1 && !str.endsWith("\n")) { // There was no NL at all
            // From here on, position 0 marks the buffer empty, and only an incomplete tail is
            // written back.
            buffer.position(0);
            // The last part is left out when the text does not end in a newline, because it is the
            // unfinished tail; with a trailing newline the last part is the empty string after it,
            // so including it does no harm.
            int maxS = vs.length - 1;
            if(str.endsWith("\n")) { // There were NL in the end
                maxS = vs.length;
            } // End if(str.endsWith("\n")) { // There were NL in the end
            for(int ind = 0; ind < maxS; ind++) {
                if(vs[ind].length() > 0) {
                    processMessage(vs[ind], handler);
                } // End if(vs[ind].length() > 0) {
            } // End for(int ind = 0; ind < maxS; ind++) {
            if(!str.endsWith("\n")) { // If there was no NL in the end, than last message is not ended
                if(vs.length > 0) {
                    if(vs[vs.length - 1].length() > 0) {
                        // The tail's own bytes move to the start, so a character cut by the end
                        // of this read is completed by the next one instead of being re-encoded.
                        int tail=filled;
                        // Scans back from the end for the last newline byte, which exists because
                        // the split found more than one part; in UTF-8 the byte '\n' never occurs
                        // inside a multi-byte character, so the cut falls on a character boundary.
                        while(buffer.array()[tail - 1] != '\n')
                            tail--;
                        // In the example above, the newline is at index 11, so tail is 12 and
                        // bytes 12..15 are copied to 0..3, leaving position at 4.
                        buffer.put(buffer.array(), tail, filled - tail);
                    } // End if(vs[vs.length - 1].length() > 0) {
                } // End if(vs.length > 0) {
            } // End if(!str.endsWith("\n")) { // If there was no NL in the end, than last message is not ended
        } // End if(vs.length == 1 && !str.endsWith("\n")) { // There was no NL at all
            } // End  if(buffer.position()!=0){
    } // End     protected void findMessage() {

    /**
     * Hook run on the Handler's thread just before the connection listeners hear of a completed
     * connect, which under TLS means after the handshake.
     */
    protected void onConnected () {
    }
    /**
     * Hook posted on the Handler's thread when the worker loop ends, before the listeners'
     * onDisconnected.
     */
    protected void onDisconnected () {
    }
    /**
     * Called directly on the worker thread with the exception that ended the loop, before cleanup
     * closes the channel; the Handler lets an override post work to the callback thread.
     */
    protected void onExceptionOnConnectionThread (Exception exc, Handler handler) {
    }
    /**
     * Called on the worker thread when the receive buffer holds exactly one newline.
     */
    protected void processEmptyMessage(Handler handler){

    }
    /**
     * Runs on the worker thread; a line that is not a JSON object, or that has no "cmd" key,
     * throws JSONException, which ends the connection.
     */
    protected void processMessage(String cmdMessage, Handler handler) throws JSONException{
        JSONObject jo=new JSONObject(cmdMessage);
        String cmdName=jo.getString("cmd");
        if(cmdName!=null)
            notifyMessage(cmdName, jo, handler); // General function, modifiable by subclasses
    }


    /**
     * Synchronized with the listener setters while it checks the maps. The posted callbacks look
     * the listener up again when they run on the Handler's thread, so one removed in between is
     * skipped. The main listener is posted before the GUI one, so it runs first for the same
     * message.
     */
    protected synchronized void notifyMessage (final String cmd, final JSONObject obj, final Handler handler) {
        if (mMainListeners.get(cmd) != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // listener may have been removed in the meantime
                    if(mMainListeners.get(cmd) != null){
                        mMainListeners.get(cmd).onCommand(cmd, obj);
                    }
                }
            });
        }
        if (mGUIListeners.get(cmd) != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // listener may have been removed in the meantime
                    if(mGUIListeners.get(cmd) != null){
                        mGUIListeners.get(cmd).onCommand(cmd, obj);
                    }
                }
            });
        }
    }

    /**
     * Normalize hex string by removing colons/spaces and uppercasing.
     */
    private static String normalizeHex(String in) {
        // Example: "ab:CD 12" becomes "ABCD12", and null stays null.
        if (in == null) return null;
        return in.replaceAll("[:\\s]", "").toUpperCase();
    }


}
