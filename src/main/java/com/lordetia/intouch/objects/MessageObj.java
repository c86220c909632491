/*
 * Represents one chat message, built either by parse from a JSON payload or filled in field by
 * field elsewhere. parse marks each message as delivered and read and attaches a MediaObj stub for
 * its attachment. Otherwise the read state is worked out lazily from participantStatus for the
 * logged-in user. The two date getters parse their string fields once on demand, each with its own
 * pattern.
 */
package com.lordetia.intouch.objects;

import android.graphics.Bitmap;

import com.galdaro.nmcorekit.helpers.NMDateTimeHelper;
import com.lordetia.intouch.defines.ReadStatus;
import com.lordetia.intouch.objects.wsresponses.MessageParticipantStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MessageObj
{
    public enum ChatStatus
    {
        Typing, Complete;
        
        /**
         * Case-insensitive: any value other than "complete" counts as Typing, and a null status
         * throws.
         */
        public static ChatStatus parse(String status)
        {
            return status.equalsIgnoreCase(ChatStatus.Complete.name()) ? ChatStatus.Complete
                    : ChatStatus.Typing;
        }
    }
    
    public String messageId;
    public String message;
    public String attachmentId;
    public MediaObj attachment;
    public String lordetiaMessage;
    public String lordetiaCode;
    public ChatStatus status;
    public Boolean isSuccess;
    public String chatId;
    public String createdDate;
    public String lastUpdatedDate;
    public ArrayList<MessageParticipantStatus> participantStatus = new ArrayList<MessageParticipantStatus>();
    
    public String messageDeliveryStatus;
    public String sender;
    
    public Date created;
    public Date lastUpdated;
    
    transient public ReadStatus readStatus;
    
    transient public Bitmap bitmap;
    
    public static MessageObj parse(String jsonData)
    {
        MessageObj msg = null;
        
        // Returns null unless the text holds both braces.
        if (jsonData.contains("{") && jsonData.contains("}"))
        {
            // Only the span from the first "{" to the first "}" is parsed. Surrounding text is
            // dropped, so the payload must be a flat object with no nested object inside it.
            jsonData = jsonData.substring(jsonData.indexOf("{"), jsonData.indexOf("}") + 1);
            try
            {
                final JSONObject jsonObject = (JSONObject) new JSONTokener(jsonData).nextValue();
                
                msg = new MessageObj();
                // getString throws JSONException on any missing key, which is caught below and
                // turns the whole result into null.
                msg.messageId = jsonObject.getString("messageId");
                msg.message = jsonObject.getString("message");
                msg.sender = jsonObject.getString("author");
                msg.attachmentId = jsonObject.getString("attachmentId");
                // The stub carries just the id and, when present, the two type fields that
                // getMediaType and getAttachmentMediaType read.
                if (msg.attachmentId != null)
                {
                    MediaObj attachment = new MediaObj();
                    attachment.mediaId = msg.attachmentId;
                    if (jsonObject.has("mediaType"))
                        attachment.mediaType = jsonObject.getString("mediaType");
                    if (jsonObject.has("attachmentMediaType"))
                        attachment.attachmentMediaType = jsonObject.getString("attachmentMediaType");
                    msg.attachment = attachment;
                }
                // isSuccess is true only when the status message equals "success" in any letter
                // case.
                msg.isSuccess = jsonObject.getString("lordetiaMessage").equalsIgnoreCase("success");
                msg.status = ChatStatus.parse(jsonObject.getString("status"));
                msg.chatId = jsonObject.getString("uuid");
                // time is read as milliseconds since the epoch, and lastUpdated is set to the same
                // instant.
                msg.created = new Date(jsonObject.getLong("time"));
                msg.lastUpdated = msg.created;
                msg.messageDeliveryStatus = "DELIVERED";
                // Presetting READ means getReadStatus skips its participant lookup for parsed
                // messages.
                msg.readStatus = ReadStatus.READ;
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                msg = null;
            }
        }
        return msg;
    }
    
    public boolean search(String keyword)
    {
        // A null keyword matches every message, and a message with no text matches no non-null
        // keyword. The comparison is case-insensitive in the default locale.
        if (keyword == null)
            return true;
        if (message == null)
            return false;
        return message.toLowerCase(Locale.getDefault()).contains(
                keyword.toLowerCase(Locale.getDefault()));
    }
    
    public boolean isRead()
    {
        return getReadStatus() == ReadStatus.READ;
    }
    
    public Date getCreated()
    {
        if (created == null && createdDate != null)
            created = NMDateTimeHelper.parseDate(createdDate, "E MMM d kk:mm:ss z yyyy");
        return created;
    }
    
    public Date getLastUpdated()
    {
        // Uses an ISO-style pattern with milliseconds and a zone offset, unlike the textual
        // pattern in getCreated.
        if (lastUpdated == null && lastUpdatedDate != null)
            lastUpdated = NMDateTimeHelper.parseDate(lastUpdatedDate,
                    "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ");
        return lastUpdated;
    }
    
    public ReadStatus getReadStatus()
    {
        // Computed once and then cached; it stays UNREAD when no participant entry matches the
        // logged-in user.
        if (readStatus == null)
        {
            readStatus = ReadStatus.UNREAD;
            for (MessageParticipantStatus status : participantStatus)
            {
                if (status.participantId.equals(AuthObj.load().userId))
                {
                    // The stored text must exactly match a ReadStatus constant name, or valueOf
                    // throws IllegalArgumentException.
                    readStatus = ReadStatus.valueOf(status.readStatus);
                    break;
                }
            }
        }
        return readStatus;
    }
    
    public boolean hasAttachment()
    {
        // Same rule as MediaObj.check: null, empty and "null" in any letter case all mean no
        // attachment.
        return attachmentId != null && !attachmentId.isEmpty()
                && !attachmentId.equalsIgnoreCase("null");
    }
}
