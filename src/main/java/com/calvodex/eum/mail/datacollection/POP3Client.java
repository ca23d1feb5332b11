/*
 * Wraps a Jakarta Mail POP3 store for one mailbox. Setters hold the host, ports, credentials,
 * SSL/TLS flags, timeouts and how many recent messages to read. getSession, getStore and getFolder
 * then build and open the connection, in that order, keeping the store and folder in fields.
 * readMessages, readSubject and retriveMessage each connect afresh through getMessages, scan the
 * messages newest first, and in finally close the folder with expunge and then the store. That
 * close is when messages flagged for deletion are removed.
 */
package com.calvodex.eum.mail.datacollection;

import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.URLName;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Properties;

import org.eclipse.angus.mail.pop3.POP3SSLStore;
import org.eclipse.angus.mail.pop3.POP3Store;

public class POP3Client {

  private String popHost = null;
  private int popPort = 110;
  private int popSslPort = 995;
  private String userName = "";
  private String password = "";
  private String mailbox = "INBOX";
  private boolean usePopS = false;
  /**
   * 0 means read every message in the folder. A positive value reads only that many of the newest.
   */
  private int mesgCount = 0;
  private boolean tlsEnabled = false;
  /**
   * Timeouts are in milliseconds (60000 is 60 s). Values of 0 or less add no property, so the
   * library default applies.
   */
  private int connectionTimeout = 60000;
  private int socketTimeout = 60000;
  private Folder folder = null;
  private Store store = null;

  public void setPopHost(String popHost) {
    this.popHost = popHost;
  }

  public String getPopHost() {
    return popHost;
  }

  public void setPopPort(int popPort) {
    this.popPort = popPort;
  }

  public int getPopPort() {
    return popPort;
  }

  public void setPopSslPort(int popSslPort) {
    this.popSslPort = popSslPort;
  }

