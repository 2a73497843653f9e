/**
 * Pairs the result of packet.copy() with the time it was sent; ServerLink keeps these in
 * awaitingAck, matches replies against their timestamps and restamps them through setSentTime on
 * each resend.
 */
final class SentPacket
{
  private Snapshot packet;
  private long sentTime;

  public SentPacket(ServerLink sl, long sentTime, Snapshot packet)
  {
    this.packet = packet.copy();
    this.sentTime = sentTime;
  }

  public final Snapshot getPacket() {
    return this.packet;
  }

  public final long getSentTime() {
    return this.sentTime;
  }

  static final long setSentTime(SentPacket sentPacket, long sentTime) {
    sentPacket.sentTime = sentTime;
    return sentTime;
  }
}
