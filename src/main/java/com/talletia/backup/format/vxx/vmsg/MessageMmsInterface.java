/*
 * Backs up and restores MMS messages through the Android MMS content provider, with one instance
 * holding a single message's header fields, addresses and parts at a time. On backup,
 * getMmsIDArray lists the message IDs of a box URI and getMmsItemByID fills the public fields from
 * one message: the header row first, then the parts (file content read and Base64-encoded), then
 * the To and From addresses. On restore, a caller sets the fields, sizes the arrays with
 * SetMmsToPhoneNumberCounts and SetMmspartsNumber before using the indexed setters, and then calls
 * AddMmsItem. AddMmsItem creates a temporary SMS to get a thread ID, inserts the message, its
 * addresses and its parts, and then deletes that SMS. Dates are held as "yyyy/MM/dd HH:mm:ss" text
 * and stored as seconds, and several numeric provider codes are turned into names and back.
 */
package com.talletia.backup.format.vxx.vmsg;

import com.talletia.backup.common.CommDefine;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.talletia.backup.common.CommonFunctions;
import com.talletia.backup.common.Logging;
import com.talletia.backup.utils.ApplicationConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

public class MessageMmsInterface
{
  public static final String MMS_ADDR_TYPE_TO = "151";//To 对应MMS数据库中的地址字段
  public static final String MMS_ADDR_TYPE_FROM = "137";//From 对应MMS数据库中的地址字段
  private static final String MESSAGE_TYPE = "m_type";
  private static final String LOG_TAG = "MessageMms";
  
  /**
   * Optional filter of contact numbers. While it is non-null, counting and ID collection keep only
   * messages that have an address row matching one of the numbers; it starts as null, which turns
   * the filter off.
   */
  private List<String> phoneList = null;
  private Context context = null;
  
  /**
   * Held as "1" or "0" here; getMmsInt turns the provider's 128/129 into these values on backup,
   * and getMmsIntStr turns them back on restore.
   */
  public String mmsReadReport;//是否需要已读回执标志 1：是 0：否
  
  public String mmsDelReport;//发送者是否需要发送报告标志 1：是 0：否
  /**
   * Read from the "read" column with Integer.parseInt and written back with String.valueOf.
   */
  public int mmsRead;//已读标志 1：已读  0：未读
  public int mmsLocked;//是否上锁标志 0：不上锁 1：上锁
  /**
   * Set from the _id column by formatMmsParam and then used as the key for the part and address
   * queries of the same message.
   */
  public String mmsID;//消息ID
  public String mmsTransID;//事务ID
  /**
   * Filled by getMmsIDArray. With the phone filter the array can be longer than the number of IDs
   * kept, so IDArrayCounts, not the array length, is the bound.
   */
  private String[] MmsIDArrays;
  private int IDArrayCounts;
  /**
   * When allocated, its length equals toPhoneNumberCounts. It stays null when there are no
   * recipients, and the accessors check the count before touching it.
   */
  public String[] toPhoneNumber;
  /**
   * Only one sender is kept. A null value skips the From insert on restore, and for box 1 it makes
   * addSmsForMms return null.
   */
  public String fromPhoneNumber;
  public int toPhoneNumberCounts;
  
  /**
   * Card identifier read with CommonFunctions.getCardID on backup. On restore it is passed through
   * CommonFunctions.getSimID and written into whichever of sub_id, sim_id, sim_index and phone_id
   * the config flags enable.
   */
  public String messageSubID;
  /**
   * Shared length of the twelve part arrays. At zero, every part getter and setter returns at
   * once, and addMmsPartContent inserts nothing.
   */
  public int partsNumber;
   public String[] partSeq;//消息片段中显示在屏幕上的次序
  public String[] partContentType;//消息片段的类型 </br> text/plain	用于纯文本消息体 </br> image/jpeg	用于jpeg位图
  
  //                                    image/gif	用于GIF位图 </br> text/x-vcard	用于VCARD名址卡格式
  public String[] partName;//消息片段名称
  public String[] partCharset;//消息片段的字符集编码 106:UTF-8
  public String[] partContentDisposition;//消息片段的展示方式 </br> inline(包含在之体内) </br> attachment(作附件处理)
  
  public String[] partFileName;
  public String[] partContentID;
  public String[] partContentLocation;
  public String[] partCTStart;//是对主体部分的引用名或Content-ID
  public String[] partCTType;//对主体部分类型的声明
   /**
    * Set only for parts whose _data column is non-empty. A null entry makes addMmsPartContent
    * insert the part row without writing any file content.
    */
   public String[] partData;//消息体的值  原始数据的Base64字符串
  
  public String[] partText;
  public String mmsSubject;//彩信的标题
  public String mmsSubjectCharset;//标题的字符集编码表
  public String mmsVersion;//消息封装版本号
  
   public String mmsSize;//消息大小
  
   /**
    * msg_box value. addSmsForMms uses the sender for 1 and the first recipient for 2 and 3.
    */
   public int mmsBoxType; //信箱类型
   /**
    * Held as a name such as RETRIEVE_CONF. getMmsMsgTypeStr and getMmsMsgTypeInt convert between
    * this name and the provider's m_type number.
    */
   public String mmsMsgType;//消息的种类
   /**
    * Local-time text. The provider value is in seconds, so it is multiplied by 1000 on read and
    * divided by 1000 on write; any milliseconds are dropped and both directions use the default
    * time zone.
    */
   public String mmsDate;
   public String mmsExpiry;//过期时间
   public String mmsPriority;//优先级
   public String mmsContentType;//内容类型
   public String mmsContentLocation;//可包含定位参数的URL
   public String mmsMsgCls;//消息的分类
   public String bcc;
   public String cc;
   /**
    * These four flags are copied from ApplicationConfig in the constructor. Each one decides
    * whether createContentValues writes a card column that only some devices have.
    */
   public boolean bDoubleCard;
   public boolean bHasSimId;
   public boolean bHasSimIndex;
   public boolean bHasPhoneId = false;
  
  
  /**
   * The config flags are read once here, so later config changes do not reach an existing
   * instance.
   */
  public MessageMmsInterface(Context context1) {
     context = context1;
     bDoubleCard = ApplicationConfig.getInstance().getIsMmsHasSubId();
     bHasSimId = ApplicationConfig.getInstance().getIsMmsHasSimId();
     bHasSimIndex = ApplicationConfig.getInstance().getIsMmsHasSimIndex();
    bHasPhoneId =  ApplicationConfig.getInstance().isMmsHasPhoneId();

     }
  
  /**
   * Valid only after getMmsIDArray. Returns null and logs a line for an index outside
   * 0..IDArrayCounts-1.
   */
  public String GetMmsIDArrayByIndex(int ArrayIndex)
  {
    String IDString = null;
    
    if ((ArrayIndex >= IDArrayCounts) || (ArrayIndex < 0))
      Log.d("MessageMms", "index arrange error");
    else
      IDString = MmsIDArrays[ArrayIndex];
    return IDString;
  }

  /**
   * Checking the count first keeps the method away from a null array. The result is null when
   * there are no recipients or the index is out of range.
   */
  public String GetMmsToPhoneNumberByIndex(int ArrayIndex) {
    String value = null;
    
    if (toPhoneNumberCounts == 0) {
      return value;
    }
    if ((ArrayIndex >= toPhoneNumberCounts) || (ArrayIndex < 0))
      Log.d("MessageMms", "index arrange error");
    else
      value = toPhoneNumber[ArrayIndex];
    return value;
  }
  
