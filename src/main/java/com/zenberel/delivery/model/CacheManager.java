package com.zenberel.delivery.model;

import com.zenberel.delivery.DApplication;
import com.zenberel.delivery.model.server.Consts;
import com.zenberel.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The lists of one user (or, for getDefaultManager, of the signed-out state). Each list is read
 * back from its file on first use and written again after each successful update or page load,
 * and when resaveOrdersList is called. Files live in files/cache/ under a name made of the owner's
 * database id (or "default") and the list name.
 */
public class CacheManager implements Updatable.OnUpdateListener, Pageable.OnPagingListener {

    private static final String CACHE_DIR = "cache";
    private static final String DEFAULT_PREFIX = "default";

    private static CacheManager defaultManager;

    /**
     * Files are written one at a time, off the main thread.
     */
    private static final Executor writer = Executors.newSingleThreadExecutor();

    private final User owner;
    private String filePrefix;

    /**
     * Raised each time the files are deleted; writes queued before that are dropped.
     */
    private int generation;

    private ActiveOrders activeOrders;
    private AvailableOrders availableOrders;
    private CompletedOrders completedOrders;
    private AcceptedOrders acceptedOrders;
    private UnattachedOrders unattachedOrders;
    private InboxMessages inboxMessages;
    private OutboxMessages outboxMessages;
    private RecipientIssuesList recipientIssuesList;
    private RecommenderTypesList recommenderTypesList;
    private AnnouncementsList announcementsList;

    public CacheManager(User owner) {
        this.owner = owner;
    }

    /**
     * The cache used while nobody is signed in. Its lists send no session.
     */
    public static synchronized CacheManager getDefaultManager() {
        if (defaultManager == null) {
            defaultManager = new CacheManager(null);
        }
        return defaultManager;
    }

    // ------------------------------------------------------------------
    // Lists

    public synchronized ActiveOrders getActiveOrders() {
        if (activeOrders == null) {
            activeOrders = load("active_orders", ActiveOrders.class);
            if (activeOrders == null) {
                activeOrders = new ActiveOrders(owner);
            } else {
                activeOrders.setOwner(owner);
            }
            observe(activeOrders);
        }
        return activeOrders;
    }

    public synchronized AvailableOrders getAvailableOrders() {
        if (availableOrders == null) {
            availableOrders = load("available_orders", AvailableOrders.class);
            if (availableOrders == null) {
                availableOrders = new AvailableOrders(owner);
            } else {
                availableOrders.setOwner(owner);
            }
            observe(availableOrders);
        }
        return availableOrders;
    }

    public synchronized CompletedOrders getCompletedOrders() {
        if (completedOrders == null) {
            completedOrders = load("completed_orders", CompletedOrders.class);
            if (completedOrders == null) {
                completedOrders = new CompletedOrders(owner);
            } else {
                completedOrders.setOwner(owner);
            }
            observe(completedOrders);
        }
        return completedOrders;
    }

    public synchronized AcceptedOrders getAcceptedOrders() {
        if (acceptedOrders == null) {
            acceptedOrders = load("accepted_orders", AcceptedOrders.class);
            if (acceptedOrders == null) {
                acceptedOrders = new AcceptedOrders(owner);
            } else {
                acceptedOrders.setOwner(owner);
            }
            observe(acceptedOrders);
        }
        return acceptedOrders;
    }

    /**
     * Not stored: it only fetches single orders and hands them to the other lists.
     */
    public synchronized UnattachedOrders getUnattachedOrders() {
        if (unattachedOrders == null) {
            unattachedOrders = new UnattachedOrders(owner);
        }
        return unattachedOrders;
    }

    public synchronized InboxMessages getInboxMessages() {
        if (inboxMessages == null) {
            inboxMessages = load("inbox_messages", InboxMessages.class);
            if (inboxMessages == null) {
                inboxMessages = new InboxMessages(owner);
            } else {
                inboxMessages.setOwner(owner);
            }
            observe(inboxMessages);
        }
        return inboxMessages;
    }

    public synchronized OutboxMessages getOutboxMessages() {
        if (outboxMessages == null) {
            outboxMessages = load("outbox_messages", OutboxMessages.class);
            if (outboxMessages == null) {
                outboxMessages = new OutboxMessages(owner);
            } else {
                outboxMessages.setOwner(owner);
            }
            observe(outboxMessages);
        }
        return outboxMessages;
    }

    public synchronized RecipientIssuesList getRecipientIssuesList() {
        if (recipientIssuesList == null) {
            recipientIssuesList = load("recipient_issues", RecipientIssuesList.class);
            if (recipientIssuesList == null) {
                recipientIssuesList = new RecipientIssuesList(owner);
            } else {
                recipientIssuesList.setOwner(owner);
            }
            observe(recipientIssuesList);
        }
        return recipientIssuesList;
    }

