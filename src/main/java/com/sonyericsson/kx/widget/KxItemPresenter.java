/*
 * Draws one feed item into a caller's Graphics, with (x, y) as the item's bottom-left corner. draw
 * picks a background from the focus flag and the holder's mode, draws the picture, frame and name,
 * then hands off by item type to a birthday, status or message helper. Dimmed "blend" images and
 * colors replace the normal ones when an unfocused item is drawn in small mode. The focused field
 * is set on each draw call and read by the helpers, which shift the second text line by
 * holder.xTextOffset so it can scroll. The helpers narrow the clip of g and leave it narrowed.
 */
package com.sonyericsson.kx.widget;

import com.sonyericsson.kx.DynamicItem;
import com.sonyericsson.kx.TimeStamp;
import com.sonyericsson.res.Images;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * KxItemPresenter draw the content area of this item
 *
 */
public class KxItemPresenter {
    /**
     * Supplies the display mode and the horizontal text offset; draw reads holder.mode before any
     * null check, so it must be set.
     */
    private ItemHolder holder;
    /**
     * Overwritten by every draw call; drawStatus and drawScript read it to decide whether the
     * second line takes the scroll offset.
     */
    public boolean focused;
    
    /**
     * Text color for normal drawing; FONT_COLOR_BLEND replaces it when blending, chosen in
     * setTextColor.
     */
    private final static int FONT_COLOR = 0x000000;
    private final static int FONT_COLOR_BLEND = 0x555555;
    
    private final static int SPRITES_COLUMNS    = 13;      //表情图中每行的表情数
    private final static int MARK_Y_OFFSET      = 3;
    /**
     * Type icons sit 105 px right of x and 3 px above the first baseline, just before the label
     * text that starts at x + 120.
     */
    private final static int MARK_X_OFFSET      = 105;
    /**
     * Anchor for most drawing here: LEFT | BOTTOM, so y is the bottom edge or the text baseline.
     */
    private final static int LB = Graphics.LEFT | Graphics.BOTTOM;
    /**
     * LEFT | TOP; only the item picture uses it, so its y is the top edge.
     */
    private final static int LT = Graphics.LEFT | Graphics.TOP;    

    public final static int    HIDDEN     = 0;
    public final static int    FOCUSED    = 1;
    public final static int    UNFOCUSED  = 2;
    
    public final static int MAX_STEPS = 10;
    
    //-------------------------------------
    public final static int HEIGHT_BG = 55;
    public final static int WIDTH_BG  = 210;
    public final static int Y_INCREASE_1ST = 5;
    //-------------------------------------
    public final static int H_ADD_INTERACTIVE  = 50;
    //-------------------------------------
    public final static int MARGIN_LEFT_2ND = 10;
    public final static int H_SHOW_2ND = 35;
    public final static int H_HIDE_2ND = 20;
    public final static int X_INCREASE_2ND = 1;
    public final static int Y_INCREASE_2ND = 3;
    public final static int WIDTH_2ND  = 190;
    public final static int HEIGHT_2ND = 49;

    //-------------------------------------
    public final static int MARGIN_LEFT_3RD = 18;
    public final static int H_SHOW_3RD = 25;
    public final static int H_HIDE_3RD = 30;
    public final static int X_INCREASE_3RD = 1;
    public final static int Y_INCREASE_3RD = 2;
    public final static int WIDTH_3RD  = 174;
    public final static int HEIGHT_3RD = 45;
    //-------------------------------------
    public final static int MARGIN_LEFT_4TH = 24;
    public final static int H_SHOW_4TH = 15;
    public final static int H_HIDE_4TH = 40;
    public final static int X_INCREASE_4TH = 1;
    public final static int Y_INCREASE_4TH = 1;
    public final static int WIDTH_4TH  = 162;
    public final static int HEIGHT_4TH = 45;
    
    //------------------------------------    
    final static int SPRITE_WIDTH       = 15; //表情的宽度
    
    /**
     * Shared by every instance; drawScript measures text widths with it, so it must also be the
     * font set on g.
     */
    public final static Font TEXT_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public int width;
    public int height;
    
    public KxItemPresenter(ItemHolder holder) {
        this.holder = holder;
    }
    
