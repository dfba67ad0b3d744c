/*
 * Computes matching keys for messages and returns them as a map wrapped in an IVisitorResponse.
 * For SMS, it builds a colon-joined string from sorted E.164 addresses, cc, bcc, sender, subject
 * and text, hashes it with calculateHash, and stores the result under "segment1". For MMS and
 * voice messages, the key is simply the MMS message ID, stored under "hash". Call log and video
 * visits produce nothing. The two static helpers can also be used on their own, as long as the
 * fields are joined in the same order the SMS visit uses.
 */
package com.att.uinbox.visitors;

import android.text.TextUtils;

import com.att.interfaces.IUMessageVisitor;
import com.att.interfaces.IVisitObserver;
import com.att.interfaces.IVisitorResponse;
import com.att.logger.Log;
import com.att.ui.utils.ContactUtils;
import com.att.uinbox.messagetypes.UCallLogMessage;
import com.att.uinbox.messagetypes.UMmsMessage;
import com.att.uinbox.messagetypes.USmsMessage;
import com.att.uinbox.messagetypes.UVideoMessage;
import com.att.uinbox.messagetypes.UVoiceMessage;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import com.att.uinbox.messagetypes.IUMessage;

/**
 * This is a Visitor class that calculates the hash for messages.
 *
 */
