// Stand-in for the platform's RepositoryService and its JCR repository: workspaces of nodes, in memory, whose property writes and checkins run the actions of the SessionActionCatalog.
package org.welvelix.services.jcr;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jcr.Item;
import javax.jcr.ItemNotFoundException;
import javax.jcr.PathNotFoundException;
import javax.jcr.Property;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.jcr.Workspace;
import javax.jcr.observation.Event;

import org.springframework.stereotype.Service;
import org.welvelix.services.jcr.access.AccessControlEntry;
import org.welvelix.services.jcr.access.AccessControlList;
import org.welvelix.services.jcr.config.RepositoryEntry;
import org.welvelix.services.jcr.core.ExtendedSession;
import org.welvelix.services.jcr.core.ManageableRepository;
import org.welvelix.services.jcr.ext.common.SessionProvider;
import org.welvelix.services.jcr.impl.core.NodeImpl;
import org.welvelix.services.jcr.impl.ext.action.SessionActionCatalog;
import org.welvelix.services.jcr.observation.ExtendedEvent;

/**
 * The repository, its sessions, workspaces, nodes and properties are proxies of the
 * {@code javax.jcr} interfaces that answer the members named in {@link #answer}; the others throw
 * {@link UnsupportedOperationException}. A node belongs to the user whose session added it; it is
 * new until its session is saved. A node has an identifier (a UUID) and the permissions given on it;
 * the default workspace is {@code collaboration}.
 */
@Service
public class RepositoryService {

  /** A node: its primary type, its owner, the names of its properties, and whether it was saved. */
  private static final class NodeData {
    private final String              type;

    private final String              owner;

    private final Set<String>         properties = ConcurrentHashMap.newKeySet();

    private volatile boolean          isNew      = true;

    /** Its identifier, and the permissions given on it. */
    private final String                   id          = UUID.randomUUID().toString();

    private final List<AccessControlEntry> permissions = new CopyOnWriteArrayList<>();

    private NodeData(String type, String owner) {
      this.type = type;
      this.owner = owner;
    }
  }

  /** The nodes of each workspace, by path. */
  private final Map<String, Map<String, NodeData>> workspaces = new ConcurrentHashMap<>();

  private final SessionActionCatalog               actionCatalog;

  private final ManageableRepository               repository;

  public RepositoryService(SessionActionCatalog actionCatalog) {
    this.actionCatalog = actionCatalog;
    this.repository = proxy(ManageableRepository.class, "repository", (method, args) -> switch (method) {
      // A null workspace throws NullPointerException here, because the map takes no null key,
      // whereas JCR opens the default workspace; the password is ignored.
      case "login(Credentials,String)" -> session(((SimpleCredentials) args[0]).getUserID(), (String) args[1]);
      case "getConfiguration()" -> new RepositoryEntry("collaboration");
      default -> unsupported(method);
    });
  }

  public ManageableRepository getCurrentRepository() {
    return repository;
  }

  private Session session(String user, String workspace) {
    // Sessions on one workspace share this map, so unsaved nodes are visible to all of them at
    // once, unlike JCR.
    Map<String, NodeData> nodes = workspaces.computeIfAbsent(workspace, name -> {
      Map<String, NodeData> root = new ConcurrentHashMap<>();
      root.put("/", new NodeData("rep:root", SessionProvider.SYSTEM));
      return root;
    });
    Workspace workspaceItem = proxy(Workspace.class, workspace, (method, args) -> switch (method) {
      case "getName()" -> workspace;
      default -> unsupported(method);
    });
    Session[] session = new Session[1];
    session[0] = proxy(ExtendedSession.class, user + "@" + workspace, (method, args) -> switch (method) {
      case "getUserID()" -> user;
      case "getWorkspace()" -> workspaceItem;
      case "getRootNode()" -> node(session[0], nodes, "/");
      case "itemExists(String)" -> nodes.containsKey(args[0]);
      case "getItem(String)" -> node(session[0], nodes, (String) args[0]);
      case "getNodeByUUID(String)", "getNodeByIdentifier(String)" -> node(session[0], nodes, pathOf(nodes, (String) args[0]));
      case "save()" -> {
        // Clears the flag of every node in the workspace, other sessions' nodes too, whereas JCR
        // saves only this session's changes.
        nodes.values().forEach(node -> node.isNew = false);
        yield null;
      }
      case "logout()" -> null;
      default -> unsupported(method);
    });
    return session[0];
  }

