package com.jalsalix.aussomserver.connectors;

import com.zenvenex.Environment;
import com.zenvenex.Universe;
import com.zenvenex.stdlib.ABuffer;
import com.zenvenex.stdlib.console;
import com.zenvenex.types.ZenvenexCallback;
import com.zenvenex.types.ZenvenexInt;
import com.zenvenex.types.ZenvenexList;
import com.zenvenex.types.ZenvenexMap;
import com.zenvenex.types.ZenvenexNull;
import com.zenvenex.types.ZenvenexObject;
import com.zenvenex.types.ZenvenexString;
import com.zenvenex.types.ZenvenexType;

import io.undertow.websockets.core.CloseMessage;
import io.undertow.websockets.core.WebSocketChannel;
import io.undertow.websockets.core.WebSockets;
import io.undertow.websockets.spi.WebSocketHttpExchange;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Per-connection WebSocket object — scripting-facing API for a single WebSocket session.
 * <p>
 * Callback methods ({@link #onMessage}, {@link #onBinary}, {@link #onClose}, {@link #onError}) store closures that
 * are read back through the getOn*Cb accessors. {@link #send}, {@link #sendBytes} and {@link #close} are no-ops
 * while the channel isn't open.
 */
public class WsConnObj {

    // Assigned in bind(); may be null until then, so user-facing methods guard against it.
    private WebSocketChannel channel;

    // Request-time snapshots so the script can read the upgrade request details from callback threads.
    private String reqPath = "";
    private String queryString = "";
    private String srcAddress = "";
    private final Map<String, Object> headerSnapshot = new HashMap<>();

    private ZenvenexCallback onMessageCb = null;
    private ZenvenexCallback onBinaryCb = null;
    private ZenvenexCallback onCloseCb = null;
    private ZenvenexCallback onErrorCb = null;

    // Per-connection single-consumer queue so callbacks run one at a time, in submission order.
    private final ConcurrentLinkedQueue<Runnable> taskQueue = new ConcurrentLinkedQueue<>();
    /**
     * True while a drain task is scheduled or running.
     */
    private final AtomicBoolean draining = new AtomicBoolean(false);

    /**
     * Binds the channel and snapshots the request metadata so the script can read it from any thread.
     */
    public void bind(WebSocketHttpExchange exchange, WebSocketChannel channel) {
        // The channel is stored even when exchange is null; only the request snapshot is skipped
        // then.
        this.channel = channel;
        if (exchange != null) {
            this.reqPath = nullSafe(exchange.getRequestURI());
            this.queryString = nullSafe(exchange.getQueryString());

            Map<String, List<String>> hdrs = exchange.getRequestHeaders();
            if (hdrs != null) {
                for (Map.Entry<String, List<String>> e : hdrs.entrySet()) {
                    // Keys are lowercased, and a null key is stored under "". getReqHeaders relies
                    // on each value being either a String for one value or a List for several.
                    String key = e.getKey() == null ? "" : e.getKey().toLowerCase();
                    List<String> vals = e.getValue();
                    // Headers with no values are left out entirely.
                    if (vals == null || vals.isEmpty()) {
                        continue;
                    }
                    if (vals.size() == 1) {
                        this.headerSnapshot.put(key, vals.get(0));
                    } else {
                        // Copied so the snapshot does not share the exchange's list.
                        this.headerSnapshot.put(key, new ArrayList<>(vals));
                    }
                }
            }
        }
    }

    public void setSrcAddress(String address) {
        // A null address keeps the previous value, which starts as "".
        if (address != null) {
            this.srcAddress = address;
        }
    }

    public WebSocketChannel getChannel() {
        return channel;
    }

    public ZenvenexCallback getOnMessageCb() {
        return onMessageCb;
    }

    public ZenvenexCallback getOnBinaryCb() {
        return onBinaryCb;
    }

    public ZenvenexCallback getOnCloseCb() {
        return onCloseCb;
    }

    public ZenvenexCallback getOnErrorCb() {
        return onErrorCb;
    }

    /**
     * Enqueue a runnable to be executed in FIFO order on this connection's drain. Only one drain task is ever
     * live at a time.
     */
    public void submitInOrder(Runnable r) {
        // Tasks submitted before bind() are dropped, because there is no channel worker to run
        // them on.
        if (r == null || this.channel == null) {
            return;
        }
        this.taskQueue.offer(r);
        // Only the caller that flips draining from false to true schedules a drain. At most one
        // drain runs per connection, so callbacks never overlap.
        if (this.draining.compareAndSet(false, true)) {
            this.channel.getWorker().execute(this::drainQueue);
        }
    }

    private void drainQueue() {
        try {
            Runnable next;
            while ((next = this.taskQueue.poll()) != null) {
                try {
                    next.run();
                } catch (Throwable t) {
                    console.get().err("WsConnObj: callback threw: " + t.getMessage());
                }
            }
        } finally {
            this.draining.set(false);
            // Re-check after clearing draining so a task queued by submitInOrder() in the meantime
            // isn't left without a drain task scheduled.
            if (!this.taskQueue.isEmpty() && this.draining.compareAndSet(false, true)) {
                this.channel.getWorker().execute(this::drainQueue);
            }
        }
    }

    // ---- Scripting-facing methods ----

    /**
     * Sends a text frame to the peer. No-op if the channel isn't open yet.
     */
    public ZenvenexType send(Environment env, ArrayList<ZenvenexType> args) {
        // A missing or null argument sends an empty text frame.
        String text = (args.size() > 0 && args.get(0) != null) ? args.get(0).getValueString() : "";
        if (this.channel != null && this.channel.isOpen()) {
            // With a null callback, completion and send failures are not reported to this object.
            WebSockets.sendText(text, this.channel, null);
        }
        return env.getClassInstance() != null ? env.getClassInstance() : new ZenvenexNull();
    }

    /**
     * Sends a binary frame to the peer. Expects a buffer.
     */
    public ZenvenexType sendBytes(Environment env, ArrayList<ZenvenexType> args) {
        if (this.channel == null || !this.channel.isOpen()) {
            return env.getClassInstance() != null ? env.getClassInstance() : new ZenvenexNull();
        }
        // Any argument other than a buffer object is ignored without error.
        if (args.size() > 0 && args.get(0) instanceof ZenvenexObject) {
            ZenvenexObject obj = (ZenvenexObject) args.get(0);
            Object ext = obj.getExternObject();
            if (ext instanceof ABuffer) {
                ABuffer abuf = (ABuffer) ext;
                ByteBuffer bb = ByteBuffer.wrap(abuf.getBuffer());
                WebSockets.sendBinary(bb, this.channel, null);
            }
        }
        return env.getClassInstance() != null ? env.getClassInstance() : new ZenvenexNull();
    }

    /**
     * Registers a closure to fire on incoming text frames. Single-assignment: the last registered closure wins.
     */
    public ZenvenexType onMessage(Environment env, ArrayList<ZenvenexType> args) {
        // A missing or non-callback argument clears the handler instead of keeping the previous
        // one.
        this.onMessageCb = (args.size() > 0 && args.get(0) instanceof ZenvenexCallback) ? (ZenvenexCallback) args.get(0) : null;
        return env.getClassInstance() != null ? env.getClassInstance() : new ZenvenexNull();
    }

    /**
     * Registers a closure to fire on incoming binary frames.
     */
    public ZenvenexType onBinary(Environment env, ArrayList<ZenvenexType> args) {
        this.onBinaryCb = (args.size() > 0 && args.get(0) instanceof ZenvenexCallback) ? (ZenvenexCallback) args.get(0) : null;
        return env.getClassInstance() != null ? env.getClassInstance() : new ZenvenexNull();
    }

    /**
     * Registers a closure to fire on close.
     */
    public ZenvenexType onClose(Environment env, ArrayList<ZenvenexType> args) {
        this.onCloseCb = (args.size() > 0 && args.get(0) instanceof ZenvenexCallback) ? (ZenvenexCallback) args.get(0) : null;
        return env.getClassInstance() != null ? env.getClassInstance() : new ZenvenexNull();
    }

    /**
     * Registers a closure to fire on error.
     */
    public ZenvenexType onError(Environment env, ArrayList<ZenvenexType> args) {
        this.onErrorCb = (args.size() > 0 && args.get(0) instanceof ZenvenexCallback) ? (ZenvenexCallback) args.get(0) : null;
        return env.getClassInstance() != null ? env.getClassInstance() : new ZenvenexNull();
    }

    /**
     * Closes the WebSocket with the given code and reason. Defaults to (1000, "") normal close.
     */
    public ZenvenexType close(Environment env, ArrayList<ZenvenexType> args) {
        int code = CloseMessage.NORMAL_CLOSURE;
        String reason = "";
        // A first argument that is not an integer leaves the code at 1000, and a non-string second
        // argument leaves the reason as "".
        if (args.size() > 0 && args.get(0) instanceof ZenvenexInt) {
            code = (int) ((ZenvenexInt) args.get(0)).getValue();
        }
        if (args.size() > 1 && args.get(1) instanceof ZenvenexString) {
            reason = ((ZenvenexString) args.get(1)).getValue();
        }
        if (this.channel != null && this.channel.isOpen()) {
            WebSockets.sendClose(code, reason, this.channel, null);
        }
        return env.getClassInstance() != null ? env.getClassInstance() : new ZenvenexNull();
    }

    public ZenvenexType getReqPath(Environment env, ArrayList<ZenvenexType> args) {
        return new ZenvenexString(this.reqPath);
    }

    public ZenvenexType getQueryString(Environment env, ArrayList<ZenvenexType> args) {
        return new ZenvenexString(this.queryString);
    }

    public ZenvenexType getSrcAddress(Environment env, ArrayList<ZenvenexType> args) {
        return new ZenvenexString(this.srcAddress);
    }

    public ZenvenexType getReqHeaders(Environment env, ArrayList<ZenvenexType> args) {
        ZenvenexMap mp = new ZenvenexMap();
        for (Map.Entry<String, Object> e : this.headerSnapshot.entrySet()) {
            Object v = e.getValue();
            if (v instanceof String) {
                mp.put(e.getKey(), new ZenvenexString((String) v));
            } else if (v instanceof List) {
                ZenvenexList lst = new ZenvenexList();
                for (Object item : (List<?>) v) {
                    // Null list items become "", so every list entry is a string.
                    lst.add(new ZenvenexString(item == null ? "" : item.toString()));
                }
                mp.put(e.getKey(), lst);
            }
        }
        return mp;
    }

    /**
     * Wraps a raw byte[] in a scripting-facing buffer ZenvenexObject.
     */
    public static ZenvenexObject bufferFromBytes(byte[] bytes) {
        ABuffer abuf = new ABuffer();
        // With null bytes, the buffer keeps whatever content a new ABuffer starts with.
        if (bytes != null) {
            abuf.setBuffer(bytes);
        }
        ZenvenexObject obj = new ZenvenexObject();
        try {
            // If the class lookup fails, the object is still returned with the buffer attached but
            // no class definition.
            obj.setClassDef(Universe.get().getClassDef("buffer"));
        } catch (Exception e) {
            console.get().err("WsConnObj.bufferFromBytes: failed to resolve buffer classDef: " + e.getMessage());
        }
        obj.setExternObject(abuf);
        return obj;
    }

    private static String nullSafe(String s) {
        return s == null ? "" : s;
    }
}
