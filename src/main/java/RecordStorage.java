/*
 * Stores game data in MIDP RMS record stores, each holding its data as one record with id 1.
 * Writers serialize with DataOutputStream into a byte array, add the record when the store is
 * empty or overwrite record 1 otherwise, then close the store. Readers fetch record 1, decode
 * fields in the same order and close. The static helpers take a store that is already open, such
 * as one from openStore, and close it, so each opened store serves one call. The instance methods
 * open named stores themselves and keep the last handle in a field. Errors are printed and
 * swallowed, which can leave a target array partly filled.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * 记录存储管理类
 * 负责游戏数据的持久化存储，包括分数、棋盘状态等
 * 使用RMS (Record Management System) API
 */
public final class RecordStorage {

  // 游戏相关数据存储
  public RecordStore gradeStore = null;			// 分数存储
  /**
   * Holds the store opened by saveMatrix and loadMatrix, named by gameStoreName.
   */
  public RecordStore arrayStore = null;			// 数组数据存储
  /**
   * Holds the store opened by writeBool and readBool, named by boolStoreName.
   */
  public RecordStore boolStore = null;			// 布尔值存储
  
  // RMS存储名称
  public String gameStoreName = "rsGame";		// 游戏数据存储名
  public String boolStoreName = "rsBool";		// 布尔数据存储名
  public String defaultStoreName = "rs0";		// 默认存储名
  
  // 整型参数值
  public int codeA = 40;
  public int codeB = 45;
  public int codeC = 42;
  public int codeD = 43;
  public int codeE = 44;
  public int codeF = 46;

  public RecordStore spareStore = null;		// 备用存储
  public RecordStore gradeListStore = null;	// 排行榜存储

