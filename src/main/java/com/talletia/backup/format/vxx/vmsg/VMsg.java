/*
 * Converts single SMS and MMS records to and from vMessage-style text blocks (BEGIN:VMSG ...
 * END:VMSG) for backup and restore. Export methods take a running index. A static inbox size
 * captured at index 0 splits that index range into inbox entries followed by sent-box entries.
 * Each export call builds one block with contact cards, a VBODY of header lines and, for MMS, one
 * VPART per part. Import methods take the lines of one block, read the fields into a message
 * object and ask it to create the record. Every field read goes through getItemDataByBeginStr,
 * which removes the line it matches, so the order of lookups decides which line each field takes.
 */
package com.talletia.backup.format.vxx.vmsg;

import com.talletia.backup.common.CommDefine;
import android.content.Context;

import com.talletia.backup.format.vxx.Vxx;

import java.util.LinkedList;
import java.util.List;

// vmsg implement
public class VMsg extends Vxx
{
    public VMsg() {
    }
    
    /**
     * Number of inbox SMS captured when export index 0 is processed. It stays set between calls
     * and is replaced only at the next index 0, so an export pass must step through indices in
     * order starting from 0.
     */
    private static int smsInboxSize = 0;
    /**
     * Same role as smsInboxSize for MMS exports. It is a separate field, so an SMS pass and an MMS
     * pass each keep their own split point.
     */
    private static int mmsInboxSize = 0;
    
    /**
     * Returns the vMessage text for the SMS at position curNum in the combined order of inbox then
     * sent box, or null when getSmsAndSendBack reports failure. Positions below the captured inbox
     * size index the inbox; the rest are shifted down by that size. For example, with 3 inbox
     * messages, curNum 4 selects sent-box entry 1.
     */
    public static String export1SmsVmsgStr(MessageSmsInterface message, int curNum) {
        String smsVmsg = null;

        // The inbox query runs only at the first position, so a pass that does not start at 0 uses
        // the size left by an earlier pass.
        if (curNum == 0) {
            smsInboxSize = message.getMessageIDArray("content://sms/inbox");
        }
        // send box data
        if (curNum == smsInboxSize) {
            // The sent-box query is issued once, at the first position past the inbox. When the
            // inbox is empty that is position 0, right after the inbox query, and every position
            // then maps to the sent box with realIndex equal to curNum.
            message.getMessageIDArray("content://sms/sent");
        }
        boolean isInbox = false;
        if (curNum < smsInboxSize) {
            isInbox = true;
        }
        int realIndex = curNum;
        String boxType = "content://sms/inbox";
        String boxFlag = "X-BOX:INBOX";
        if (!isInbox) {
            boxType = "content://sms/sent";
            boxFlag = "X-BOX:SENDBOX";
            realIndex -= smsInboxSize;
        }

        int id = Integer.valueOf(message.getMessageSmsIDArrayByIndex(realIndex));
        if (message.getSmsAndSendBack(boxType, id)) {
            StringBuffer vmsgSb = new StringBuffer(512);
            vmsgSb.append("BEGIN:VMSG\r\n");
            vmsgSb.append("VERSION:1.1\r\n");

            // The contact card is written only when checkString accepts the number; otherwise the
            // block goes straight to the body.
            if (checkString(message.messagePhoneNumber)) {
                vmsgSb.append("BEGIN:VCARD\r\n");
                vmsgSb.append("TEL:" + message.messagePhoneNumber + "\r\n");
                vmsgSb.append("END:VCARD\r\n");
            }

            makeSmsBodyString(message, isInbox, boxFlag, vmsgSb);
            vmsgSb.append("END:VMSG\r\n");
            smsVmsg = vmsgSb.toString();
        }
        return smsVmsg;
    }
    
