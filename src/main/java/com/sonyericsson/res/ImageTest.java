package com.sonyericsson.res;

import com.jw.text.TextConstants;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.sonyericsson.Log;
import com.sonyericsson.kx.DynamicItem;
import com.sonyericsson.kx.widget.KxItemPresenter;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Test MIDlet: measures the on-screen width of a message with face tags, then shows a canvas that
 * times blendImage and draws the message.
 */
public class ImageTest extends MIDlet {

	/**
	 * Read once when the MIDlet is created; Images.createImage returns null if the resource failed
	 * to load, so this may be null.
	 */
	Image img = Images.ITEM_BG_FOCUSED;

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
	}

	protected void pauseApp() {
	}

	protected void startApp() throws MIDletStateChangeException {
		final DynamicItem item = new DynamicItem();
		// Type 4 selects messageTextTag below and measures the whole message.
		item.type = 4;
		
		String strMessage 	= "~:oo =^_^= ~\\^o^/ -_-b ~@^_^@~ ~:-# \\shit/ ~~~";
		
		System.out.println(KxItemPresenter.TEXT_FONT.stringWidth("~"));
		System.out.println("strMessage length: " + strMessage.length());
		
		item.setStrMessage(strMessage);
		
		String message 				= item.strMessage;
		int messageLength = 0;
		
		// Other types skip the first 5 characters: with length 12, substringWidth measures indices
		// 5 through 11 (7 chars). Messages of 5 or fewer characters are measured whole.
		if(item.type != 4 && message.length() > 5)
		{
			messageLength = KxItemPresenter.TEXT_FONT.substringWidth(message, 5, message.length() - 5);
		}
		else
		{
			messageLength	= KxItemPresenter.TEXT_FONT.stringWidth(message);
		}
		
		Log.info("message: " + message);
		Log.info("init width: " + messageLength);
		
		// Without sprites the width stays the plain text width.
		if(item.sprites != null)
		{
			String[] constants;
			
			if(item.type != 4)
			{
				constants = TextConstants.statusTextTag;
			}
			else
			{
				constants = TextConstants.messageTextTag;
			}
			// Net effect per sprite: its tag text is replaced by a 15 pixel slot. With 3 sprites
			// and tags 10 pixels wide, the width grows by 45 - 30 = 15.
			int size = item.sprites.length;
			System.out.println("sprite size: " + size);
			
			// each face sprite takes 15 pixels
			messageLength = messageLength + 15 * size;
			Log.info("after face message length: " + messageLength);
			
			for(int i = 0;i < size;i++)
			{
				// Column 2 of a sprite row picks a tag pair and only the even entry of each pair
				// is measured; every sprite must index inside the chosen table.
				String symbol = constants[item.sprites[i][2] * 2];
				int width = KxItemPresenter.TEXT_FONT.stringWidth(symbol);
				messageLength =  messageLength - width;
				System.out.println("i: " + i + "width: " + width + " left: " + messageLength);
			}
			
			Log.info("message length: " + messageLength);
		}
		
		
		Canvas testCanvas = new Canvas() {

			protected void paint(Graphics g) {
				g.fillRect(0, 0, getWidth(), getHeight());
				if(Images.STATUS != null) {
					g.drawImage(Images.STATUS, 0, 0, Graphics.TOP | Graphics.LEFT);
				} else {
					System.out.println("STATUS is null");
				}
				// The elapsed time shown covers blending the image and drawing it; the image is
				// blended anew on every paint.
				long before = System.currentTimeMillis();
				Image i = Images.blendImage(img);
				g.drawImage(i, 0, 0, Graphics.TOP | Graphics.LEFT);
				g.setColor(0xFF0000);
				g.drawString(String.valueOf(System.currentTimeMillis() - before), 0, 0, Graphics.TOP | Graphics.LEFT);
				 // Text is anchored BOTTOM, so the canvas height is its bottom edge.
				 int yBase = getHeight();
				 drawScript(item, g, yBase);
			}
			// Sprite rows hold start in strMessage, tag length and tag index. Rows must be sorted
			// by start and must not overlap, or the substring length goes negative.
			private void drawScript(DynamicItem item, Graphics g, int high)
			{
				if(item.sprites != null)
				{
					int xBase = 0;
					int[][] s = item.sprites;
					System.out.println(item.sprites.length);
					
					int xLength	 = 0;
					int messagePos = 0;
					Font font	 = KxItemPresenter.TEXT_FONT;
					g.setFont(font);
					
					for(int i = 0;i < item.sprites.length;i++)
					{
						g.drawSubstring(item.strMessage, messagePos, s[i][0] - messagePos, xBase, high, Graphics.BOTTOM | Graphics.LEFT);
						xLength = font.substringWidth(item.strMessage, messagePos, s[i][0] - messagePos);
						xBase	+= xLength;
					
						// Resume after the tag: a tag at 10 with length 3 makes the next segment
						// start at 13.
						messagePos = s[i][0] + s[i][1];
						
						// leave room for the face sprite
						xBase += 15;
					}
					// the text after the last tag
					g.drawSubstring(item.strMessage, messagePos, item.strMessage.length() - messagePos, xBase, high, Graphics.BOTTOM | Graphics.LEFT);
				}
				else
				{
					g.setFont(KxItemPresenter.TEXT_FONT);
					g.drawString(item.strMessage, 0, high, Graphics.BOTTOM | Graphics.LEFT);
				}
			}
			
		};
		Display.getDisplay(this).setCurrent(testCanvas);
	}
	private static final int NEW_WIDTH = 400;
	private static final int NEW_HEIGHT = 300;
	/**
	 * Nearest-neighbour resize. Per output pixel the source index moves width/newWidth, plus one
	 * extra step whenever the summed remainders reach newWidth; rows work the same way with
	 * heights. Example 10 to 4 wide: XD=2, XR=2, picked columns 0, 2, 5, 7, ending at 10, the
	 * start of the next row. Enlarging works too (XD is 0). newWidth and newHeight must be
	 * positive or the divisions throw.
	 */
	public Image scaleImage( Image image, int newWidth, int newHeight )
	{
				
	    // Get the source pixels
	    int[] rawinput = new int[( image.getHeight() * image.getWidth() )];
	    image.getRGB( rawinput, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight() );
	        
	    // Buffer to store the new pixels
	    int[] rawoutput = new int[newWidth * newHeight];
	    // The y-distance between source rows, less the row already walked
	    int YD = ( ( image.getHeight() / newHeight ) * image.getWidth() ) - image.getWidth();
	    // The y-distance's remainder mod new image height
	    int YR = image.getHeight() % newHeight;
	    // The x-distance between each source pixel
	    int XD = ( image.getWidth() / newWidth );
	    // The x-distance's remainder mod new image width
	    int XR = image.getWidth() % newWidth;
	    // Current position in the output
	    int outOffset = 0;
	    // Current position in the source
	    int inOffset = 0;
	        
	    for( int y = newHeight, YE = 0; y > 0; y-- )
	    {
	        for( int x = newWidth, XE = 0; x > 0; x-- )
	        { 
	           // Just first integer
	           rawoutput[ outOffset++ ] = rawinput[ inOffset ];
	            
	           // Move the x distance forward
	           inOffset += XD;
	            
	           XE += XR;
	            
	           // Came to division on x axis
	           if (XE >= newWidth)
	           {
	               XE -= newWidth;
	               inOffset++;
	           }
	        }
	        // Move the y distance forward 
	        inOffset += YD;
	            
	        YE += YR;
	            
	        // Came to division on y-axis
	        if( YE >= newHeight )
	        {
	            YE -= newHeight;
	            inOffset += image.getWidth();
	        }
	    }
	    // Create the new image
		Image temp = DirectUtils.createImage(newWidth, newHeight, 0);
		// The target starts as ARGB 0 and drawPixels runs with transparency on, so scaled pixels
		// keep their alpha.
		DirectGraphics g = DirectUtils.getDirectGraphics(temp.getGraphics());
		g.drawPixels(rawoutput, true, 0, newWidth, 0, 0, newWidth, newHeight, 0, DirectGraphics.TYPE_INT_8888_ARGB);
	    // Garbage collection
	    rawoutput = null;
	    rawinput = null;
	    
	    // Return the new resized image
	    return temp;
	}
	/**
	 * Same resize as scaleImage, but pixels are read through DirectGraphics. Returns the same
	 * instance when the size already matches, and null if getting a graphics context throws.
	 */
	public static Image scaleKaixinImage( Image image, int newWidth, int newHeight )
	{
		int width = image.getWidth();
		int height = image.getHeight();
		if(height == newHeight && width == newWidth) {
			return image;
		}
		// Get the source pixels
		int[] rawinput = new int[( height * width )];
		DirectGraphics g = null;
		try {
			// MIDP gives a Graphics only for mutable images, so an immutable source is first
			// copied onto a transparent mutable image of the same size.
			if(image.isMutable()) {
				g = DirectUtils.getDirectGraphics(image.getGraphics());
				System.out.println("Mutable");
			} else {
				System.out.println("not Mutable");
				Image temp = DirectUtils.createImage(width, height, 0);
				temp.getGraphics().drawImage(image, 0, 0, 0);
				g = DirectUtils.getDirectGraphics(temp.getGraphics());
			}
			
		} catch (Exception e) {
			System.out.println(e.toString());
			return null;
		}
		g.getNativePixelFormat();
		g.getPixels(rawinput, 0, width, 0, 0, width, height, DirectGraphics.TYPE_INT_8888_ARGB);

		// Buffer to store the new pixels
		int[] rawoutput = new int[newWidth * newHeight];
		// The y-distance between source rows, less the row already walked
		int YD = ( ( height / newHeight ) * width ) - width;
		// The y-distance's remainder mod new image height
		int YR = height % newHeight;
		// The x-distance between each source pixel
		int XD = ( width / newWidth );
		// The x-distance's remainder mod new image width
		int XR = width % newWidth;
		// Current position in the output
		int outOffset = 0;
		// Current position in the source
		int inOffset = 0;

		for( int y = newHeight, YE = 0; y > 0; y-- )
		{
			for( int x = newWidth, XE = 0; x > 0; x-- )
			{ 
				// Just first integer
				rawoutput[ outOffset++ ] = rawinput[ inOffset ];

				// Move the x distance forward
				inOffset += XD;

				XE += XR;

				// Came to division on x axis
				if (XE >= newWidth)
				{
					XE -= newWidth;
					inOffset++;
				}
			}
			// Move the y distance forward 
			inOffset += YD;

			YE += YR;

			// Came to division on y-axis
			if( YE >= newHeight )
			{
				YE -= newHeight;
				inOffset += width;
			}
		}
		// Create the new image
		Image temp = DirectUtils.createImage(newWidth, newHeight, 0);
		g = DirectUtils.getDirectGraphics(temp.getGraphics());
		g.drawPixels(rawoutput, true, 0, newWidth, 0, 0, newWidth, newHeight, 0, DirectGraphics.TYPE_INT_8888_ARGB);
		// Garbage collection
		rawoutput = null;
		rawinput = null;
		// Return the new resized image
		return temp;
	}
}
