package CyvoVel;

/**
 * The attributes of a remote file as SFTP carries them (the ATTRS structure of versions 3 to 6).
 * The flags say which values are set, in the bits of version 4 and later; version 3 packets are
 * translated on the way in and out. Times are in milliseconds since 1970 (UTC).
 */
public class FileAttributes {

  /**
   * Bit values of version 4 and later. Version 3 uses 0x2 for the owner and group and 0x8 for both
   * times; the constructor and write translate between the two.
   */
  static final int SIZE = 0x1;
  static final int PERMISSIONS = 0x4;
  static final int ACCESS_TIME = 0x8;
  static final int CREATE_TIME = 0x10;
  static final int MODIFY_TIME = 0x20;
  static final int OWNER_GROUP = 0x80;
  private static final int SUBSECOND_TIMES = 0x100;
  private static final int EXTENDED = 0x80000000;

  private int flags = 0;
  /** 1 regular, 2 directory, 3 symbolic link, 4 special, 5 unknown, 6 socket, 7 char device, 8 block device, 9 fifo. */
  public int fileType = 5;
  public boolean isDirectory = false;
  public boolean isSymlink = false;
  public long size = 0L;
  /** The owner and group: names in version 4 and later, numeric ids in version 3. */
  public String owner = "";
  public String group = "";
  public int permissions = 0;
  public long accessTime = 0L;
  public long creationTime = 0L;
  public long modifiedTime = 0L;
  public int linkCount = 0;

  public FileAttributes() {
  }

  /** Reads the attributes at the packet's position, in the form of the protocol version. */
  public FileAttributes(SshPacket packet, int version) {
    // The valid bits decide which values follow. Each present value must be read in the protocol's
    // order, even one that is dropped, or every later read is off.
    int valid = packet.readInt();
    if (version <= 3) {
      if ((valid & 0x1) != 0) {
        size = packet.readNumber(8);
        flags |= SIZE;
      }
      if ((valid & 0x2) != 0) {
        // Version 3 carries numeric ids, kept as decimal text; write parses them back.
        owner = "" + packet.readNumber(4);
        group = "" + packet.readNumber(4);
        flags |= OWNER_GROUP;
      }
      if ((valid & 0x4) != 0) {
        permissions = packet.readInt();
        // Version 3 has no type byte, so the type comes from the mode bits.
        fileType = typeOfMode(permissions);
        flags |= PERMISSIONS;
      }
      if ((valid & 0x8) != 0) {
        // Version 3 times are seconds; 2 seconds becomes 2000 ms.
        accessTime = packet.readNumber(4) * 1000L;
        modifiedTime = packet.readNumber(4) * 1000L;
        // One version 3 bit covers both times, so both flags are set together.
        flags |= ACCESS_TIME | MODIFY_TIME;
      }
    } else {
      fileType = packet.readByte() & 0xff;
      // Only the bits this class can write back are kept; the other values are read and dropped.
      flags = valid & (SIZE | PERMISSIONS | ACCESS_TIME | CREATE_TIME | MODIFY_TIME | OWNER_GROUP);
      if ((valid & SIZE) != 0) size = packet.readNumber(8);
      if (version >= 6 && (valid & 0x400) != 0) packet.readNumber(8); // allocation size
      if ((valid & OWNER_GROUP) != 0) {
        owner = packet.readEncodedString("UTF-8");
        group = packet.readEncodedString("UTF-8");
      }
      if ((valid & PERMISSIONS) != 0) permissions = packet.readInt();
      boolean subsecond = (valid & SUBSECOND_TIMES) != 0;
      if ((valid & ACCESS_TIME) != 0) accessTime = readTime(packet, subsecond);
      if ((valid & CREATE_TIME) != 0) creationTime = readTime(packet, subsecond);
      if ((valid & MODIFY_TIME) != 0) modifiedTime = readTime(packet, subsecond);
      if (version >= 6 && (valid & 0x8000) != 0) readTime(packet, subsecond); // attribute change time
      if ((valid & 0x40) != 0) packet.readBlob(); // ACL
      if (version >= 5 && (valid & 0x200) != 0) {
        packet.readInt(); // attribute bits
        if (version >= 6) packet.readInt(); // the bits that are valid
      }
      if (version >= 6 && (valid & 0x800) != 0) packet.readByte(); // text hint
      if (version >= 6 && (valid & 0x1000) != 0) packet.readBlob(); // MIME type
      if (version >= 6 && (valid & 0x2000) != 0) linkCount = packet.readInt();
      if (version >= 6 && (valid & 0x4000) != 0) packet.readBlob(); // untranslated name
    }
    // EXTENDED is the sign bit of the int. The & test still works, and the name and value pairs
    // are read only to move past them.
    if ((valid & EXTENDED) != 0) {
      for (int count = packet.readInt(); count > 0; count--) {
        packet.readBlob();
        packet.readBlob();
      }
    }
    // Set after both branches, so version 3 gets these from the mode and later versions from the
    // type byte.
    isDirectory = fileType == 2;
    isSymlink = fileType == 3;
  }