    /**
     * Restores one SMS from the lines of a single block and returns the result code of
     * createSmsItem. It returns OKB_TASK_FAIL only when the block declares a type other than SMS;
     * a block with no X-TYPE line is still treated as SMS. The list passed in is modified, because
     * each field found is removed from it.
     */
    public static int import1Sms(List<String> sms1Vmsg, Context context) {
        int result;

        String smsData = getItemDataByBeginStr(sms1Vmsg, "X-TYPE:");
        if (smsData != null && !smsData.equals("SMS")) {
            result = CommDefine.OKB_TASK_FAIL;
            return result;
        }

        MessageSmsInterface message = new MessageSmsInterface(context);

        // TEL: is read before any box-specific fallback, so a TEL line takes precedence over
        // FROMTEL or TOTEL.
        message.messagePhoneNumber = getItemDataByBeginStr(sms1Vmsg,
                "TEL:");
        // Type 1 is the inbox default; getSendBoxData changes it to 2 for sent-box blocks.
        message.messageType = 1;
        String boxFlag = getItemDataByBeginStr(sms1Vmsg,
                "X-BOX:");
        if (boxFlag == null) {
            boxFlag = getItemDataByBeginStr(sms1Vmsg,
                    "X-IRMC-BOX:");
        }
        // Both SENTBOX and SENDBOX mark a sent message, and export writes SENDBOX. Any other
        // value, or a missing one, falls back to inbox handling.
        if (boxFlag != null
                && (boxFlag.equals("SENTBOX") || boxFlag.equals("SENDBOX"))) {
            getSendBoxData(sms1Vmsg, message);
        } else {
            // default is inbox data
            getInboxData(sms1Vmsg, message);
        }

        message.messageSubID = getItemDataByBeginStr(sms1Vmsg, "X-SIMID:");
        if (message.messageSubID == null) {
            message.messageSubID = getItemDataByBeginStr(sms1Vmsg, "X-CARD:");
        }
        String str = getItemDataByBeginStr(sms1Vmsg, "X-LOCKED:");
        // Only the exact value LOCKED sets the lock flag. Anything else, including a missing line,
        // leaves it at 0.
        message.messageLock = 0;
        if (str != null && str.equals("LOCKED")) {
            message.messageLock = 1;
        }

        getDateAndBody(sms1Vmsg, message);
        result = message.createSmsItem();

        return result;
    }

    /**
     * Each lookup tries the mixed-case title first and the upper-case one only if the first is
     * absent, because startsWith is case-sensitive.
     */
    private static void getDateAndBody(List<String> sms1Vmsg,
            MessageSmsInterface message) {
        message.messageDate = getItemDataByBeginStr(sms1Vmsg,
                "Date:");
        if (message.messageDate == null) {
            message.messageDate = getItemDataByBeginStr(sms1Vmsg,
                    "DATE:");
        }

        message.messageBody = getUtf8QPStr(sms1Vmsg,
                "Subject");
        if (message.messageBody == null) {
            message.messageBody = getUtf8QPStr(sms1Vmsg,
                    "SUBJECT");
        }
    }

    /**
     * Called only for sent-box blocks. The TOTEL recipient is used only when no TEL line was found
     * earlier.
     */
    private static void getSendBoxData(List<String> sms1Vmsg,
            MessageSmsInterface message) {
        message.messageType = 2;
        if (message.messagePhoneNumber == null) {
            message.messagePhoneNumber = getItemDataByBeginStr(sms1Vmsg,
                    "TOTEL:");
        }
    }

    /**
     * Read state defaults to 0 and becomes 1 only for the exact value READ. That value is taken
     * from X-READ or, if X-READ is absent, from X-STATUS.
     */
    private static void getInboxData(List<String> sms1Vmsg,
            MessageSmsInterface message) {
        if (message.messagePhoneNumber == null) {
            message.messagePhoneNumber = getItemDataByBeginStr(sms1Vmsg,
                    "FROMTEL:");
        }
        message.messageRead = 0;
        String read = getItemDataByBeginStr(sms1Vmsg, "X-READ:");
        if (read == null) {
            read = getItemDataByBeginStr(sms1Vmsg, "X-STATUS:");
        }
        if (read != null && read.equals("READ")) {
            message.messageRead = 1;
        }
    }

