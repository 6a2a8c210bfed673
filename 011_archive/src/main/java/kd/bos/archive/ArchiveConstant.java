/*
 * Holds archive tuning limits read once from JVM system properties, each with a default, plus
 * string keys naming these and other archive switches. The int fields are evaluated when the
 * interface is first initialized, so changing a property afterwards does not affect them. A value
 * that is not a whole number makes parseInt throw, and the interface then fails to initialize.
 */
package kd.bos.archive;

public interface ArchiveConstant {
  /**
   * Row cap for each primary-key page query. ArchiveManagerImpl.queryPageRange uses it as its TOP
   * count, and the paging loop treats any page shorter than this as the last one.
   */
  static final int PAGE_SIZE = Integer.parseInt(System.getProperty("archive.query.pagesize", "100000"));
  
  static final int INSERT_PAGE_SIZE = Integer.parseInt(System.getProperty("archive.insert.pagesize", "10000"));
  
  static final int DATA_INSERT_PAGE_SIZE = Integer.parseInt(System.getProperty("archive.data.insert.pagesize", "2500"));
  
  static final int DELETE_PAGE_SIZE = Integer.parseInt(System.getProperty("archive.delete.pagesize", "500"));

  static final int BUFFER_SIZE = Integer.parseInt(System.getProperty("archive.transport.buffer.size", "1000"));
  
  /**
   * Every limit here comes from the same key text that one of the String constants below holds;
   * PAGE_SIZE, for example, reads the key ARCHIVE_QUERY_PAGESIZE names. Renaming one side without
   * the other splits them apart.
   */
  static final int CHANNEL_CAPACITY = Integer.parseInt(System.getProperty("archive.transport.channel.capacity", "100000"));
  
  static final int SPLIT_PAGE_SIZE = Integer.parseInt(System.getProperty("archive.split.page.size", "100000"));
  
  static final int SPLIT_PAGE_COUNT = Integer.parseInt(System.getProperty("archive.split.page.count", "10"));
  
  /**
   * Keys with no matching int above, such as the enable, moving and parallel switches, are not
   * read in this interface.
   */
  public static final String ARCHIVE_ENABLE = "archive.enable";
  
  public static final String ARCHIVE_ENABLE_ACCOUNTIDS = "archive.enable.accountids";
  
  public static final String ARCHIVE_MOVING_ENABLE = "archive.moving.enable";
  
  public static final String ARCHIVE_SPLIT_DEL_ENABLE = "archive.split.del.enable";
  
  public static final String ARCHIVE_RUNNING_APPID = "archive.running.appid";
  
  public static final String ARCHIVE_SCANINTERVAL = "archive.scanInterval";
  
  public static final String ARCHIVE_MOVING_THREADS = "archive.moving.threads";
  
  public static final String ARCHIVE_MOVING_INTERVAL = "archive.moving.interval";
  
  public static final String ARCHIVE_MOVING_ITEMS = "archive.moving.items";
  
  public static final String ARCHIVE_QUERY_PAGESIZE = "archive.query.pagesize";
  
  public static final String ARCHIVE_INSERT_PAGESIZE = "archive.insert.pagesize";
  
  public static final String ARCHIVE_DATA_INSERT_PAGESIZE = "archive.data.insert.pagesize";
  
  public static final String ARCHIVE_DELETE_PAGESIZE = "archive.delete.pagesize";
  
  public static final String ARCHIVE_TRANSPORT_BUFFER_SIZE = "archive.transport.buffer.size";
  
  public static final String ARCHIVE_TRANSPORT_CHANNEL_CAPACITY = "archive.transport.channel.capacity";
  
  public static final String ARCHIVE_SPLIT_PAGE_SIZE = "archive.split.page.size";
  
  public static final String ARCHIVE_SPLIT_PAGE_COUNT = "archive.split.page.count";
  
  public static final String ARCHIVE_LOG = "archive.log";
  
  public static final String ARCHIVE_PARALLEL_ENABLE = "archive.parallel.enable";
  
  public static final String ARCHIVE_PARALLEL_THREADS = "archive.parallel.threads";
}
