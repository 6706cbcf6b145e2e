// Stand-in for the Genesys Platform SDK (commons.protocol.ClientChannel): the client side of a Genesys protocol.
// Instead of a socket it is joined to an in-process stand-in server (com.genesyslab.standin): requests are handed
// to that server, and the events it sends back reach the message handler in order, on the channel's own thread.
package com.genesyslab.platform.commons.protocol;

import com.genesyslab.platform.commons.threading.CompletionHandler;
import com.genesyslab.standin.StandInServer;

import java.util.EventObject;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ClientChannel {
    private static final Logger logger = LoggerFactory.getLogger(ClientChannel.class);

    private final List<ChannelListener> channelListeners = new CopyOnWriteArrayList<>();
    private ExecutorService eventThread;
    private MessageHandler messageHandler;
    private boolean copyResponse;
    private Endpoint endpoint;
    private StandInServer server;
    private String clientName;
    private String clientPassword;

    protected ClientChannel() {
    }

    protected ClientChannel(Endpoint endpoint) {
        this.endpoint = endpoint;
    }

    /**
     * The stand-in server that plays the Genesys server this protocol talks to.
     */
    protected abstract StandInServer resolveServer();

    public synchronized void open() throws ProtocolException {
        if (server != null) {
            return;
        }
        if (endpoint == null) {
            throw new ProtocolException("No endpoint set");
        }
        eventThread = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, getClass().getSimpleName() + "-" + endpoint.getName());
            thread.setDaemon(true);
            return thread;
        });
        StandInServer standInServer = resolveServer();
        try {
            standInServer.connect(this);
        } catch (ProtocolException e) {
            eventThread.shutdown();
            channelListeners.forEach(l -> l.onChannelError(new ChannelErrorEvent(this, e)));
            throw e;
        }
        server = standInServer;
        logger.info("Channel {} opened to {}", getClass().getSimpleName(), endpoint);
        channelListeners.forEach(l -> l.onChannelOpened(new EventObject(this)));
    }

    public synchronized void close() {
        if (server == null) {
            return;
        }
        server.disconnect(this);
        server = null;
        eventThread.shutdown();
        logger.info("Channel {} closed to {}", getClass().getSimpleName(), endpoint);
        channelListeners.forEach(l -> l.onChannelClosed(new ChannelClosedEvent(this)));
    }

    public boolean isOpened() {
        return server != null;
    }

    public Message request(Message request) throws ProtocolException {
        StandInServer current = server;
        if (current == null) {
            throw new ProtocolException("Channel is not opened");
        }
        Message response = current.handle(this, request);
        if (copyResponse && response != null) {
            deliver(response);
        }
        return response;
    }

    public <A> void requestAsync(Message request, A attachment, CompletionHandler<Message, A> handler)
            throws ProtocolException {
        if (server == null) {
            throw new ProtocolException("Channel is not opened");
        }
        eventThread.execute(() -> {
            try {
                StandInServer current = server;
                if (current == null) {
                    throw new ProtocolException("Channel is not opened");
                }
                Message response = current.handle(this, request);
                if (copyResponse && response != null && messageHandler != null) {
                    messageHandler.onMessage(response);
                }
                handler.completed(response, attachment);
            } catch (Throwable t) {
                handler.failed(t, attachment);
            }
        });
    }

    /**
     * Called by the stand-in server for each event it sends to this client.
     */
    public void deliver(Message message) {
        ExecutorService thread = eventThread;
        if (thread == null || thread.isShutdown()) {
            return;
        }
        thread.execute(() -> {
            MessageHandler handler = messageHandler;
            if (handler != null) {
                handler.onMessage(message);
            }
        });
    }

    public void addChannelListener(ChannelListener channelListener) {
        channelListeners.add(channelListener);
    }

    public void setMessageHandler(MessageHandler messageHandler) {
        this.messageHandler = messageHandler;
    }

    public void setCopyResponse(boolean copyResponse) {
        this.copyResponse = copyResponse;
    }

    public Endpoint getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(Endpoint endpoint) {
        this.endpoint = endpoint;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public void setClientPassword(String clientPassword) {
        this.clientPassword = clientPassword;
    }
}