    /**
     * MMS counterpart of export1SmsVmsgStr, with the same index split and the same need to run
     * from position 0 upward, using mmsInboxSize. Returns null when getMmsItemByID fails. Sections
     * are written in the order contact cards, VBODY, then parts, which is the layout import1Mms
     * reads back.
     */
    public static String export1MmsVmsgStr(MessageMmsInterface message, int curNum) {
        String mmsVmsg = null;

        if (curNum == 0) {
            mmsInboxSize = message.getMmsIDArray("content://mms/inbox");
        }
        if (curNum == mmsInboxSize) {
            message.getMmsIDArray("content://mms/sent");
        }
        boolean isInbox = false;
        if (curNum < mmsInboxSize) {
            isInbox = true;
        }
        int realIndex = curNum;
        String boxType = "content://mms/inbox";
        String boxFlag = "X-BOX:INBOX";
        if (!isInbox) {
            boxType = "content://mms/sent";
            boxFlag = "X-BOX:SENDBOX";
            realIndex -= mmsInboxSize;
        }

        boolean isSuccess = false;
        int id = Integer.valueOf(message.GetMmsIDArrayByIndex(realIndex));
        isSuccess = message.getMmsItemByID(boxType, id);
        if (isSuccess) {
            StringBuffer mmsVmsgSb = new StringBuffer("");

            mmsVmsgSb.append("BEGIN:VMSG\r\n");
            mmsVmsgSb.append("VERSION:1.1\r\n");

            makeMmsTelString(message, isInbox, mmsVmsgSb);

            makeMmsBodyString(message, isInbox, boxFlag, mmsVmsgSb);

            makeMmsPartString(message, mmsVmsgSb);

            mmsVmsgSb.append("END:VMSG\r\n");

            mmsVmsg = mmsVmsgSb.toString();
        }
        return mmsVmsg;
    }

    /**
     * Restores one MMS block and fails with OKB_TASK_FAIL only when X-TYPE is present and not MMS.
     * Box detection mirrors the SMS import, with mmsBoxType 1 for inbox and 2 for sent.
     */
    public static int import1Mms(List<String> mms1Vmsg, Context context) {
        int result;

        String mmsData = getItemDataByBeginStr(mms1Vmsg, "X-TYPE:");
        if (mmsData != null && !mmsData.equals("MMS")) {
            result = CommDefine.OKB_TASK_FAIL;
            return result;
        }

        MessageMmsInterface message = new MessageMmsInterface(context);

        String boxFlag = getItemDataByBeginStr(mms1Vmsg,
                "X-BOX:");
        if (boxFlag == null) {
            boxFlag = getItemDataByBeginStr(mms1Vmsg,
                    "X-IRMC-BOX:");
        }
        boolean isInbox = true;
        message.mmsBoxType = 1;
        if (boxFlag != null
                && (boxFlag.equals("SENTBOX") || boxFlag.equals("SENDBOX"))) {
            isInbox = false;
            message.mmsBoxType = 2;
        }
        // Phone numbers, body headers and parts are read in this order, so each earlier lookup has
        // already removed its lines before the part stage splits the remaining lines into parts.
        getMmsTelString(message, isInbox, mms1Vmsg);

        getMmsBodyString(message, isInbox, mms1Vmsg);

        getMmsPartString(message, mms1Vmsg);

        result = message.AddMmsItem();

        return result;
    }

    /**
     * Writes the VBODY section in this order: box flag, read state (inbox messages only), SIM id
     * (0 when checkString rejects it), lock state, type, date, and the quoted-printable Subject
     * that holds the message text. The SMS import looks up these same titles.
     */
    private static void makeSmsBodyString(MessageSmsInterface message,
            boolean isInbox, String boxFlag, StringBuffer vmsgSb) {
        vmsgSb.append("BEGIN:VBODY\r\n");
        vmsgSb.append(boxFlag + "\r\n");
        if (isInbox) {
            if (message.messageRead != 0) {
                vmsgSb.append("X-READ:READ\r\n");
            } else {
                vmsgSb.append("X-READ:UNREAD\r\n");
            }
        }
        
        if (checkString(message.messageSubID)) {
            vmsgSb.append("X-SIMID:" + message.messageSubID + "\r\n");
        } else {
            vmsgSb.append("X-SIMID:0\r\n");
        }
        
        if (message.messageLock == 0) {
            vmsgSb.append("X-LOCKED:UNLOCKED\r\n");
        } else {
            vmsgSb.append("X-LOCKED:LOCKED\r\n");
        }
        vmsgSb.append("X-TYPE:SMS\r\n");
        
        appendItem(vmsgSb, "Date:", message.messageDate);
        
        appendItemWithQP(vmsgSb, "Subject", message.messageBody);
        vmsgSb.append("END:VBODY\r\n");
    }

