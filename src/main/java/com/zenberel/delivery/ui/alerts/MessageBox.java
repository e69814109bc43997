/*
 * Static shortcuts for a simple message box. The overloads turn string resource ids into text and
 * all end in show with a string title and message. That method builds a cancellable message with
 * an OK positive button and no listener, then shows it.
 */
package com.zenberel.delivery.ui.alerts;

import com.zenberel.delivery.DApplication;
import com.zenberel.delivery.R;

public class MessageBox {

  public static final void show(String title, String message, Icon icon) {
    Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
    builder.setTitle(title);
    builder.setMessage(message);
    builder.setPositiveButton(R.string.ok, null);
    builder.setCancelable(true);
    builder.setIcon(icon);
    builder.create().show();
  }

  public static final void show(int titleId, String message, Icon icon) {
    // Resource lookups go through the application instance, so these methods need no caller
    // context.
    String title = DApplication.getInstance().getString(titleId);
    show(title, message, icon);
  }

  public static final void show(String title, int messageId, Icon icon) {
    String message = DApplication.getInstance().getString(messageId);
    show(title, message, icon);
  }

  public static final void show(int titleId, int messageId, Icon icon) {
    String title = DApplication.getInstance().getString(titleId);
    String message = DApplication.getInstance().getString(messageId);
    show(title, message, icon);
  }

  /**
   * The message-only overloads pass a null title.
   */
  public static final void show(String message, Icon icon) {
    show((String) null, message, icon);
  }

  public static final void show(int messageId, Icon icon) {
    String message = DApplication.getInstance().getString(messageId);
    show((String) null, message, icon);
  }

  /**
   * Overloads without an icon use Icon.NONE.
   */
  public static final void show(int titleId, int messageId) {
    show(titleId, messageId, Icon.NONE);
  }

  public static final void show(String title, int messageId) {
    show(title, messageId, Icon.NONE);
  }

  public static final void show(int titleId, String message) {
    show(titleId, message, Icon.NONE);
  }

  public static final void show(String title, String message) {
    show(title, message, Icon.NONE);
  }
}
