/*
 * A server-backed list of messages paged ten at a time, where the subclass supplies the request
 * method and whether the list is an inbox. performUpdate reloads page 0 and replaces the contents;
 * performPaging fetches nextPage and appends it. Both calls share the nextPage and canLoadMore
 * state and return null on success or an error code.
 */
package com.zenberel.delivery.model;

import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.model.server.Response;
import com.zenberel.delivery.model.server.Server;
import com.zenberel.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

public abstract class MessagesList extends Pageable<Message> {	
	private static final long serialVersionUID = 1L;

	/**
	 * Размер страницы
	 */
	protected final static int PAGE_SIZE = 10; 
		 
	/**
	 * Владелец списка сообщений
	 */
	transient private User owner;
	
	/**
	 * Список сообщений
	 */
	protected ArrayList<Message> messages = new ArrayList<Message>();
	
	/**
	 * Может ли подгружать данные
	 */
	protected boolean canLoadMore;
	
	/**
	 * Следующая страница
	 */
	protected int nextPage;
	
	public MessagesList(User owner) {
		this.owner = owner;
	}
	
	public User getOwner() {
		return owner;
	}
	
	void setOwner(User owner) {
		this.owner = owner;
	}
	
	public ArrayList<Message> getMessages() {
		// Returns a copy, so callers cannot change the stored list.
		return new ArrayList<Message>(messages);
	}
	
	/**
	 * Exact match on order id; messages without an order never match, so a null orderId gives an
	 * empty list.
	 */
	public ArrayList<Message> getMessages(String orderId) {
		ArrayList<Message> filteredMessages = new ArrayList<Message>();
		for (Message msg : messages) {
			if (msg.getOrderId() != null && msg.getOrderId().equals(orderId)) {
				filteredMessages.add(msg);
			}
		}
		return filteredMessages;
	}
	
	protected abstract Consts.Methods getMethod();
	
	@Override
	protected Consts.Errors performUpdate() {
		Consts.Errors result = null;
		Response response = Server.sendRequest(getMethod(), true, new String[] {
			"page", "0",
			"page-size", Integer.toString(PAGE_SIZE)});
		
		if (response.isSuccessful()) {
			try {
				JSONArray jsonMessages = response.getJsonArray();
				ArrayList<Message> loadedMessages = new ArrayList<Message>(jsonMessages.length());
				for (int i = 0; i < jsonMessages.length(); i++) {					
					loadedMessages.add(new Message(jsonMessages.getJSONObject(i), isInbox()));
				}
				// After a reload the next page to fetch is 1.
				nextPage = 1;
				// More pages are assumed while the last page was not empty, so a final short page
				// still allows one more request, which then returns nothing.
				canLoadMore = loadedMessages.size() > 0;
				// The list is replaced only after every item has parsed, so a parse failure leaves
				// the old contents in place.
				messages = loadedMessages;
			} catch (Exception e) {
				Log.e("Cannot update messages list", e);
				Log.sendException("SERVER: Cannot parse " + getClass().getSimpleName(), e);
				result = Consts.Errors.UNKNOWN_ERROR;
			}
		} else {
			result = response.getError();
		}
		return result;
	}
	
	protected Consts.Errors performPaging() {
		Consts.Errors result = null;
		Response response = Server.sendRequest(getMethod(), true, new String[] {
			"page", Integer.toString(nextPage),
			"page-size", Integer.toString(MessagesList.PAGE_SIZE)});
		
		if (response.isSuccessful()) {
			try {
				JSONArray jsonMessages = response.getJsonArray();
				ArrayList<Message> loadedMessages = new ArrayList<Message>(jsonMessages.length());
				for (int i = 0; i < jsonMessages.length(); i++) {					
					loadedMessages.add(new Message(jsonMessages.getJSONObject(i), isInbox()));
				}
				// nextPage advances only after a page has parsed, so a failed request fetches the
				// same page again.
				nextPage++;
				canLoadMore = loadedMessages.size() > 0;
				messages.addAll(loadedMessages);
			} catch (Exception e) {
				Log.e("Cannot update messages list", e);
				Log.sendException("SERVER: Cannot parse " + getClass().getSimpleName(), e);
				result = Consts.Errors.UNKNOWN_ERROR;
			}
		} else {
			result = response.getError();
		}
		return result;
	}		
	
	protected int getPageSize() {
		return PAGE_SIZE;
	}
	
	public boolean canLoadMore() {
		return canLoadMore;
	}
	
	public List<Message> getItems() {
		// A read-only view of the current list: it shows later appends, but after performUpdate
		// swaps in a new list it still shows the old one.
		return Collections.unmodifiableList(messages);
	}
	
	public abstract boolean isInbox();
}