    /**
     * Emits one VPART per part in array order, from 0 to partsNumber - 1, with the fields in a
     * fixed order ending in data and text. Every part array must hold at least partsNumber
     * entries.
     */
    private static void makeMmsPartString(MessageMmsInterface message,
            StringBuffer mmsVmsgSb) {
        int partsNum = message.partsNumber;
        for (int i = 0; i < partsNum; i ++) {
            mmsVmsgSb.append("BEGIN:VPART\r\n");
            appendItem(mmsVmsgSb, "X-MMS-PART-SEQ:", message.partSeq[i]);
            appendItem(mmsVmsgSb, "X-MMS-PART-CONTENT-TYPE:",
                    message.partContentType[i]);
            appendItem(mmsVmsgSb, "X-MMS-PART-NAME:", message.partName[i]);
            appendItem(mmsVmsgSb, "X-MMS-PART-CHARSET:",
                    message.partCharset[i]);
            appendItem(mmsVmsgSb, "X-MMS-PART-CONTENT-DISPOSITION:",
                    message.partContentDisposition[i]);
            appendItem(mmsVmsgSb, "X-MMS-PART-FILENAME:",
                    message.partFileName[i]);
            appendItem(mmsVmsgSb, "X-MMS-PART-CONTENT-ID:",
                    message.partContentID[i]);
            appendItem(mmsVmsgSb, "X-MMS-PART-CONTENT-LOCATION:",
                    message.partContentLocation[i]);
            appendItem(mmsVmsgSb, "X-MMS-PART-CT-START:",
                    message.partCTStart[i]);
            appendItem(mmsVmsgSb, "X-MMS-PART-CT-TYPE:",
                    message.partCTType[i]);
            appendItem(mmsVmsgSb, "X-MMS-PART-DATA:",
                    message.partData[i]);
            // The part data is cleared once it has been copied into the buffer, so the message
            // object no longer holds it after export.
            message.partData[i] = null;
            appendItem(mmsVmsgSb, "X-MMS-PART-TEXT:",
                    message.partText[i]);
            mmsVmsgSb.append("END:VPART\r\n");
        }
    }
    
    /**
     * Splits the remaining lines into parts, one list per BEGIN:VPART / END:VPART pair matched by
     * exact line equality; lines outside a pair are ignored. It then sizes every part array to the
     * part count and fills the arrays field by field.
     */
    private static void getMmsPartString(MessageMmsInterface message,
            List<String> mms1Vmsg) {
        List<LinkedList<String>> parts = new LinkedList<LinkedList<String>>();
        boolean found1Part = false;
        LinkedList<String> part = null;
        for (String line : mms1Vmsg) {
            if (line.equals("BEGIN:VPART")) {
                found1Part = true;
                part = new LinkedList<String>();
            } else if (line.equals("END:VPART")) {
                found1Part = false;
                parts.add(part);
            } else if (found1Part) {
                if (part != null)
                    part.add(line);
            }
        }
        message.partsNumber = parts.size();
        // With no parts, only partsNumber is set, to 0, and the part arrays are left as they were.
        if (message.partsNumber < 1)
            return;
        message.partSeq = new String[message.partsNumber];
        message.partContentType = new String[message.partsNumber];
        message.partName = new String[message.partsNumber];
        message.partCharset = new String[message.partsNumber];
        message.partContentDisposition = new String[message.partsNumber];
        message.partFileName = new String[message.partsNumber];
        message.partContentID = new String[message.partsNumber];
        message.partContentLocation = new String[message.partsNumber];
        message.partCTStart = new String[message.partsNumber];
        message.partCTType = new String[message.partsNumber];
        message.partData = new String[message.partsNumber];
        message.partText = new String[message.partsNumber];
        for (int i = 0; i < message.partsNumber; i ++) 
        {
            List<String> onePart = parts.get(i);
            message.partSeq[i] = getItemDataByBeginStr(onePart, "X-MMS-PART-SEQ:");
            message.partContentType[i] = getItemDataByBeginStr(onePart, "X-MMS-PART-CONTENT-TYPE:");
            message.partName[i] = getItemDataByBeginStr(onePart, "X-MMS-PART-NAME:");
            message.partCharset[i] = getItemDataByBeginStr(onePart, "X-MMS-PART-CHARSET:");
            message.partContentDisposition[i] = getItemDataByBeginStr(onePart, "X-MMS-PART-CONTENT-DISPOSITION:");
            // Falls back to a title spelled with an underscore when the hyphenated one is absent.
            if (message.partContentDisposition[i] == null)
            {
                message.partContentDisposition[i] = getItemDataByBeginStr(onePart, "X-MMS-PART-CONTENT_DISPOSITION:");
            }
            message.partFileName[i] = getItemDataByBeginStr(onePart, "X-MMS-PART-FILENAME:");
            message.partContentID[i] = getItemDataByBeginStr(onePart, "X-MMS-PART-CONTENT-ID:");
            message.partContentLocation[i]= getItemDataByBeginStr(onePart, "X-MMS-PART-CONTENT-LOCATION:");
            message.partCTStart[i] = getItemDataByBeginStr(onePart, "X-MMS-PART-CT-START:");
            message.partCTType[i] = getItemDataByBeginStr(onePart, "X-MMS-PART-CT-TYPE:");
            // Data and text are read last. The lookups above have already removed their header
            // lines from onePart, so the lines after the data title are only its continuation
            // lines and the text line.
            message.partData[i] = getMmsPartEndData(onePart, "X-MMS-PART-DATA:");
            message.partText[i] = getMmsPartEndData(onePart, "X-MMS-PART-TEXT:");
        }
    }