    /**
     * Only an interactive-mode focused item gets the focused background. Unfocused items in small
     * mode set isBlend, and every later element then uses blend images and colors. Type 3 items
     * get the status backgrounds whenever they are unfocused.
     */
    public void draw(Graphics g,int x, int y, DynamicItem item, boolean focused) {
        boolean isBlend = false;
        this.focused = focused;
        
        if (focused) {
            if (holder.mode == ItemHolder.MODE_INTERACTIVE) {
                g.drawImage(Images.ITEM_BG_FOCUSED, x, y, LB);
            } else { 
                g.drawImage(Images.ITEM_BG, x, y, LB);
            }
        } else {
            if(holder.mode == ItemHolder.MODE_SMALL) {
                isBlend = true;
                if (item != null && item.type == 3) {
                    g.drawImage(Images.MYSTATUS_BG_BLEND, x, y, LB);
                } else {
                    g.drawImage(Images.ITEM_BG_BLEND, x, y, LB);
                }
            } else {
                if (item != null && item.type == 3) {
                    g.drawImage(Images.MYSTATUS_BG,x, y, LB); 
                } else {
                    g.drawImage(Images.ITEM_BG, x, y, LB);
                }
            }
        }
        
        if(holder == null) { return; }
        // With no item, only the background is drawn.
        if(item == null) { return; }
        
        // When blending, item.imgBlend is used even though only item.img was checked; drawImage
        // skips a null image.
        if (item.img != null) {
            if (isBlend) {
                drawImage(g, x, y, item.imgBlend);
            } else {
                drawImage(g, x, y, item.img);
            }
        } else {
            if (isBlend) {
                drawImage(g, x,y, Images.DEFAULT_BLEND);
            } else {
                drawImage(g, x,y, Images.DEFAULT);
            }
        }
        
        // The frame is drawn around the picture only in the non-blend look.
        if(!isBlend) {
            g.setColor(0x00FFFFFF);
            g.drawRect(x+1, y-54, 51, 51);
        }

        g.setFont(TEXT_FONT);
        g.setColor(0x000B702A);
        //the 1st line
        final int firstLine = get1stLine(y);
        if(item.fname != null) {
            if (item.type == 4) {
            // type 4 skips the two wrapping chars on each end of the name
            g.drawSubstring(item.fname, 2, item.fname.length()-4, x + 55,firstLine, LB);            
            } else {
                g.drawString(item.fname, x + 55,firstLine, LB);
            }
        }
        // Types outside 1 to 4 show only the background, picture and name.
        switch(item.type) {
            case 1 : {
                drawBirthday(g, x, y, item, isBlend);
                break;
            }
            case 2 : {
                drawStatus(g,x,y,item,isBlend);
                break;
            }
            case 3 : {
                drawStatus(g,x,y,item,isBlend);
                break;
            }
            case 4 : {
                drawMessage(g,x,y,item,isBlend);                
                break;
            }
        }        
    }
    
    /**
     * Draws the message icon and label, the date, and a sprite-aware second line through
     * drawScript.
     */
    private void drawMessage(Graphics g, int x, int y, DynamicItem item,
            boolean isBlend) {
        // the 1st and 2nd lines
        int secondLine = 0;
        final int firstLine = get1stLine(y);
        //draw picture "发来新消息"
        if(isBlend) {
            g.drawImage(Images.MSG_BLEND, x + MARK_X_OFFSET,
                        firstLine - MARK_Y_OFFSET, LB);
        } else {
            g.drawImage(Images.MSG, x + MARK_X_OFFSET, firstLine - MARK_Y_OFFSET, LB);
        }
        //draw text string "发来新消息" after the picture
        setTextColor(g, isBlend);
        g.drawString("发来新消息", x + 120, firstLine, LB);

        //the 2nd line 
        secondLine = y - 5;
        //draw date/time, aligned to right
        g.setColor(0x008F8F8F);
        // The date at x + 165 is drawn before clipRect, because the clip set next spans only x +
        // 55 to x + 160 and would cut it off.
        TimeStamp t = new TimeStamp(item.ctime); 
        g.drawString(t.toString(), x + 165, secondLine, LB);
        // draw text
        setTextColor(g, isBlend);
        // Limits the second line to a 105 by 20 strip whose bottom is the baseline, so scrolled
        // text cannot spill over the picture or the date.
        g.clipRect(x + 55, secondLine - 20, 105, 20);
        drawScript(item,g,x + 55,secondLine,isBlend);
    }