  /**
   * 打开指定名称的记录存储
   * @param storeName 存储名称
   * @return RecordStore对象，失败返回null
   */
  public static RecordStore openStore(String storeName) {
    // Creates the store if it is missing. On failure it returns null; passing that null to the
    // read or write helpers ends in their catch blocks, which only print.
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore(storeName, true);
    } catch(Exception e) {
      System.out.println("open RecordStore error " + e.toString());
    }
    return store;
  }
  
  /** Closes a store on a failure path; a failure to close it as well is ignored. */
  private static void closeQuietly(RecordStore store) {
    try {
      store.closeRecordStore();
    } catch(Exception e) {}
  }

  /**
   * 如果存储不存在则创建
   * @param storeId 存储ID
   * @return true表示创建了新存储
   */
  public final boolean createStoreIfMissing(int storeId) {
    // The store name is the decimal id, so id 3 uses the store "3". Any failure of the probe leads
    // to a create attempt, and the method returns true whether or not that attempt succeeds.
    try {
      // Only probes whether the store exists, and closes it again.
      RecordStore.openRecordStore(storeId + "", false).closeRecordStore();
      return false;  // 存储已存在
    } catch(Exception e1) {
      try {  
        RecordStore.openRecordStore(storeId + "", true).closeRecordStore();
      } catch(Exception e2) {}
      return true;  // 创建了新存储
    }
  }
  
  /**
   * 将字节数组写入存储
   * @param data 要写入的字节数组
   * @param store 目标存储
   */
  public static void writeBytes(byte[] data, RecordStore store) {
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bos);
      // Each byte is written as one byte, so the record is an exact copy of data.
      int i = 0;
      for(i = 0; i < data.length; i++) 
        dos.writeByte(data[i]);
      byte[] writeBuf = bos.toByteArray();
      // The first record added to a new store gets id 1, which the later setRecord and getRecord
      // calls rely on.
      if(store.getNumRecords() == 0) {
      	// 存储为空，添加新记录
        store.addRecord(writeBuf, 0, writeBuf.length);	
      } else {
      	// 存储已有记录，更新第一条记录
        store.setRecord(1, writeBuf, 0, writeBuf.length);	
      }
      dos.close();
      bos.close();
      store.closeRecordStore();
    } catch (Exception e) {
      System.out.println("write error " + e.toString());
    }
  }
  
  /**
   * 将整数数组写入存储
   * @param data 要写入的整数数组
   * @param store 目标存储
   */
  public static void writeInts(int[] data, RecordStore store) {
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bos);
      int i = 0;
      // writeByte keeps only the low 8 bits of each int. For example, 300 is stored as 44, and
      // readInts returns values sign-extended, so 200 reads back as -56.
      for(i = 0; i < data.length; i++) 
      	dos.writeByte(data[i]);
      byte[] writeBuf = bos.toByteArray();
      if(store.getNumRecords() == 0){
      	// 存储为空，添加新记录
        store.addRecord(writeBuf, 0, writeBuf.length);	
      } else {
      	// 存储已有记录，更新第一条记录
        store.setRecord(1, writeBuf, 0, writeBuf.length);	
      }
      dos.close();
      bos.close();
      store.closeRecordStore();	//close record store
    } catch(Exception e) {
      System.out.println("write error " + e.toString());
    }
  }

  /**
   * 从存储中读取整数数组
   * @param data 用于存储读取结果的数组
   * @param store 源存储
   */
  public static void readInts(int[] data, RecordStore store) {
    try {
      DataInputStream di = null;
      byte[] readBuf = null;
      ByteArrayInputStream bis = null;
      readBuf = store.getRecord(1);
      bis = new ByteArrayInputStream(readBuf);
      di = new DataInputStream(bis);
      int index = 0;
      // Reads one signed byte per element; a record shorter than data throws EOFException and
      // leaves only the earlier elements filled.
      for(index = 0; index < data.length; index++) {
        data[index] = di.readByte();
      }
      di.close();
      bis.close();
      store.closeRecordStore();
    } catch(Exception e) {
      // The log line also carries GameState's lastMessage for context.
      System.out.println("readByteArray error " + e.toString() + " " + GameState.getInstance().lastMessage);
      closeQuietly(store);
    }
  }
  
  /**
   * 从存储中读取字节数组
   * @param data 用于存储读取结果的数组
   * @param store 源存储
   * @param storeName 存储名称（用于错误日志）
   */
  public static void readBytes(byte[] data, RecordStore store, String storeName) {
    try {
    	int i = 0;
    	// Zero-filling first means a short or missing record leaves zeros, not the array's old
    	// contents, in the elements that were not read.
    	for(i = 0; i < data.length; i++) data[i] = 0;
      DataInputStream di = null;
      byte[] readBuf = null;
      ByteArrayInputStream bis = null;
      readBuf = store.getRecord(1);
      bis = new ByteArrayInputStream(readBuf);
      di = new DataInputStream(bis);
      for(i = 0; i < data.length; i++) {
        data[i] = di.readByte();
      }
      di.close();
      bis.close();
      store.closeRecordStore();
    } catch(Exception e) {
      System.out.println(" readArray rs " + storeName + e.toString());
      closeQuietly(store);
    }
  }

  /**
   * 保存二维整数矩阵
   * @param matrix 要保存的矩阵
   */
  public final void saveMatrix(int[][] matrix) {
    try {
      arrayStore = RecordStore.openRecordStore(gameStoreName, true);
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bos);
      int i = 0;
      int j = 0;
      // Writes row by row with 4 bytes per cell, so an 8x8 matrix takes 256 bytes; loadMatrix must
      // be given the same shape to decode it.
      for(i = 0; i < matrix.length; i++) {
        for(j = 0; j < matrix[i].length; j++) {
          dos.writeInt(matrix[i][j]);
        }
      }
      byte[] writeBuf = bos.toByteArray();
      if(arrayStore.getNumRecords() == 0) {
        arrayStore.addRecord(writeBuf, 0, writeBuf.length);	//add record
      } else {
        arrayStore.setRecord(1, writeBuf, 0, writeBuf.length);	//set record
      }
      dos.close();
      bos.close();
      arrayStore.closeRecordStore();
    } catch(Exception e) {
      System.out.println("recordArray error " + e.toString());
    }
  }
  
  /**
   * 加载二维整数矩阵
   * @param matrix 用于存储读取结果的矩阵
   */
  public final void loadMatrix(int[][] matrix) {
    try {
      // Opening with create set to true means an empty store makes getRecord(1) throw, and the
      // matrix is left unchanged.
      arrayStore = RecordStore.openRecordStore(gameStoreName, true);
      DataInputStream di = null;
      byte[] readBuf = null;
      ByteArrayInputStream bis = null;
      readBuf = arrayStore.getRecord(1);
      bis = new ByteArrayInputStream(readBuf);
      di = new DataInputStream(bis);
      int i = 0;
      int j = 0;
      for(i = 0; i < matrix.length; i++) {
        for(j = 0; j < matrix[i].length; j++) {
          matrix[i][j] = di.readInt();
        }
      }
      di.close();
      bis.close();
      arrayStore.closeRecordStore();
    } catch(Exception e)  {
      System.out.println("recordArray error " + e.toString());
      closeQuietly(arrayStore);
    }
  }

  /**
   * 写入布尔值到存储
   * @param value 要写入的字节值
   */
  public final void writeBool(byte value) {
    try {
      boolStore = RecordStore.openRecordStore(boolStoreName, true);	
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bos);
      dos.writeByte(value);
      byte[] writeBuf = bos.toByteArray();
      dos.close();
      bos.close();
      // Only an empty store receives the value; once record 1 exists, later calls leave it as it
      // is, and readBool keeps returning the first value written.
      if(boolStore.getNumRecords() == 0) {
        boolStore.addRecord(writeBuf, 0, 1);
      }
      boolStore.closeRecordStore();
      System.out.println("writeBoolean run");
    } catch(Exception e) {
      System.out.println("writeBoolean error0 " + e.toString());
    }
  }
  
  /**
   * 从存储中读取布尔值
   * @return 读取的字节值
   */
  public final byte readBool() {
    // Stays 0 when the read fails, including when the store has no record yet.
    byte buf = 0;
    try {
      boolStore = RecordStore.openRecordStore(boolStoreName, true);
      DataInputStream di = null;
      byte[] readBuf = null;
      ByteArrayInputStream bis = null;
      readBuf = boolStore.getRecord(1);
      bis = new ByteArrayInputStream(readBuf);
      di = new DataInputStream(bis);
      buf = di.readByte();
      di.close();
      bis.close();
      boolStore.closeRecordStore();
    } catch(Exception e) {
      try {
        // Closes the store after a failed read, so a failure returns 0.
        boolStore.closeRecordStore();
      } catch(Exception ex) {
        ex.printStackTrace();
      }
      System.out.println("readBool error " + e.toString());
    }
    return buf;
  }

  /**
   * 保存游戏分数
   */
  public final void saveGrade() {
    try {
      gradeStore = RecordStore.openRecordStore("rsGrade", true);	
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bos);
      // The field order is name, count, score, level, tag; loadGrade reads the same order. Each
      // writeUTF adds a 2-byte length prefix.
      dos.writeUTF(HighScores.tempName);
      dos.writeInt(HighScores.count);
      dos.writeInt(HighScores.tempScore);
      dos.writeInt(HighScores.tempLevel);
      dos.writeUTF(HighScores.tempTag);
      int bSize = bos.size();
      byte[] writeBuf = bos.toByteArray();
      if(gradeStore.getNumRecords() == 0) {
        gradeStore.addRecord(writeBuf, 0, writeBuf.length);
      } else {
        gradeStore.setRecord(1, writeBuf, 0, writeBuf.length);
      }
      dos.close();
      bos.close();
      gradeStore.closeRecordStore();
    } catch(Exception e) {
      System.out.println("writeGrade error " + e.toString());
    }
  }
  
  public final void loadGrade() {
    try {
      gradeStore = RecordStore.openRecordStore("rsGrade", true);	
      DataInputStream di = null;
      byte[] readBuf = null;
      ByteArrayInputStream bis = null;
      readBuf = gradeStore.getRecord(1);
      bis = new ByteArrayInputStream(readBuf);
      di = new DataInputStream(bis);
      // A record written in a different order or with fewer fields throws partway through, leaving
      // the earlier HighScores fields already overwritten.
      HighScores.tempName = di.readUTF();
      HighScores.count = di.readInt();
      HighScores.tempScore = di.readInt();
      HighScores.tempLevel = di.readInt();
      HighScores.tempTag = di.readUTF();
      System.out.println("Grade.MyName = " + HighScores.tempName);		
      di.close(); 
      bis.close();
      gradeStore.closeRecordStore();
    } catch(Exception e) {
      System.out.println("readGrade error " + e.toString());
      closeQuietly(gradeStore);
    }
  }
  
  public final void loadGradeList() {
    try {
      gradeListStore = RecordStore.openRecordStore("rsGradeList", true);
      DataInputStream di = null;
      byte[] readBuf = null;
      ByteArrayInputStream bis = null;
      readBuf = gradeListStore.getRecord(1);
      bis = new ByteArrayInputStream(readBuf);
      di = new DataInputStream(bis);
      int i = 0;
      // Reads exactly 20 entries of five fields each, in saveGradeList's order, so every
      // HighScores array must hold at least 20 elements.
      for(i = 0; i < 20; i++) {
        HighScores.names[i] = di.readUTF();
        HighScores.modes[i] = di.readInt();
        HighScores.scores[i] = di.readInt();
        HighScores.times[i] = di.readInt();
        HighScores.titles[i] = di.readUTF();
      }
      di.close();
      bis.close();
      gradeListStore.closeRecordStore();
    } catch(Exception e) {
      System.out.println("readGradeList error " + e.toString());
      closeQuietly(gradeListStore);
    }
  }

  public final void saveGradeList() {
    try {
      gradeListStore = RecordStore.openRecordStore("rsGradeList", true);
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bos);
      int i = 0;
      for(i = 0; i < 20; i++) {
        // writeUTF throws on a null string, so one null name or title aborts the save before the
        // store is written.
        dos.writeUTF(HighScores.names[i]);
        dos.writeInt(HighScores.modes[i]);
        dos.writeInt(HighScores.scores[i]);
        dos.writeInt(HighScores.times[i]);
        dos.writeUTF(HighScores.titles[i]);
      }
      int bSize = bos.size();
      byte[] writeBuf = bos.toByteArray();
      if(gradeListStore.getNumRecords() == 0) {
        gradeListStore.addRecord(writeBuf, 0, writeBuf.length);
      } else {
        gradeListStore.setRecord(1, writeBuf, 0, writeBuf.length);
      }
      dos.close();
      bos.close();
      gradeListStore.closeRecordStore();
    } catch(Exception e) {
      System.out.println("writeGradeList error " + e.toString());
    }
  }
}