    /**
     * Recommender types are read while a profile is parsed, and nothing else asks for them, so
     * the list starts its own refresh here whenever it is due.
     */
    public synchronized RecommenderTypesList getRecommenderTypesList() {
        if (recommenderTypesList == null) {
            recommenderTypesList = load("recommender_types", RecommenderTypesList.class);
            if (recommenderTypesList == null) {
                recommenderTypesList = new RecommenderTypesList(owner);
            } else {
                recommenderTypesList.setOwner(owner);
            }
            observe(recommenderTypesList);
        }
        if (recommenderTypesList.needsUpdate()) {
            recommenderTypesList.update();
        }
        return recommenderTypesList;
    }

    public synchronized AnnouncementsList getAnnouncementsList() {
        if (announcementsList == null) {
            announcementsList = load("announcements", AnnouncementsList.class);
            if (announcementsList == null) {
                announcementsList = new AnnouncementsList(owner);
            } else {
                announcementsList.setOwner(owner);
            }
            observe(announcementsList);
        }
        return announcementsList;
    }

    /**
     * The stored list for orders of this type.
     */
    public OrdersList getOrdersList(Order.Type type) {
        switch (type) {
            case ACTIVE:
                return getActiveOrders();
            case COMPLETED:
                return getCompletedOrders();
            case AVAILABLE:
            default:
                return getAvailableOrders();
        }
    }

    /**
     * Looks the order up in active, available, completed and accepted orders, in that order, then
     * in the single-order fetcher. Null when no list has it.
     */
    public Order getOrder(String id) {
        OrdersList[] lists = {getActiveOrders(), getAvailableOrders(), getCompletedOrders(), getAcceptedOrders(),
                getUnattachedOrders()};
        for (OrdersList list : lists) {
            Order order = list.getOrder(id);
            if (order != null) {
                return order;
            }
        }
        return null;
    }

    /**
     * Writes the list to its file now, for changes made outside an update (for example a point
     * marked finished).
     */
    public void resaveOrdersList(OrdersList list) {
        String name = nameOf(list);
        if (name != null) {
            save(name, list);
        }
    }

    /**
     * Drops every list and its file, for example after the region changed. New empty lists are
     * made on the next get; whoever listened for updates of a dropped list is moved to its
     * replacement.
     */
    public void resetCache() {
        Updatable[] oldLists;
        synchronized (this) {
            oldLists = new Updatable[]{activeOrders, availableOrders, completedOrders, acceptedOrders, inboxMessages,
                    outboxMessages, recipientIssuesList, recommenderTypesList, announcementsList};
            activeOrders = null;
            availableOrders = null;
            completedOrders = null;
            acceptedOrders = null;
            unattachedOrders = null;
            inboxMessages = null;
            outboxMessages = null;
            recipientIssuesList = null;
            recommenderTypesList = null;
            announcementsList = null;
            deleteFiles();
        }

        for (Updatable old : oldLists) {
            if (old == null) {
                continue;
            }
            old.removeOnUpdateListener(this);
            Updatable replacement = replacementOf(old);
            for (Updatable.OnUpdateListener listener : old.getUpdateObserver().getListeners()) {
                replacement.addOnUpdateListener(listener);
            }
        }
    }

    /**
     * Marks a point of the order finished (or not) and stores the order's list again.
     */
    public static void setAddressFinished(Order order, String addressId, boolean finished) {
        Address address = order.getAddress(addressId);
        if (address != null) {
            address.setFinished(finished);
        }

        User user = AuthorizationManager.getInstance().getCurrentUser();
        CacheManager cache = user == null ? getDefaultManager() : user.getCache();

        OrdersList list = null;
        OrdersList[] lists = {cache.getActiveOrders(), cache.getAvailableOrders(), cache.getCompletedOrders(),
                cache.getAcceptedOrders()};
        for (OrdersList candidate : lists) {
            if (candidate.getOrder(order.getId()) != null) {
                list = candidate;
                break;
            }
        }
        if (list == null && order.getType() != null) {
            list = cache.getOrdersList(order.getType());
        }
        if (list != null) {
            list.resaveOrder(order);
        }
    }

    /**
     * Deletes the stored files of this cache. Used when its owner signs out.
     */
    synchronized void deleteFiles() {
        generation++;
        File[] files = getCacheDir().listFiles();
        if (files != null) {
            String prefix = getFilePrefix() + "_";
            for (File file : files) {
                if (file.getName().startsWith(prefix) && !file.delete()) {
                    Log.w("Cannot delete cache file " + file.getName());
                }
            }
        }
    }

    // ------------------------------------------------------------------
    // Listeners: every successful update or page load is written to disk.

    @Override
    public void onUpdateStrated(Updatable updatable) {
    }

    @Override
    public void onUpdateComplete(Updatable updatable) {
        String name = nameOf(updatable);
        if (name != null) {
            save(name, updatable);
        }
    }