  /**
   * Allocates a fresh array and drops any numbers set before. For a count of zero or less nothing
   * is allocated and any older array is left as it was.
   */
  public void SetMmsToPhoneNumberCounts(int counts)
  {
    toPhoneNumberCounts = counts;
    if (toPhoneNumberCounts > 0)
      toPhoneNumber = new String[counts];
  }
  
  /**
   * Must follow SetMmsToPhoneNumberCounts. A write is dropped silently when the count is zero and
   * only logged when the index is out of range.
   */
  public void SetMmsToPhoneNumberByIndex(int ArrayIndex, String ToPhoneNumber) {
    if (toPhoneNumberCounts == 0) {
      return;
    }
    if ((ArrayIndex >= toPhoneNumberCounts) || (ArrayIndex < 0))
      Log.d("MessageMms", "index arrange error");
    else
      toPhoneNumber[ArrayIndex] = ToPhoneNumber;
  }
  
  /**
   * Each part getter below follows this pattern: null when there are no parts, and null plus a log
   * line for an index outside 0..partsNumber-1.
   */
  public String GetMmsPartSeqByIndex(int ArrayIndex)
  {
    String value = null;
    
    if (partsNumber == 0) {
      return value;
    }
    if ((ArrayIndex >= partsNumber) || (ArrayIndex < 0))
      Log.d("MessageMms", "index arrange error");
    else
      value = partSeq[ArrayIndex];
    return value;
  }

  public String GetMmsPartContentTypeByIndex(int ArrayIndex) {
    String value = null;
    
    if (partsNumber == 0) {
      return value;
    }
    if ((ArrayIndex >= partsNumber) || (ArrayIndex < 0))
      Log.d("MessageMms", "index arrange error");
    else
      value = partContentType[ArrayIndex];
    return value;
  }

  public String GetMmsPartNameByIndex(int ArrayIndex) {
    String value = null;
    
    if (partsNumber == 0) {
      return value;
    }
    if ((ArrayIndex >= partsNumber) || (ArrayIndex < 0))
      Log.d("MessageMms", "index arrange error");
    else
      value = partName[ArrayIndex];
    return value;
  }

  public String GetMmsPartCharsetByIndex(int ArrayIndex) {
    String value = null;
    
    if (partsNumber == 0) {
      return value;
    }
    if ((ArrayIndex >= partsNumber) || (ArrayIndex < 0))
      Log.d("MessageMms", "index arrange error");
    else
      value = partCharset[ArrayIndex];
    return value;
  }

  public String GetMmsPartContentDispositionByIndex(int ArrayIndex) {
    String value = null;
    
    if (partsNumber == 0) {
      return value;
    }
    if ((ArrayIndex >= partsNumber) || (ArrayIndex < 0))
      Log.d("MessageMms", "index arrange error");
    else
      value = partContentDisposition[ArrayIndex];
    return value;
  }

  public String GetMmsPartFileNameByIndex(int ArrayIndex) {
    String value = null;
    
    if (partsNumber == 0) {
      return value;
    }
    if ((ArrayIndex >= partsNumber) || (ArrayIndex < 0))
      Log.d("MessageMms", "index arrange error");
    else
      value = partFileName[ArrayIndex];
    return value;
  }

  public String GetMmsPartContentIDByIndex(int ArrayIndex) {
    String value = null;
    
    if (partsNumber == 0) {
      return value;
    }
    if ((ArrayIndex >= partsNumber) || (ArrayIndex < 0))
      Log.d("MessageMms", "index arrange error");
    else
      value = partContentID[ArrayIndex];
    return value;
  }

  public String GetMmsPartContentLocationByIndex(int ArrayIndex) {
    String value = null;
    
    if (partsNumber == 0) {
      return value;
    }
    if ((ArrayIndex >= partsNumber) || (ArrayIndex < 0))
      Log.d("MessageMms", "index arrange error");
    else
      value = partContentLocation[ArrayIndex];
    return value;
  }

  public String GetMmsPartCTStartByIndex(int ArrayIndex) {
    String value = null;
    
    if (partsNumber == 0) {
      return value;
    }
    if ((ArrayIndex >= partsNumber) || (ArrayIndex < 0))
      Log.d("MessageMms", "index arrange error");
    else
      value = partCTStart[ArrayIndex];
    return value;
  }

  public String GetMmsPartCTTypeByIndex(int ArrayIndex) {
    String value = null;
    
    if (partsNumber == 0) {
      return value;
    }
    if ((ArrayIndex >= partsNumber) || (ArrayIndex < 0))
      Log.d("MessageMms", "index arrange error");
    else
      value = partCTType[ArrayIndex];
    return value;
  }

  public String GetMmsPartDataByIndex(int ArrayIndex) {
    String value = null;
    
    if (partsNumber == 0) {
      return value;
    }
    if ((ArrayIndex >= partsNumber) || (ArrayIndex < 0))
      Log.d("MessageMms", "index arrange error");
    else
      value = partData[ArrayIndex];
    return value;
  }

  public String GetMmsTextByIndex(int ArrayIndex) {
    String value = null;
    
    if (partsNumber == 0) {
      return value;
    }
    if ((ArrayIndex >= partsNumber) || (ArrayIndex < 0))
      Log.d("MessageMms", "index arrange error");
    else
      value = partText[ArrayIndex];
    return value;
  }

  /**
   * Reallocates all twelve part arrays and discards earlier part values, so it must come before
   * the part setters. For zero or fewer parts the arrays are left untouched while the setters
   * ignore writes.
   */
  public void SetMmspartsNumber(int counts)
  {
    partsNumber = counts;
    if (partsNumber > 0)
    {
      partSeq = new String[counts];
      partContentType = new String[counts];
      partName = new String[counts];
      partCharset = new String[counts];
      partContentDisposition = new String[counts];
      partFileName = new String[counts];
      partContentID = new String[counts];
      partContentLocation = new String[counts];
      partCTStart = new String[counts];
      partCTType = new String[counts];
      partData = new String[counts];
      partText = new String[counts];
    }
  }

  /**
   * Each part setter below drops the write when partsNumber is zero and only logs when the index
   * is out of range.
   */
  public void SetMmsPartSeqByIndex(int ArrayIndex, String PartSeq) {
    if (partsNumber == 0) {
      return;
    }
    if ((ArrayIndex >= partsNumber) || (ArrayIndex < 0))
      Log.d("MessageMms", "index arrange error");
    else
      partSeq[ArrayIndex] = PartSeq;
  }

  public void SetMmsPartContentTypeByIndex(int ArrayIndex, String PartContentType) {
    if (partsNumber == 0) {
      return;
    }
    if ((ArrayIndex >= partsNumber) || (ArrayIndex < 0))
      Log.d("MessageMms", "index arrange error");
    else
      partContentType[ArrayIndex] = PartContentType;
  }

  public void SetMmsPartNameByIndex(int ArrayIndex, String PartName) {
    if (partsNumber == 0) {
      return;
    }
    if ((ArrayIndex >= partsNumber) || (ArrayIndex < 0))
      Log.d("MessageMms", "index arrange error");
    else
      partName[ArrayIndex] = PartName;
  }

