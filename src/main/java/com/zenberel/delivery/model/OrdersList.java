/*
 * Keeps a user's orders of one type, fetched from the server, in two lists: one holds the most
 * recently fetched orders that callers see, the other also keeps older versions of the same orders
 * as history. The update and paging hooks called by Pageable send a request with the page size and
 * the device location. They parse the JSON array into Order objects and swap the lists under the
 * object's monitor. Subclasses choose the server method and the order type. Purge listeners are
 * told when old versions are removed, and the list can be saved again through the owner's cache.
 */
package com.zenberel.delivery.model;

import android.location.Location;

import com.zenberel.delivery.Analytics;
import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.model.server.Request;
import com.zenberel.delivery.model.server.Response;
import com.zenberel.delivery.model.server.Server;
import com.zenberel.utils.Locator;
import com.zenberel.utils.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

public abstract class OrdersList extends Pageable<Order>
{
    private static final long serialVersionUID = 1L;
    /**
     * Set by the last update or page from the number of orders that came back; canLoadMore() also
     * requires at least a full page to be held.
     */
    private transient boolean canLoadMore;
    /**
     * Every version received for each order, so the same id can appear more than once with
     * different versions; getOrderHistory and purgeOrderHistory work on this list.
     */
    private ArrayList<Order> orders = new ArrayList<Order>();
    /**
     * Only the orders from the latest refresh plus any pages loaded after it; getOrders, getOrder
     * and paging all read this list.
     */
    private ArrayList<Order> newestOrders = new ArrayList<Order>();
    protected transient User owner;
    
    public interface OnPurgeListener
    {
        public abstract void onListPurged(OrdersList pageable);
    }
    
    protected transient WeakObserver<OnPurgeListener> purgeObserver;

    /**
     * Transient fields are not restored by deserialization, so they are set up here: paging starts
     * as allowed and the purge observer starts empty.
     */
    @Override
    protected void initializeTransientFields()
    {
        super.initializeTransientFields();
        canLoadMore = true;
        purgeObserver = new WeakObserver<OnPurgeListener>();
    }
    
    public OrdersList(User owner)
    {
        this.owner = owner;
    }
    
    /**
     * If the stream has no value for newestOrders, it is rebuilt as a copy of orders so readers
     * and paging do not meet a null list.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        if (newestOrders == null)
        {
            newestOrders = new ArrayList<Order>(orders);
        }
    }
    
    public User getOwner()
    {
        return owner;
    }
    
    /**
     * Package-private because owner is transient; code in this package sets it again after the
     * list is read back.
     */
    void setOwner(User owner)
    {
          this.owner = owner;  
    }
    
    /**
     * Returns a copy taken under the lock, so a caller can iterate it while a worker thread
     * replaces or extends newestOrders.
     */
    public synchronized ArrayList<Order> getOrders()
    {
        return new ArrayList<Order>(newestOrders);
    }
    
    /**
     * Returns the first order in the newest list with this id, or null; order history is not
     * searched.
     */
    public synchronized Order getOrder(String orderId)
    {
        for (Order order : newestOrders)
        {
            if (order.getId().equals(orderId))
            {
                return order;
            }
        }
        
        return null;
    }
    
    /**
     * Replaces the first newest order whose id matches, then persists the whole list. A null order
     * changes nothing but still triggers the save. Without an owner the default cache manager is
     * used.
     */
    public synchronized void resaveOrder(Order order)
    {
        for (int i = 0; i < newestOrders.size(); i++)
        {
            Order o = newestOrders.get(i);
            if (order != null && o.getId().equals(order.getId()))
            {
                newestOrders.set(i, order);
                break;
            }
        }
        
        if (owner == null)
        {
            CacheManager.getDefaultManager().resaveOrdersList(this);
        }
        else
        {
            owner.getCache().resaveOrdersList(this);
        }
    }
    
    /**
     * Collects every stored version of the order, in list order, from the history list; an unknown
     * id gives an empty list.
     */
    public ArrayList<Order> getOrderHistory(String orderId)
    {
        ArrayList<Order> history = new ArrayList<Order>();
        for (Order order : orders)
        {
            if (order.getId().equals(orderId))
            {
                history.add(order);
            }
        }
        debugList("history", history);
        return history;
    }
    