  public int getPopSslPort() {
    return popSslPort;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getUserNAme() {
    return userName;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getPassword() {
    return password;
  }

  public void setPopS(boolean popS) {
    this.usePopS = popS;
  }

  public boolean getPopS() {
    return usePopS;
  }

  public void setTLS(boolean tls) {
    this.tlsEnabled = tls;
  }

  public boolean getTLS() {
    return tlsEnabled;
  }

  public void setMesgCount(int mesgCount) {
    this.mesgCount = mesgCount;
  }

  public int getMesgCount() {
    return mesgCount;
  }

  public void setConnectionTimeout(int connectionTimeout) {
    this.connectionTimeout = connectionTimeout;
  }

  public int getConnectionTimeout() {
    return connectionTimeout;
  }

  public void setSocketTimeout(int socketTimeout) {
    this.socketTimeout = socketTimeout;
  }

  public int getSocketTimeout() {
    return socketTimeout;
  }

  public Session getSession() {
    Properties props = new Properties();
    // With SSL, the SSL port goes into the properties and STARTTLS is set explicitly either way.
    // Without SSL, only STARTTLS may be set, and the port reaches the store through connect().
    if (usePopS) {
        props.setProperty("mail.pop3.ssl.enable", "true");
      props.setProperty("mail.pop3.socketFactory.port", new Integer(popSslPort).toString());
      props.setProperty("mail.pop3.port", new Integer(popSslPort).toString());
      if (tlsEnabled) {
        props.setProperty("mail.pop3.starttls.enable", "true");
      } else {
        props.setProperty("mail.pop3.starttls.enable", "false");
      }
    } else if (tlsEnabled) {
      props.setProperty("mail.pop3.starttls.enable", "true");
    }
    // Both the pop3 and pop3s keys are set so the timeout applies whichever protocol the store
    // uses.
    if(socketTimeout>0) {
      props.setProperty("mail.pop3.timeout",Integer.toString(socketTimeout));
      props.setProperty("mail.pop3s.timeout",Integer.toString(socketTimeout));
    }
    if(connectionTimeout>0) {
      props.setProperty("mail.pop3.connectiontimeout",Integer.toString(connectionTimeout));
      props.setProperty("mail.pop3s.connectiontimeout",Integer.toString(connectionTimeout));
    }
    // getInstance creates a new session, so the properties given on each call take effect.
    return Session.getInstance(props, null);
  }

  /**
   * Connects immediately, so wrong credentials or an unreachable host throw here. The store is
   * saved in a field for the no-argument getFolder and for the later disconnect.
   */
  public Store getStore(Session session) throws MessagingException {
    URLName url = null;
    if (usePopS) {
      url = new URLName("pop3s", popHost, popSslPort, "", userName, password);
      store = new POP3SSLStore(session, url);
      store.connect(popHost, popSslPort, userName, password);
    } else {
      url = new URLName("pop3", popHost, popPort, "", userName, password);
      store = new POP3Store(session, url);
      store.connect(popHost, popPort, userName, password);
    }
    return store;
  }

  public Folder getFolder() throws MessagingException {
    return getFolder(store);
  }

  public Folder getFolder(Store store) throws MessagingException {
    // POP3 has a single folder, so any name other than INBOX is rejected before the store is
    // asked.
    if (!mailbox.equals("INBOX")) {
      throw new MessagingException("For POP3, the only folder available is the INBOX.");
    }
    folder = store.getFolder(mailbox);
    // The folder opens READ_WRITE because DELETED flags can only be set and expunged in a writable
    // folder.
    folder.open(Folder.READ_WRITE);
    return folder;
  }
  public Message[] getMessages() throws MessagingException {
    return getMessages(store,folder);
  }
  /**
   * Opens a new session, store and INBOX on each call and updates the store and folder fields,
   * which the read methods close in their finally blocks.
   */
  public Message[] getMessages(Store store,Folder folder) throws MessagingException {
    Session session = getSession();
    store = getStore(session);
    folder = getFolder();
    Message[] messages = null;
    // Returns the newest mesgCount messages. For example, with mesgCount 10 and 100 messages it
    // fetches numbers 91 to 100. A count of 0, or one at or above the total, returns every
    // message.
    if (mesgCount > 0 && mesgCount < folder.getMessageCount()) { 
      messages = folder.getMessages(folder.getMessageCount() - mesgCount + 1, folder.getMessageCount());
    } else {
      messages = folder.getMessages();
    }
    return messages;
  }
  
  public Object[] readMessages() throws MessagingException, IOException {
    try {
      ArrayList<String> mesg = new ArrayList<String>();
      Message[] messages = getMessages();
      // The array runs from oldest to newest, so walking it backwards returns the newest message
      // first.
      for (int i = messages.length - 1; i >= 0; i--) {
        final String mesgContent = getMesgContent(messages[i]);
        mesg.add(mesgContent);
      }
      return mesg.toArray();
    } finally {
      // These closes run even when reading fails, so no connection is left open.
      closeFolder(folder, true);
      disconnectStore(store);
    }
  }

  public Object[] readSubject() throws MessagingException {
    try {
      ArrayList<String> mesg = new ArrayList<String>();
      Message[] messages = getMessages();
      for (int i = messages.length - 1; i >= 0; i--) {
        final String subject = messages[i].getSubject();
        mesg.add(subject);
      }
      return mesg.toArray();
    } finally {
      closeFolder(folder, true);
      disconnectStore(store);
    }
  }

  public String retriveMessage(String subject, boolean deleteMessage) throws MessagingException, IOException {
    try {
      Message[] messages = getMessages();
      for (int i = messages.length - 1; i >= 0; i--) {
        // The subject must match exactly, including case, and messages with no subject are
        // skipped. Only the newest match is returned.
        if (messages[i].getSubject() != null && messages[i].getSubject().equals(subject)) {
          final String mesgContent = getMesgContent(messages[i]);
          if (deleteMessage) {
            deleteMessage(messages[i]);
          }
          return mesgContent;
        }
      }
      // null means no message matched. checkMessage relies on this.
      return null;
    } finally {
      closeFolder(folder, true);
      disconnectStore(store);
    }
  }
  
  /**
   * Returns true only when a message with the exact subject was found. Delete happens inside
   * retriveMessage when requested.
   */
  public boolean checkMessage(String subject, boolean deleteMessage) throws MessagingException, IOException {
    String mesg = retriveMessage(subject, deleteMessage);
    if(mesg!=null) {
      return true;
    }
    return false;
  }
  public void deleteMessage(Message message) throws MessagingException {
    // Only sets the flag. The message is actually removed when the folder is closed with expunge
    // set to true.
    message.setFlag(Flags.Flag.DELETED, true);
  }
  public void closeFolder(Folder folder, boolean expunge) throws MessagingException {
    // Does nothing for a null or already closed folder, so the finally blocks can call it after a
    // failed connect.
    if (folder != null && folder.isOpen()) {
      folder.close(expunge);
    }
  }
  public void disconnectStore(Store store) throws MessagingException {
    if (store != null && store.isConnected()) {
      store.close();
    }
  }
  /**
   * Serializes the whole raw message, headers and body, into memory and reads it back line by
   * line. A null message yields an empty string.
   */
  private String getMesgContent(Message message) throws IOException, MessagingException {
    ByteArrayOutputStream bos = null;
    ByteArrayInputStream bis = null;
    BufferedReader reader = null;
    try {
      bos = new ByteArrayOutputStream();
      if (message != null) {
        message.writeTo(bos);
      }
      bis = new ByteArrayInputStream(bos.toByteArray());
      StringBuilder sb = new StringBuilder();
      // The bytes are decoded with the platform default charset. Each line is rejoined with "\n",
      // so CRLF endings become LF and the text always ends with a newline.
      reader = new BufferedReader(new InputStreamReader(bis));
      String line;
      while ((line = reader.readLine()) != null) {
        sb.append(line).append("\n");
      }
      return sb.toString();
    } finally {
      try {
        if (bos != null) {
          bos.close();
        }
      } catch (IOException ex) {
        throw ex;
      }
      try {
        if (bis != null) {
          bis.close();
        }
      } catch (IOException ex) {
        throw ex;
      }
      try {
        if (reader != null) {
          reader.close();
        }
      } catch (IOException ex) {
        throw ex;
      }
    }
  }
}
