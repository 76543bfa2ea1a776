package com.sonyericsson.kx;

import com.jw.text.TextConstants;
import com.sonyericsson.res.Images;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * One feed row. type: 1 birthday, 2 status news, 3 the user's own status, 4 message.
 */
public class DynamicItem {
    public int type;
    public String fname;
    /** URL of the row's picture. */
    public String flogo;
    public String ctime;
    public String strMessage;
    public int nStatusType;
    public Image img;
    public Image imgBlend;
    /**
     * One row {start, length, k} per face tag in strMessage, in order and without overlap, where
     * entry 2k of the tag table is the tag; null when the text holds none.
     */
    public int[][] sprites;

    public void setImage(Image image) {
        img = image;
        imgBlend = Images.blendImage(image);
    }

    /**
     * Sets the text and finds its face tags, in messageTextTag for a message (type 4) and in
     * statusTextTag otherwise, so type must be set first. Where several tags start at the same
     * place the longest is taken, and of equal ones the first.
     */
    public void setStrMessage(String strMessage) {
        this.strMessage = strMessage;
        sprites = null;
        if (strMessage == null) {
            return;
        }
        String[] table = type == 4 ? TextConstants.messageTextTag : TextConstants.statusTextTag;
        Vector found = new Vector();
        int i = 0;
        while (i < strMessage.length()) {
            int k = -1;
            for (int j = 0; j < table.length; j += 2) {
                if (strMessage.startsWith(table[j], i)
                        && (k < 0 || table[j].length() > table[2 * k].length())) {
                    k = j / 2;
                }
            }
            if (k < 0) {
                i++;
            } else {
                found.addElement(new int[] { i, table[2 * k].length(), k });
                i += table[2 * k].length();
            }
        }
        if (found.size() > 0) {
            sprites = new int[found.size()][];
            found.copyInto(sprites);
        }
    }
}
