package com.tellato.xmedia.acpi;

import com.tellato.xmedia.elements.ReturnDefaultElement;
import com.tellato.xmedia.elements.ReturnMessageElement;
import com.tellato.xmedia.elements.ReturnSMSElement;
import com.tellato.xmedia.parser.XMediaJsonParser;
import com.tellato.xmedia.requester.XMediaApiUtil;

/**
 * The account's messages.
 */
public class APIXMediaSMS {

    /** resultCode -1 when the request failed. */
    public ReturnSMSElement getUnReadMessagesNumber() {
        byte[] data = XMediaApiUtil.sendRenewing("sms/unreadCount");
        ReturnSMSElement element = data == null ? null : new XMediaJsonParser().parseSMSReturn(data);
        if (element == null) {
            element = new ReturnSMSElement();
            element.resultCode = -1;
        }
        return element;
    }

    /** Marks one of the account's messages read; it then no longer counts as unread. */
    public ReturnDefaultElement markMessageRead(String messageId) {
        return XMediaApiUtil.request("sms/markRead", "messageId", messageId);
    }

    /** The account's messages, newest first; resultCode -1 when the request failed. */
    public ReturnMessageElement getMessages() {
        byte[] data = XMediaApiUtil.sendRenewing("sms/list");
        ReturnMessageElement element = data == null ? null : new XMediaJsonParser().parseMessageReturn(data);
        if (element == null) {
            element = new ReturnMessageElement();
            element.resultCode = -1;
        }
        return element;
    }
}
