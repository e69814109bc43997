/*
 * ArrayAdapter for a Pageable that shows a header row first, then the items, then a load-more row
 * while more pages may exist. It listens for update and paging events and refills its item copy
 * when either completes. Drawing the load-more row starts the next page. A selection mode keeps
 * the shown items fixed until it ends.
 */
package com.zenberel.delivery.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.zenberel.delivery.R;
import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.ui.LoadMoreCell;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public abstract class PageableAdapter<T> extends ArrayAdapter<T> implements Updatable.OnUpdateListener,
Pageable.OnPagingListener
{
    private Pageable<T> pageable;
    private LoadMoreCell loadMore;
    /**
     * Cached from the pageable on each refresh; it decides whether the extra last row exists.
     */
    private boolean canLoadMore;
    private View headerView;
    /**
     * Null means selection mode is off; startSelectionMode creates the list.
     */
    private LinkedList<T> selectedItems;
    
    /**
     * The adapter starts with a copy of the items and registers for both kinds of events;
     * setPageable moves these registrations to a new source.
     */
    public PageableAdapter(Context context, Pageable<T> pageable)
    {
        super(context, 0, new ArrayList<T>(pageable.getItems()));
        this.pageable = pageable;
        canLoadMore = pageable.canLoadMore();
        this.pageable.getUpdateObserver().addListener(this);
        this.pageable.getPagingObserver().addListener(this);
        selectedItems = null;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = null;
        // Row 0 and the optional last row both have type -1; position separates the header from
        // the load-more cell.
        if (position == 0 && getItemViewType(position) == -1)
        {
            if (headerView == null)
            {
                headerView = LayoutInflater.from(getContext()).inflate(R.layout.refresh_hint, parent,
                                                                       false);
            }
            view = headerView;
        }
        else if (getItemViewType(position) == -1)
        {
            if (loadMore == null)
            {
                loadMore = (LoadMoreCell) LayoutInflater.from(getContext()).inflate(
                                                                                    R.layout.load_more_cell,
                                                                                    parent, false);
                loadMore.setPageable(pageable);
            }
            // Showing the load-more cell starts the next page; Pageable ignores repeat calls while
            // a page is loading.
            pageable.loadMore();
            view = loadMore;
        }
        else
        {
            view = getItemView(position, convertView, parent);
        }
        return view;
    }
    
    @Override
    public int getCount()
    {
        // Items plus the header, plus one when more can load; for example, 20 items with paging
        // give 22 rows, and row 21 is the load-more cell.
        return super.getCount() + 1 + ((canLoadMore) ? (1) : (0));
    }
    
    @Override
    public int getItemViewType(int position)
    {
        // Type -1 is ListView's ignore type, so the header and load-more views are never recycled
        // into item rows.
        return ((position == 0) || (canLoadMore && position == super.getCount() + 1)) ? (-1) : (0);
    }
    
    /**
     * Returning false makes ListView ask isEnabled for each row.
     */
    @Override
    public boolean areAllItemsEnabled()
    {
        return false;
    }
    
    @Override
    public boolean isEnabled(int position)
    {
        // Only the header row is disabled; the load-more row can still be clicked.
        return position != 0;
    }
    
    @Override
    public T getItem(int position)
    {
        // Shifts by one for the header, so row 1 maps to the first item.
        return super.getItem(position - 1);
    }
    
    public abstract View getItemView(int position, View convertView, ViewGroup parent);
    
    public Pageable<T> getPageable()
    {
        return pageable;
    }
    
    /**
     * With the same source it only redraws. Otherwise both listeners move to the new source, the
     * items are copied from it, and a shorter new list invalidates the view instead of just
     * marking it changed.
     */
    public void setPageable(Pageable<T> newPageable)
    {
        // A new source takes over the listeners and the load-more cell; its items are shown below.
        if (newPageable != pageable)
        {
            pageable.getUpdateObserver().removeListener(this);
            pageable.getPagingObserver().removeListener(this);
            newPageable.getUpdateObserver().addListener(this);
            newPageable.getPagingObserver().addListener(this);
            if (loadMore != null)
                loadMore.setPageable(newPageable);
        }
        if (newPageable == pageable)
        {
            notifyDataSetChanged();
        }
        else if (newPageable.getItems().size() >= pageable.getItems().size())
        {
            // Either way refresh is called first; in selection mode it leaves the old items in
            // place but canLoadMore is still taken from the new source.
            pageable = newPageable;
            refresh();
            canLoadMore = pageable.canLoadMore();
            notifyDataSetChanged();
        }
        else
        {
            pageable = newPageable;
            refresh();
            canLoadMore = pageable.canLoadMore();
            notifyDataSetInvalidated();
        }
    }
    
    /**
     * Runs after each completed update or page, and when selection ends or the source changes.
     */
    protected void refresh()
    {
        // While selecting, the shown items are kept as they are so selections keep matching rows;
        // endSelectionMode refreshes afterwards.
        if (isInSelectionMode())
        {
            return;
        }
        clear();
        for (T item : pageable.getItems())
        {
            add(item);
        }
        // canLoadMore is read after the items are copied, so the row count matches the new
        // contents.
        canLoadMore = pageable.canLoadMore();
        notifyDataSetChanged();
    }

    @Override
    public void onPagingStrated(Pageable<?> updatable)
    {

    }

    @Override
    public void onPagingComplete(Pageable<?> updatable)
    {
        refresh();
    }

    @Override
    public void onPagingFailed(Pageable<?> updatable, Consts.Errors error)
    {

    }

    @Override
    public void onUpdateStrated(Updatable updatable)
    {
    }

    @Override
    public void onUpdateComplete(Updatable updatable)
    {
        refresh();
    }

    @Override
    public void onUpdateFailed(Updatable updatable, Consts.Errors error)
    {

    }
    
    /**
     * Selection mode lasts from startSelectionMode until endSelectionMode, which clears the list
     * again.
     */
    public boolean isInSelectionMode()
    {
        return selectedItems != null;
    }
    
    public void startSelectionMode()
    {
        if (!isInSelectionMode())
            selectedItems = new LinkedList<T>();
    }
    
    /**
     * Must be called only in selection mode, as selectedItems is null otherwise; an item is stored
     * at most once.
     */
    public void selectItem(T item)
    {
        if (!selectedItems.contains(item))
            selectedItems.add(item);
    }
    
    public void deselectItem(T item)
    {
        selectedItems.remove(item);
    }
    
    public boolean isItemSelected(T item)
    {
        return isInSelectionMode() && selectedItems.contains(item);
    }
    
    public List<T> getSelectedItems()
    {
        return selectedItems;
    }
    
    /**
     * Returns the selections made, or null if selection mode was not on, then refreshes to show
     * changes held back while selecting.
     */
    public List<T> endSelectionMode()
    {
        List<T> old = selectedItems;
        selectedItems = null;
        refresh();
        return old;
    }
}