    // Collects the value after the title plus the following lines of the part, up to a text line
    private static String getMmsPartEndData(List<String> onePart, String title) {
        String data = null;
        boolean found = false;
        StringBuffer sb = new StringBuffer("");
        // Strips the leading X-MMS so the title becomes, for example, -PART-DATA:. indexOf then
        // matches it anywhere in a line, which covers both the X-MMS- form and the alternate
        // prefix that getItemDataByBeginStr accepts.
        if (title.startsWith("X-MMS-"))
        {
        	title = title.substring("X-MMS".length());
        }
        for(String line : onePart) {
            if (found) {
                // Continuation lines are joined with no separator. Data stops at the text line.
                // Text has no later stop line, so it takes every line after it up to the end of
                // the part.
                if (-1 != line.indexOf("-PART-TEXT:")) {
                    break;
                }
                sb.append(line);
            } else {
                int index = line.indexOf(title);
                if (-1 != index) {
                    String item = line.substring(index + title.length());
                    sb.append(item);
                    found = true;
                }
            }
        }
        data = sb.toString();
        // A title found with nothing after it yields an empty string; a title never found yields
        // null.
        if(!found) {
            data = null;
        }
        return data;
    }

    /**
     * Inbox messages get a single card for the sender. Sent messages get one card per recipient
     * that checkString accepts, in array order.
     */
    private static void makeMmsTelString(MessageMmsInterface message,
            boolean isInbox, StringBuffer mmsVmsgSb) {
        if (isInbox) {
            if (checkString(message.fromPhoneNumber)) {
                mmsVmsgSb.append("BEGIN:VCARD\r\n");
                mmsVmsgSb.append("TEL:");
                mmsVmsgSb.append(message.fromPhoneNumber);
                mmsVmsgSb.append("\r\n");
                mmsVmsgSb.append("END:VCARD\r\n");
            }
        } else {
            if (message.toPhoneNumber != null && message.toPhoneNumber.length > 0){
                for (int j = 0; j < message.toPhoneNumber.length; j ++) {
                    if (checkString(message.toPhoneNumber[j])) {
                        mmsVmsgSb.append("BEGIN:VCARD\r\n");
                        mmsVmsgSb.append("TEL:");
                        mmsVmsgSb.append(message.toPhoneNumber[j]);
                        mmsVmsgSb.append("\r\n");
                        mmsVmsgSb.append("END:VCARD\r\n");
                    }
                }
            }
        }
    }

    /**
     * Reverse of makeMmsTelString. For sent messages it collects every recipient line, and because
     * each lookup removes the line it returns, the loop ends once none are left. Each round tries
     * TEL before TOTEL, so all TEL lines come first: lines TEL:a, TOTEL:b, TEL:c give a, c, b.
     * toPhoneNumber and its count are set only when at least one number was found. For inbox
     * messages only the first TEL line, or else FROMTEL, is kept.
     */
    private static void getMmsTelString(MessageMmsInterface message,
            boolean isInbox, List<String> mms1Vmsg) {
        if (!isInbox) {
            String phone = getItemDataByBeginStr(mms1Vmsg, "TEL:");
            if (phone == null) {
                phone = getItemDataByBeginStr(mms1Vmsg, "TOTEL:");
            }
            List<String> phoneList = new LinkedList<String>();
            while (phone != null) {
                phoneList.add(phone);
                phone = getItemDataByBeginStr(mms1Vmsg, "TEL:");
                if (phone == null) {
                    phone = getItemDataByBeginStr(mms1Vmsg, "TOTEL:");
                }
            }
            if (phoneList.size() > 0) {
                message.toPhoneNumber = new String[phoneList.size()];
                int i = 0;
                for (String toPhone : phoneList) {
                    message.toPhoneNumber[i ++] = toPhone;
                }
                message.toPhoneNumberCounts = phoneList.size();
            }
        } else {
            message.fromPhoneNumber = getItemDataByBeginStr(mms1Vmsg, "TEL:");
            if (message.fromPhoneNumber == null) {
                message.fromPhoneNumber = getItemDataByBeginStr(mms1Vmsg, "FROMTEL:");
            }
        }
    }