    /**
     * Drops versions of this order older than currentVersion. For example, with versions 1, 2 and
     * 3 and currentVersion 3, only version 3 is left.
     */
    public void purgeOrderHistory(String orderId, int currentVersion)
    {
        debugList("orders", orders);
        Log.d("ORDERS UPDATE", "purge history start: " +  orderId);
        // The index moves on only when nothing was removed, because a removal shifts the next
        // entry into slot i.
        for (int i = 0 ;i < orders.size(); )
        {
            Order order = orders.get(i);
             if (order.getId().equals(orderId) && order.getVersion() < currentVersion)
             {
                 orders.remove(i);
                 continue;
             }
             i++;
        }
        
        // Listeners are called at once on the calling thread, after the removal is finished.
        for (OnPurgeListener l : purgeObserver.getListeners())
        {
            l.onListPurged(this);
        }
    }
    
    /**
     * Result is every new order followed by each old order whose id matches a new order with a
     * higher version. For example, old A v1 and B v2 with new A v2 give A v2, A v1; B is dropped
     * because it is not in the new list.
     */
    private ArrayList<Order> mergeLists(ArrayList<Order> olderList, ArrayList<Order> newestList)
    {
        ArrayList<Order> merged;
        if (olderList == null || olderList.size() == 0)
        {
            merged = new ArrayList<Order>(newestList);
        }
        else
        {
          merged = new ArrayList<Order>();
          merged.addAll(newestList);
          // Older versions of orders present in the newest list are kept as history
          for (Order older : olderList)
          {
              for (Order newest : newestList)
              {
                  if (!older.getId().equals(newest.getId()))
                  {
                      continue;
                  }
                  if (older.getVersion() < newest.getVersion())
                  {
                      merged.add(older);
                  }
                  
              }
          }
        }
        return merged;
    }
    