  private NodeImpl node(Session session, Map<String, NodeData> nodes, String path) throws PathNotFoundException {
    NodeData data = nodes.get(path);
    if (data == null) {
      throw new PathNotFoundException(path);
    }
    NodeImpl[] node = new NodeImpl[1];
    node[0] = proxy(NodeImpl.class, path, (method, args) -> switch (method) {
      case "getPath()" -> path;
      case "getName()" -> path.substring(path.lastIndexOf('/') + 1);
      // On the root this throws PathNotFoundException, whereas JCR throws ItemNotFoundException.
      case "getParent()" -> node(session, nodes, parent(path));
      case "getSession()" -> session;
      case "isNew()" -> data.isNew;
      case "isNodeType(String)" -> data.type.equals(args[0]);
      case "getACL()" -> new AccessControlList(data.owner, List.copyOf(data.permissions));
      case "getIdentifier()" -> data.id;
      case "setPermission(String,String[])" -> {
        data.permissions.removeIf(entry -> entry.getIdentity().equals(args[0]));
        for (String permission : (String[]) args[1]) {
          data.permissions.add(new AccessControlEntry((String) args[0], permission));
        }
        yield null;
      }
      case "getNode(String)" -> node(session, nodes, child(path, (String) args[0]));
      case "hasNode(String)" -> nodes.containsKey(child(path, (String) args[0]));
      case "addNode(String,String)" -> {
        // Replaces any node already at that path, whereas JCR adds a same-name sibling or throws
        // ItemExistsException.
        nodes.put(child(path, (String) args[0]), new NodeData((String) args[1], session.getUserID()));
        yield node(session, nodes, child(path, (String) args[0]));
      }
      case "setProperty(String,String)" -> {
        // The value is dropped, unlike JCR: reading it from the returned property throws
        // UnsupportedOperationException.
        boolean added = data.properties.add((String) args[0]);
        Property property = property(node[0], (String) args[0]);
        actionCatalog.run(added ? Event.PROPERTY_ADDED : Event.PROPERTY_CHANGED, property);
        yield property;
      }
      case "checkin()" -> {
        // Returns null rather than a Version and needs no versionable node, unlike JCR.
        actionCatalog.run(ExtendedEvent.CHECKIN, node[0]);
        yield null;
      }
      default -> unsupported(method);
    });
    return node[0];
  }

  private static String pathOf(Map<String, NodeData> nodes, String id) throws ItemNotFoundException {
    for (Map.Entry<String, NodeData> node : nodes.entrySet()) {
      if (node.getValue().id.equals(id)) {
        return node.getKey();
      }
    }
    throw new ItemNotFoundException(id);
  }

  private static Property property(NodeImpl node, String name) throws Exception {
    return proxy(Property.class, child(node.getPath(), name), (method, args) -> switch (method) {
      case "getName()" -> name;
      case "getParent()" -> node;
      case "getPath()" -> child(node.getPath(), name);
      default -> unsupported(method);
    });
  }

  /** The root's parent is "", no node. */
  private static String parent(String path) {
    int slash = path.lastIndexOf('/');
    return path.equals("/") ? "" : slash == 0 ? "/" : path.substring(0, slash);
  }

  private static String child(String path, String name) {
    return path.equals("/") ? "/" + name : path + "/" + name;
  }

  private static Object unsupported(String method) {
    throw new UnsupportedOperationException(method);
  }

  /** Answers a member named like {@code getItem(String)}. */
  @FunctionalInterface
  private interface Answer {
    Object answer(String method, Object[] args) throws Exception;
  }

  /**
   * A proxy answering through {@code answer}; two items are equal when they have the same path, an
   * item's text is its path.
   */
  private static <T> T proxy(Class<T> type, String text, Answer answer) {
    InvocationHandler handler = (Object proxy, Method method, Object[] args) -> switch (method.getName()) {
      case "toString" -> text;
      case "hashCode" -> text.hashCode();
      case "equals" -> args[0] instanceof Item item && proxy instanceof Item && text.equals(item.getPath()) || proxy == args[0];
      default -> answer.answer(signature(method), args);
    };
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler));
  }

  private static String signature(Method method) {
    StringBuilder signature = new StringBuilder(method.getName()).append('(');
    Class<?>[] parameters = method.getParameterTypes();
    for (int i = 0; i < parameters.length; i++) {
      signature.append(i == 0 ? "" : ",").append(parameters[i].getSimpleName());
    }
    return signature.append(')').toString();
  }
}