    /**
     * Uses the same VBODY layout as the SMS body, but with type MMS and with the X-MMS header
     * block placed before the subject; getMmsBodyString reads these back.
     */
    private static void makeMmsBodyString(MessageMmsInterface message,
            boolean isInbox, String boxFlag, StringBuffer mmsVmsgSb) {
        mmsVmsgSb.append("BEGIN:VBODY\r\n");
        mmsVmsgSb.append(boxFlag);
        mmsVmsgSb.append("\r\n");
        if (isInbox) {
            // read
            if (message.mmsRead != 0) {
                mmsVmsgSb.append("X-READ:READ\r\n");
            } else {
                mmsVmsgSb.append("X-READ:UNREAD\r\n");
            }
        }
           
        if (checkString(message.messageSubID)) {
            mmsVmsgSb.append("X-SIMID:");
            mmsVmsgSb.append(message.messageSubID);
            mmsVmsgSb.append("\r\n");
        } else {
            mmsVmsgSb.append("X-SIMID:0\r\n");
        }
            
        if (message.mmsLocked == 0) {
            mmsVmsgSb.append("X-LOCKED:UNLOCKED\r\n");
        } else {
            mmsVmsgSb.append("X-LOCKED:LOCKED\r\n");
        }
        mmsVmsgSb.append("X-TYPE:MMS\r\n");
        appendItem(mmsVmsgSb, "Date:", message.mmsDate);

        makeMmsXMmsString(message, mmsVmsgSb);

        appendItemWithQP(mmsVmsgSb, "Subject", message.mmsSubject);

        mmsVmsgSb.append("END:VBODY\r\n");
    }

    /**
     * Reads the VBODY fields. Read state is parsed only for inbox messages. Unlike the SMS import,
     * the date has no upper-case DATE fallback.
     */
    private static void getMmsBodyString(MessageMmsInterface message,
            boolean isInbox, List<String> mms1Vmsg) {
        if (isInbox) {
            message.mmsRead = 0;
            String read = getItemDataByBeginStr(mms1Vmsg, "X-READ:");
            if (read == null) {
                read = getItemDataByBeginStr(mms1Vmsg, "X-STATUS:");
            }
            if (read != null && read.equals("READ")) {
                message.mmsRead = 1;
            }
        }
        message.messageSubID = getItemDataByBeginStr(mms1Vmsg,
                "X-SIMID:");
        if (message.messageSubID == null) {
            message.messageSubID = getItemDataByBeginStr(mms1Vmsg,
                    "X-CARD:");
        }

        message.mmsLocked = 0;
        String str = getItemDataByBeginStr(mms1Vmsg, "X-LOCKED:");
        if (str != null && str.equals("LOCKED")) {
            message.mmsLocked = 1;
        }

        message.mmsDate = getItemDataByBeginStr(mms1Vmsg, "Date:");

        getMmsXMmsString(message, mms1Vmsg);

        // If no Subject is found, the raw text after the X-TITLE quoted-printable title is used as
        // it stands, without going through getUtf8QPStr.
        message.mmsSubject = getUtf8QPStr(mms1Vmsg, "Subject");
        if (message.mmsSubject == null) {
            message.mmsSubject = getItemDataByBeginStr(mms1Vmsg,
                    "X-TITLE;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:");
        }
        // The subject charset is set only when a subject was found; otherwise the field is left
        // untouched.
        if (message.mmsSubject != null) {
            message.mmsSubjectCharset = "106";
        }
    }

