package com.tellato.xmedia.elements;

import java.io.Serializable;

public class ElementSMSInfo implements Serializable {
    public String title;
    public String content;
    /** Epoch milliseconds, as text. */
    public String createTime;

    @Override
    public String toString() {
        return "ElementSMSInfo{title=" + title + ", createTime=" + createTime + ", content=" + content + "}";
    }
}