  public void SetMmsPartCharsetByIndex(int ArrayIndex, String PartCharset) {
    if (partsNumber == 0) {
      return;
    }
    if ((ArrayIndex >= partsNumber) || (ArrayIndex < 0))
      Log.d("MessageMms", "index arrange error");
    else
      partCharset[ArrayIndex] = PartCharset;
  }

  public void SetMmsPartContentDispositionByIndex(int ArrayIndex, String PartCD) {
    if (partsNumber == 0) {
      return;
    }
    if ((ArrayIndex >= partsNumber) || (ArrayIndex < 0))
      Log.d("MessageMms", "index arrange error");
    else
      partContentDisposition[ArrayIndex] = PartCD;
  }

  public void SetMmsPartFileNameByIndex(int ArrayIndex, String PartFileName) {
    if (partsNumber == 0) {
      return;
    }
    if ((ArrayIndex >= partsNumber) || (ArrayIndex < 0))
      Log.d("MessageMms", "index arrange error");
    else
      partFileName[ArrayIndex] = PartFileName;
  }

  public void SetMmsPartContentIDByIndex(int ArrayIndex, String PartCID) {
    if (partsNumber == 0) {
      return;
    }
    if ((ArrayIndex >= partsNumber) || (ArrayIndex < 0))
      Log.d("MessageMms", "index arrange error");
    else
      partContentID[ArrayIndex] = PartCID;
  }

  public void SetMmsPartContentLocationByIndex(int ArrayIndex, String PartCL) {
    if (partsNumber == 0) {
      return;
    }
    if ((ArrayIndex >= partsNumber) || (ArrayIndex < 0))
      Log.d("MessageMms", "index arrange error");
    else
      partContentLocation[ArrayIndex] = PartCL;
  }

  public void SetMmsPartCTStartByIndex(int ArrayIndex, String PartCTStart) {
    if (partsNumber == 0) {
      return;
    }
    if ((ArrayIndex >= partsNumber) || (ArrayIndex < 0))
      Log.d("MessageMms", "index arrange error");
    else
      partCTStart[ArrayIndex] = PartCTStart;
  }

  public void SetMmsPartCTTypeByIndex(int ArrayIndex, String PartCTType) {
    if (partsNumber == 0) {
      return;
    }
    if ((ArrayIndex >= partsNumber) || (ArrayIndex < 0))
      Log.d("MessageMms", "index arrange error");
    else
      partCTType[ArrayIndex] = PartCTType;
  }

  public void SetMmsPartDataByIndex(int ArrayIndex, String PartData) {
    if (partsNumber == 0) {
      return;
    }
    if ((ArrayIndex >= partsNumber) || (ArrayIndex < 0))
      Log.d("MessageMms", "index arrange error");
    else
      partData[ArrayIndex] = PartData;
  }

  public void SetMmsTextByIndex(int ArrayIndex, String PartText) {
    if (partsNumber == 0) {
      return;
    }
    if ((ArrayIndex >= partsNumber) || (ArrayIndex < 0))
      Log.d("MessageMms", "index arrange error");
    else
      partText[ArrayIndex] = PartText;
  }

  /**
   * Turns a box URI into an m_type filter. sent keeps 128 (SEND_REQ in getMmsMsgTypeStr's table).
   * inbox keeps 132 (RETRIEVE_CONF), and unless the configured format is "PDU" also 130 and 160
   * (NOTIFICATION_IND, PUSH_SI). Drafts and any other URI get null, which means no filter. A null
   * MessageType throws because equals is called on it.
   */
  String getMmsSelection(String MessageType)
  {
    String selection = null;
    if (MessageType.equals("content://mms/inbox")) {
      if (ApplicationConfig.getInstance().getMmsFormat().equals("PDU"))
        selection =  "m_type = 132";
      else
        selection =  "m_type = 132 OR m_type = 130 OR m_type = 160";
    }
    else if (MessageType.equals("content://mms/sent"))
      selection =  "m_type = 128";
    else if (MessageType.equals("content://mms/drafts")) {
      selection =  null;
    }

    return selection;
  }

  /**
   * Uses the same filter as getMmsIDArray, so the count matches the listing. Any query failure is
   * logged and gives 0.
   */
  public int getMmsCount(String MessageType)
  {
    int MmsCount = 0;
    String selection = getMmsSelection(MessageType);
    Cursor myCursor = null;
    try {
      myCursor =
              context.getContentResolver().query(Uri.parse(MessageType), null, 
              selection, null, "date desc");
      if (myCursor != null) {
        if (phoneList == null) {
          MmsCount = myCursor.getCount();
        } else {
          // With a phone filter the count comes from matching address rows instead of the cursor
          // size.
          MmsCount = getMmsCountByContactNumber(myCursor);
        }
      }
    } catch (Exception ex) {
      Log.d("MessageMms", "exception:" + ex.getMessage());
    } finally {
      if (myCursor != null)
        myCursor.close();
    }
    return MmsCount;
  }
  
  /**
   * For each message row, queries its address rows against a selection built from phoneList and
   * adds the number of matching rows, so a message with two matching addresses adds 2. The cursor
   * passed in is left past its last row and is not closed here; getMmsIDArray rewinds it with
   * moveToFirst. An exception is printed and the count gathered so far is returned.
   */
  private int getMmsCountByContactNumber(Cursor cur){
      int count=0;
      Cursor temp = null ;
      try {
          if (cur.moveToFirst()) {
              String id = null;
              String selection = null;
              do {
                  id = cur.getString(cur.getColumnIndex("_id"));
                  // The list starts as address IN ( 0,' and the fragment from
                  // CommonFunctions.createQuerySelectionByNumString is appended for each number.
                  // Between numbers, every ")" in the text so far is replaced by ",'" so the list
                  // goes on.
                  selection = "address IN ( 0,'";
                  for(int i=0;i<phoneList.size();i++){
                      selection +=CommonFunctions.createQuerySelectionByNumString(phoneList.get(i));
                      if(phoneList.size()>1 && i!= phoneList.size()-1)
                          selection = selection.replace(")", ",'");
                  }
                  temp = context.getContentResolver().query(Uri.parse("content://mms/"+id+"/addr"),
                          null, selection,null,null);
                  if(temp != null){
                      count+=temp.getCount();
                      temp.close();
                  }
              } while (cur.moveToNext());
          }
      } catch (Exception e) {
          e.printStackTrace();
      } finally {
          if(temp != null)
              temp.close();
      }
      return count;
  }
  
  
  