    private void setTextColor(Graphics g, boolean isBlend) {
        if(isBlend) {
            g.setColor(FONT_COLOR_BLEND);
        } else {
            g.setColor(FONT_COLOR);
        }
    }

    /**
     * Same layout as drawMessage, but the message is drawn as plain text with no scrolling;
     * strMessage must be non-null.
     */
    private void drawBirthday(Graphics g, int x, int y, DynamicItem item, boolean isBlend) {
        //the 1st and 2nd lines
        int secondLine = 0;
        final int firstLine = get1stLine(y);
        //draw picture "生日信息"
        if(isBlend) {
            g.drawImage(Images.CAKE_BLEND,x+MARK_X_OFFSET,firstLine-MARK_Y_OFFSET,LB);
        } else {
            g.drawImage(Images.CAKE,x+MARK_X_OFFSET,firstLine-MARK_Y_OFFSET,LB);
        } 
        //draw text string "生日信息" after the picture
        setTextColor(g, isBlend);
        g.drawString("生日信息", x+120, firstLine, LB);
        //the 2nd line 
        secondLine = y-5;
        //draw date/time, aligned to right
        g.setColor(0x008F8F8F);
        TimeStamp t = new TimeStamp(item.ctime); 
        g.drawString(t.toString(), x+165, secondLine,LB);
        //draw text
        setTextColor(g, isBlend);
        g.clipRect(x+55, secondLine-20, 105, 20);
        g.drawString(item.strMessage, x + 55, secondLine, LB);
    }


    /**
     * Copies the top-left 50 by 50 pixels of img and places their top-left corner at (x + 2, y -
     * 52).
     */
    private void drawImage(Graphics g, int x, int y, Image img) {
        if(img != null) {
            g.drawRegion(img, 0, 0, 50, 50, 0, x+2, y+3-55, LT);
        }
    }

    /**
     * Draws the type icon and date. Short texts go on the first line; long texts are split across
     * both lines.
     */
    private void drawStatus(Graphics g, int x, int y, DynamicItem item, boolean isBlend) {
        // the 1st line
        final int firstLine = get1stLine(y);
        //draw the icon according to the status type
        drawIcon(item, g, x, firstLine,isBlend);
        //the 2nd line 
        //draw date/time, aligned to right
        g.setColor(0x008F8F8F);
        TimeStamp t = new TimeStamp(item.ctime); 
        int secondLine = y - 5;
        g.drawString(t.toString(), x + 165, secondLine,LB);
        if (item.strMessage != null) {
            setTextColor(g, isBlend);
            //draw text after icon, but just 5 chars fit here
            if (item.strMessage.length() > 6) {
                //the 1st 5 chars are always static
                g.drawSubstring(item.strMessage, 0, 5, x + 120, firstLine, LB);
                //the residual of text is limited to the drawing area and eventually
                //scrolled to the left
                g.clipRect(x + 55, secondLine - 20, 105, 20);
                // Only the focused item scrolls; the offset is added to the start x inside the
                // fixed clip.
                if(focused) {
                    //the text line is shifted by the holder's text offset
                    g.drawSubstring(item.strMessage, 5, item.strMessage.length()-5,
                                     x + 55 + this.holder.xTextOffset, secondLine, LB);
                } else {
                    //not focused, no scrolling
                    g.drawSubstring(item.strMessage, 5, item.strMessage.length()-5,
                            x + 55, secondLine, LB);
                }
            } else {
                //only a few chars, so all of them fit on the 1st line and no scrolling needed
                g.drawString(item.strMessage,x + 120, firstLine, LB);
            }
        }
    }