public class UMessageHashVisitor
         implements IUMessageVisitor
{
   private static final String TAG = "UMessageHashVisitor";

   public UMessageHashVisitor()
   {
   }

   public static final String HASH_KEY = "hash";
   public static final String SEGMENT_KEY = "segment";

   @Override
   public IVisitorResponse visit(final USmsMessage message, IVisitObserver hashObserver)
   {
      Log.v(TAG, "Visit SMS HASH. Hash visitor for hash generation for SMS started");
      // This check only logs. A broadcast-type SMS is hashed exactly like any other SMS.
      if(message.getMessageSendType() == IUMessage.MESSAGE_SEND_TYPE_MMS_BROADCAST) {
    	  Log.v(TAG, "this message have message send type MESSAGE_SEND_TYPE_MMS_BROADCAST" +
    	          " handle hash as MMS");
      }
      
      // A TreeMap keeps segment keys in sorted order.
      final Map<String, Object> map = new TreeMap<String, Object>();

      int msgDirection = message.getSubType();
      Log.v(TAG, "Visit SMS HASH. msgDirection = " + msgDirection);
      String codedString = null;
      int i = 0;
      switch (msgDirection){
          // Sent messages use the order: recipients, cc, bcc, an empty sender field, the native
          // subject, then the text.
          case IUMessage.MESSAGE_SUBTYPE_SEND:
         case IUMessage.MESSAGE_SUBTYPE_SEND_IN_PROGRESS:
            String recipients = getSortedE164List(Arrays.asList(message.getRecipientsAsArray()));
      		codedString = constructCodedStrFromMsgFields(
                           recipients, message.getCc(), message.getBcc(), "",
                           message.getSubjectFromNative(), message.getText());
            break;

      // Received messages put recipients first only for multi-recipient messages, then cc, bcc,
      // sender, subject and text.
      case IUMessage.MESSAGE_SUBTYPE_RECEIVED:
         String sender = getSortedE164List(Arrays.asList(message.getSendersAsArray()));
         String multi=""; // recipients are included only for messages with multiple recipients
         if (message.isMultiRecipients())
          {
              multi = getSortedE164List(Arrays.asList(message.getRecipientsAsArray()));
          }
            codedString = constructCodedStrFromMsgFields(
                           multi, message.getCc(), message.getBcc(),
                           sender, message.getSubject(), message.getText());
            Log.v(TAG, "Visit SMS HASH. SUBTYPE is not valid");
            break;

        // Any other subtype leaves codedString null, so the returned map is empty.
        default:
            break;
         }

      Log.v(TAG, "Visit SMS HASH. input codedString = " + codedString);
      // A built string is never empty, because six fields always give five separators. This test
      // therefore only skips the default branch.
      if(!TextUtils.isEmpty(codedString)) {
          String hash = calculateHash(codedString);
          Log.v(TAG, "Visit SMS HASH. Hash = " + hash);
          // The pre-increment makes the only key "segment1".
          map.put(SEGMENT_KEY + ++i, hash);
      }

      return new IVisitorResponse()
      {
         @Override
         public Map<String, Object> getVisitorResponse()
         {
            return map;
         }
      };
   }

   @Override
   public IVisitorResponse visit(final UMmsMessage message, IVisitObserver hashObserver)
   {
      Log.v(TAG, "Visit MMS HASH. Hash visitor for hash generation for MMS started");
      // The key is the MMS message ID itself, not a digest, and is stored as returned, including
      // null.
      String hash = message.getMMSMessageId();

      Log.v(TAG, "Visit MMS HASH. Hash = " + hash);

      return new IVisitorResponse()
      {
         @Override
         public Map<String, Object> getVisitorResponse()
         {
            // A new map is built on each getVisitorResponse call.
            Map<String, Object> mms = new HashMap<String, Object>();
            mms.put(HASH_KEY, hash);
            return mms;
         }
      };
   }

   @Override
   public IVisitorResponse visit(final UVoiceMessage message, IVisitObserver hashObserver)
   {
      Log.v(TAG, "Visit MMS HASH. Hash visitor for hash generation for MMS started");
      String hash = message.getMMSMessageId();

      Log.v(TAG, "Visit UVoiceMessage HASH. Hash = " + hash);

      return new IVisitorResponse()
      {
         @Override
         public Map<String, Object> getVisitorResponse()
         {
            Map<String, Object> voiceMMS = new HashMap<String, Object>();
            voiceMMS.put(HASH_KEY, hash);
            return voiceMMS;
         }
      };
   }
   
   

   /**
    * Call logs get no hash and no response.
    */
   @Override
   public void visit(UCallLogMessage message, IVisitObserver observer)
   {
      return;
   }
   
   @Override
	public void visit(UVideoMessage message, IVisitObserver observer) {
		
	}

   /**
    * Creates a concatenated string of the given fields, separated by ":". Null fields are appended as "".
    * Callers should provide the fields in the order in which the concatenated string is intended.
    *
    * @param fields
    * @return the concatenated string
    */
   public static String constructCodedStrFromMsgFields(String... fields)
   {
      Log.v(TAG, "constructCodedStrFromMsgFields start");
      StringBuffer contcatStrBuffer = new StringBuffer();

      for (String str : fields)
      {
         if (str != null)
         {
            contcatStrBuffer.append(str);
         }

         // A separator follows every field, and the last one is cut off below. Example: ("a",
         // null, "b") gives "a::b:", which becomes "a::b". With no fields at all, substring(0, -1)
         // throws StringIndexOutOfBoundsException.
         contcatStrBuffer.append(":");
      }

      String result = contcatStrBuffer.toString().substring(0, contcatStrBuffer.length() - 1);
      Log.v(TAG, "constructCodedStrFromMsgFields result =  " + result);
      return result;
   }

   public static String calculateHash(String codedStr)
   {
      Log.d(TAG, "Start calculateHash");
      String hash = null;
      try
      {
         // The MD5 digest is taken over the UTF-8 bytes, and only the first 8 of its 16 bytes are
         // kept.
         MessageDigest m = MessageDigest.getInstance("MD5");
         byte[] utf8Bytes = codedStr.getBytes("UTF-8");
         m.update(utf8Bytes, 0, utf8Bytes.length);
         byte[] digestMd5 = m.digest();

         byte[] firstEightBytes = new byte[8];

         System.arraycopy(digestMd5, 0, firstEightBytes, 0, 8);
         // A signum of 1 keeps the value positive. toString(16) drops leading zeros, so the hex
         // string has at most 16 digits and is shorter when the first bytes are zero.
         BigInteger bi = new BigInteger(1, firstEightBytes);
         hash = bi.toString(16);
      }
      catch (NoSuchAlgorithmException e)
      {
         Log.e(TAG, "MD5 error" + e);
      }
      catch (UnsupportedEncodingException e)
      {
         Log.e(TAG, "MD5 error" + e);
      }

      // Returns null if MD5 or UTF-8 is unavailable.
      return hash;
   }

   private String getSortedE164List(List<String> addressListArg)
   {
      List<String> addressList = new ArrayList<String>();
      StringBuilder sbRecipients = new StringBuilder();

      int size = addressListArg.size();
      for (int i = 0; i < size; i++)
      {
         // Addresses whose E.164 form is empty are dropped before sorting.
         String e164 = ContactUtils.convertNumberToE164(addressListArg.get(i));
         if (!(TextUtils.isEmpty(e164)))
         {
            addressList.add(e164);
         }
      }

      // sort list
      Collections.sort(addressList);

      // build string
      size = addressList.size();
      // Joins with commas and no trailing comma. Example: the inputs "+2" and "+1" give "+1,+2",
      // so the recipient order does not affect the hash.
      for (int i = 0; i < size; i++)
      {
         sbRecipients.append(addressList.get(i));
         if ((i + 1) != size)
         {
            sbRecipients.append(",");
         }
      }

      return sbRecipients.toString();
   }

}