    /**
     * An entry with the same id and version is replaced in place; otherwise the order is appended
     * as another version. Update listeners are then told through the handler.
     */
    public void insertOrderWithHistory(Order order)
    {
        boolean inserted = false;
        for(Order o : orders)
        {
            if (o.getId().equals(order.getId()) && o.getVersion() == order.getVersion())
            {
                orders.set(orders.indexOf(o), order);
                inserted = true;
            }
        }
        if (!inserted)
        {
          orders.add(order);
        }
        // Notification goes through the handler rather than being called directly, so listeners
        // run on the handler's thread.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (OnUpdateListener l : updateObserver.getListeners())
                {
                    l.onUpdateComplete(OrdersList.this);
                }
            }
        });
    }
    
    private void debugList(String name, List<Order> list)
    {
        Log.d("ORDERS UPDATE", "-------" + name + "--------");
        for(Order o : list)
        {
            Log.d("ORDERS UPDATE", "id: " + o.getId() + " version: " + o.getVersion());
        }
        Log.d("ORDERS UPDATE", "--------------------------------");
    }
    
    /**
     * Adds lat and lon when any location is known. If the location is not currently valid, fresh
     * updates are asked for, but the old location is still sent.
     */
    protected void addLocationToRequest(Request request)
    {
        Locator locator = Locator.getInstance();
        Location location = locator.getCurrentLocation();
        // This check runs before the null test, so updates are also requested when no location
        // exists at all.
        if (!locator.hasValidCurrentLocation())
        {
            locator.requestLocationUpdates();
        }
        if (location != null)
        {
            request.addParam("lat", Double.toString(location.getLatitude()));
            request.addParam("lon", Double.toString(location.getLongitude()));
        }
    }
    
    public abstract Order.Type getOrderType();
    protected abstract Consts.Methods getMethod();
    /**
     * Hook called under the lock with the merged history list after each full update; the default
     * does nothing.
     */
    protected void listUpdated(List<Order> list)
    {
        
    }
    
    /**
     * Runs on the executor thread under Pageable's lock. Returns null on success, UNKNOWN_ERROR if
     * parsing throws anything, or the server's error.
     */
    @Override
    protected Consts.Errors performUpdate()
    {
        Request request = new Request(getMethod());
        request.setUser(owner);
        
        request.addParam("count", Integer.toString(getPageSize()));
        addLocationToRequest(request);
        
        Consts.Errors error = null;
        Response response = Server.sendRequest(request);
        if (response.isSuccessful())
        {
            try
            {
                JSONArray array = response.getJsonArray();
                
                ArrayList<Order> newOrders = new ArrayList<Order>(array.length());
                for (int i = 0; i < array.length(); ++i)
                {
                    Order order;
                    try
                    {
                        order = new Order(getOrderType(), array.getJSONObject(i));
                    }
                    catch (IllegalArgumentException e)
                    {
                        // An order that cannot be parsed is dropped, as one without addresses is.
                        continue;
                    }
                    // Tracking happens before the address check, so orders later dropped for
                    // lacking addresses are still counted.
                    trackOrderAnalytics(getOrderType(), order);
                    // Keeps the archived flag of the newest order already held with this id, so a
                    // refresh does not clear it.
                    Order old = getOrder(order.getId());
                    if (old != null)
                    {
                        order.setArchived(old.isArchived());
                    }
                    // Orders with no address list, or an empty one, are left out of the new list.
                    if (order.getAddresses() == null || order.getAddresses().size() == 0)
                    {
                        continue;
                    }
                    newOrders.add(order);
                }
                
                // Both lists are swapped as one step, so synchronized readers never see a merged
                // history with the old newest list.
                synchronized (this)
                {
                    orders=mergeLists(orders,newOrders);
                    listUpdated(orders);
                    newestOrders = newOrders;
                    // A full page means more may exist; for example, with page size 20, receiving
                    // 20 allows paging and receiving 15 does not.
                    if (newestOrders.size()==getPageSize())
                    {
                        canLoadMore = true;
                    }
                    else
                    {
                        canLoadMore = false;
                    }
                }
            }
            catch (Exception e)
            {
                Log.e("Cannot update orders list", e);
                Log.sendException("SERVER: Cannot parse "+getClass().getSimpleName(), e);
                error = Consts.Errors.UNKNOWN_ERROR;
            }
        }
        else
        {
            error = response.getError();
        }
        return error;
    }
    
    private void trackOrderAnalytics(Order.Type orderType, Order order)
    {
        if(orderType == Order.Type.AVAILABLE && order != null)
        {
            Analytics.trackOrderFunnelEvent(Analytics.OrderFunnelEvent.GOT_IN_LIST, order.getId());
        }
    }
    
    /**
     * Asks for the next page after the last order held and appends the results to both lists.
     * Unlike update, orders are not merged, archived flags are not carried over and no analytics
     * are tracked.
     */
    @Override
    protected Consts.Errors performPaging()
    {
        // The last newest order gives since_id, so newestOrders needs at least one entry here;
        // canLoadMore() ensures a full page is held before paging is offered.
        Order lastOrder = newestOrders.get(newestOrders.size() - 1);
        
        Request request = new Request(getMethod());
        request.setUser(owner);
        
        request.addParam("count", Integer.toString(getPageSize()));
        request.addParam("since_id", lastOrder.getId());
        addLocationToRequest(request);
        
        Consts.Errors error = null;
        Response response = Server.sendRequest(request);
        if (response.isSuccessful())
        {
            try
            {
                JSONArray array = response.getJsonArray();
                
                ArrayList<Order> nextOrders = new ArrayList<Order>(array.length());
                for (int i = 0; i < array.length(); ++i)
                {
                    Order order;
                    try
                    {
                        order = new Order(getOrderType(), array.getJSONObject(i));
                    }
                    catch (IllegalArgumentException e)
                    {
                        // An order that cannot be parsed is dropped, as one without addresses is.
                        continue;
                    }
                    if (order.getAddresses() == null || order.getAddresses().size() == 0)
                    {
                        continue;
                    }
                    nextOrders.add(order);
                }
                
                synchronized (this)
                {
                    // Orders are appended as they come, with no check for ids already present.
                    newestOrders.addAll(nextOrders);
                    orders.addAll(nextOrders);
                                        
                    // More pages are assumed only if this page was non-empty and the total is a
                    // multiple of the page size. For example, with page size 20, totals of 40
                    // allow paging and 35 do not.
                    if (nextOrders.size() > 0 && newestOrders.size() % getPageSize() == 0)
                    {
                        // Возможно есть ещё.
                        canLoadMore = true;
                    }
                    else
                    {
                        // Все, больше нет.
                        canLoadMore = false;
                    }
                }
            }
            catch (Exception e)
            {
                Log.e("Cannot parse orders list", e);
                Log.sendException("SERVER: Cannot parse "+getClass().getSimpleName(), e);
                error = Consts.Errors.UNKNOWN_ERROR;
            }
        }
        else
        {
            error = response.getError();
        }
        return error;
    }
    
    /**
     * Needs both a full page held and the flag from the last fetch. With page size 20, holding 19
     * orders never allows paging.
     */
    @Override
    public synchronized boolean canLoadMore()
    {
        return newestOrders.size() >= getPageSize() && canLoadMore;
    }
    
    /**
     * Wraps a fresh copy, so the view neither changes later nor allows edits.
     */
    @Override
    public List<Order> getItems()
    {
        return Collections.unmodifiableList(getOrders());
    }
    
    /**
     * Removes the entry from the history list only; newestOrders keeps its copy.
     */
    protected void removeOrder(Order order)
    {
        orders.remove(order);
    }
    
    public WeakObserver<OnPurgeListener> getPurgeObserver()
    {
        return purgeObserver;
    }
}
