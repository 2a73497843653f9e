/*
 * Carries game packets between the client and the server, either by HTTP polling (mode 0) or over
 * a socket (mode 1), and applies each incoming packet to the BattleCanvas state. start downloads a
 * server list and launches run on its own thread. In mode 0, run posts queued packets in batches
 * about once per second on short-lived sender threads; in mode 1 it blocks reading the socket.
 * Incoming packets collect in the static receivedPackets vector until flushReceived passes them to
 * handlePacket. Each tracked outgoing packet waits in awaitingAck until a reply with the same
 * timestamp arrives, and checkTimeouts either resends stale entries or gives up on the link when
 * too many pile up.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;

import ui.CodecUtils;

public final class ServerLink
  implements Runnable
{
  /**
   * Transport selector: 0 posts packets over HTTP from run's polling loop, and 1 writes them
   * straight to a socket. setMode also empties both static queues.
   */
  public byte mode;
  public SocketConnection socket;
  /**
   * Outgoing queue for mode 0, shared by every instance. send appends to it, and sendBatch drains
   * up to ten packets at a time from the front.
   */
  public static Vector pendingPackets;
  /**
   * Packets decoded by network threads wait here until flushReceived hands them to handlePacket in
   * arrival order.
   */
  public static Vector receivedPackets;
  /**
   * Written first in every outgoing header. readPacket replaces it with any nonzero id the server
   * sends, and checkTimeouts copies a changed value back to the game and saves it there.
   */
  public long playId;
  private BattleCanvas game;
  private long lastPollTime;
  /**
   * Time of the last HTTP reply that carried an accepted packet, and 0 before the first such
   * reply. checkTimeouts treats more than 300000 ms (five minutes) without another one as a stall.
   */
  private long blockUntil;
  /**
   * Minimum gap between polls in mode 0, set to 1000 ms in the static block. Because run also
   * sleeps 300 ms per pass, a poll in practice starts roughly every 1.2 s.
   */
  private static long pollIntervalMs;
  public boolean running;
  /**
   * Counts HTTP requests in flight. Each sender thread adds one when it starts and takes one off
   * in finally, never going below 0. Outside batch mode a new poll is posted only when this count
   * is 0, and checkTimeouts treats a count of 8 as a stall.
   */
  public int pendingRequests;
  /**
   * Holds SentPacket entries that wait for a reply with the same timestamp. writePacket adds them,
   * readPacket removes the matching entry, and checkTimeouts resends or drops them. The accessor
   * methods lock on the vector itself.
   */
  public Vector awaitingAck;
  /**
   * Set by start. checkTimeouts clears it when it gives up on the link and sets it again after 60
   * s, but only while at least 8 packets are still unacknowledged.
   */
  public boolean canSend;
  public long lastFailTime;
  /**
   * Countdown shared by packet kinds 16415, 16418 and 16419. When it reads 0, game.menuLastTick
   * drops by one and the countdown restarts at 2, so the tick falls once every three such packets.
   */
  public byte skipCounter;
  /**
   * Number of polls to skip after failed HTTP requests. Each call to sendBatch uses up one skip
   * instead of sending.
   */
  public int skipPolls;
  /**
   * Scratch buffer for a mode-0 batch. sendBatch writes the count and the packets through
   * batchOut, wraps the bytes in one packet, and then replaces both streams with fresh ones.
   */
  public static ByteArrayOutputStream batchBuffer;
  public static DataOutputStream batchOut;
  /**
   * False until an HTTP reply with result byte 0 arrives. Before that, polls carry only a one-byte
   * packet of kind 4608, queued packets stay in the queue, and sender failures flip
   * UiUtil.useProxy.
   */
  static boolean batchMode;
  /**
   * Index into UiUtil.hosts. The value 8080 marks that no host has been chosen yet.
   */
  static int serverIndex;
  /**
   * Response code of the last failed server-list download, 0 until one fails.
   */
  static int httpStatus;
  private DataOutputStream socketOut;
  private DataInputStream socketIn;
  public int lastSentType;
  public int lastRecvType;
  public int lastRemovedType;
  public int pendingSends;
  public int resendCount;
  /**
   * Timestamp of the last polled packet. It is reset to 0 by reset and by readPacket when a reply
   * carrying that timestamp arrives.
   */
  long lastSentSeq;

  public ServerLink(byte mode, BattleCanvas game)
  {
    this.playId = 0L;
    this.lastPollTime = 0L;
    this.blockUntil = 0L;
    this.running = false;
    this.pendingRequests = 0;
    this.awaitingAck = new Vector();
    this.canSend = true;
    this.lastFailTime = 0L;
    this.skipCounter = 0;
    this.skipPolls = 0;
    this.lastSentType = 0;
    this.lastRecvType = 0;
    this.lastRemovedType = 0;
    this.pendingSends = 0;
    this.resendCount = 0;
    this.lastSentSeq = 0L;

    this.game = game;
    // Copying the game's current playId here means that headers carry it from the first packet
    // onwards.
    this.playId = game.playId;
    // setMode runs last and installs fresh static queues, which drops anything an earlier instance
    // had queued.
    setMode(mode);
  }

  /**
   * Returns false without starting a thread when the server list cannot be fetched. On success it
   * clears batch mode and blockUntil, so the link starts again with one-byte 4608 polls. Each
   * successful call starts another thread running run.
   */
  public final boolean start() {
    if (!fetchServerList())
      return false;
    batchMode = false;
    this.canSend = true;
    this.running = true;
    this.blockUntil = 0L;
    Thread t = new Thread(this);
    t.start();
    return true;
  }

  /**
   * Downloads the server list: first line is the proxy URL, second line the
   * socket address, the remaining lines are hosts; the list ends at '#'.
   */
  private final boolean fetchServerList()
  {
    // In mode 1 the list is always fetched by the direct route, without the proxy.
    if (this.mode == 1)
      UiUtil.useProxy = false;
    try
    {
      HttpConnection httpcon = null;
      // A Server-List-URL application property, when present, overrides the built-in list address
      // on both routes.
      String listUrl = this.game.midlet.getAppProperty("Server-List-URL");
      // On the proxy route the request is opened to the proxy address, and the X-Online-Host
      // header names the real host. The direct route opens the host itself.
      if (UiUtil.useProxy) {
        httpcon = 
          (HttpConnection)Connector.open(listUrl != null ? listUrl : "http://10.0.0.172:80/serverlist/server.txt");

        httpcon.setRequestProperty("X-Online-Host", "wap.gameserver.example");
      }
      else {
        httpcon = 
          (HttpConnection)Connector.open(listUrl != null ? listUrl : "http://wap.gameserver.example/serverlist/server.txt");
      }

      httpcon.setRequestMethod("GET");

      if (httpcon == null) {
        UiUtil.hosts = new String[] { "connect failed!" };
      }

      InputStream is = null;

      // The download fails when no stream opens, or when the status is neither 200 nor 302. The
      // failure path stores the decimal values of the next 20 read() results in UiUtil.proxyUrl (a
      // -1 for each read past the end), records the code and message joined by :: in
      // UiUtil.lastMessage, keeps the code in httpStatus, and returns false.
      if (((is = httpcon.openDataInputStream()) == null) || 
        ((httpcon.getResponseCode() != 200) && (httpcon.getResponseCode() != 302)))
      {
        if (is != null) {
          StringBuffer body = new StringBuffer();
          for (int i = 0; i < 20; i++)
            body.append(is.read());
          UiUtil.proxyUrl = new String(body);
        }

        UiUtil.lastMessage = new StringBuffer().append(httpcon.getResponseCode()).append("::").append(httpcon.getResponseMessage()).toString();

        httpStatus = httpcon.getResponseCode();
        httpcon.close();
        return false;
      }

      // Copies at most 5000 bytes, stopping at the end of the stream or at a '#' (35), which is
      // not kept.
      int index = 0;
      byte[] bytes = new byte[5000];
      while (index < bytes.length)
      {
        int c = is.read();
        if ((c == -1) || (c == 35))
          break;
        bytes[index] = (byte)c;
        index++;
      }

      is.close();
      httpcon.close();

      // Splits the bytes into lines at LF (10) and drops every CR (13). Text after the last LF is
      // never stored, and any lines past the first 100 are dropped. Example: P CR LF S CR LF H1 CR
      // LF H2 CR LF # gives strs = {P, S, H1, H2, null, ...}.
      StringBuffer line = new StringBuffer();
      String[] strs = new String[100];
      int newIndex = 0;

      for (int i = 0; i < index; i++) {
        if ((bytes[i] != 10) && (bytes[i] != 13)) {
          line.append((char)bytes[i]);
        }

        if (bytes[i] == 10) {
          if (newIndex < strs.length) {
            strs[newIndex] = new String(line);
            newIndex++;
          }
          line = new StringBuffer();
        }
      }

      // The first stored line becomes the proxy URL, and the second becomes the socket address
      // that openSocket connects to. If the list has fewer lines, these values are null.
      UiUtil.proxyUrl = strs[0];
      UiUtil.lastMessage = strs[1];

      // Stored lines are contiguous from index 0, so counting the non-null slots from index 2
      // gives the hosts. In the example above, hosts becomes {H1, H2}.
      int hostCount = 0;

      for (int i = 2; i < strs.length; i++) {
        if (strs[i] != null) {
          hostCount++;
        }
      }

      UiUtil.hosts = new String[hostCount];

      for (int i = 0; i < UiUtil.hosts.length; i++) {
        UiUtil.hosts[i] = strs[(2 + i)];
      }
      return true;
    } catch (Exception e) {
      UiUtil.useProxy = !UiUtil.useProxy;
      e.printStackTrace();
    }
    return false;
  }

  public final void setMode(byte mode)
  {
    this.mode = mode;
    resetQueues();
  }

  /**
   * Installs new vectors instead of clearing the old ones, so anything queued before is dropped.
   */
  public static final void resetQueues() {
    pendingPackets = new Vector();
    receivedPackets = new Vector();
  }

  /**
   * Clearing running ends run's loop on its next check. The socket reference itself stays set, and
   * errors while closing are ignored.
   */
  public final void closeSocket() {
    this.running = false;
    if (this.socket != null)
      try {
        this.socket.close();
      }
      catch (IOException e)
      {
      }
  }

  public final void flushReceived()
  {
    if (!this.running) {
      return;
    }

    // The loop compares against receivedCount() on every pass, so packets that network threads add
    // during the loop are handled too. Afterwards, i holds exactly the number of packets that were
    // handled.
    int i = 0;
    for (; i < receivedCount(); i++) {
      Snapshot pi = getReceived(i);

      handlePacket(pi);
    }

    // Only the handled packets go: one that arrived after the loop waits for the next call.
    while (i-- > 0) removeReceived(0);
  }

  public final void run() {
    // Loops until running is cleared or BattleCanvas.active goes false. In mode 0 each pass may
    // post one poll through sendBatch; an IOException reports handleNetError(-1) and stops the
    // link. In mode 1 each pass blocks in readPacket until a whole packet arrives. A null result
    // (an unmatched reply) is dropped, and a read error only clears socket, so the next send or
    // resend opens a new connection.
    while ((BattleCanvas.active) && (this.running)) {
      switch (this.mode) {
      case 0:
        long l = System.currentTimeMillis();
        if (l - this.lastPollTime > pollIntervalMs)
          try {
            sendBatch();
            // lastPollTime advances even when sendBatch posted nothing, so an idle link checks
            // only once per interval.
            this.lastPollTime = System.currentTimeMillis();
          }
          catch (IOException e) {
            this.game.handleNetError(-1);
            closeSocket();
          }
        break;

      case 1:
        if (this.socketIn != null)
          try {
            Snapshot packet = 
              readPacket(this.socketIn, true);

            if (packet != null)
              addReceived(packet);
          }
          catch (IOException e) {
            this.socket = null;
          }

        break;
      default:
      }

      try
      {
        Thread.sleep(300L);
      }
      catch (Exception e)
      {
      }
    }
  }

  /**
   * All the awaitingAck accessors below lock on the vector, which is the same lock readPacket
   * holds while it matches a reply.
   */
  public final void addSent(SentPacket sp) {
    synchronized (this.awaitingAck) {
      this.awaitingAck.addElement(sp);
      return;
    }
  }

  public final int sentCount() {
    int i = 0;
    synchronized (this.awaitingAck) {
      i = this.awaitingAck.size();
      return i;
    }
  }

  /**
   * An index at or past the end empties the whole list instead of throwing.
   */
  public final void removeSent(int n) {
    synchronized (this.awaitingAck) {
      if (n >= this.awaitingAck.size())
        this.awaitingAck.removeAllElements();
      else
        this.awaitingAck.removeElementAt(n);
    }
  }

  public final SentPacket getSent(int n) {
    SentPacket sp = null;
    synchronized (this.awaitingAck) {
      sp = (SentPacket)this.awaitingAck.elementAt(n);
      return sp;
    }
  }

  /**
   * removePending(1000) empties the queue whenever it holds 1000 packets or fewer, because
   * removePending clears everything for an out-of-range index. Turning batch mode off makes the
   * next poll a 4608 packet.
   */
  public final void reset() {
    batchMode = false;
    this.pendingRequests = 0;
    this.lastSentSeq = 0L;
    removePending(1000);
  }

  /**
   * First syncs playId to the game, then either gives up on the link or resends stale packets. It
   * gives up when canSend is true and at least one of these holds: 8 or more packets await
   * acknowledgement, 8 or more HTTP requests are in flight, or more than 300000 ms have passed
   * since the last HTTP reply that carried a packet. In that case mode 1 drops the socket
   * reference and mode 0 calls game.enterLogin. In every other case, including whenever canSend is
   * false, the resend pass runs.
   */
  public final void checkTimeouts()
  {
    if (!this.running) {
      return;
    }

    if (this.playId != this.game.playId) {
      this.game.playId = this.playId;
      this.game.saveLastTime();
    }

    long l = System.currentTimeMillis();
    // After a give-up, sending is re-enabled once 60000 ms have passed, but only while 8 or more
    // packets are still unacknowledged. The give-up test below then fires again at once, so
    // lastFailTime is restamped every 60 s for as long as the backlog lasts.
    if ((!this.canSend) && (System.currentTimeMillis() - this.lastFailTime > 60000L) && (sentCount() >= 8))
    {
      this.canSend = true;
    }
    if (((sentCount() >= 8) || (this.pendingRequests >= 8) || ((this.blockUntil != 0L) && (System.currentTimeMillis() - this.blockUntil > 300000L))) && (this.canSend))
    {
      if (this.mode == 1) {
        this.canSend = false;
        this.lastFailTime = System.currentTimeMillis();
        this.socket = null;
      }
      else if (this.mode == 0) {
        this.canSend = false;
        this.lastFailTime = System.currentTimeMillis();

        this.game.enterLogin();
      }
    } else
      try {
        // Resend every packet that has waited more than 40 seconds for an acknowledgement.
        for (int i = sentCount() - 1; i >= 0; i--) {
          SentPacket sp = getSent(i);
          if (l - sp.getSentTime() > 40000L) {
            short s;
            // For kind 4103 the first data short is compared with game.player.attack. A stale copy
            // whose value no longer matches is dropped instead of being resent.
            if (sp.getPacket().getKind() == 4103) {
              s = UiUtil.readShort(sp.getPacket().getData(), 0);

              if (s != this.game.player.attack) {
                removeSent(i);
                continue;
              }
            }

            // Restamping before the move means the entry waits another 40000 ms before its next
            // resend.
            SentPacket.setSentTime(sp, l);
            removeSent(i);
            addSent(sp);
            resend(sp.getPacket());
          }
        }
      } catch (Exception e) {
        // Errors are printed and kept in BattleCanvas.errors. Entries that the loop had not
        // reached when the error occurred wait for the next call.
        e.printStackTrace();
        BattleCanvas.errors.addElement(e);
      }
  }

  /**
   * Removes only the first entry whose packet timestamp equals startIndex, records that packet's
   * kind in lastRemovedType, and returns false when nothing matches. readPacket calls this while
   * holding the awaitingAck lock.
   */
  public final boolean removeMatching(Vector v, long startIndex) {
    for (int i = 0; i < v.size(); i++) {
      SentPacket sp = (SentPacket)v.elementAt(i);

      if (sp.getPacket().getTimestamp() == startIndex) {
        this.lastRemovedType = sp.getPacket().getKind();
        System.out.println(new StringBuffer().append("remove:").append(sp.getPacket().getTimestamp()).toString());
        v.removeElementAt(i);
        return true;
      }
    }
    return false;
  }

  /**
   * Sends an already tracked packet again with isResend set, so writePacket neither scrambles its
   * data nor adds a second awaitingAck entry. Mode 1 writes the packet to the socket, opening one
   * first if needed. Mode 0 posts it on its own new thread, outside the pending queue and the poll
   * interval.
   */
  public final void resend(Snapshot packet)
  {
    System.out.println(new StringBuffer().append("Resend:").append(Integer.toHexString(packet.getKind())).append(",id:").append(packet.getTimestamp()).toString());

    if (this.mode == 1) {
      if (this.socket == null) {
        try {
          openSocket();
        }
        catch (Exception e) {
          // When no socket can be opened, the error is reported through handleNetError(-1), the
          // link is stopped, and nothing is sent.
          e.printStackTrace();
          this.game.handleNetError(-1);
          closeSocket();
          return;
        }
      }
      try
      {
        writePacket(this.socketOut, packet, true, true);
        this.socketOut.flush();
      }
      catch (IOException e) {
        // A write error only forgets the socket. The packet stays in awaitingAck, so a later
        // checkTimeouts pass tries again.
        this.socket = null;
      }
    } else if (this.mode == 0)
    {
      final Snapshot toSend = packet;
      Thread t = new Thread(new Runnable()
      {
        Snapshot packet = toSend;
        boolean isResend = true;

        public final void run()
        {
          HttpConnection httpcon = null;
          DataOutputStream dos = null;
          DataInputStream dis = null;
          try {
            ServerLink.this.pendingRequests += 1;

            // The first request chooses a host as abs(nextInt()) modulo the host count, and every
            // later request keeps that choice. Example: nextInt() = -7 with 3 hosts gives index 1.
            if (ServerLink.serverIndex == 8080) {
              Random rand = new Random();
              ServerLink.serverIndex = (Math.abs(rand.nextInt()) % UiUtil.hosts.length);
            }

            if (UiUtil.useProxy) {
              httpcon = 
                (HttpConnection)Connector.open(UiUtil.proxyUrl);

              httpcon.setRequestProperty("X-Online-Host", UiUtil.hosts[ServerLink.serverIndex]);
            } else {
              httpcon = 
                (HttpConnection)Connector.open(new StringBuffer().append("http://").append(UiUtil.hosts[ServerLink.serverIndex]).toString());
            }

            httpcon.setRequestMethod("POST");
            dos = httpcon.openDataOutputStream();
            // Every POST body starts with a CR LF pair, followed by the packet in writePacket's
            // layout.
            dos.write(13);
            dos.write(10);
            ServerLink.this.writePacket(dos, this.packet, true, this.isResend);

            dis = httpcon.openDataInputStream();
            // The first reply byte decides what happens: -1 means no packet, 0 means one packet
            // follows, and any other value means the rest is read and discarded.
            byte result = dis.readByte();

            if (result == -1) {
              return;
            }

            if (result == 0) {
              // The reply packet is queued for flushReceived only when readPacket returns
              // non-null, which happens when its timestamp is 0 or matches a tracked packet. Batch
              // mode starts whether or not the packet was queued.
              Snapshot packet = 
                ServerLink.this.readPacket(dis, true);
              if (packet != null) {
                ServerLink.addReceived(packet);
                ServerLink.this.blockUntil = System.currentTimeMillis();
              }
              ServerLink.batchMode = true;
            } else {
              // Only as many bytes as available() reports are read, and they are discarded.
              byte[] buf = new byte[dis.available()];
              dis.read(buf);
            }

            return;
          }
          catch (Exception e)
          {
            // Before batch mode is reached, a failure flips the proxy route. Every failure also
            // makes sendBatch skip one more poll.
            if (!ServerLink.batchMode) {
              UiUtil.useProxy = !UiUtil.useProxy;
            }
            ServerLink.this.skipPolls += 1;
            e.printStackTrace();
            BattleCanvas.errors.addElement(e);
          }
          finally {
            // On every exit, including the early return for -1, the in-flight count is lowered and
            // the streams and connection are closed.
            if (ServerLink.this.pendingRequests > 0)
              ServerLink.this.pendingRequests -= 1;
            try
            {
              if (dos != null)
                dos.close();
              if (dis != null)
                dis.close();
              if (httpcon != null)
                httpcon.close();
            } catch (Exception e) {
              BattleCanvas.errors.addElement(e);
              e.printStackTrace();
            }
          }
        }
      });
      t.start();
    }
  }

  /**
   * Starts the link on first use. If the server list cannot be fetched, game.sendRequest(15, null)
   * is called and the packet is dropped. Mode 0 only queues the packet for the next poll. Mode 1
   * writes it at once, which first adds it to awaitingAck and runs decrypt over its data.
   */
  public final void send(Snapshot packet) {
    if (!this.running) {
      if (!start()) {
        this.game.sendRequest(15, (String[])null);
        return;
      }
    }
    switch (this.mode) {
    case 0:
      addPending(packet);
      break;
    case 1:
      if (this.socket == null) {
        try {
          openSocket();
        }
        catch (Exception e) {
          e.printStackTrace();
          this.game.handleNetError(-1);
          closeSocket();
          return;
        }
      }
      try
      {
        writePacket(this.socketOut, packet, true, false);
        this.socketOut.flush();
      }
      catch (IOException e)
      {
        // A write error clears socket so the next send reconnects. The packet was already added to
        // awaitingAck before the write, so checkTimeouts resends it after 40000 ms.
        this.socket = null;
      }
    }
  }

  /**
   * Posts at most one HTTP request per call. Nothing is posted while skipPolls is positive, while
   * 5 or more packets await acknowledgement, or while the queue is empty. Outside batch mode it
   * also waits until no request is in flight.
   */
  private final void sendBatch()
    throws IOException
  {
    if (this.skipPolls > 0) {
      this.skipPolls -= 1;
      return;
    }

    if (sentCount() < 5) {

      if (pendingCount() <= 0) {
        return;
      }

      if ((batchMode) || (this.pendingRequests <= 0))
      {
        Snapshot packet = null;

        if ((batchMode) && (pendingCount() > 0)) {
          // Up to ten queued packets go into one body: a count byte, then each packet in
          // writePacket's layout without scrambling or tracking. Example: with 13 packets queued
          // the count is 10, and 3 packets wait for the next poll.
          int count = Math.min(pendingCount(), 10);
          batchOut.write(count);
          for (int j = 0; j < count; j++) {
            System.out.println(new StringBuffer().append("Send:").append(Integer.toHexString(getPending(0).getKind())).toString());
            writePacket(batchOut, getPending(0), false, false);

            // getPending(0) and removePending(0) both work on the front of the queue, so packets
            // keep their queue order.
            removePending(0);
          }
          // The batch becomes a single packet of kind -3840. It is scrambled and tracked when
          // posted, so awaitingAck holds one entry for the whole batch.
          packet = new Snapshot((short)-3840, batchBuffer.toByteArray());
          batchBuffer.close();
          batchOut.close();
          // ByteArrayOutputStream.toByteArray does not empty the buffer, so without fresh streams
          // the next batch would carry these bytes again.
          batchBuffer = new ByteArrayOutputStream();

          batchOut = new DataOutputStream(batchBuffer);
          System.out.println(packet.getTimestamp());
        } else if (!batchMode) {
          // Before batch mode, a one-byte packet of kind 4608 is posted instead and the queue is
          // left as it is. writePacket never tracks kinds 4608 and 16896.
          packet = new Snapshot((short)4608, new byte[1]);
          System.out.println(new StringBuffer().append("Send:").append(Integer.toHexString(4608)).toString());
        } else {
          packet = new Snapshot((short)16896, new byte[1]);
          System.out.println(new StringBuffer().append("Send:").append(Integer.toHexString(16896)).toString());
        }

        this.lastSentSeq = packet.getTimestamp();
        final Snapshot toSend = packet;

        // Follows the same request flow as resend, but with isResend false. The posted packet is
        // therefore scrambled and, unless it is a 4608 or 16896 poll, tracked in awaitingAck.
        Thread httpSender = new Thread(new Runnable()
        {
          Snapshot packet = toSend;
          boolean isResend = false;

          public final void run()
          {
            HttpConnection httpcon = null;
            DataOutputStream dos = null;
            DataInputStream dis = null;
            try {
              ServerLink.this.pendingRequests += 1;

              if (ServerLink.serverIndex == 8080) {
                Random rand = new Random();
                ServerLink.serverIndex = (Math.abs(rand.nextInt()) % UiUtil.hosts.length);
              }

              if (UiUtil.useProxy) {
                httpcon = 
                  (HttpConnection)Connector.open(UiUtil.proxyUrl);

                httpcon.setRequestProperty("X-Online-Host", UiUtil.hosts[ServerLink.serverIndex]);
              } else {
                httpcon = 
                  (HttpConnection)Connector.open(new StringBuffer().append("http://").append(UiUtil.hosts[ServerLink.serverIndex]).toString());
              }

              httpcon.setRequestMethod("POST");
              dos = httpcon.openDataOutputStream();
              dos.write(13);
              dos.write(10);
              ServerLink.this.writePacket(dos, this.packet, true, this.isResend);

              dis = httpcon.openDataInputStream();
              byte result = dis.readByte();

              if (result == -1) {
                // A result of -1 ends the request without changing batchMode or blockUntil.
                return;
              }

              if (result == 0) {
                Snapshot packet = 
                  ServerLink.this.readPacket(dis, true);
                if (packet != null) {
                  ServerLink.addReceived(packet);
                  // blockUntil is refreshed only by replies whose packet was accepted, and that is
                  // the silence checkTimeouts measures against its five-minute limit.
                  ServerLink.this.blockUntil = System.currentTimeMillis();
                }
                ServerLink.batchMode = true;
              } else {
                byte[] buf = new byte[dis.available()];
                dis.read(buf);
              }

              return;
            }
            catch (Exception e)
            {
              if (!ServerLink.batchMode) {
                UiUtil.useProxy = !UiUtil.useProxy;
              }
              // The next sendBatch call then does nothing, which gives at least one extra poll
              // interval before the link tries again.
              ServerLink.this.skipPolls += 1;
              e.printStackTrace();
              BattleCanvas.errors.addElement(e);
            }
            finally {
              if (ServerLink.this.pendingRequests > 0)
                ServerLink.this.pendingRequests -= 1;
              try
              {
                if (dos != null)
                  dos.close();
                if (dis != null)
                  dis.close();
                if (httpcon != null)
                  httpcon.close();
              } catch (Exception e) {
                BattleCanvas.errors.addElement(e);
                e.printStackTrace();
              }
            }
          }
        });
        httpSender.start();
      }
    }
  }

  public static final int pendingCount()
  {
    int i = 0;
    synchronized (pendingPackets) {
      i = pendingPackets.size();
      return i;
    }
  }

  /**
   * Returns null for an out-of-range index instead of throwing.
   */
  public static final Snapshot getPending(int n)
  {
    synchronized (pendingPackets) {
      if ((n < 0) || (n >= pendingPackets.size()))
        return null;
      Snapshot pi = (Snapshot)pendingPackets.elementAt(n);
      return pi;
    }
  }

  public static final void addPending(Snapshot packet) {
    synchronized (pendingPackets) {
      pendingPackets.addElement(packet);
    }
  }

  /**
   * A negative or too large index empties the whole queue, and reset relies on this.
   */
  public static final void removePending(int n) {
    synchronized (pendingPackets) {
      if ((n < 0) || (n >= pendingPackets.size()))
        pendingPackets.removeAllElements();
      else
        pendingPackets.removeElementAt(n);
    }
  }

  public static final void addReceived(Snapshot packet) {
    synchronized (receivedPackets) {
      receivedPackets.addElement(packet);
    }
  }

  public static final int receivedCount() {
    int i = 0;
    synchronized (receivedPackets) {
      i = receivedPackets.size();
      return i;
    }
  }

  /**
   * Unlike getPending, an out-of-range index throws here, because elementAt is called unchecked.
   */
  public static final Snapshot getReceived(int n) {
    Snapshot packet = null;
    synchronized (receivedPackets) {
      packet = (Snapshot)receivedPackets.elementAt(n);
      return packet;
    }
  }

  /**
   * Only an index at or past the end empties the vector. A negative index goes to removeElementAt
   * and throws.
   */
  public static final void removeReceived(int n) {
    synchronized (receivedPackets) {
      if (n >= receivedPackets.size())
        receivedPackets.removeAllElements();
      else
        receivedPackets.removeElementAt(n);
    }
  }

  /**
   * Connects to the second line of the server list, held in UiUtil.lastMessage, and opens the two
   * data streams that send, resend and run use. Any error is printed and rethrown as an
   * IOException carrying the original text.
   */
  private final void openSocket() throws IOException
  {
    try {
      // When a socket already exists, its streams are opened and closed before a new connection
      // replaces it.
      if (this.socket != null) {
        this.socket.openInputStream().close();
        this.socket.openOutputStream().close();
      }
      this.socket = 
        ((SocketConnection)Connector.open(UiUtil.lastMessage));

      // The option codes follow MIDP's SocketConnection constants: 2 is KEEPALIVE (turned on), 1
      // is LINGER (5 seconds), and 0 is DELAY (given a nonzero value).
      this.socket.setSocketOption((byte)2, 1);
      this.socket.setSocketOption((byte)1, 5);
      this.socket.setSocketOption((byte)0, 10000);

      this.socketOut = this.socket.openDataOutputStream();
      this.socketIn = this.socket.openDataInputStream();
    }
    catch (Exception e) {
      e.printStackTrace();
      throw new IOException(e.toString());
    }
  }

  /**
   * Writes one packet in this order: playId (8 bytes), timestamp (8 bytes), the inverted length as
   * low byte then high byte, the kind as low byte then high byte, and then the data. flag marks a
   * top-level send. When flag is set and isResend is false, the packet is first tracked in
   * awaitingAck (except polls of kind 4608 and 16896) and its data is scrambled in place by
   * decrypt. Inner packets of a batch use flag false and go out unchanged.
   */
  public final void writePacket(DataOutputStream out, Snapshot packet, boolean flag, boolean isResend) throws IOException
  {

    if ((flag) && (!isResend) && (packet.getKind() != 4608) && (packet.getKind() != 16896))
    {
      // The SentPacket is built from packet.copy() before the data is scrambled below.
      this.awaitingAck.addElement(
        new SentPacket(this, System.currentTimeMillis(), packet));
    }

    // A resent packet's data was scrambled in place when it was first sent.
    if ((flag) && (!isResend)) {
      decrypt(packet.getData(), packet.getKind(), 
        (short)packet.getLength());
    }

    short nlength = packet.getInvertedLength();

    this.lastSentType = packet.getKind();

    System.out.println(new StringBuffer().append("PlayId").append(this.playId).toString());

    out.writeLong(this.playId);
    out.writeLong(packet.getTimestamp());
    // DataOutputStream.write(int) keeps only the low 8 bits, so each of these pairs sends a short
    // low byte first. Example: kind 0x0102 goes out as the bytes 02 01.
    out.write(nlength);
    out.write(nlength >>> 8);
    out.write(packet.getKind());
    out.write(packet.getKind() >>> 8);

    byte[] content = packet.getData();
    for (int i = 0; i < content.length; i++) {
      out.write(content[i]);
    }
  }

  /**
   * Reads one packet in writePacket's layout, blocking until its bytes arrive. With flag set,
   * which covers every direct network read, it unscrambles the data, adopts a new nonzero playId,
   * clears lastSentSeq on a match and settles the acknowledgement. With flag false, used for
   * packets nested in a kind-16640 bundle, the bytes are taken as they are.
   */
  private final Snapshot readPacket(DataInputStream stream, boolean flag) throws IOException {
    long newPlayId = stream.readLong();
    long recvTime = stream.readLong();
    int lenLow = stream.read();
    // The length travels bitwise inverted.
    int len = ((stream.read() << 8) + lenLow ^ 0xFFFFFFFF) & 0xFFFF;
    int kindLow = stream.read();
    // Example: the bytes 01 40 give kind 0x4001, which is 16385 as a short.
    short kind = (short)((stream.read() << 8) + kindLow);
    byte[] data = new byte[len];

    for (int i = 0; i < data.length; i++) {
      // read() returns -1 at the end of the stream, so a truncated packet is filled with 0xFF
      // bytes rather than raising an error.
      data[i] = (byte)stream.read();
    }

    if (flag) {
      // encrypt undoes the chained XOR that decrypt applied on the sending side, starting from the
      // same seed built from kind and length.
      encrypt(data, (short)kind, (short)len);
    }

    Snapshot packet = new Snapshot((short)kind, data);

    packet.setTimestamp(recvTime);

    // A nonzero id from the server replaces playId, while 0 leaves it alone. The change reaches
    // the game later, through checkTimeouts.
    if ((flag) && (newPlayId != 0L) && (newPlayId != this.playId)) {
      if (this.playId != 0L) {
        System.out.println(new StringBuffer().append("changePlayId,OldId=").append(this.playId).append(",packet type = ").append(Integer.toHexString(packet.getKind())).toString());
      }

      this.playId = newPlayId;
    }

    long anchorId = packet.getTimestamp();

    if (flag) {
      if (anchorId == this.lastSentSeq) {
        this.lastSentSeq = 0L;
      }

      System.out.println(new StringBuffer().append("Recv:").append(Integer.toHexString(packet.getKind())).append(",").append(packet.getLength()).append(",id:").append(packet.getTimestamp()).toString());

      synchronized (this.awaitingAck) {
        // A packet with timestamp 0 is accepted. A nonzero timestamp must match a tracked packet,
        // which is then removed; otherwise null is returned, and both run and the HTTP sender
        // threads drop a null packet.
        if ((!this.removeMatching(this.awaitingAck, anchorId)) && (anchorId != 0L))
        {
          return null;
        }
      }
    }
    this.lastRecvType = packet.getKind();
    return packet;
  }

  // Chained XOR: each output byte becomes the key for the next one.
  public static final void decrypt(byte[] data, short kind, short len) {
    // The seed XORs both bytes of len and both bytes of kind, and the cast keeps only the low
    // byte. Example: len 2 and kind 0x0102 give 02 ^ 00 ^ 02 ^ 01 = 0x01, so the data 10 20
    // becomes 11 31.
    byte keyA = (byte)(len ^ len >>> 8 ^ kind ^ kind >>> 8);
    int i = 0;
    while (i < len) {
      byte keyB = (byte)(data[i] ^ keyA);
      data[i] = keyB;
      keyA = keyB;
      i++;
    }
  }

  // Inverse of decrypt: each input byte becomes the key for the next one.
  public static final void encrypt(byte[] data, short kind, short len)
  {
    // Uses the same seed as decrypt. Continuing that example, 11 31 becomes 11 ^ 01 = 10 and 31 ^
    // 11 = 20, which restores the original data.
    byte keyA = (byte)(len ^ len >>> 8 ^ kind ^ kind >>> 8);
    byte keyB = 0;
    int i = 0;
    while (i < len)
    {
      keyB = data[i];
      data[i] = (byte)(keyB ^ keyA);
      keyA = keyB;
      i++;
    }
  }

  /**
   * Applies one incoming packet to game state, dispatching on its kind. Each branch reads the data
   * through a DataInputStream in a fixed field order, so fields are read even when their values
   * are ignored. Any exception, including running past the end of the data, is printed and
   * reported as handleNetError(-2), and changes already made before it stay in place. Some
   * branches reply through send, and kind 16640 calls this method again for each nested packet.
   */
  public final void handlePacket(Snapshot packet) {
    try {
      System.out.println(new StringBuffer().append("Exec:").append(Integer.toHexString(packet.getKind())).append(",").append(packet.getLength()).append(",id:").append(packet.getTimestamp()).toString());

      // The first data byte selects the outcome. The value 1 carries the account and its role
      // list. Values 0 and 2 to 10 each map to a sendRequest code: 0 to 2, 2 to 3, 3 to 4, 4 to 8,
      // and 5 to 10 map to 9 to 14. Any other value does nothing.
      if (packet.getKind() == 16385) {
        if (packet.getData()[0] == 1) {
          ByteArrayInputStream bais = 
            new ByteArrayInputStream(packet.getData());
          DataInputStream dis = 
            new DataInputStream(bais);
          // Layout: the selector byte again, userId, a role count byte, then for each role its id,
          // name, one skipped byte, level, kind, tier and a short. A table read by
          // SaveReader.readTable follows; it is read past and not kept.
          dis.readByte();
          this.game.userId = dis.readLong();
          byte list = dis.readByte();
          MapState[] roles = new MapState[list];
          for (int i = 0; i < list; i++) {
            roles[i] = new MapState();
            roles[i].id = dis.readLong();
            roles[i].name = CodecUtils.readShortString(dis);
            dis.readByte();
            roles[i].level = dis.readByte();
            roles[i].kind = dis.readByte();
            roles[i].tier = dis.readByte();
            roles[i].extraValue = dis.readShort();
          }
          SaveReader.readTable(dis);

          this.game.saveAccount();
          this.game.startGame(roles);
          return;
        }
        if (packet.getData()[0] == 0) {
          this.game.sendRequest(2, (String[])null);
          return;
        }
        if (packet.getData()[0] == 2) {
          this.game.sendRequest(3, (String[])null);
          return;
        }
        if (packet.getData()[0] == 3) {
          this.game.sendRequest(4, (String[])null);
          return;
        }
        if (packet.getData()[0] == 4) {
          this.game.sendRequest(8, (String[])null);
          return;
        }
        if (packet.getData()[0] == 5) {
          this.game.sendRequest(9, (String[])null);
          return;
        }
        if (packet.getData()[0] == 6) {
          this.game.sendRequest(10, (String[])null);
          return;
        }
        if (packet.getData()[0] == 7) {
          this.game.sendRequest(11, (String[])null);
          return;
        }
        if (packet.getData()[0] == 8) {
          this.game.sendRequest(12, (String[])null);
          return;
        }
        if (packet.getData()[0] == 9) {
          this.game.sendRequest(13, (String[])null);
          return;
        }
        if (packet.getData()[0] == 10) {
          this.game.sendRequest(14, (String[])null);
        }
        return;
      }

      if (packet.getKind() == 16386) {
        ByteArrayInputStream bais = 
          new ByteArrayInputStream(packet.getData());
        DataInputStream dis = 
          new DataInputStream(bais);

        // A missing player object is created before the stats are read into it.
        if (this.game.player == null) {
          this.game.player = new MapState();
        }
        SaveReader.readStats(this.game.player, dis);
        this.game.player.dirty = true;
        // Outside input mode 10 this branch sets messageSent and replies with a kind-12289 packet
        // holding the player id and the option flags. initScene runs here only if the kind-16391
        // scene data has already arrived.
        if (this.game.inputMode != 10) {
          this.game.messageSent = true;

          send(new Snapshot((short)12289, BinaryEncoder.encodeLongAndByteChecked(this.game.player.id, this.game.optionFlags)));

          if ((this.game.messageSent) && (this.game.sceneReady)) {
            this.game.initScene();
            return;
          }
        }
      } else if (packet.getKind() == 16392) {
        ByteArrayInputStream bais = 
          new ByteArrayInputStream(packet.getData());
        DataInputStream dis = 
          new DataInputStream(bais);

        SaveReader.readStatsCompact(this.game.player, dis);
        this.game.player.dirty = true;
      }
      else if (packet.getKind() == 16391) {
        ByteArrayInputStream bais = 
          new ByteArrayInputStream(packet.getData());
        DataInputStream dis = 
          new DataInputStream(bais);
        // The leading short is skipped. This branch sets sceneReady, and also messageSent unless
        // in input mode 10, so initScene runs here unless messageSent is still false.
        dis.readShort();
        this.game.npcs = SaveReader.readNodes(dis);
        this.game.hotspots = SaveReader.readLinks(dis);
        if (this.game.inputMode != 10)
          this.game.messageSent = true;
        this.game.sceneReady = true;

        if ((this.game.messageSent) && (this.game.sceneReady)) {
          this.game.initScene();
        }
      } else if (packet.getKind() == 16645) {
        ByteArrayInputStream bais = 
          new ByteArrayInputStream(packet.getData());
        DataInputStream dis = 
          new DataInputStream(bais);
        // Reads the same node and link lists as kind 16391, but reloads the scene without touching
        // the ready flags.
        dis.readShort();
        this.game.npcs = SaveReader.readNodes(dis);
        this.game.hotspots = SaveReader.readLinks(dis);

        this.game.reloadScene();
      } else if (packet.getKind() == 16393) {
        ByteArrayInputStream bais = 
          new ByteArrayInputStream(packet.getData());
        DataInputStream dis = 
          new DataInputStream(bais);
        this.game.player.attack = dis.readShort();
        this.game.player.defense = dis.readShort();
        this.game.player.speed = dis.readShort();
        // Example: defense 12 and speed 7 place the player sprite at 1200, 700.
        this.game.playerSprite.tileX = (this.game.player.defense * 100);
        this.game.playerSprite.tileY = (this.game.player.speed * 100);
      } else if (packet.getKind() == 16387) {
        ByteArrayInputStream bais = 
          new ByteArrayInputStream(packet.getData());
        DataInputStream dis = 
          new DataInputStream(bais);
        if (this.game.player == null) {
          this.game.player = new MapState();
        }
        // One section is read for each existing slot, first the sprite slots and then the item
        // slots. The packet carries no counts, so the lengths come from the player's arrays.
        for (int i = 0; i < this.game.player.spriteSlots.length; i++) {
          this.game.player.spriteSlots[i] = SaveReader.readSection(dis);
        }
        for (int i = 0; i < this.game.player.itemSlots.length; i++) {
          this.game.player.itemSlots[i] = SaveReader.readSection(dis);
        }

        this.game.player.paused = true;
      } else if (packet.getKind() == 16390) {
        ByteArrayInputStream bais = 
          new ByteArrayInputStream(packet.getData());
        DataInputStream dis = 
          new DataInputStream(bais);
        if (this.game.player == null) {
          this.game.player = new MapState();
        }
        // size sets the length of the pets array, but only while that array is still null. After
        // that, size acts as a presence flag: a nonzero value means one position byte and one
        // entity follow, and the entity is stored at that position.
        byte size = dis.readByte();

        if (this.game.player.pets == null) {
          this.game.player.pets = new PlayerProfile[size];
        }
        if (size != 0)
        {
          byte pos = dis.readByte();

          PlayerProfile pet = SaveReader.readEntity(dis);
          this.game.player.pets[pos] = pet;
        }
      } else if (packet.getKind() == 16388) {
        ByteArrayInputStream bais = 
          new ByteArrayInputStream(packet.getData());
        DataInputStream dis = 
          new DataInputStream(bais);
        // The skill list is replaced as a whole. Unlike kinds 16386 and 16387, this branch does
        // not create a missing player.
        int size = dis.readByte();
        SkillInfo[] npcs = new SkillInfo[size];
        for (int i = 0; i < size; i++) {
          npcs[i] = SaveReader.readTriplet(dis);
        }
        this.game.player.learnedSkills = npcs;
        this.game.player.visible = true;
      } else if (packet.getKind() == 16389) {
        this.game.player.tasks = new Vector();
        ByteArrayInputStream bais = 
          new ByteArrayInputStream(packet.getData());
        DataInputStream dis = 
          new DataInputStream(bais);
        // The task vector is replaced before the count is read, so a count of 0 or less leaves it
        // empty.
        int size = dis.readShort();
        if (size >= 1) {
          for (int i = 0; i < size; i++) {
            this.game.player.tasks.addElement(SaveReader.readGroup(dis));
          }
        }
        // A pending taskResult of 3 triggers refreshTasks once and is then cleared.
        if (this.game.taskResult == 3) {
          this.game.refreshTasks();
          this.game.taskResult = 0;
        }
        this.game.player.inBattle = true;
      } else if (packet.getKind() == -32763)
      {
        // An empty or missing friend map is first seeded with one fixed entry keyed 1000 (kind 1,
        // state 0, level 1) before the list is read.
        if ((this.game.friendMap == null) || (this.game.friendMap.isEmpty())) {
          this.game.friendMap = new Hashtable();
          Profile user = new Profile();
          user.time = 1000L;
          user.label = "游戏管理员";
          user.flag = false;
          user.kind = 1;
          user.state = 0;
          user.level = 1;
          this.game.friendMap.put(new Long(user.time), 
            user);
        }
        ByteArrayInputStream bais = 
          new ByteArrayInputStream(packet.getData());
        DataInputStream dis = 
          new DataInputStream(bais);
        // Two header bytes are skipped, followed by a count byte and that many entries. Each entry
        // is stored under its time value and replaces any entry with the same key.
        dis.readByte();
        dis.readByte();
        byte size = dis.readByte();
        for (int i = 0; i < size; i++) {
          Profile user = 
            SaveReader.readItemSimple(dis);
          this.game.friendMap.put(new Long(user.time), 
            user);
        }
      } else if (packet.getKind() == 20496)
      {
        // Uses the same layout as the kind -32763 friend list, but fills blacklistMap and adds no
        // seeded entry. The contacts view is refreshed when screenState is 21.
        if (this.game.blacklistMap == null) {
          this.game.blacklistMap = new Hashtable();
        }

        ByteArrayInputStream bais = 
          new ByteArrayInputStream(packet.getData());
        DataInputStream dis = 
          new DataInputStream(bais);

        dis.readByte();
        dis.readByte();
        byte size = dis.readByte();
        for (int i = 0; i < size; i++) {
          Profile user = 
            SaveReader.readItemSimple(dis);
          this.game.blacklistMap.put(new Long(user.time), 
            user);
        }
        if (this.game.screenState == 21) {
          this.game.showContacts(this.game.socialTab);
        }
      } else if (packet.getKind() == 20512) {
        if (this.game.activeEvents == null) {
          this.game.activeEvents = new Vector();
        }
        ByteArrayInputStream bais = 
          new ByteArrayInputStream(packet.getData());
        DataInputStream dis = 
          new DataInputStream(bais);
        byte size = dis.readByte();
        long[] ids = new long[size];
        for (int i = 0; i < size; i++) {
          SaveSlot msg = SaveReader.readStamp(dis);
          // A message for the chat that is currently open (input mode 11 with a matching
          // chatFriendId) goes into both message lists and reopens that chat. Any other message is
          // queued in activeEvents and flags the sender's blacklistMap entry, if there is one.
          if ((this.game.inputMode != 11) || (msg.playTime != this.game.chatFriendId))
          {
            this.game.activeEvents.addElement(msg);
            Profile user = (Profile)this.game.blacklistMap.get(new Long(msg.playTime));

            if (user != null) user.flag = true;
          } else {
            this.game.messages.addElement(msg);
            this.game.currentMessages.addElement(msg);
            this.game.openChat(msg.playTime);
          }
          // Every message's score is collected, and the whole list is answered with one kind-12290
          // packet. Example: three messages produce a reply carrying three longs.
          ids[i] = msg.score;
        }
        send(new Snapshot((short)12290, BinaryEncoder.encodeLongArray(ids)));
      }
      else if (packet.getKind() == 16420) {
        // Rebuilds itemList from a count byte that follows two skipped bytes, then switches to
        // screenState 22 and opens the chat list.
        this.game.itemList = null;
        this.game.itemList = new Vector();
        ByteArrayInputStream bais = 
          new ByteArrayInputStream(packet.getData());
        DataInputStream dis = 
          new DataInputStream(bais);
        dis.readByte();
        dis.readByte();
        byte size = dis.readByte();
        for (int i = 0; i < size; i++) {
          ItemInfo info = SaveReader.readMark(dis);
          this.game.itemList.addElement(info);
        }
        this.game.screenState = 22;
        this.game.openChatList();
      }
      else if (packet.getKind() == -32761) {
        if (this.game.activeEvents == null) {
          this.game.activeEvents = new Vector();
        }
        ByteArrayInputStream bais = 
          new ByteArrayInputStream(packet.getData());
        DataInputStream dis = 
          new DataInputStream(bais);
        byte size = dis.readByte();
        long[] ids = new long[size];
        for (int i = 0; i < size; i++) {
          SaveSlot msg = SaveReader.readStamp(dis);
          if ((this.game.inputMode != 11) || (msg.playTime != this.game.chatFriendId))
          {
            // A message from a known friend flags that friend and is queued. A message from an
            // unknown sender with an id below 10000 is not queued; instead, the entry under
            // game.adminId moves to that id and adminId follows it. Unknown senders at 10000 or
            // above are skipped by continue, which leaves their slot in ids at 0.
            if (this.game.friendMap.get(
              new Long(msg.playTime)) != null) {
              ((Profile)this.game.friendMap.get(
                new Long(msg.playTime))).flag = true;
              this.game.activeEvents.addElement(msg);
            } else {
              if (msg.playTime >= 10000L) continue;
              Profile user = 
                (Profile)this.game.friendMap.get(
                new Long(this.game.adminId));
              this.game.friendMap.remove(new Long(
                this.game.adminId));
              this.game.adminId = msg.playTime;
              user.time = msg.playTime;
              this.game.friendMap.put(
                new Long(msg.playTime), user);
            }
          } else {
            this.game.messages.addElement(msg);
            this.game.currentMessages.addElement(msg);
            this.game.openChat(msg.playTime);
          }
          ids[i] = msg.score;
        }
        send(new Snapshot((short)12290, BinaryEncoder.encodeLongArray(ids)));
      }
      else if (packet.getKind() == -32760) {
        try {
          ByteArrayInputStream bais = 
            new ByteArrayInputStream(packet.getData());
          DataInputStream dis = 
            new DataInputStream(bais);
          Profile user = 
            SaveReader.readItem(dis);
          // Only entries in state 0 or 1 are stored, but updateFriend receives every entry. Errors
          // in this branch are printed locally and do not reach handleNetError.
          if ((user.state == 0) || (user.state == 1)) {
            this.game.friendMap.put(new Long(user.time), 
              user);
          }
          this.game.updateFriend(user);
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
      else if (packet.getKind() == 20481) {
        ByteArrayInputStream bais = 
          new ByteArrayInputStream(packet.getData());
        DataInputStream dis = 
          new DataInputStream(bais);
        long userId = dis.readLong();
        byte state = dis.readByte();
        this.game.setFriendOnline(userId, state);
      }
      else if (packet.getKind() == 16395) {
        ByteArrayInputStream bais = 
          new ByteArrayInputStream(packet.getData());
        DataInputStream dis = 
          new DataInputStream(bais);
        this.game.readMapState(dis);
      }
      else if (packet.getKind() == 16396) {
        // A ready game is reset first. The category byte becomes campSide, and the next long seeds
        // game.rng, so later rolls follow the sequence set by that seed.
        if (this.game.ready) {
          this.game.resetState();
        }
        ByteArrayInputStream bais = 
          new ByteArrayInputStream(packet.getData());
        DataInputStream dis = 
          new DataInputStream(bais);

        byte category = dis.readByte();
        this.game.campSide = category;
        long seed = dis.readLong();
        this.game.rng = new Random(seed);

        if (category == 0) {
          byte count = dis.readByte();
          // Example: a count of 2 rolls against UiUtil.tileIndices[1], with its length minus one
          // as the bound.
          this.game.randomPick = this.game.rollRandom(
            UiUtil.tileIndices[(count - 1)].length - 1);
          this.game.monsters = new ShopEntry[count];
          for (int i = 0; i < this.game.monsters.length; i++) {
            this.game.monsters[i] = SaveReader.readMonster(dis);
          }
          count = dis.readByte();
          // Roles and pets share one count: that many EquipmentItem records are read, then that
          // many ItemRecord records.
          this.game.rolesA = new EquipmentItem[count];
          for (int i = 0; i < this.game.rolesA.length; i++) {
            this.game.rolesA[i] = EquipmentItem.read(dis);
          }
          this.game.petsA = new ItemRecord[count];
          for (int i = 0; i < this.game.petsA.length; i++) {
            this.game.petsA[i] = ItemRecord.read(dis);
          }
        } else if (category == 1) {
          // Category 1 carries two sides, each made of a count followed by that many roles and
          // then that many pets. Other categories read nothing more before refreshItems.
          byte count = dis.readByte();
          this.game.rolesA = new EquipmentItem[count];
          for (int i = 0; i < this.game.rolesA.length; i++) {
            this.game.rolesA[i] = EquipmentItem.read(dis);
          }
          this.game.petsA = new ItemRecord[count];
          for (int i = 0; i < this.game.petsA.length; i++) {
            this.game.petsA[i] = ItemRecord.read(dis);
          }
          count = dis.readByte();
          this.game.rolesB = new EquipmentItem[count];
          for (int i = 0; i < this.game.rolesB.length; i++) {
            this.game.rolesB[i] = EquipmentItem.read(dis);
          }
          this.game.petsB = new ItemRecord[count];
          for (int i = 0; i < this.game.petsB.length; i++) {
            this.game.petsB[i] = ItemRecord.read(dis);
          }
        }
        this.game.refreshItems();
      } else if (packet.getKind() == 16397) {
        // Ignored until the game is ready. After the received blocks, one more block holding only
        // the attribute byte 8 is appended, and both dead flags are cleared.
        if (!this.game.ready) {
          return;
        }
        ByteArrayInputStream bais = 
          new ByteArrayInputStream(packet.getData());
        DataInputStream dis = 
          new DataInputStream(bais);
        short size = dis.readShort();
        for (int i = 0; i < size; i++) {
          this.game.attrBlocks.addElement(
            ItemAttrBlock.read(dis));
        }
        ItemAttrBlock attrBlock = new ItemAttrBlock();
        attrBlock.attrs = new Vector();
        attrBlock.attrs.addElement(new Byte((byte)8));
        this.game.attrBlocks.addElement(attrBlock);

        this.game.leftDead = false;
        this.game.rightDead = false;
      } else if (packet.getKind() == 16398) {
        ByteArrayInputStream bais = 
          new ByteArrayInputStream(packet.getData());
        DataInputStream dis = 
          new DataInputStream(bais);
        int hpValue = dis.readInt();
        int mpValue = dis.readInt();
        this.game.player.hp = hpValue;
        this.game.player.mp = mpValue;
      } else if (packet.getKind() == 16640) {
        ByteArrayInputStream bais = 
          new ByteArrayInputStream(packet.getData());
        DataInputStream dis = 
          new DataInputStream(bais);
        int packetCount = dis.read();
        System.out.println(new StringBuffer().append("::").append(packetCount).toString());
        // A bundle whose data is only the count byte holds no packets. Nested packets are handled
        // as soon as they are read, so a bundle may contain another bundle, and an exception in
        // any of them abandons the rest of the bundle.
        if (packet.getLength() > 1)
        {
          // Bundle of packets: each nested packet is read without acknowledgement handling.
          for (int i = 0; i < packetCount; i++) {
            Snapshot pi = readPacket(dis, false);
            handlePacket(pi);
          }
        }
      }
      else if (packet.getKind() == 16400) {
        ByteArrayInputStream bais = 
          new ByteArrayInputStream(packet.getData());
        DataInputStream dis = 
          new DataInputStream(bais);
        int count = dis.readShort();
        SkillEffect[] services = new SkillEffect[count];
        for (int i = 0; i < count; i++) {
          services[i] = SkillEffect.read(dis);
        }
        this.game.showServiceOptions(services);
      } else if (packet.getKind() == 16401)
      {
        ByteArrayInputStream bais = 
          new ByteArrayInputStream(packet.getData());
        DataInputStream dis = 
          new DataInputStream(bais);

        // The control byte selects the action: 1 to 4 load a stock table and open the bag, 5
        // snapshots the stock, 6 resets the panel, 8 loads the warehouse, 10 lists teleports, and
        // 13 shows a message. The values 7, 9 and 11, and every value not listed, do nothing.
        byte control = dis.readByte();

        if ((control > 0) && (control <= 4)) {
          ObjectTable cm = ObjectTable.read(dis);

          this.game.itemStock = cm;

          this.game.initBag();
          return;
        }
        if (control == 5) {
          this.game.snapshotStock();
          return;
        }
        if (control == 6) {
          this.game.resetPanel();
          return;
        }
        if (control == 7) {
          return;
        }
        if (control == 8) {
          Inventory inventory = SaveReader.readTable(dis);

          this.game.warehouse = inventory;

          this.game.initLayout();
          return;
        }
        if (control == 9) {
          return;
        }
        if (control == 10) {
          NamedRecord[] teleports = new NamedRecord[dis.readByte()];
          for (int i = 0; i < teleports.length; i++) {
            teleports[i] = NamedRecord.read(dis);
          }
          this.game.showTeleportMenu(teleports);
        }
        else {
          if (control == 11)
            return;
          if (control == 13) {
            String lastMessage = CodecUtils.readShortString(dis);

            this.game.showMessage(lastMessage);
          }
        }
      } else if (packet.getKind() == 16403) {
        ByteArrayInputStream bais = 
          new ByteArrayInputStream(packet.getData());
        DataInputStream dis = 
          new DataInputStream(bais);
        // Reads the warehouse table, then a count byte with that many item sections, which replace
        // itemSlots so its length follows the packet, and then the timer.
        this.game.warehouse = SaveReader.readTable(dis);
        Item[] buttonSlots = new Item[dis.readByte()];
        for (int i = 0; i < buttonSlots.length; i++) {
          buttonSlots[i] = SaveReader.readSection(dis);
        }
        this.game.player.itemSlots = buttonSlots;
        this.game.player.timer = dis.readLong();
        this.game.player.paused = true;
      } else if (packet.getKind() == 16404) {
        ByteArrayInputStream bais = 
          new ByteArrayInputStream(packet.getData());
        DataInputStream dis = 
          new DataInputStream(bais);
        long timer = dis.readLong();
        this.game.player.timer = timer;
        this.game.player.paused = true;
      } else if (packet.getKind() == 16406) {
        // The whole packet is stored in incomingQueue; nothing is parsed here.
        this.game.incomingQueue.addElement(packet);
      } else if (packet.getKind() == 16407) {
        ByteArrayInputStream bais = 
          new ByteArrayInputStream(packet.getData());
        DataInputStream dis = 
          new DataInputStream(bais);
        FriendNode[] nodes = new FriendNode[dis.readInt()];
        for (int i = 0; i < nodes.length; i++) {
          nodes[i] = FriendNode.readFrom(dis);
        }
        ObjectInfo[] objects = new ObjectInfo[dis.readInt()];
        for (int i = 0; i < objects.length; i++) {
          objects[i] = ObjectInfo.read(dis);
        }
        this.game.syncLaws(nodes, objects);
      }
      else if (packet.getKind() == 16433) {
        ByteArrayInputStream bais = 
          new ByteArrayInputStream(packet.getData());
        new DataInputStream(bais);
      }
      else if (packet.getKind() == 16405) {
        ByteArrayInputStream bais = 
          new ByteArrayInputStream(packet.getData());
        DataInputStream dis = 
          new DataInputStream(bais);
        // Only flag 1 has an effect: it sets bagState to 6 and pauses the player.
        byte flag = dis.readByte();
        if (flag == 1) {
          this.game.bagState = 6;
          this.game.player.paused = true;
        }
      } else if (packet.getKind() == 16402) {
        ByteArrayInputStream bais = 
          new ByteArrayInputStream(packet.getData());
        DataInputStream dis = 
          new DataInputStream(bais);

        byte flag = dis.readByte();

        // Flag 1 sets mode 6 and flag 2 sets mode 7, both pausing the player; other flags do
        // nothing.
        if (flag == 1) {
          this.game.mode = 6;
          this.game.player.paused = true;
        } else if (flag == 2) {
          this.game.mode = 7;
          this.game.player.paused = true;
        }
      } else if (packet.getKind() == 16410) {
        this.game.cursorIndex = 22;
      } else if (packet.getKind() == 16408) {
        ByteArrayInputStream bais = 
          new ByteArrayInputStream(packet.getData());
        DataInputStream dis = 
          new DataInputStream(bais);

        this.game.cursorIndex = 0;
        // Paged list: total entries, page number, then the entries on this page. The record array
        // is reallocated only when its length differs from the total, so pages accumulate across
        // packets.
        short stubs = dis.readShort();
        short page = dis.readShort();
        byte size = dis.readByte();
        if ((this.game.auctionRecords == null) || 
          (this.game.auctionRecords.length != stubs)) {
          this.game.auctionRecords = new Object[stubs][];
        }

        for (int i = 0; i < size; i++) {
          // Each page spans 100 slots, so entry 5 of page 2 lands at index 205.
          int index = page * 100 + i;
          Object[] array = new Object[5];
          // On the wire the fields come as long, name, byte, byte, short, but the short is stored
          // at index 2 and the two bytes at indexes 3 and 4.
          array[0] = new Long(dis.readLong());
          array[1] = CodecUtils.readShortString(dis);
          array[3] = new Byte(dis.readByte());
          array[4] = new Byte(dis.readByte());
          array[2] = new Short(dis.readShort());
          this.game.auctionRecords[index] = array;
        }

        // setNearbyPlayers runs only when no slot is still null, that is, once every page has
        // arrived.
        boolean flag = false;
        for (int i = 0; i < this.game.auctionRecords.length; i++) {
          if (this.game.auctionRecords[i] == null) {
            flag = true;
            break;
          }
        }
        if (!flag)
          this.game.setNearbyPlayers(this.game.auctionRecords);
      }
      else if (packet.getKind() == 16411) {
        ByteArrayInputStream bais = 
          new ByteArrayInputStream(packet.getData());
        DataInputStream dis = 
          new DataInputStream(bais);
        long targetId = dis.readLong();

        // Only requests addressed to this player are read further. Type bytes 0 to 3 choose the
        // message suffix. Any other type still queues the entry, with a null message, but adds no
        // system message.
        if (this.game.player.id == targetId) {
          Object[] entry = new Object[4];
          entry[0] = new Long(dis.readLong());
          entry[1] = CodecUtils.readShortString(dis);
          entry[2] = new Byte(dis.readByte());
          String msg = null;
          if (((Byte)entry[2]).byteValue() == 0)
            msg = new StringBuffer().append((String)entry[1]).append("加您好友").toString();
          else if (((Byte)entry[2]).byteValue() == 1)
            msg = new StringBuffer().append((String)entry[1]).append("邀您入队").toString();
          else if (((Byte)entry[2]).byteValue() == 2)
            msg = new StringBuffer().append((String)entry[1]).append("邀您交易").toString();
          else if (((Byte)entry[2]).byteValue() == 3) {
            msg = new StringBuffer().append((String)entry[1]).append("邀您决斗").toString();
          }

          entry[3] = msg;
          this.game.player.events.addElement(
            entry);
          if (msg != null)
            this.game.addSystemMessage(msg);
        }
      }
      else if (packet.getKind() == 16412) {
        ByteArrayInputStream bais = 
          new ByteArrayInputStream(packet.getData());
        DataInputStream dis = 
          new DataInputStream(bais);
        dis.readLong();
        String label = CodecUtils.readShortString(dis);
        byte type = dis.readByte();
        byte status = dis.readByte();

        String msg = null;
        // type picks the request kind and status picks the outcome. For type 1 a status above 2,
        // and any type above 3, leave msg null, so no system message is added.
        if (type == 0) {
          if (status == -1)
            msg = new StringBuffer().append(label).append("繁忙中").toString();
          else if (status == -2)
            msg = new StringBuffer().append(label).append("不在有效范围内").toString();
          else if (status == 0)
            msg = new StringBuffer().append(label).append("接受了您的加友请求").toString();
          else
            msg = new StringBuffer().append(label).append("拒绝了您的加友请求").toString();

        }
        else if (type == 1) {
          if (status == -1)
            msg = new StringBuffer().append(label).append("繁忙中或者已经加入了其他队伍").toString();
          else if (status == -2)
            msg = new StringBuffer().append(label).append("不在有效范围内").toString();
          else if (status == 0)
            msg = new StringBuffer().append(label).append("加入了您的队伍").toString();
          else if (status == 1)
            msg = new StringBuffer().append(label).append("拒绝加入您的队伍").toString();
          else if (status == 2) {
            msg = new StringBuffer().append(label).append("的队伍人数已满").toString();
          }
        }
        else if (type == 2) {
          if (status == -1)
            msg = new StringBuffer().append(label).append("繁忙中").toString();
          else if (status == -2)
            msg = new StringBuffer().append(label).append("不在有效范围内").toString();
          else if (status == 0) {
            msg = new StringBuffer().append(label).append("接受了您的交易请求").toString();
            // An accepted type-2 request also moves a dirty, paused player into input mode 8,
            // first putting this canvas on the display when coming from input mode 2. If the
            // player is already in mode 8 on screenState 9, chatMode is reset to 0 instead.
            // resetBattle follows in both cases.
            if ((this.game.player != null) && (this.game.player.dirty) && (this.game.player.paused))
            {
              if (this.game.inputMode != 8) {
                if (this.game.inputMode == 2) {
                  this.game.midlet.display.setCurrent(this.game);
                }
                this.game.inputMode = 8;
              } else if (this.game.screenState == 9) {
                this.game.chatMode = 0;
              }

              this.game.resetBattle();
            }
          }
          else {
            msg = new StringBuffer().append(label).append("拒绝了您的交易请求").toString();
          }
        }
        else if (type == 3) {
          if (status == -1)
            msg = new StringBuffer().append(label).append("繁忙中").toString();
          else if (status == -2)
            msg = new StringBuffer().append(label).append("不在有效范围内").toString();
          else if (status == 0)
            msg = new StringBuffer().append(label).append("接受了您的决斗请求").toString();
          else {
            msg = new StringBuffer().append(label).append("拒绝您的决斗请求").toString();
          }
        }
        if (msg != null)
          this.game.addSystemMessage(msg);
      }
      else if (packet.getKind() == 16413) {
        // Ignored in input modes 5, 6 and 7. A state from 1 to 4 indexes the states array for the
        // announcement, and a larger state throws, which ends in handleNetError(-2).
        if ((this.game.inputMode == 6) || (this.game.inputMode == 7) || (this.game.inputMode == 5))
        {
          return;
        }
        ByteArrayInputStream bais = 
          new ByteArrayInputStream(packet.getData());
        DataInputStream dis = 
          new DataInputStream(bais);

        String label = null;
        byte state = dis.readByte();
        if (state > 0) {
          label = CodecUtils.readShortString(dis);
        }
        FriendNode node = FriendNode.readFrom(dis);
        // The three shorts after the node are read past and not used.
        dis.readShort();
        dis.readShort();
        dis.readShort();
        Actor leader = this.game.team;
        this.game.team = new Actor(node, this.game.resources[1]);

        String[] states = { "", "加入队伍", "被踢出队伍", "现在是队长", "离开队伍" };

        if (state > 0) {
          if (label != null)
            this.game.addSystemMessage(new StringBuffer().append("[ ").append(label).append(" ] ").append(states[state]).toString());
          // When the named player is this player and the state is 2 or 4, the team is dropped and
          // leaderChanged receives the previous team.
          if (((state == 2) || (state == 4)) && (this.game.player != null) && (label.equals(this.game.player.name)))
          {
            this.game.inBattle = false;
            this.game.player.inTeam = false;
            this.game.player.isLeader = false;
            this.game.team = null;
            this.game.leaderChanged(leader);
            return;
          }
        }
        this.game.inBattle = true;
        this.game.player.inTeam = true;
        // A team whose node has no children counts as no team. Otherwise the player is leader
        // exactly when the node id equals the player's id.
        if ((this.game.team.children == null) || (this.game.team.children.length < 1))
        {
          this.game.team = null;
          this.game.inBattle = false;
          this.game.player.inTeam = false;
          this.game.player.isLeader = false;
        } else if (node.id == this.game.player.id) {
          this.game.player.isLeader = true;
        } else {
          this.game.player.isLeader = false;
        }
        // leaderChanged also fires whenever the previous team's node id differs from the new one.
        if ((leader != null) && (leader.info.id != node.id)) {
          this.game.leaderChanged(leader);
        }
        if (this.game.screenState == 24) {
          this.game.openTeamMenu();
        }
      }
      else if (packet.getKind() == 16414) {
        ByteArrayInputStream bais = 
          new ByteArrayInputStream(packet.getData());
        DataInputStream dis = 
          new DataInputStream(bais);

        long panelId = dis.readLong();
        short panelScore = dis.readShort();

        // Records are appended only while the team matches both id and score, and only when this
        // player is not the leader. Otherwise the rest of the data stays unread.
        if ((this.game.inBattle) && 
          (this.game.team.info.id == panelId) && (this.game.team.info.score == panelScore) && 
          (!this.game.player.isLeader))
        {
          short count = dis.readShort();

          for (int i = 0; i < count; i++)
            this.game.team.info.addRecord(new short[] { 
              dis.readShort(), dis.readShort() });
        }
      }
      else if (packet.getKind() == 16432) {
        ByteArrayInputStream bais = 
          new ByteArrayInputStream(packet.getData());
        DataInputStream dis = 
          new DataInputStream(bais);
        // cmd 0 clears the busy and self-lock flags. cmd 1 loads the partner's offer into a fresh
        // 10-slot bag with gold and marks it agreed. cmd 2 clears the whole offer, and cmd 3
        // toggles the partner lock. cmds 4 to 6 end the trade with a message, and 5 and 6 also
        // cancel it.
        byte cmd = dis.readByte();
        if (cmd == 0) {
          this.game.busy = false;
          this.game.selfLocked = false;
        } else if (cmd == 1) {
          byte size = dis.readByte();
          this.game.partnerBag = new Item[10];
          for (int i = 0; i < size; i++) {
            this.game.partnerBag[i] = SaveReader.readSection(dis);
          }

          this.game.partnerGold = dis.readLong();
          this.game.partnerAgreed = true;
        }
        else if (cmd == 2) {
          this.game.partnerBag = new Item[10];
          this.game.partnerGold = 0L;
          this.game.partnerAgreed = false;
          this.game.partnerLocked = false;
          this.game.selfLocked = false;
        } else if (cmd == 3) {
          this.game.partnerLocked = (!this.game.partnerLocked);
        }
        else if (cmd == 4) {
          this.game.addSystemMessage("交易成功");
          this.game.screenState = 0;
        } else if (cmd == 5) {
          this.game.addSystemMessage("交易一方物品栏空间不足，交易结束");
          this.game.screenState = 0;
          this.game.cancelTrade();
        } else if (cmd == 6) {
          this.game.addSystemMessage("交易中止");
          this.game.screenState = 0;
          this.game.cancelTrade();
        }
      } else if (packet.getKind() == 16415) {
        ByteArrayInputStream bais = 
          new ByteArrayInputStream(packet.getData());
        DataInputStream dis = 
          new DataInputStream(bais);
        // Example: with skipCounter at 0 and menuLastTick at 3, this packet sets the tick to 2 and
        // the counter to 2. The next two packets of kinds 16415, 16418 or 16419 only count down,
        // and the fourth lowers the tick to 1.
        if (this.skipCounter == 0) {
          this.skipCounter = 2;
          this.game.menuLastTick -= 1;
          this.game.menuLastTick = 
            (this.game.menuLastTick < 0 ? 0 : 
            this.game.menuLastTick);
        } else {
          this.skipCounter -= 1;
        }

        // Role result code 0 carries a record. The pet result code and its record are present only
        // when the role code is not 1.
        this.game.roleResultCode = dis.readByte();
        this.game.roleResult = null;
        if (this.game.roleResultCode == 0) {
          this.game.roleResult = SaveRecord.read(dis);
        }

        if (this.game.roleResultCode != 1) {
          this.game.petResultCode = dis.readByte();
          this.game.petResult = null;
          if (this.game.petResultCode == 0) {
            this.game.petResult = SaveRecord.read(dis);
          }
        }
        // Flag 1 carries new stats. These also overwrite the team's and each member's score, rank
        // and extra value and clear their records, and fresh node and link lists follow.
        byte flag = dis.readByte();
        if (flag == 1) {
          this.game.player.attack = dis.readShort();
          this.game.player.defense = dis.readShort();
          this.game.player.speed = dis.readShort();

          if (this.game.inBattle) {
            this.game.team.info.score = 
              this.game.player.attack;
            this.game.team.info.rank = 
              this.game.player.defense;
            this.game.team.info.extraValue = 
              this.game.player.speed;
            this.game.team.info.records.removeAllElements();
            for (int i = 0; i < this.game.team.info.children.length; i++) {
              this.game.team.info.children[i].score = 
                this.game.player.attack;
              this.game.team.info.children[i].rank = this.game.player.defense;
              this.game.team.info.children[i].extraValue = 
                this.game.player.speed;
              this.game.team.info.children[i].records.removeAllElements();
            }
          }

          this.game.npcs = SaveReader.readNodes(dis);
          this.game.hotspots = SaveReader.readLinks(dis);
        }

        byte payloadSize = dis.readByte();
        long[] payload = new long[payloadSize];
        for (int i = 0; i < payloadSize; i++) {
          payload[i] = dis.readLong();
        }
        // A list of removed ids follows. If it contains this player, the player leaves the team.
        // Otherwise each id is removed from the team in turn and the returned node sets the team
        // state, so the result for the last id is what remains.
        if (payload.length > 0) {
          if (CodecUtils.indexOfLong(payload, 
            this.game.player.id) >= 0) {
            this.game.inBattle = false;
            this.game.player.inTeam = false;
            this.game.player.isLeader = false;
            this.game.team = null;
          } else {
            FriendNode result = null;
            for (int i = 0; i < payload.length; i++) {
              result = this.game.team.info.removeFriend(payload[i]);

              if (result == null) {
                this.game.inBattle = false;
                this.game.player.inTeam = false;
                this.game.player.isLeader = false;
                this.game.team = null;
              } else if (result.id == this.game.player.id) {
                this.game.inBattle = result.hasChildren;
                this.game.player.inTeam = result.hasChildren;
                this.game.player.isLeader = result.isExpanded;

                if (!this.game.player.inTeam)
                  this.game.team = null;
                else
                  this.game.team = new Actor(
                    result, 
                    this.game.resources[1]);

              }
              else
              {
                this.game.inBattle = result.hasChildren;
                this.game.player.inTeam = result.hasChildren;
                this.game.player.isLeader = false;

                this.game.team = new Actor(
                  result, this.game.resources[1]);
              }
            }

          }

        }

        // resultPending is raised once the tick has reached 0.
        if (this.game.menuLastTick == 0)
          this.game.resultPending = true;
      }
      else if (packet.getKind() == 16642) {
        ByteArrayInputStream bais = 
          new ByteArrayInputStream(packet.getData());
        DataInputStream dis = 
          new DataInputStream(bais);
        TextRecord[] value = ObjectArrayReader.readArray(dis);
        // options is replaced only on screenState 12, but showTaskList always receives the list,
        // even when it is null.
        if ((value != null) && 
          (this.game.screenState == 12)) {
          this.game.options = value;
        }
        this.game.showTaskList(value);
      } else if (packet.getKind() == 16417)
      {
        ByteArrayInputStream bais = 
          new ByteArrayInputStream(packet.getData());
        DataInputStream dis = 
          new DataInputStream(bais);

        TextRecord task = TextRecord.read(dis);
        if (task != null)
        {
          // A task of level 0 opens the task detail. Any other level only updates the selected
          // option's kind and shows the NPC dialog, and only while on screenState 12.
          if (task.level == 0)
          {
            this.game.player.inBattle = true;

            this.game.openTaskDetail(task);
          } else if (this.game.screenState == 12) {
            this.game.options[this.game.taskCursor].kind = task.kind;
            this.game.showNpcDialog(task);
          }
        }
      } else if (packet.getKind() == 16641) {
        ByteArrayInputStream bais = 
          new ByteArrayInputStream(packet.getData());
        DataInputStream dis = 
          new DataInputStream(bais);
        TaskReply header = TaskReply.read(dis);
        if (header != null)
        {
          // On screenState 12, kind 1 adds the selected option as a task and kind 5 removes the
          // task with the reply's id, and then the result is shown. On other screens, kinds 3 and
          // 4 report discard success or failure. taskResult keeps the kind, and kind 16389 checks
          // it for 3.
          if (this.game.screenState == 12) {
            if (header.kind == 1) {
              EntityGroup it = new EntityGroup();
              it.code = this.game.options[this.game.taskCursor].id;
              it.name = this.game.options[this.game.taskCursor].title;
              this.game.player.tasks.addElement(it);
            } else if (header.kind == 5) {
              TaskReply.removeById(
                (byte)5, this.game.player.tasks, header.id);
            }
            this.game.showTaskResult(header);
          } else if (header.kind == 3) {
            this.game.addSystemMessage("任务丢弃成功");
            this.game.taskMenuState = 0;
          } else if (header.kind == 4) {
            this.game.addSystemMessage("任务丢弃失败");
          }
          this.game.taskResult = header.kind;
          this.game.player.inBattle = true;
        }
      } else if (packet.getKind() == 16418) {
        if (this.skipCounter == 0) {
          this.skipCounter = 2;
          this.game.menuLastTick -= 1;
          this.game.menuLastTick = 
            (this.game.menuLastTick < 0 ? 0 : 
            this.game.menuLastTick);
        } else {
          this.skipCounter -= 1;
        }

        // While menuLastTick is positive, the stats are applied at once and read errors are
        // ignored. At 0, the whole packet is kept in stateBlob instead.
        if (this.game.menuLastTick > 0) {
          ByteArrayInputStream bais = 
            new ByteArrayInputStream(packet.getData());
          DataInputStream dis = 
            new DataInputStream(bais);
          try {
            SaveReader.readStatsCompact(this.game.player, dis);
          } catch (Exception e) {
          }
        } else {
          this.game.stateBlob = packet;
        }
      }
      else if (packet.getKind() == 16419) {
        if (this.skipCounter == 0) {
          this.skipCounter = 2;
          this.game.menuLastTick -= 1;
          this.game.menuLastTick = 
            (this.game.menuLastTick < 0 ? 0 : 
            this.game.menuLastTick);
        } else {
          this.skipCounter -= 1;
        }
        // The slot sections follow the same rule: they are applied while the tick is positive and
        // otherwise stored in listBlob.
        if (this.game.menuLastTick > 0) {
          ByteArrayInputStream bais = 
            new ByteArrayInputStream(packet.getData());
          DataInputStream dis = 
            new DataInputStream(bais);
          for (int i = 0; i < this.game.player.spriteSlots.length; i++) {
            this.game.player.spriteSlots[i] = SaveReader.readSection(dis);
          }
          for (int i = 0; i < this.game.player.itemSlots.length; i++) {
            this.game.player.itemSlots[i] = SaveReader.readSection(dis);
          }
        } else {
          this.game.listBlob = packet;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      this.game.handleNetError(-2);
    }
  }

  static
  {
    // Only receivedPackets is created here. pendingPackets waits for resetQueues, which the
    // constructor reaches through setMode.
    receivedPackets = new Vector();

    pollIntervalMs = 1000L;
    batchBuffer = new ByteArrayOutputStream();
    batchOut = new DataOutputStream(batchBuffer);

    batchMode = false;

    serverIndex = 8080;

    httpStatus = 0;
  }
}
