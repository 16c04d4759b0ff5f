// Stand-in for the platform's cometd server (EXoContinuationBayeux): the channels relayed to the other cluster nodes and the server-side listeners of each channel, in memory; a client's message is handed to its channel's listeners.
package org.mortbay.cometd.continuation;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cometd.bayeux.server.ServerChannel;
import org.cometd.bayeux.server.ServerMessage;
import org.cometd.bayeux.server.ServerSession;
import org.springframework.stereotype.Component;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;

@Component
public class EXoContinuationBayeux {

  private static final Log                                       LOG              = ExoLogger.getLogger(EXoContinuationBayeux.class);

  private final Map<String, List<ServerChannel.MessageListener>> listeners        = new ConcurrentHashMap<>();

  /** Relays the messages of that channel to the other nodes of the cluster (this program has none). */
  public void observeChannel(String channelId) {
    LOG.info("Channel {} relayed to the other cluster nodes", channelId);
  }

  public void unobserveChannel(String channelId) {
    // Nothing is relayed: this program has no other cluster node.
  }

  public void addListener(String channelId, ServerChannel.MessageListener listener) {
    listeners.computeIfAbsent(channelId, id -> new CopyOnWriteArrayList<>()).add(listener);
  }

  public void removeListener(String channelId, ServerChannel.MessageListener listener) {
    listeners.getOrDefault(channelId, List.of()).remove(listener);
  }

  /**
   * A client's message published on a channel: the channel's listeners get it on the calling
   * thread, as the cometd server's session, channel and message.
   *
   * @return whether the message goes on to the channel's subscribers: no listener answered false
   */
  public boolean receive(String clientId, String channelId, Object data) {
    ServerSession session = proxy(ServerSession.class, Map.of("getId", clientId));
    ServerChannel channel = proxy(ServerChannel.class, Map.of("getId", channelId));
    ServerMessage.Mutable message = proxy(ServerMessage.Mutable.class, Map.of("getChannel", channelId, "getClientId", clientId, "getData", data));
    boolean delivered = true;
    for (ServerChannel.MessageListener listener : listeners.getOrDefault(channelId, List.of())) {
      delivered &= listener.onMessage(session, channel, message);
    }
    return delivered;
  }

  /** A proxy answering the named no-argument members from {@code answers}. */
  private static <T> T proxy(Class<T> type, Map<String, Object> answers) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
      if (method.getName().equals("equals")) {
        return proxy == args[0];
      } else if (method.getName().equals("hashCode")) {
        return System.identityHashCode(proxy);
      } else if (method.getName().equals("toString")) {
        return type.getSimpleName() + answers;
      } else if (args == null && answers.containsKey(method.getName())) {
        return answers.get(method.getName());
      }
      throw new UnsupportedOperationException(method.toString());
    }));
  }
}
