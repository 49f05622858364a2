/*
 * Converts one entry from a work deque into a session-replay view node and adds the entry's
 * children back to the deque, so repeated calls to processNode walk a view tree one node at a
 * time. For a recordable view, a task gets a stable numeric id keyed by the view's identity hash,
 * plus a position, an optional transform and an inherited or own mask. These go into a div or
 * iframe node that is attached to its parent node. WebViews and Flutter views also get a per-node
 * controller or holder, cached in a map and reused on later passes. View groups have their
 * children filtered against the visible area passed down from their parent, and marker entries go
 * to a lazily built handler instead.
 */
package unnamed;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.amplitude.android.sessionreplay.config.MaskLevel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public final class SessionReplayMapper {

    public final ViewCache embeddedEventStore;

    public final WebViewEventStore eventStore;

    public final ReplayScope scope;

    public final LazyValue stateFlow;

    public final ViewIdRegistry idRegistry;

    public final boolean unmaskEnabled;

    /**
     * Built on first use from an invoker bound to this mapper. processNode casts the value to
     * ViewRecorder and takes the id registry, WebView store, view cache, logger, unmask flag and
     * child factory from it rather than from the fields above.
     */
    public final LazyValue recorderLazy = new LazyValue(new ProtectedInvoker(this, (byte) 0));

    /**
     * Also built lazily; its value must be a MarkerHandler, which receives every MarkerNode entry.
     */
    public final LazyValue handlerLazy = new LazyValue(new HandlerFactory(this, (byte) 1));

    public SessionReplayMapper(ReplayScope scope, ViewIdRegistry idRegistry, WebViewEventStore eventStore,
            ViewCache embeddedEventStore, boolean unmaskEnabled) {
        this.scope = scope;
        this.idRegistry = idRegistry;
        this.eventStore = eventStore;
        this.embeddedEventStore = embeddedEventStore;
        this.unmaskEnabled = unmaskEnabled;
        this.stateFlow = Lazies.lazy(StateFactory.INSTANCE);
    }

    /**
     * Removes the first entry, records it and returns the node built for it, adding any child
     * entries to the same deque. Blocked nodes, WebViews and non-group, non-Flutter views add no
     * children. An unrecordable view or a marker adds none and returns the first element of
     * EmptyResults.NONE.
     */
    public final ViewNode processNode(NodeDeque deque) {
        try {
            PendingNode pending = (PendingNode) deque.removeFirst();
            NodeResult result;
            if (pending instanceof ViewTask) {
                ViewRecorder recorder = (ViewRecorder) this.recorderLazy.getValue();
                ViewTask task = (ViewTask) pending;
                // Default child list, kept for blocked nodes, WebViews and non-group views; only
                // the Flutter and view-group branches build their own.
                Iterable children = EmptyNodeList.INSTANCE;
                if (ViewTags.isRecordable(task.view)) {
                    View view = task.view;
                    ViewNode parentNode = task.parent;
                    // Stays {0, 0} for views whose parent is a View, so only root views add their
                    // screen offset. A root at screen position (0, 63) with getTop 0 gets top 63,
                    // while a child keeps its parent-relative getTop.
                    int[] location = new int[2];
                    // Root views are placed by their position on screen
                    if (!(view.getParent() instanceof View)) {
                        view.getLocationOnScreen(location);
                    }
                    ViewIdRegistry registry = recorder.idRegistry;
                    int identityHashCode = System.identityHashCode(view);
                    // A view seen before keeps its id, because the map is keyed by identity hash
                    // and read before a new id is drawn from NodeIds.
                    Number knownId = (Integer) ((Map) registry.idsByHash.getValue()).get(identityHashCode);
                    int viewId;
                    if (knownId != null) {
                        viewId = knownId.intValue();
                    } else {
                        viewId = NodeIds.next();
                        Integer hashKey = identityHashCode;
                        Integer idValue = viewId;
                        ((Map) registry.idsByHash.getValue()).put(hashKey, idValue);
                        // An unattached view gets an id for this pass only: its entry is removed
                        // straight away, and when that leaves the map empty the shared counter is
                        // set back to 10. An attached view instead registers an IdDetachListener
                        // holding the registry and the id.
                        if (!view.isAttachedToWindow()) {
                            ((Map) registry.idsByHash.getValue()).remove(hashKey);
                            if (((Map) registry.idsByHash.getValue()).isEmpty()) {
                                ((AtomicInteger) NodeIds.counter.getValue()).set(10);
                            }
                        } else {
                            view.addOnAttachStateChangeListener(new IdDetachListener(view, registry, viewId));
                        }
                    }
                    Matrix matrix = view.getMatrix();
                    // An identity matrix is treated as no transform; any other matrix is copied
                    // into a new Matrix, so the node does not hold the view's own matrix object.
                    if (matrix.isIdentity()) {
                        matrix = null;
                    }
                    Matrix transform;
                    if (matrix != null) {
                        transform = new Matrix(matrix);
                    } else {
                        transform = null;
                    }
                    String mask;
                    // The mask starts from the parent's and is overridden only when ownMask is
                    // non-null. A view with the first checked tag takes that tag's value, and one
                    // tagged amp-unmask takes amp-unmask. A TextureView or SurfaceView keeps the
                    // inherited mask, or falls back to the first tag's value when there is none.
                    // Any other view keeps the inherited mask, which may be null at a root.
                    if (parentNode != null) {
                        mask = parentNode.mask;
                    } else {
                        mask = null;
                    }
                    String ownMask;
                    if (!ViewTags.hasTag(view, "")) {
                        if (ViewTags.hasTag(view, "amp-unmask")) {
                            ownMask = "amp-unmask";
                        } else if (!(view instanceof TextureView) && !(view instanceof SurfaceView)) {
                            ownMask = null;
                        } else if (mask != null) {
                            ownMask = mask;
                        } else {
                            ownMask = "";
                        }
                    } else {
                        ownMask = "";
                    }
                    if (ownMask != null) {
                        mask = ownMask;
                    }
                    ViewNode node;
                    // WebView nodes use density-independent units and ignore screen offset and
                    // scroll: with density 2.0, getLeft 300 and getWidth 720 give left 150 and
                    // width 360. The density itself is stored on the node, and clipChildren is
                    // passed as false.
                    if (view instanceof WebView) {
                        WebView webView = (WebView) view;
                        float density = webView.getContext().getResources().getDisplayMetrics().density;
                        String className = view.getClass().getName();
                        boolean blocked = ViewTags.hasTag(view, "amp-block");
                        int left = (int) (webView.getLeft() / density);
                        int top = (int) (webView.getTop() / density);
                        float z = webView.getZ();
                        int width = (int) (webView.getWidth() / density);
                        int height = (int) (webView.getHeight() / density);
                        float alpha = webView.getAlpha();
                        Float densityValue = density;
                        node = new ViewNode(viewId, className, blocked, "iframe", left, top, z, width, height, 0, 0,
                                transform, mask, null, false, densityValue, alpha, 486004748);
                    } else {
                        // Other views stay in pixels, with root views shifted by their screen
                        // location, and carry their scroll offsets and, for view groups, the
                        // clipChildren flag.
                        String className = view.getClass().getName();
                        boolean blocked = ViewTags.hasTag(view, "amp-block");
                        int left = view.getLeft() + location[0];
                        int top = view.getTop() + location[1];
                        float z = view.getZ();
                        int width = view.getWidth();
                        int height = view.getHeight();
                        int scrollX = view.getScrollX();
                        int scrollY = view.getScrollY();
                        boolean clipChildren = view instanceof ViewGroup ? ((ViewGroup) view).getClipChildren() : false;
                        float alpha = view.getAlpha();
                        node = new ViewNode(viewId, className, blocked, "div", left, top, z, width, height, scrollX,
                                scrollY, transform, mask, null, clipChildren, null, alpha, 494387212);
                    }
                    // The node joins its parent before its children are decided, so even nodes
                    // whose children are never walked appear under their parent.
                    if (parentNode != null) {
                        parentNode.addChild(node);
                    }
                    // A blocked node stops here, and its children are never queued.
                    if (node.blocked) {
                        result = new NodeResult<>(node, children);
                    } else if (task.view instanceof WebView && !Equality.areEqual(node.mask, "")
                            && (recorder.unmaskEnabled || Equality.areEqual(node.mask, "amp-unmask"))) {
                        WebViewEventStore store = recorder.webViewStore;
                        WebView webView = (WebView) task.view;
                        int nodeId = node.id;
                        // Web message channels are only used where the WebView supports them
                        if (FeatureCheck.isSupported("CREATE_WEB_MESSAGE_CHANNEL")
                                && FeatureCheck.isSupported("POST_WEB_MESSAGE")) {
                            // One controller is kept per node id in the store's map and created
                            // only on the first pass that sees this node.
                            LinkedHashMap controllers = (LinkedHashMap) store.controllers;
                            Integer key = nodeId;
                            Object existing = controllers.get(key);
                            if (existing == null) {
                                String script = (String) store.injectedScript.getValue();
                                String tag = store.sessionTag;
                                WebEventReference storeEvent = new WebEventReference(1, store, WebViewEventStore.class,
                                        "storeEvent",
                                        "storeEvent(Lcom/amplitude/sessionreplay/transform/rrweb/RREvent;)V", 0);
                                ReplayScope storeScope = store.scope;
                                ReplayConfig config = store.config;
                                EventBuffer buffer = new EventBuffer();
                                MainDispatcher mainDispatcher = MainThread.DISPATCHER;
                                TaskDispatcher defaultDispatcher = Dispatching.DEFAULT;
                                WebViewMessageController created = new WebViewMessageController(nodeId, script, tag,
                                        storeEvent, storeScope, config, buffer, mainDispatcher, defaultDispatcher);
                                // For a WebView that is already detached, the new controller is
                                // disposed and its channel and port are cleared at once. An
                                // attached WebView gets a WebViewDetachListener tied to the store
                                // and the node id.
                                if (!webView.isAttachedToWindow()) {
                                    created.dispose();
                                    created.messageChannel = null;
                                    created.messagePort = null;
                                    ((LinkedHashMap) store.controllers).remove(Integer.valueOf(nodeId));
                                } else {
                                    webView.addOnAttachStateChangeListener(
                                            new WebViewDetachListener(webView, created, store, nodeId));
                                }
                                controllers.put(key, created);
                                existing = created;
                            }
                            WebViewMessageController controller = (WebViewMessageController) existing;
                            // Runs on every pass for this WebView, whether the controller is new
                            // or cached, launching a WebViewInitTask for it.
                            Coroutines.launchDefault(controller, null, null,
                                    new WebViewInitTask(controller, webView, null, (byte) 0), 3);
                        }
                        // The WebView's child views are not walked; only its node is returned.
                        result = new NodeResult<>(node, children);
                    } else {
                        View taskView = task.view;
                        // Matched by exact runtime class name, so a subclass of FlutterView does
                        // not take this branch; it is also taken only while FlutterSupport.enabled
                        // yields true.
                        if ((Boolean) FlutterSupport.enabled.getValue()
                                && taskView.getClass().getName().equals("io.flutter.embedding.android.FlutterView")) {
                            ViewCache cache = recorder.viewCache;
                            View flutterView = task.view;
                            int nodeId = node.id;
                            // Holders are cached per node id in the view cache, just as WebView
                            // controllers are, with the same handling for detached and attached
                            // views.
                            LinkedHashMap holders = (LinkedHashMap) cache.holders;
                            Integer key = nodeId;
                            Object existing = holders.get(key);
                            if (existing == null) {
                                FlutterEventReference storeEvent = new FlutterEventReference(1, cache, ViewCache.class,
                                        "storeEvent",
                                        "storeEvent(Lcom/amplitude/sessionreplay/transform/rrweb/RREvent;)V", 0);
                                ReplayScope cacheScope = cache.scope;
                                ViewHolder created = new ViewHolder(storeEvent, cacheScope);
                                existing = created;
                                if (!flutterView.isAttachedToWindow()) {
                                    created.dispose();
                                    created.eventCallback = null;
                                    created.hostView = null;
                                    ((LinkedHashMap) cache.holders).remove(Integer.valueOf(nodeId));
                                } else {
                                    flutterView.addOnAttachStateChangeListener(
                                            new ViewDetachListener(flutterView, created, cache, nodeId));
                                }
                                holders.put(key, existing);
                            }
                            ViewHolder holder = (ViewHolder) existing;
                            // The embedded node takes the holder's viewId as its id. It sits at
                            // the origin of the Flutter node with the same width and height, an
                            // identity transform, the inherited mask and zero alpha.
                            int holderId = holder.viewId;
                            float density = flutterView.getContext().getResources().getDisplayMetrics().density;
                            int width = node.width;
                            int height = node.height;
                            Matrix identity = new Matrix();
                            String nodeMask = node.mask;
                            Float densityValue = density;
                            // The Flutter content is recorded as an embedded iframe node
                            node.addChild(new ViewNode(holderId, "FlutterIframe", false, "iframe", 0, 0, 0.0F, width,
                                    height, 0, 0, identity, nodeMask, null, false, densityValue, 0.0F, 519559452));
                            MaskLevel maskLevel = cache.maskLevel;
                            QualityProfile qualityProfile = cache.qualityProfile;
                            // With a channel in place, the config message goes out once per
                            // holder. needsConfig is cleared before sending so later passes skip
                            // it, and the holder's pending job is cancelled. Without a channel,
                            // the job is cancelled and the bridge is attached to the view with the
                            // current mask level and quality profile.
                            if (holder.bridge.channel != null) {
                                if (holder.needsConfig) {
                                    holder.needsConfig = false;
                                    JobControl.cancel(holder.job);
                                    FlutterBridge bridge = holder.bridge;
                                    JSONObject message = new JSONObject();
                                    message.put("command", "");
                                    JSONObject config = new JSONObject();
                                    if (maskLevel != null) {
                                        // Enum names are lowercased with Locale.ROOT so the sent
                                        // value doesn't depend on the device locale. maskLevel is
                                        // optional and left out when null, while qualityProfile is
                                        // dereferenced unconditionally and must be non-null.
                                        String level = maskLevel.name().toLowerCase(Locale.ROOT);
                                        config.put("maskLevel", level);
                                    }
                                    String profile = qualityProfile.name().toLowerCase(Locale.ROOT);
                                    config.put("qualityProfile", profile);
                                    message.put("config", config);
                                    String payload = message.toString();
                                    bridge.send(payload);
                                }
                            } else {
                                new EmbeddedEventReference(1, holder, ViewHolder.class, "handleEmbeddedViewEvent",
                                        "handleEmbeddedViewEvent(Ljava/lang/String;)V", 0);
                                JobControl.cancel(holder.job);
                                holder.bridge.attach(flutterView, maskLevel, qualityProfile);
                            }
                            // Only a ViewGroup contributes children, filtered through ChildFilter.
                            // Each becomes a child entry via createNode with no clip, and null
                            // results are dropped.
                            if (flutterView instanceof ViewGroup) {
                                ViewGroup group = (ViewGroup) flutterView;
                                ChildViews childViews = new ChildViews(group);
                                ChildFilter filter = ChildFilter.INSTANCE;
                                children = SequenceUtils.toList(new FilteredSequence<>(childViews, true, filter));
                            }
                            ArrayList childNodes = new ArrayList<>();
                            for (View child : (Iterable<View>) children) {
                                PendingNode childNode = recorder.createNode(child, node, null);
                                if (childNode != null) {
                                    childNodes.add(childNode);
                                }
                            }
                            result = new NodeResult<>(node, childNodes);
                        } else {
                            View container = task.view;
                            if (container instanceof ViewGroup) {
                                Drawable background = container.getBackground();
                                ColorDrawable colorDrawable;
                                // A plain ColorDrawable background is stored as a color. Any other
                                // background, or none, is captured as a snapshot through the id
                                // registry with the node's id and mask.
                                if (background instanceof ColorDrawable) {
                                    colorDrawable = (ColorDrawable) background;
                                } else {
                                    colorDrawable = null;
                                }
                                Integer color;
                                if (colorDrawable != null) {
                                    color = colorDrawable.getColor();
                                } else {
                                    color = null;
                                }
                                if (color == null) {
                                    node.background.snapshot = recorder.idRegistry.snapshotBackground(container,
                                            node.id, node.mask);
                                } else {
                                    node.backgroundColor = color;
                                }
                                ViewGroup group = (ViewGroup) task.view;
                                Rect parentClip = task.clip;
                                // Visible area of the group in its own coordinates, or null when unknown
                                Rect visibleRect;
                                // Labelled so that an empty clip intersection can leave early with
                                // a zero-size rectangle, which later makes every child fail the
                                // intersects test.
                                visible: {
                                    // A group rotated about the X or Y axis gets no visible area,
                                    // so none of its children are clipped or filtered.
                                    if (group.getRotationX() == 0.0F && group.getRotationY() == 0.0F) {
                                        Holder clipHolder = new Holder<>();
                                        clipHolder.value = parentClip;
                                        // The group's clip bounds narrow the clip inherited from
                                        // the parent: a parent clip of (0, 0, 100, 100) with clip
                                        // bounds (50, 50, 200, 200) becomes (50, 50, 100, 100).
                                        // With no inherited clip, the clip bounds are used as they
                                        // are; with no clip bounds, the inherited clip passes
                                        // through.
                                        Rect clipBounds = group.getClipBounds();
                                        if (clipBounds != null) {
                                            Rect current = (Rect) clipHolder.value;
                                            if (current != null) {
                                                Rect intersection = new Rect(current);
                                                if (intersection.intersect(clipBounds)) {
                                                    clipBounds = intersection;
                                                } else {
                                                    clipBounds = null;
                                                }
                                                if (clipBounds == null) {
                                                    visibleRect = new Rect(0, 0, 0, 0);
                                                    break visible;
                                                }
                                            }
                                            clipHolder.value = clipBounds;
                                        }
                                        // If the group doesn't clip children, the accumulated
                                        // clip, possibly null, is used as is. Otherwise it is also
                                        // cut to the group's own size, so clip (50, 50, 100, 100)
                                        // in an 80 by 80 group gives (50, 50, 80, 80), and a null
                                        // clip becomes the full bounds.
                                        if (!group.getClipChildren()) {
                                            visibleRect = (Rect) clipHolder.value;
                                        } else {
                                            int width = group.getWidth();
                                            int height = group.getHeight();
                                            Rect bounds = new Rect(0, 0, width, height);
                                            Rect current = (Rect) clipHolder.value;
                                            if (current != null) {
                                                visibleRect = new Rect(current);
                                                if (!visibleRect.intersect(bounds)) {
                                                    visibleRect = null;
                                                }
                                                if (visibleRect == null) {
                                                    visibleRect = new Rect(0, 0, 0, 0);
                                                }
                                            } else {
                                                visibleRect = bounds;
                                            }
                                        }
                                    } else {
                                        visibleRect = null;
                                    }
                                }
                                int childCount = ((ViewGroup) task.view).getChildCount();
                                ArrayList childNodes = new ArrayList<>(childCount);
                                int count = ((ViewGroup) task.view).getChildCount();
                                for (int i = 0; i < count; i++) {
                                    View child = ((ViewGroup) task.view).getChildAt(i);
                                    Rect childClip;
                                    // A child clip is computed only when the group's visible area
                                    // is known and the child itself has no X or Y rotation;
                                    // otherwise the child is queued with no clip.
                                    if (visibleRect != null) {
                                        int scrollX = ((ViewGroup) task.view).getScrollX();
                                        int scrollY = ((ViewGroup) task.view).getScrollY();
                                        if (child.getRotationX() == 0.0F && child.getRotationY() == 0.0F) {
                                            // Map the visible area into the child's coordinate space
                                            Matrix childMatrix = child.getMatrix();
                                            Matrix toParent = new Matrix(childMatrix);
                                            // The child's matrix followed by its offset within the
                                            // scrolled parent maps child coordinates to parent
                                            // ones, and its inverse maps the visible area back.
                                            // Example: with an identity matrix, a child at (10,
                                            // 20), a parent scrolled by (0, 5) and a visible area
                                            // of (0, 0, 100, 100), the child clip is (-10, -15,
                                            // 90, 85). roundOut widens fractional edges outward.
                                            toParent.postTranslate(child.getLeft() - scrollX,
                                                    child.getTop() - scrollY);
                                            Matrix toChild = new Matrix();
                                            // A matrix that cannot be inverted, such as one scaled
                                            // to zero, leaves the child without a clip.
                                            if (toParent.invert(toChild)) {
                                                RectF mapped = new RectF(visibleRect);
                                                toChild.mapRect(mapped);
                                                childClip = new Rect();
                                                mapped.roundOut(childClip);
                                            } else {
                                                childClip = null;
                                            }
                                        } else {
                                            childClip = null;
                                        }
                                    } else {
                                        childClip = null;
                                    }
                                    int width = child.getWidth();
                                    int height = child.getHeight();
                                    Rect childBounds = new Rect(0, 0, width, height);
                                    // A child is skipped when its clip misses its own bounds.
                                    // Rect.intersects needs an overlap of positive area, so
                                    // touching edges or a zero-size clip skip the child, while a
                                    // null clip always keeps it.
                                    if (childClip == null || Rect.intersects(childClip, childBounds)) {
                                        PendingNode childNode = recorder.createNode(child, node, childClip);
                                        if (childNode != null) {
                                            childNodes.add(childNode);
                                        }
                                    }
                                }
                                result = new NodeResult<>(node, childNodes);
                            } else {
                                // A non-group view always has its background captured as a
                                // snapshot, whatever its drawable.
                                node.background.snapshot = recorder.idRegistry.snapshotBackground(container, node.id,
                                        node.mask);
                                result = new NodeResult<>(node, children);
                            }
                        }
                    }
                } else {
                    // A view that isn't recordable is only logged; it gets no node, no id and no
                    // children.
                    recorder.logger.log(new ViewTaskMessage(task, (byte) 5));
                    result = EmptyResults.NONE;
                }
            } else {
                // Any entry that is neither a ViewTask nor a MarkerNode goes to
                // Branches.unreachable.
                if (!(pending instanceof MarkerNode)) {
                    Branches.unreachable();
                    return null;
                }
                ((MarkerHandler) handlerLazy.getValue()).handle((MarkerNode) pending);
                result = EmptyResults.NONE;
            }
            ViewNode first = (ViewNode) result.first;
            // Child entries are added to the same deque, where later calls pick them up.
            deque.addAll((List) result.second);
            return first;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions such as JSONException without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable object is thrown unchanged.
        throw (T) thrown;
    }
}