    /**
     * Picks the icon from nStatusType: 1, 2 and 1018 each have their own image pair, and any other
     * value gets the generic status icon.
     */
    private void drawIcon(DynamicItem item, Graphics g, int x,
            int firstLine, boolean isBlend) {
        switch(item.nStatusType) {
            case 1 : { 
                if (isBlend) {
                    g.drawImage(Images.PHOTO_BLEND, x + MARK_X_OFFSET,
                            firstLine - MARK_Y_OFFSET, LB);
                } else {
                    g.drawImage(Images.PHOTO, x + MARK_X_OFFSET,
                            firstLine - MARK_Y_OFFSET, LB);
                }
                break;
            }
            case 2 : {
                if (isBlend) {
                    g.drawImage(Images.DIARY_BLEND, x + MARK_X_OFFSET,
                            firstLine - MARK_Y_OFFSET,LB);
                } else {
                    g.drawImage(Images.DIARY, x + MARK_X_OFFSET,
                            firstLine - MARK_Y_OFFSET,LB);
                }
                break;
            }
            case 1018:  {
                if (isBlend) {
                    g.drawImage(Images.RECORD_BLEND, x + MARK_X_OFFSET,
                            firstLine - MARK_Y_OFFSET, LB);
                } else {
                    g.drawImage(Images.RECORD, x + MARK_X_OFFSET,
                            firstLine - MARK_Y_OFFSET, LB);
                }
                break;
            }
            default :  if (isBlend) {
                    g.drawImage(Images.STATUS_BLEND, x + MARK_X_OFFSET,
                            firstLine - MARK_Y_OFFSET, LB);
                } else {
                    g.drawImage(Images.STATUS, x + MARK_X_OFFSET,
                            firstLine - MARK_Y_OFFSET, LB);
                }
        }
    }
    
    /**
     * Baseline of the first text line; every helper uses it so the name, icon and label stay
     * aligned.
     */
    private int get1stLine(int y) {
        return y - 30;
    }

    /**
     * Each sprite entry holds a start index, a count of chars to replace, and a sheet index. Text
     * runs are drawn between the entries, and a 15 px sprite is drawn in place of each replaced
     * span. Entries must be in ascending, non-overlapping order, or a run length turns negative
     * and drawSubstring throws.
     */
    private void drawScript(DynamicItem item, Graphics g, int x, int y, boolean isBlend) {
        if (focused) {
            x += this.holder.xTextOffset;
        }

        if (item.sprites != null) {
            int xSprite = 0;
            int ySprite = 0;

            //逐段绘制文字和表情
            int[][] s = item.sprites;
            int offset = 0;
            int i;
            Font font = KxItemPresenter.TEXT_FONT;
            g.setFont(font);
            // Example: entry {2, 3, 14} draws chars 0 and 1, moves x past their width, skips chars
            // 2 to 4, draws sprite 14 from source (15, 15), then resumes at char 5.
            for (i = 0; i < item.sprites.length; i++) {
                g.drawSubstring(item.strMessage, offset, s[i][0] - offset, x, y, LB);
                int width = font.substringWidth(item.strMessage, offset, s[i][0]
                        - offset);
                x += width;             //下次渲染开始像素位置
                offset = s[i][0] + s[i][1]; //下次渲染字符串的开始点
                int iSprite = s[i][2];  //认为图像在图像数组的坐标都是自左向右列排的情况 
                // The sprite index maps into a sheet 13 cells wide, row by row. For example, 26
                // gives column 0, row 2, which is source pixel (0, 30).
                xSprite = iSprite % SPRITES_COLUMNS;
                ySprite = iSprite / SPRITES_COLUMNS;
                //draw a sprite image as a layout element
                Image sprite = null;
                if (isBlend) {
                    sprite = Images.MSG_SPRITE_BLEND;
                } else {
                    sprite = Images.MSG_SPRITE;
                }
                g.drawRegion(sprite, xSprite * SPRITE_WIDTH, ySprite 
                        * SPRITE_WIDTH, SPRITE_WIDTH, SPRITE_WIDTH, 0, x,
                        y, LB);
                // The next text run starts right after the sprite cell.
                x += SPRITE_WIDTH;
            } //end of for 
            //draw the rest of the string after the last sprite
            g.drawSubstring(item.strMessage, offset,
                    item.strMessage.length()-offset, x, y, LB);
        } else { //no sprites, draw the whole string
            // Without sprite data the whole message is one run; strMessage must still be non-null.
            g.drawString(item.strMessage, x, y, LB);
        }
    }
}