    /**
     * Writes the MMS header fields under fixed X-MMS- titles. getMmsXMmsString reads the same
     * titles, and getItemDataByBeginStr also matches them under its alternate prefix.
     */
    private static void makeMmsXMmsString(MessageMmsInterface message,
            StringBuffer mmsVmsgSb) {
        appendItem(mmsVmsgSb, "X-MMS-CONTENT-TYPE:", message.mmsContentType);
        appendItem(mmsVmsgSb, "X-MMS-CONTENT-LOCATION:",
                message.mmsContentLocation);
        appendItem(mmsVmsgSb, "X-MMS-EXPIRY:", message.mmsExpiry);
        appendItem(mmsVmsgSb, "X-MMS-MSG-CLASS:", message.mmsMsgCls);
        appendItem(mmsVmsgSb, "X-MMS-MESSAGE-TYPE:", message.mmsMsgType);
        appendItem(mmsVmsgSb, "X-MMS-VERSION:", message.mmsVersion);
        appendItem(mmsVmsgSb, "X-MMS-MESSAGE-SIZE:", message.mmsSize);
        appendItem(mmsVmsgSb, "X-MMS-PRIORITY:", message.mmsPriority);
        appendItem(mmsVmsgSb, "X-MMS-TRAN-ID:", message.mmsTransID);
        appendItem(mmsVmsgSb, "X-MMS-CC:", message.cc);
        appendItem(mmsVmsgSb, "X-MMS-BCC:", message.bcc);
        appendItem(mmsVmsgSb, "X-MMS-READ-REPORT:", message.mmsReadReport);
        appendItem(mmsVmsgSb, "X-MMS-DEL-REPORT:",
                message.mmsDelReport);
    }

    private static void getMmsXMmsString(MessageMmsInterface message,
            List<String> mms1Vmsg) {
        message.mmsContentType = getItemDataByBeginStr(mms1Vmsg,
                "X-MMS-CONTENT-TYPE:");
        message.mmsContentLocation = getItemDataByBeginStr(mms1Vmsg,
                "X-MMS-CONTENT-LOCATION:");
        message.mmsExpiry = getItemDataByBeginStr(mms1Vmsg,
                "X-MMS-EXPIRY:");
        message.mmsMsgCls = getItemDataByBeginStr(mms1Vmsg,
                "X-MMS-MSG-CLASS:");
        message.mmsMsgType = getItemDataByBeginStr(mms1Vmsg,
                "X-MMS-MESSAGE-TYPE:");
        message.mmsVersion = getItemDataByBeginStr(mms1Vmsg,
                "X-MMS-VERSION:");
        message.mmsSize = getItemDataByBeginStr(mms1Vmsg,
                "X-MMS-MESSAGE-SIZE:");
        message.mmsPriority = getItemDataByBeginStr(mms1Vmsg,
                "X-MMS-PRIORITY:");
        message.mmsTransID = getItemDataByBeginStr(mms1Vmsg,
                "X-MMS-TRAN-ID:");
        message.cc = getItemDataByBeginStr(mms1Vmsg, "X-MMS-CC:");
        message.bcc = getItemDataByBeginStr(mms1Vmsg, "X-MMS-BCC:");
        message.mmsReadReport = getItemDataByBeginStr(mms1Vmsg,
                "X-MMS-READ-REPORT:");
        message.mmsDelReport = getItemDataByBeginStr(mms1Vmsg,
                "X-MMS-DEL-REPORT:");
    }
    
  // Returns the value of the first line starting with title and removes that line
  public static String getItemDataByBeginStr(List<String> oneVcs, String title) {
      String result = null;

      // For titles starting with X-MMS-, a second prefix is built from a fixed literal plus the
      // rest of the title, so lines written with that prefix are accepted too.
      String oldTitle = null;
      if (title.startsWith("X-MMS-"))
      {
          oldTitle = "X-ZTE-MMS-" + title.substring("X-MMS-".length());
      }
      // Lines are scanned in list order and the first line matching either prefix wins; within one
      // line the plain title is checked first. Removing the matched line before the break is what
      // lets callers step through repeated titles, such as several TEL lines, by calling again. No
      // match returns null and leaves the list unchanged.
      for (int i = 0; i < oneVcs.size(); i ++) {
          String item = oneVcs.get(i);
          if (item.startsWith(title)) {
              result = item.substring(title.length());
              oneVcs.remove(i);
              break;
          }
          if (oldTitle != null && item.startsWith(oldTitle))
          {
              result = item.substring(oldTitle.length());
              oneVcs.remove(i);
              break;
          }
      }

      return result;
  }
}
