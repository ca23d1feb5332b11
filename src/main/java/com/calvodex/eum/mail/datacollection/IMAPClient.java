/*
 * Holds the IMAP connection settings, which the setters fill in before use. Calls must follow the
 * order getSession, getStore, getFolder, then any deleteMessage calls, then closeFolder and
 * disconnectStore. The flags and ports chosen here decide the protocol prefix of the session
 * properties and which port the store connects to.
 */
package com.calvodex.eum.mail.datacollection;

import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.FolderNotFoundException;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.URLName;

import java.util.Properties;

import org.eclipse.angus.mail.imap.IMAPSSLStore;
import org.eclipse.angus.mail.imap.IMAPStore;

/**
 * IMAP counterpart of POP3Client, used by IMAPWorkerThread: opens the store (IMAP or IMAPS) and
 * the configured folder, flags messages for deletion and closes both.
 */
public class IMAPClient {

  /**
   * Has no default and must be set before getStore.
   */
  private String imapHost = null;
  private int imapPort = 143;
  private int imapSslPort = 993;
  private String userName = "";
  private String password = "";
  private String folderName = "INBOX";
  private boolean useImapS = false;
  private boolean tlsEnabled = false;
  private int connectionTimeout = 60000;
  /**
   * Has no setter, so the read timeout stays at 60000 ms, while connectionTimeout is set in
   * milliseconds by the caller.
   */
  private int socketTimeout = 60000;

  public void setImapHost(String imapHost) {
    this.imapHost = imapHost;
  }

  public void setImapPort(int imapPort) {
    this.imapPort = imapPort;
  }

  public void setImapSslPort(int imapSslPort) {
    this.imapSslPort = imapSslPort;
  }

  public void setImapS(boolean imapS) {
    this.useImapS = imapS;
  }

  public void setTLS(boolean tls) {
    this.tlsEnabled = tls;
  }

  public void setConnectionTimeout(int connectionTimeout) {
    this.connectionTimeout = connectionTimeout;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  /** A blank folder name keeps INBOX. */
  public void setFolderName(String folderName) {
    if (folderName != null && !folderName.trim().isEmpty()) {
      this.folderName = folderName.trim();
    }
  }

  /**
   * Builds the properties under the "imap" or "imaps" prefix; tlsEnabled maps to starttls.enable
   * either way. Session.getInstance creates a new session on each call instead of reusing the
   * shared default one.
   */
  public Session getSession() {
    Properties props = new Properties();
    String protocol = useImapS ? "imaps" : "imap";
    if (useImapS) {
      props.setProperty("mail.imaps.ssl.enable", "true");
      props.setProperty("mail.imaps.starttls.enable", Boolean.toString(tlsEnabled));
    } else {
      props.setProperty("mail.imap.starttls.enable", Boolean.toString(tlsEnabled));
    }
    props.setProperty("mail." + protocol + ".timeout", Integer.toString(socketTimeout));
    props.setProperty("mail." + protocol + ".connectiontimeout", Integer.toString(connectionTimeout));
    return Session.getInstance(props, null);
  }

  /**
   * The port follows useImapS: imapSslPort for IMAPS, imapPort otherwise. A failed connect or
   * login throws MessagingException, and no store is returned.
   */
  public Store getStore(Session session) throws MessagingException {
    Store store;
    if (useImapS) {
      store = new IMAPSSLStore(session, new URLName("imaps", imapHost, imapSslPort, "", userName, password));
      store.connect(imapHost, imapSslPort, userName, password);
    } else {
      store = new IMAPStore(session, new URLName("imap", imapHost, imapPort, "", userName, password));
      store.connect(imapHost, imapPort, userName, password);
    }
    return store;
  }

  /** Opened READ_WRITE so a matched message can be flagged and expunged on close. */
  public Folder getFolder(Store store) throws MessagingException {
    // Existence is checked first so that a missing folder raises FolderNotFoundException;
    // IMAPDataCollector recognises that by the exception text and reports a folder-not-found code.
    Folder folder = store.getFolder(folderName);
    if (!folder.exists()) {
      throw new FolderNotFoundException(folder, folderName + " not found");
    }
    folder.open(Folder.READ_WRITE);
    return folder;
  }

  /**
   * Only flags the message; it leaves the mailbox only when the folder is closed with expunge
   * true.
   */
  public void deleteMessage(Message message) throws MessagingException {
    message.setFlag(Flags.Flag.DELETED, true);
  }

  public void closeFolder(Folder folder, boolean expunge) throws MessagingException {
    // A null or already closed folder is ignored, so finally blocks can call this without checks;
    // the same holds for disconnectStore.
    if (folder != null && folder.isOpen()) {
      folder.close(expunge);
    }
  }

  public void disconnectStore(Store store) throws MessagingException {
    if (store != null && store.isConnected()) {
      store.close();
    }
  }
}