  /** Which values are set: SIZE, PERMISSIONS, ACCESS_TIME, CREATE_TIME, MODIFY_TIME, OWNER_GROUP. */
  public void setFlags(int flags) {
    this.flags = flags;
  }

  /** Sets the access, creation and modification time alike. */
  public void setTimes(long millis) {
    accessTime = millis;
    creationTime = millis;
    modifiedTime = millis;
  }

  /** Writes the values the flags name, in the form of the protocol version. */
  public void write(SshPacket packet, int version) {
    if (version <= 3) {
      boolean times = (flags & (ACCESS_TIME | CREATE_TIME | MODIFY_TIME)) != 0;
      // SIZE and PERMISSIONS have the same bits in version 3 (0x1, 0x4) and are masked in place;
      // the owner and group and any time are mapped to 0x2 and 0x8.
      packet.writeInt((flags & SIZE) | ((flags & OWNER_GROUP) != 0 ? 0x2 : 0) | (flags & PERMISSIONS) | (times ? 0x8 : 0));
      if ((flags & SIZE) != 0) packet.writeLong(size);
      if ((flags & OWNER_GROUP) != 0) {
        // In version 3 the owner and group must be decimal text, or parseLong throws
        // NumberFormatException. The cast keeps the low 32 bits, so 4294967295 is written as -1,
        // the same four bytes.
        packet.writeInt((int) Long.parseLong(owner));
        packet.writeInt((int) Long.parseLong(group));
      }
      if ((flags & PERMISSIONS) != 0) packet.writeInt(permissions);
      // Version 3 has no creation time; any time flag writes the access and modification times,
      // whatever they hold.
      if (times) {
        packet.writeInt((int) (accessTime / 1000L));
        packet.writeInt((int) (modifiedTime / 1000L));
      }
      return;
    }
    // The flags go out unchanged. SUBSECOND_TIMES is never set, so times are sent as whole
    // seconds: 1999 ms becomes 1.
    packet.writeInt(flags);
    packet.writeByte((byte) fileType);
    if ((flags & SIZE) != 0) packet.writeLong(size);
    if ((flags & OWNER_GROUP) != 0) {
      packet.writeEncodedString(owner, "UTF-8");
      packet.writeEncodedString(group, "UTF-8");
    }
    if ((flags & PERMISSIONS) != 0) packet.writeInt(permissions);
    if ((flags & ACCESS_TIME) != 0) packet.writeLong(accessTime / 1000L);
    if ((flags & CREATE_TIME) != 0) packet.writeLong(creationTime / 1000L);
    if ((flags & MODIFY_TIME) != 0) packet.writeLong(modifiedTime / 1000L);
  }

  private static long readTime(SshPacket packet, boolean subsecond) {
    long millis = packet.readNumber(8) * 1000L;
    // The extra four bytes are nanoseconds: 8 s and 250000000 ns give 8250 ms.
    return subsecond ? millis + packet.readNumber(4) / 1000000L : millis;
  }

  /** The file type of the type bits of a POSIX mode. */
  private static int typeOfMode(int mode) {
    // 0170000 (octal) masks the file type bits of the mode; a type not listed is 5.
    switch (mode & 0170000) {
      case 0100000: return 1;
      case 0040000: return 2;
      case 0120000: return 3;
      case 0140000: return 6;
      case 0020000: return 7;
      case 0060000: return 8;
      case 0010000: return 9;
      default: return 5;
    }
  }
}