    @Override
    public void onUpdateFailed(Updatable updatable, Consts.Errors error) {
    }

    @Override
    public void onPagingStrated(Pageable<?> updatable) {
    }

    @Override
    public void onPagingComplete(Pageable<?> updatable) {
        onUpdateComplete(updatable);
    }

    @Override
    public void onPagingFailed(Pageable<?> updatable, Consts.Errors error) {
    }

    // ------------------------------------------------------------------
    // Storage

    private void observe(Updatable list) {
        list.addOnUpdateListener(this);
        if (list instanceof Pageable) {
            ((Pageable<?>) list).getPagingObserver().addListener(this);
        }
    }

    private Updatable replacementOf(Updatable old) {
        if (old instanceof ActiveOrders) return getActiveOrders();
        if (old instanceof AvailableOrders) return getAvailableOrders();
        if (old instanceof CompletedOrders) return getCompletedOrders();
        if (old instanceof AcceptedOrders) return getAcceptedOrders();
        if (old instanceof InboxMessages) return getInboxMessages();
        if (old instanceof OutboxMessages) return getOutboxMessages();
        if (old instanceof RecipientIssuesList) return getRecipientIssuesList();
        if (old instanceof RecommenderTypesList) return getRecommenderTypesList();
        return getAnnouncementsList();
    }

    /**
     * The file name part of a list this cache holds, or null for a list it does not hold (such
     * as an old list dropped by resetCache, or the single-order fetcher).
     */
    private synchronized String nameOf(Updatable list) {
        if (list == null) return null;
        if (list == activeOrders) return "active_orders";
        if (list == availableOrders) return "available_orders";
        if (list == completedOrders) return "completed_orders";
        if (list == acceptedOrders) return "accepted_orders";
        if (list == inboxMessages) return "inbox_messages";
        if (list == outboxMessages) return "outbox_messages";
        if (list == recipientIssuesList) return "recipient_issues";
        if (list == recommenderTypesList) return "recommender_types";
        if (list == announcementsList) return "announcements";
        return null;
    }

    private synchronized String getFilePrefix() {
        if (filePrefix == null) {
            filePrefix = owner == null ? DEFAULT_PREFIX : "user" + owner.getDatabaseId();
        }
        return filePrefix;
    }

    private static File getCacheDir() {
        File dir = new File(DApplication.getInstance().getFilesDir(), CACHE_DIR);
        if (!dir.exists() && !dir.mkdirs()) {
            Log.w("Cannot create cache directory " + dir);
        }
        return dir;
    }

    private File getFile(String name) {
        return new File(getCacheDir(), getFilePrefix() + "_" + name + ".ser");
    }

    /**
     * Reads a stored list. A missing, unreadable or outdated file gives null, and an unreadable
     * one is deleted.
     */
    private <T extends Updatable> T load(String name, Class<T> type) {
        File file = getFile(name);
        if (!file.exists()) {
            return null;
        }
        FileInputStream fileIn = null;
        ObjectInputStream in = null;
        try {
            fileIn = new FileInputStream(file);
            in = new ObjectInputStream(fileIn);
            Object object = in.readObject();
            if (type.isInstance(object)) {
                return type.cast(object);
            }
            Log.w("Unexpected object in cache file " + file.getName());
        } catch (Exception e) {
            Log.w("Cannot read cache file " + file.getName(), e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    // close failures are ignored
                }
            } else if (fileIn != null) {
                try {
                    fileIn.close();
                } catch (Exception e) {
                    // close failures are ignored
                }
            }
        }
        if (!file.delete()) {
            Log.w("Cannot delete cache file " + file.getName());
        }
        return null;
    }

    /**
     * The list is serialized at once, holding its lock so it is not caught half-changed, and the
     * bytes are written to disk on the writer thread through a temporary file.
     */
    private void save(final String name, final Serializable list) {
        final int gen;
        synchronized (this) {
            gen = generation;
        }
        final byte[] data;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            synchronized (list) {
                out.writeObject(list);
            }
            out.close();
            data = bytes.toByteArray();
        } catch (Exception e) {
            Log.w("Cannot serialize " + name, e);
            return;
        }

        final File file = getFile(name);
        writer.execute(new Runnable() {
            @Override
            public void run() {
                File tmp = new File(file.getPath() + ".tmp");
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(tmp);
                    out.write(data);
                    out.close();
                    out = null;
                    synchronized (CacheManager.this) {
                        if (gen != generation || !name.equals(nameOf((Updatable) list))) {
                            tmp.delete();
                            return;
                        }
                        if (!tmp.renameTo(file)) {
                            Log.w("Cannot store cache file " + file.getName());
                        }
                    }
                } catch (Exception e) {
                    Log.w("Cannot write cache file " + file.getName(), e);
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (Exception e) {
                            // close failures are ignored
                        }
                    }
                }
            }
        });
    }
}