  /**
   * Resets the ID list, then stores the _id of each message in the box, newest first; with a phone
   * filter, notAddByNumber skips messages that have no matching address. Returns the number of IDs
   * stored. An empty box or any logged exception gives 0.
   */
  public int getMmsIDArray(String MessageType)
  {
    String[] projection = { "_id" };
    String selection = getMmsSelection(MessageType);
    int IDCounts = 0;
    
    Cursor cur = null;
    // Cleared first, so a failed or empty query never leaves IDs from an earlier box readable.
    IDArrayCounts = 0;
    MmsIDArrays = null;
    try {
      cur =
        context.getContentResolver().query(Uri.parse(MessageType), projection, 
        selection, null, "date desc");

      if (cur != null)
      {
         if(phoneList != null){
            // Each kept message has at least one matching address row under the same selection, so
            // this count is at least the number of IDs kept and index cannot run past the array.
            IDCounts = getMmsCountByContactNumber(cur);
         } else
      {
        IDCounts = cur.getCount();
      }
        if (IDCounts != 0)
        {
          if (cur.moveToFirst())
          {
            MmsIDArrays = new String[IDCounts];
            int index = 0;
            do
            {
                int col_id = cur.getColumnIndex("_id");
                String IDString = cur.getString(col_id);
                // Inside a do-while, continue goes to the moveToNext test, so a skipped row moves
                // the cursor on without taking a slot.
                if(notAddByNumber(IDString)){
                    continue;
                }
                MmsIDArrays[index] =IDString;
                
              index++;
            } while (cur.moveToNext());

            // Only the first index slots are filled; the remaining slots stay null and
            // GetMmsIDArrayByIndex never reaches them because it bounds by IDArrayCounts.
            IDArrayCounts = index;
          }
        }
      }
    }
    catch (Exception ex)
    {
      Log.d("MessageMms", ex.getMessage() + "");
    }
    finally {
      if (cur != null)
        cur.close();
    }
    return IDArrayCounts;
  }

    
    /**
     * Returns true when the message should be left out. With no filter nothing is left out.
     * Otherwise a message is left out when its address query finds no matching row, returns a null
     * cursor or throws.
     */
    private boolean notAddByNumber(String IDString){
        if(this.phoneList == null)
            return false;
        boolean isAddBool = false;
        Cursor temp = null;
        String selection = "address IN ( 0,'";
        for(int i=0;i<phoneList.size();i++){
            selection +=CommonFunctions.createQuerySelectionByNumString(phoneList.get(i));
            if(phoneList.size()>1 && i!= phoneList.size()-1)
                selection = selection.replace(")", ",'");
        }
        try
        {
            temp = context.getContentResolver().query(Uri.parse("content://mms/"+IDString+"/addr"),
                null, selection,null,null);
            if(temp != null){
                if(temp.getCount() >0)
                    isAddBool = false;
                else 
                    isAddBool = true;
            }else {
                isAddBool = true;
            }
            
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            isAddBool = true;
        }finally{
            if(temp != null)
                temp.close();
        }
        return isAddBool;
    }
    
    
    
  /**
   * Loads one message into the fields through processResults, which reads the row and then its
   * parts and addresses. False when no row matches, a query fails or a later step fails; in those
   * cases the fields may already be partly overwritten.
   */
  public boolean getMmsItemByID(String MessageType, int id)
  {
    Cursor myCursor = null;
    boolean bRet = false;
    
    try {
      myCursor =
        context.getContentResolver().query(Uri.parse(MessageType), 
        null, "_id = " + id, null, "date desc");

      if (myCursor != null) {
        bRet = processResults(myCursor);
      }
    } catch (Exception ex) {
      Log.d("MessageMms", ex.getMessage() + "");
    } finally {
      if (myCursor != null) {
        myCursor.close();
      }
    }
    return bRet;
  }
  
  /**
   * Deletes the box's messages one row at a time by _id, using the box URI for both the query and
   * the delete. True once the loop ends, which includes an empty or null cursor; false when an
   * exception is logged.
   */
  public boolean deleteAllMms(String MessageType)
  {
    boolean status = false;
    
    try {
      Cursor c = context.getContentResolver().query(Uri.parse(MessageType), 
        new String[] { "_id" }, 
        null, 
        null, 
        null);

      if ((c != null) && (c.moveToFirst())) {
        do {
          String Id = c.getString(c.getColumnIndex("_id"));
          context.getContentResolver().delete(Uri.parse(MessageType), 
            "_id = " + Id, 
            null);
        }while (c.moveToNext());
      }
      if (c != null)
        c.close();
      status = true;
    } catch (Exception ex) {
      Log.d("MessageMms", ex.getMessage() + "");
    }
    return status;
  }
  
  /**
   * Used for incremental restore. Finds rows with the same m_type, date in seconds, msg_box and,
   * if set, transaction ID, then accepts the first one where every held To number has a To address
   * row and the held From number, if any, has a From row. False when nothing qualifies or on any
   * exception, including a date that fails to parse.
   */
  public boolean checkMmsIsExist(){
      boolean  bRet = false;
      String selection = null;
      Cursor cur = null;
      try {
        selection = getCheckSelectionStr();
        cur =   context.getContentResolver().query(Uri.parse("content://mms/"), 
                null, 
                selection, 
                null, 
                null);
        if(cur == null || cur.getCount() == 0){
            bRet = false;
        }else {
            String msgId =null;
            boolean bDif = false;
          while(cur.moveToNext()){
              // Reset for each candidate row; any mismatch sets it, and a candidate counts as
              // found only if it is still false after both checks.
              bDif = false;
             msgId =  cur.getString(cur.getColumnIndex("_id"));
            for(int i=0;i<toPhoneNumberCounts;i++){
                 // Doubling quotes keeps the number inside the SQL string literal. String.valueOf
                 // turns a null entry into the text "null".
                 selection = "address = '"+String.valueOf(toPhoneNumber[i]).replace("'", "''")+"' AND type = '"+MMS_ADDR_TYPE_TO+"'";
               Cursor temp= context.getContentResolver().query(Uri.parse("content://mms/"+msgId+"/addr"),
                        null, selection,null,null);
                // A null cursor marks the candidate as different but lets the loop go on; a zero
                // count stops checking this candidate at once.
                if(temp == null){
                    bDif = true;
                    continue;
                }
                if(temp.getCount() ==0){
                    temp.close();
                    bDif = true;
                    break;
                }
                temp.close();
            }

            if(!bDif){
                bDif = checkByFromPhoneNumber(msgId);
            }

            if(!bDif){
                bRet = true;
                break;
            }
          } 
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }finally{
          if(cur != null)
              cur.close();
      }
    return bRet;
  }
  
  /**
   * Returns true when the candidate does not match the sender. The result is false when no sender
   * is held or when a From row with this address exists, and true when the query finds none or
   * returns a null cursor. An exception leaves it false, so the candidate passes this check.
   */
  private boolean checkByFromPhoneNumber(String msgId){
     boolean bRet = false;
      if(fromPhoneNumber == null) {return bRet;}
      String selection;
      Cursor temp=null;
      try{
          selection = "address = '"+fromPhoneNumber.replace("'", "''")+"' AND type = '"+MMS_ADDR_TYPE_FROM+"'";

          temp= context.getContentResolver().query(Uri.parse("content://mms/"+msgId+"/addr"),
                  null, selection,null,null);
          if(temp != null && temp.getCount() > 0)
              bRet = false;
          else
              bRet = true;
      }catch(Exception e){
          e.printStackTrace();
      }finally{
          if(temp!=null)
              temp.close();
      }
      return bRet;
  }
  
  /**
   * Builds the duplicate-check filter from the held fields. m_type and msg_box are compared as
   * quoted text and date as a bare number of seconds, parsed from mmsDate the same way AddMmsItem
   * stores it. Throws when mmsDate does not fit the pattern.
   */
  private String getCheckSelectionStr() throws ParseException{
      String selection = "";
      selection +="m_type ='"+ getMmsMsgTypeInt(mmsMsgType)+"'";
      selection +=" AND ";
      selection +="date ="+String.valueOf(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(mmsDate).getTime()/1000)+" AND ";
      selection +="msg_box = '"+String.valueOf(mmsBoxType)+"'";
      if(mmsTransID != null){
          selection+=" AND ";
          selection +="tr_id = '"+mmsTransID.replace("'", "''")+"'";
      }
      return selection;
  }
  
  /**
   * Restores the held message and returns a CommDefine status. SQLiteFullException gives DBFULL, a
   * null insert uri or failed part insert gives FAIL, and a failed address insert gives DBFULL
   * through checkMmsUri. The temporary SMS is deleted in finally whatever the outcome.
   */
  public int AddMmsItem()
  {
    int err = CommDefine.OKB_TASK_SUCCESS;
    String smsId = null;
    // In incremental mode, a message already on the device counts as success and nothing is
    // inserted.
    if(ApplicationConfig.getInstance().isIncremental()){
        if(checkMmsIsExist()){
            return CommDefine.OKB_TASK_SUCCESS;
        }
    }
    try
    {
      // The SMS must exist before createContentValues runs, because the thread ID is looked up
      // from it.
      smsId  = getSmsId();
      ContentValues values = createContentValues(smsId);
        Uri uri =  context.getContentResolver().insert(Uri.parse("content://mms/"), values);
        if(uri != null){
            // The same seconds value is written again after the insert, so the stored date ends up
            // as the backed-up value whatever the insert did with it.
            ContentValues date = new ContentValues(); 
            date.put("date", String.valueOf(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(mmsDate).getTime()/1000)); 
            context.getContentResolver().update(uri, date, null, null);
        }
      // A null uri goes on to checkMmsUri, which returns FAIL for it.
      err = this.checkMmsUri(uri);
    }
    catch (SQLiteFullException ex) {
      Log.d("MessageMms", ex.getMessage() + "");
      err = CommDefine.OKB_TASK_DBFULL;
    } catch (Exception ex) {
        if(ex != null){
            Log.d("MessageMms", "" + ex.getMessage());
        }
      err = CommDefine.OKB_TASK_FAIL;
    }finally{
        DeleteSmsForMms(smsId);
    }
    return err;
  }

    /**
     * Turns a null ID from addSmsForMms into an exception, so AddMmsItem reports FAIL before
     * inserting anything.
     */
    private String getSmsId() throws Exception{
        String SmsId = addSmsForMms();
        if(SmsId == null){
            throw new Exception("create sms failed");
        }else
            return SmsId;
    }

    /**
     * Adds the addresses first and the parts second. Returns FAIL for a null uri or a failed part
     * insert, DBFULL when an address insert returns null, and SUCCESS only when both steps
     * succeed. Parts are not tried after an address failure.
     */
    private int checkMmsUri(Uri uri ) throws Exception{
        int err = CommDefine.OKB_TASK_FAIL;
        if(uri != null){
            boolean bRet = addMmsPhoneNumber(uri);
            if (!bRet) {
              err = CommDefine.OKB_TASK_DBFULL;
            } else if (addMmsPartContent(uri)){
              
                err = CommDefine.OKB_TASK_SUCCESS;
            }
        }
        return err;
    }

    /**
     * Builds the message row from the held fields. Names go back to provider numbers (m_type, pri,
     * rr, d_rpt) and local date text goes back to seconds. Throws when no thread ID is found or a
     * date does not parse.
     */
    private ContentValues createContentValues(String SmsId) throws Exception,android.net.ParseException, UnsupportedEncodingException{
        String threadID = getSmsThreadIdForMms(SmsId);
        if(threadID == null){
            throw new Exception("can not create get threadId");
        }else{
            ContentValues values = new ContentValues();
            values.put("thread_id", threadID);
            // getTime is in milliseconds, so a time 1,500 ms after the epoch would be stored as 1.
            values.put("date", String.valueOf(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(this.mmsDate).getTime()/1000));

            values.put("read", String.valueOf(mmsRead));
            if(mmsSubject != null){
                values.put("sub", String.valueOf(mmsSubject));
            }
            if(mmsSubjectCharset != null)
                values.put("sub_cs", mmsSubjectCharset);
            values.put("ct_t", mmsContentType);
            values.put("ct_l", mmsContentLocation);
            if(mmsExpiry != null){
                values.put("exp", String.valueOf(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(this.mmsExpiry).getTime()/1000));
            }
            values.put("m_cls", mmsMsgCls);
            values.put("m_type", getMmsMsgTypeInt(mmsMsgType));
            values.put("v",   mmsVersion);
            values.put("m_size", mmsSize);
            if(mmsPriority != null)
                values.put("pri",getMmsPriorityInt(mmsPriority));

            values.put("tr_id", mmsTransID);
             values.put("locked", String.valueOf(mmsLocked));
             // rr and d_rpt are written as 128 for "1" and 129 for "0"; any other value, or null,
             // is written as null.
             values.put("rr", getMmsIntStr(mmsReadReport));
             values.put("d_rpt", getMmsIntStr(mmsDelReport));
             values.put("msg_box", String.valueOf(mmsBoxType));
            values.put("seen","1");
            // The later address and part inserts use the uri the provider returns, not this value.
            values.put("_id","-1");
            // The converted value is stored back into messageSubID before it is written to the
            // enabled card columns.
            messageSubID = CommonFunctions.getSimID(messageSubID, context);
            if(bDoubleCard){
              values.put("sub_id", messageSubID);
            }
            if(bHasSimId){
              values.put("sim_id", String.valueOf(messageSubID));
            }
            if(bHasSimIndex){
              values.put("sim_index", String.valueOf(messageSubID));
              // Unlike date, rev_date keeps milliseconds.
              values.put("rev_date", String.valueOf(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(this.mmsDate).getTime()));
            }
            if(bHasPhoneId){
                values.put("phone_id",  String.valueOf(messageSubID));
            }
            return values;
        }
    }
  
  /**
   * Only the first row is read. Addresses are fetched only after the parts succeed. A parse
   * failure in formatMmsParam, such as a null read column, is not caught here and reaches
   * getMmsItemByID's handler.
   */
  private boolean processResults(Cursor cur) {
    boolean bRet = false; 
    if(cur == null) {
        return bRet;
    }
    try {
            if (cur.moveToFirst()) {
                formatMmsParam(cur);
                //get mms body info   
                boolean bRetPart = getMmsPartContent(mmsID);
                if (bRetPart) {
                    bRet = getMmsPhoneNumber(mmsID);
                } else
                    bRet = false;
            }
  
    } catch (UnsupportedEncodingException ex) {
      Log.d("MessageMms", ex.getMessage() + "");
    }
    return bRet;
  }
  
  /**
   * Creates a temporary SMS so that its thread ID can be reused for the MMS. The address is the
   * first recipient for boxes 2 and 3 and the sender for box 1; box 1 with no sender returns null.
   * If the address is still null, the body is set to "test" before the SMS is created.
   */
  String addSmsForMms(){
      MessageSmsInterface sms = new MessageSmsInterface(context);
      sms.messageType = 1;
      switch (mmsBoxType) {
      case 2: 
      case 3: 
    	if(toPhoneNumber != null )
    		sms.messagePhoneNumber = toPhoneNumber[0];
        break;
      case 1: 
    	  if(fromPhoneNumber == null )
    		  return null;
        sms.messagePhoneNumber = fromPhoneNumber;
      }
      
      if(sms.messagePhoneNumber == null){
    	  sms.messageBody = "test";
      }
      
        return sms.createSmsItemForMms();
    }
  
  /**
   * Copies the row's columns into the fields and turns provider codes into held values: pri into
   * low/normal/high, m_type into a name, rr and d_rpt into "1" or "0", and date and exp from
   * seconds into local text. A null or non-numeric read, locked or date column throws.
   */
  private void formatMmsParam(Cursor cur) throws UnsupportedEncodingException{
    this.mmsID = cur.getString(cur.getColumnIndex("_id"));
    this.mmsSubject = cur.getString(cur.getColumnIndex("sub"));
    this.mmsContentType = cur.getString(cur.getColumnIndex("ct_t"));
    this.mmsContentLocation = cur.getString(cur.getColumnIndex("ct_l"));
    this.mmsMsgCls = cur.getString(cur.getColumnIndex("m_cls"));
    this.mmsVersion = cur.getString(cur.getColumnIndex("v"));
    this.mmsSize = cur.getString(cur.getColumnIndex("m_size"));
    this.mmsTransID = cur.getString(cur.getColumnIndex("tr_id"));
    this.mmsRead = Integer.parseInt(cur.getString(cur.getColumnIndex("read")));
    this.mmsLocked = Integer.parseInt(cur.getString(cur.getColumnIndex("locked")));
    this.mmsPriority = this.getMmsPriorityStr(cur.getString(cur.getColumnIndex("pri")));
    this.mmsMsgType = getMmsMsgTypeStr(cur.getString(cur.getColumnIndex("m_type")));
    this.mmsReadReport = this.getMmsInt(cur.getString(cur.getColumnIndex("rr")));
    this.mmsDelReport = this.getMmsInt(cur.getString(cur.getColumnIndex("d_rpt")));
    Date date = new Date(Long.parseLong(cur.getString(cur.getColumnIndex("date")).trim()) * 1000L);
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    this.mmsDate = formatter.format(date);
    // Cleared first so a message without an expiry never keeps the previous message's value.
    this.mmsExpiry = null;
    if(cur.getString(cur.getColumnIndex("exp")) != null){
        Date exp_date = new Date(Long.parseLong(cur.getString(cur.getColumnIndex("exp")).trim()) * 1000L);
        this.mmsExpiry = formatter.format(exp_date);
    }
    this.messageSubID = CommonFunctions.getCardID(cur,context);
  }
 
  /**
   * Whitespace-only text counts as non-empty here.
   */
  public boolean isEmpty(String astr) {
    if ((astr == null) || ((astr != null) && (astr.length() == 0))) {
      return true;
    }
    return false;
  }
  
  /**
   * Looks up the thread ID of the temporary SMS through MessageSmsInterface.
   */
  String getSmsThreadIdForMms(String smsId){
      MessageSmsInterface sms = new MessageSmsInterface(context);
        return sms.getSmsThreadID(smsId);
  }
  
  void DeleteSmsForMms(String smsId){
      MessageSmsInterface sms = new MessageSmsInterface(context);
      sms.deleteSmsForMms(smsId);
  }
  
  /**
   * Reads every part row of the message into freshly sized part arrays and reads the stored
   * content of parts whose _data is non-empty. True once the cursor is obtained, even with no
   * parts; false for a null cursor or any exception. partsNumber is set before the loop, so a
   * failure leaves it at the full count with some slots still null.
   */
  boolean getMmsPartContent(String id)  {
    Cursor curPart = null;
    boolean bRet = false;
    
    try {
      curPart = context.getContentResolver().query(Uri.parse("content://mms/" + id + "/part"), 
        null, null, null, null);
      if (curPart != null) {
        partsNumber = curPart.getCount();
        if (curPart.moveToFirst()) {
          String partID = null;
          // Holds each part's _data value only to decide whether content must be read; it is not
          // kept in a field.
          String[] text = null;
          
          partSeq = new String[partsNumber];
          partContentType = new String[partsNumber];
          partName = new String[partsNumber];
          partCharset = new String[partsNumber];
          partContentDisposition = new String[partsNumber];
          partFileName = new String[partsNumber];
          partContentID = new String[partsNumber];
          partContentLocation = new String[partsNumber];
          partCTStart = new String[partsNumber];
          partCTType = new String[partsNumber];
          partData = new String[partsNumber];
          text = new String[partsNumber];
          partText = new String[partsNumber];
          
          int colSeq = curPart.getColumnIndex("seq");
          int colType = curPart.getColumnIndex("ct");
          int colName = curPart.getColumnIndex("name");
          int colChar = curPart.getColumnIndex("chset");
          int colDisp = curPart.getColumnIndex("cd");
          int colFile = curPart.getColumnIndex("fn");
          int colCID = curPart.getColumnIndex("cid");
          int colCL = curPart.getColumnIndex("cl");
          int colCTS = curPart.getColumnIndex("ctt_s");
          int colCT = curPart.getColumnIndex("ctt_t");
          
          int colT = curPart.getColumnIndex("_data");
          
          int colText = curPart.getColumnIndex("text");
          int index = 0;

          do
          {
            partSeq[index] = curPart.getString(colSeq);
            partContentType[index] = curPart.getString(colType);
            partName[index] = curPart.getString(colName);
            partCharset[index] = curPart.getString(colChar);
            partContentDisposition[index] = curPart.getString(colDisp);
            partFileName[index] = curPart.getString(colFile);
            partContentID[index] = curPart.getString(colCID);
            partContentLocation[index] = curPart.getString(colCL);
            partCTStart[index] = curPart.getString(colCTS);
            partCTType[index] = curPart.getString(colCT);
            text[index] = curPart.getString(colT);
            
            partText[index] = curPart.getString(colText);

            partID = curPart.getString(curPart.getColumnIndex("_id"));

            // parts stored as a file are read and kept as Base64
            if((text[index] != null) && (text[index].length() != 0)){
                Log.d(LOG_TAG, " length = "+ text[index].length());
                getMmsData(index,partID);
            }
            index++;
          }while (curPart.moveToNext());
        }
        curPart.close();
        bRet = true;
      }
    }
    catch (Exception ex)
    {
      Log.d("MessageMms", ex.getMessage() + "");
      bRet = false;
    } finally {
      if (curPart != null)
        curPart.close();
    }
    return bRet;
  }

  boolean getMmsData(int index,String id)throws Exception{
      int c='0';
      byte[] by=new byte[256];
      ByteArrayOutputStream bos=new ByteArrayOutputStream();
      InputStream is=null;
      try {
          Uri partURI = Uri.parse("content://mms/part/" + id);
          is = context.getContentResolver().openInputStream(partURI);
          
          while ((c = is.read(by)) != -1) {
              bos.write(by, 0, c);
          }
          partData[index] = bytesToB64String(bos.toByteArray());
      } catch (IOException ex) {
          throw ex ;
      } finally{
          if(is != null)
              try{
                  is.close();
              }catch(IOException ex){
                  throw ex;
              }
          if(bos != null)
              try{
                  bos.close();
              }catch(IOException ex){
                  throw ex;
              }
      }
      return true;
  }
  
  
  /**
   * Inserts each held part under the new message in array order, then writes its content when
   * partData is set. Stops and returns false at the first insert that returns null, and returns
   * true when there are no parts. Exceptions are logged and passed up to AddMmsItem.
   */
  boolean addMmsPartContent(Uri uri) throws Exception {
    Uri uriPart = null;
    
    boolean bRet = true;
    
      // The id from the new message uri links each part row to that message.
      long mmsId = ContentUris.parseId(uri);
      if(partsNumber >0){
          try{
              int index=0;
              do {
                  ContentValues values = new ContentValues();
                  values.put("seq",partSeq[index]);
                  values.put("ct",partContentType[index]);
                  values.put("name",partName[index]);
                  values.put("chset",partCharset[index]);
                  values.put("cd",partContentDisposition[index]);
                  values.put("fn",partFileName[index]);
                  values.put("cid",partContentID[index]);
                  values.put("cl",partContentLocation[index]);
                  values.put("ctt_s",partCTStart[index]);
                  values.put("ctt_t",partCTType[index]);
                  // The _data column is not written here; content goes through addMmsData on the
                  // part uri instead.
                  values.put("text",partText[index]);
                  uriPart = context.getContentResolver().insert(Uri.parse("content://mms/" + mmsId + "/part"), values);
                  if(uriPart == null){
                      bRet = false;
                      break;
                  }else if(partData[index] != null){
                       addMmsData(uriPart,index);
                  }
                  index++;
              } while (index<this.partsNumber);
          }catch (SQLiteFullException ex) {
              Log.d("MessageMms", ex.getMessage() + "");
              throw ex;
          } catch(Exception ex){
              Log.d("MessageMms", ex.getMessage() + "");
              throw ex;
          }
      }

    return bRet;
  }

  
  boolean addMmsData(Uri uri,int subindex) throws Exception{
      int bytesRead;
      byte[] buffer=new byte[256];
        long partId = ContentUris.parseId(uri);
        try {
            ByteArrayInputStream is = new ByteArrayInputStream(B64StringTobytes(partData[subindex]));
            OutputStream os = null;
            try {
                Uri partURI = Uri.parse("content://mms/part/" + partId);
                os = context.getContentResolver().openOutputStream(partURI);
                
                while ((bytesRead = is.read(buffer)) != -1) {
                    os.write(buffer, 0, bytesRead);
                }
            } catch (IOException ex) {
                throw ex ;
            } finally{
                if(is != null)
                    try{
                        is.close();
                    }catch(IOException ex){
                        throw ex;
                    }
                if(os != null)
                    try{
                        os.close();
                    }catch(IOException ex){
                        throw ex;
                    }
            }
        }catch (SQLiteFullException ex) {
            Log.d("MessageMms", ex.getMessage() + "");
            throw ex;
          } catch (Exception ex){
              throw ex;
          }

      return true;
  }

  /**
   * To addresses have type 151 and From has type 137; only the first From row is kept.
   * The To count and array are cleared first, so a message without To rows keeps none of the
   * previous message's recipients.
   */
  boolean getMmsPhoneNumber(String id) {
    String[] projection = { "address" };
    Cursor curAddrTo = null;
    Cursor curAddrFrom = null;
    boolean bRet = false;
    toPhoneNumberCounts = 0;
    toPhoneNumber = null;
    try
    {
      curAddrTo = context.getContentResolver().query(Uri.parse("content://mms/" + id + "/addr"), 
        projection, "type =" + MMS_ADDR_TYPE_TO, null, null);
      if (curAddrTo != null) {
        toPhoneNumberCounts = curAddrTo.getCount();
        if (curAddrTo.moveToFirst()) {
          toPhoneNumber = new String[toPhoneNumberCounts];
          int col_address = curAddrTo.getColumnIndex("address");
          int index = 0;
          do {
            toPhoneNumber[index] = curAddrTo.getString(col_address);
            index++;
          }while (curAddrTo.moveToNext());
        }
        curAddrTo.close();
      }
      // Cleared before the query, so a message with no From row leaves null instead of the
      // previous sender. The method still returns true when both cursors are null.
      fromPhoneNumber = null;
      curAddrFrom = context.getContentResolver().query(Uri.parse("content://mms/" + id + "/addr"), 
        projection, "type =" + MMS_ADDR_TYPE_FROM, null, null);
      if (curAddrFrom != null) {
        if (curAddrFrom.moveToFirst()) {
          int col_address = curAddrFrom.getColumnIndex("address");
          fromPhoneNumber = curAddrFrom.getString(col_address);
        }
        curAddrFrom.close();
      }
      bRet = true;
    }
    catch (Exception ex)
    {
      Log.d("MessageMms", ex.getMessage() + "");
      bRet= false;
    }
    return bRet;
  }
  
  /**
   * Inserts one To row per held recipient, then the single From row. A null uri marks failure, but
   * the remaining To rows are still tried; the From insert is skipped after any failure. With no
   * recipients and no sender nothing is inserted and true is returned.
   */
  boolean addMmsPhoneNumber(Uri uri) throws Exception {
      Uri uriAddrTo = null;
      Uri uriAddrFrom = null;
        boolean bRet = true;
        long mmsId = ContentUris.parseId(uri);
        if(toPhoneNumberCounts >0 || fromPhoneNumber != null){
            try{
                for(int i=0;i<toPhoneNumberCounts;i++ ){
                    ContentValues values = new ContentValues();
                    values.put("address",toPhoneNumber[i]);
                    values.put("type",MMS_ADDR_TYPE_TO);
                    uriAddrTo = context.getContentResolver().insert(Uri.parse("content://mms/" + mmsId + "/addr"), values);
                    if(uriAddrTo == null){
                        bRet = false;
                    }
                }
                if(bRet && fromPhoneNumber != null){
                    ContentValues values=new ContentValues();
                    values.put("address", fromPhoneNumber);
                    values.put("type",MMS_ADDR_TYPE_FROM);
                    uriAddrFrom = context.getContentResolver().insert(Uri.parse("content://mms/" + mmsId + "/addr"), values);
                    if(uriAddrFrom == null)
                        bRet = false;
                }
            }catch (SQLiteFullException ex) {
                Log.d("MessageMms", ex.getMessage() + "");
                throw ex;
              } catch(Exception ex){
                    Log.d("MessageMms", ex.getMessage() + "");
                    throw ex;
              }
        }
      return bRet;
    }
  
  /**
   * Turns 128, 129 and 130 into low, normal and high. An empty, unparsable or other value gives
   * null, and parse errors are logged.
   */
  String getMmsPriorityStr(String priStr)
  {
    int priInt = 0;
    String PriString = null;
    if (!isEmpty(priStr)) {
      try {
         priInt = Integer.parseInt(priStr);
        switch (priInt) {
        case 128: 
          PriString = "low";
          break;
        case 129: 
          PriString = "normal";
          break;
        case 130: 
          PriString = "high";
          break;
        }
      } catch (Exception e) {
          e.printStackTrace();
          Logging.e(e.getMessage());
      }
    }
    return PriString;
  }
  
  /**
   * Reverse of getMmsPriorityStr. matches needs the whole string to fit the word and is
   * case-sensitive, so "High" gives 0.
   */
  int getMmsPriorityInt(String pri){
      int iPri = 0;
      if (pri != null)
        if (pri.matches("low"))
            iPri = 128;
        else if (pri.matches("normal"))
            iPri = 129;
        else if (pri.matches("high"))
            iPri = 130;
      return iPri;
  }
  
  /**
   * Finds the name by its offset from 128: 132 − 128 = 4 gives RETRIEVE_CONF and 160 − 128 = 32
   * gives PUSH_SI. Values outside 128..161 and the gap 152..159 give null, and a non-numeric value
   * throws.
   */
  String getMmsMsgTypeStr(String msgType)
  {
    if (msgType != null)
    {
      int typeInt = Integer.parseInt(msgType);
      
      String[] pduTypes = { "SEND_REQ", "SEND_CONF", "NOTIFICATION_IND", "NOTIFYRESP_IND", "RETRIEVE_CONF", 
        "ACKNOWLEDGE_IND", "DELIVERY_IND", "READ_REC_IND", "READ_ORIG_IND", "FORWARD_REQ", 
        "FORWARD_CONF", "MBOX_STORE_REQ", "MBOX_STORE_CONF", "MBOX_VIEW_REQ", "MBOX_VIEW_CONF", 
        "MBOX_UPLOAD_REQ", "MBOX_UPLOAD_CONF", "MBOX_DELETE_REQ", "MBOX_DELETE_CONF", "MBOX_DESCR", 
        "DELETE_REQ", "DELETE_CONF", "CANCEL_REQ", "CANCEL_CONF", null, null, 
        null, null, null, null, null, null, "PUSH_SI", "PUSH_SL" };
      

      Integer[] pduValues = { Integer.valueOf(128), Integer.valueOf(129), Integer.valueOf(130), Integer.valueOf(131), Integer.valueOf(132), 
        Integer.valueOf(133), Integer.valueOf(134), Integer.valueOf(135), Integer.valueOf(136), Integer.valueOf(137), 
        Integer.valueOf(138), Integer.valueOf(139), Integer.valueOf(140), Integer.valueOf(141), Integer.valueOf(142), 
        Integer.valueOf(143), Integer.valueOf(144), Integer.valueOf(145), Integer.valueOf(146), Integer.valueOf(147), 
        Integer.valueOf(148), Integer.valueOf(149), Integer.valueOf(150), Integer.valueOf(151), Integer.valueOf(152), 
        Integer.valueOf(153), Integer.valueOf(154), Integer.valueOf(155), Integer.valueOf(156), Integer.valueOf(157), 
        Integer.valueOf(158), Integer.valueOf(159), Integer.valueOf(160), Integer.valueOf(161) };
      
      // Only the first and last entries of pduValues are read, as the range bounds; the two arrays
      // must stay the same length and in step.
      if ((typeInt < pduValues[0].intValue()) || (typeInt > pduValues[(pduValues.length - 1)].intValue())) {
        return null;
      }
      return pduTypes[(typeInt - pduValues[0].intValue())];
    }
    
    return null;
  }
  
  /**
   * 128 becomes "1", 129 becomes "0", and anything else becomes null; a non-numeric value throws.
   */
  String getMmsInt(String value) {
    if (value != null) {
      int typeInt = Integer.parseInt(value);
      switch (typeInt) {
      case 128: 
        return "1";
      case 129: 
        return "0";
      }
    }
    return null;
  }

  /**
   * Reverse of getMmsInt: "1" becomes "128", "0" becomes "129", and anything else becomes null.
   */
  String getMmsIntStr(String value){
      if(value !=null ){
          if(value.matches("1"))
              return "128";
          else if(value.matches("0"))
              return "129";
      }
      return null;
  }
  /**
   * Reverse of getMmsMsgTypeStr using whole-string matches. A null or unknown name gives 0, and
   * createContentValues writes that 0 to m_type unchanged.
   */
  int getMmsMsgTypeInt(String msgType){
    int iRet = 0;
    if(msgType != null){
        if(msgType.matches("SEND_REQ"))
            iRet = 128;
        else if(msgType.matches("SEND_CONF"))
            iRet = 129;
        else if(msgType.matches("NOTIFICATION_IND"))
            iRet = 130;
        else if(msgType.matches("NOTIFYRESP_IND"))
            iRet = 131;
        else if(msgType.matches("RETRIEVE_CONF"))
            iRet = 132;
        else if(msgType.matches("ACKNOWLEDGE_IND"))
            iRet = 133;
        else if(msgType.matches("DELIVERY_IND"))
            iRet = 134;
        else if(msgType.matches("READ_REC_IND"))
            iRet = 135;
        else if(msgType.matches("READ_ORIG_IND"))
            iRet = 136;
        else if(msgType.matches("FORWARD_REQ"))
            iRet = 137;
        else if(msgType.matches("FORWARD_CONF"))
            iRet = 138;
        else if(msgType.matches("MBOX_STORE_REQ"))
            iRet = 139;
        else if(msgType.matches("MBOX_STORE_CONF"))
            iRet = 140;
        else if(msgType.matches("MBOX_VIEW_REQ"))
            iRet = 141;
        else if(msgType.matches("MBOX_VIEW_CONF"))
            iRet = 142;
        else if(msgType.matches("MBOX_UPLOAD_REQ"))
            iRet = 143;
        else if(msgType.matches("MBOX_UPLOAD_CONF"))
            iRet = 144;
        else if(msgType.matches("MBOX_DELETE_REQ"))
            iRet = 145;
        else if(msgType.matches("MBOX_DELETE_CONF"))
            iRet = 146;
        else if(msgType.matches("MBOX_DESCR"))
            iRet = 147;
        else if(msgType.matches("DELETE_REQ"))
            iRet = 148;
        else if(msgType.matches("DELETE_CONF"))
            iRet = 149;
        else if(msgType.matches("CANCEL_REQ"))
            iRet = 150;
        else if(msgType.matches("CANCEL_CONF"))
            iRet = 151;
        else if(msgType.matches("PUSH_SI"))
            iRet = 160;
        else if(msgType.matches("PUSH_SL"))
            iRet = 161;
    }
    return iRet;
    
  }
    /**
     * null maps to null in both directions, so a part without content stays null through encoding
     * and decoding.
     */
    public static final String bytesToB64String(final byte[] bArray) {
        return bArray == null ? null : Base64.encodeToString(bArray,Base64.DEFAULT);
    }
    public static byte[] B64StringTobytes( final String str) {
        return str == null ? null : Base64.decode(str, Base64.DEFAULT);
    }

    /*********************************************
     * estimate the space needed by the mms backup
     */
    public long getBackupDataSize(){
        // Uses the same per-box filters as the backup listing, so the estimate follows what
        // getMmsIDArray would return.
        int iMmsNum = 0;
        iMmsNum += getMmsCount("content://mms/inbox");
        iMmsNum += getMmsCount("content://mms/sent");
        Log.d("backup", "getMmsCount " + iMmsNum);
        // Assumes 300 KiB per message, so 10 messages give 3,072,000 bytes. The multiplication is
        // done in long, so large counts do not overflow. Drafts are not counted.
        return iMmsNum * 300L * 1024;
    }
    /**
     * Inbox plus sent, as in the size estimate; drafts are left out, and a box whose query fails
     * counts as 0.
     */
    public int getBackupCount() {
        int result = getMmsCount("content://mms/inbox");
        result += getMmsCount("content://mms/sent");
        return result;
    }
}
