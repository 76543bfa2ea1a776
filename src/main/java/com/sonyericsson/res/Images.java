/*
 * Loads the program's PNG resources once, when the class is initialized, and makes faded copies of
 * most of them. It also offers nearest-neighbour scaling, a monochrome JPEG effect through the
 * AMMS media processor, and helpers that rewrite per-pixel alpha. Static fields are set in source
 * order, so each *_BLEND field is built from an image loaded just above it. The fading path runs
 * blendImage: it reads ARGB pixels, lets blendIcon rewrite their alpha row by row, and rebuilds an
 * image with alpha processing on. The loading and fading helpers return null on failure rather
 * than throwing.
 */
package com.sonyericsson.res;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.sonyericsson.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.amms.GlobalManager;
import javax.microedition.amms.MediaProcessor;
import javax.microedition.amms.control.ImageFormatControl;
import javax.microedition.amms.control.imageeffect.ImageEffectControl;
import javax.microedition.lcdui.Image;

public class Images {
	/**
	 * Logs and returns null when the resource can't be read, so every field below may hold null.
	 */
	public static Image createImage(String name) {
		try {
			return Image.createImage(name);
		} catch (IOException e) {
			Log.error("com.sonyericsson.res.Images.createImage()" + name + e.toString());
			return null;
		}
	}
	
	public static final Image ITEM = createImage("/widget/KxItem.png");
	
	public static final Image ITEM_BG 				= createImage("/widget/bg_item.png");
	/**
	 * blendImage catches the exception a null source raises and returns null, so a missing PNG
	 * leaves both fields null instead of failing class initialization.
	 */
	public static final Image ITEM_BG_BLEND			= Images.blendImage(ITEM_BG);
	
	public static final Image MYSTATUS_BG			= createImage("/widget/bg_mystatus.png");
	public static final Image MYSTATUS_BG_BLEND		= Images.blendImage(MYSTATUS_BG);
			
	public static final Image ITEM_BG_FOCUSED		= createImage("/widget/bg_item_focus.png");
	
	public static final Image LOGIN 				= createImage("/widget/login.png");
	public static final Image LOADING 				= createImage("/widget/loading.png"); 

	public static final Image DEFAULT 				= createImage("/default.png"); 
	//渐变透明处理
	public static final Image DEFAULT_BLEND			= Images.blendImage(DEFAULT);
	
	public static final Image PHOTO 				= createImage("/m1.png");
	public static final Image DIARY 				= createImage("/m2.png");
	public static final Image RECORD 				= createImage("/m3.png");
	public static final Image STATUS 				= createImage("/m4.png"); 
	//渐变透明处理
	public static final Image PHOTO_BLEND			= Images.blendImage(PHOTO);
	public static final Image DIARY_BLEND			= Images.blendImage(DIARY);
	public static final Image RECORD_BLEND 			= Images.blendImage(RECORD);
	public static final Image STATUS_BLEND 			= Images.blendImage(STATUS); 
	
	
	public static final Image CAKE            		= createImage("/face/cake.png");
	public static final Image CAKE_BLEND            = Images.blendImage(CAKE);
	
	public static final Image MSG 					= createImage ("/widget/message.png");
	public static final Image MSG_BLEND				= Images.blendImage(MSG); 

	public static final Image MSG_SPRITE     		= createImage("/face/messageface.png");
	public static final Image MSG_SPRITE_BLEND      = Images.blendImage(MSG_SPRITE);
	
	public static final Image STATUS_SPRITE		   = createImage("/face/statusface.png");
	public static final Image STATUS_SPRITE_BLEND  = Images.blendImage(STATUS_SPRITE);	
	
	/**
	 * Nearest-neighbour resize using integer error terms. Each output pixel copies one source
	 * pixel, then skips XD pixels; XE collects the remainder XR and adds one more pixel each time
	 * it reaches newWidth. Over a row this advances exactly one source width: width 10 to 4 gives
	 * XD=2, XR=2, samples at 0, 2, 5 and 7, and ends at offset 10. That is why YD subtracts one
	 * width. A zero target size throws ArithmeticException.
	 */
	public static Image scaleImage( Image image, int newWidth, int newHeight )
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
	        
	    // When enlarging, XD is 0 and YD is minus one width, so pixels and rows repeat until the
	    // error terms step forward.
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
	            
	        // Rows follow the same scheme: height 5 to 2 gives YD = w and YR = 1, so source rows 0
	        // and 2 are sampled.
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
		DirectGraphics g = DirectUtils.getDirectGraphics(temp.getGraphics());
		// With transparency managed, the alpha in the ARGB buffer carries into the new mutable
		// image.
		g.drawPixels(rawoutput, true, 0, newWidth, 0, 0, newWidth, newHeight, 0, DirectGraphics.TYPE_INT_8888_ARGB);
	    // Garbage collection
	    rawoutput = null;
	    rawinput = null;
	    
	    // Return the new resized image
	    return temp;
	}
	
	/**
	 * Runs the image through a raw-image MediaProcessor with the monochrome preset and encodes it
	 * as JPEG at quality 75 into memory. Those bytes are then decoded back into an Image. A null
	 * input or any exception gives null.
	 */
	public static Image makeMonoImage(Image in) {
		if (in == null)
		{
			System.out.println("null input image");
			return null;
		}
		try {
			
			MediaProcessor processor = GlobalManager.createMediaProcessor("image/raw");
			// set its image as in
			processor.setInput(in);
			// collect the output in memory
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			processor.setOutput(os);
			// obtain ImageEffect control
			ImageEffectControl imageEffect = (ImageEffectControl)processor.getControl("javax.microedition.amms.control.imageeffect.ImageEffectControl");
			// apply 'monochrome' preset
			if (imageEffect != null){
				imageEffect.setPreset("monochrome");
			}
			// enable it
			imageEffect.setEnabled(true);
			
			// set JPEG formatting
			ImageFormatControl format = (ImageFormatControl)processor.getControl("javax.microedition.amms.control.ImageFormatControl");
			format.setFormat("image/jpeg");
			format.setParameter("quality", 75);
			
			// dump the results into the byte[]
			processor.complete();
			ByteArrayInputStream bais = new ByteArrayInputStream(os.toByteArray());
		    return Image.createImage(bais);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
	      
	  }
	
	/**
	 * Rows as deep as the width keep one partial alpha, and rows below fade further. nFlipHeight
	 * is the height left under that top square. Any exception, including one from a null image,
	 * yields null.
	 */
	public static Image blendImage(Image image) {
		try {
			int[] rawInt = new int[image.getWidth() * image.getHeight()];
			image.getRGB(rawInt, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
			blendIcon(rawInt, image.getWidth(), (image.getHeight() - image.getWidth()));
			Image aimg = Image.createRGBImage(rawInt, image.getWidth(), image.getHeight(), true);
			rawInt = null;
			return aimg;
		} catch (Exception e) {
			return null;
		}
	}
	/**
	 * Rows above row nWidth are opaque when blur is false and get alpha 170 (0xAA) when it is
	 * true. From row nWidth alpha restarts at 170 and drops by 170/(nHeight-nWidth-1) per row. For
	 * example, width 40 and height 61 give a step of 8, so row 41 gets 162 and row 60 gets 10.
	 */
	public static Image blurImage(Image image, boolean blur) {
		try {
			int nWidth = image.getWidth();
			int nHeight = image.getHeight();

			int[] rawInt = new int[nWidth * nHeight];
			image.getRGB(rawInt, 0, nWidth, 0, 0, nWidth, nHeight);
			int alphaValue = 0xAA000000;
			for(int i = 0; i < nHeight; i++) {
				int nStart = i * nWidth;
				if(i < nWidth && !blur) {
					alphaValue = 0xFF000000;
				} else if(i == nWidth) {
					alphaValue = 0xAA000000;
				} else if(i > nWidth) {
					// This line is reached only when nHeight is at least nWidth+2, so the divisor
					// is never zero.
					alphaValue -= (170 / (nHeight - nWidth -1)) << 24;
				}
				for(int j = 0; j < nWidth; j++) {
					int color = rawInt[nStart + j]&0x00FFFFFF;
					color = color |alphaValue;
					rawInt[nStart + j] = color;
				}
			}
			Image aimg = Image.createRGBImage(rawInt, nWidth, nHeight, true);
			rawInt = null;
			return aimg;
		} catch (Exception e) {
			return null;
		}
	}
	/**
	 * Replaces each pixel's alpha by comparing only its RGB bits. maskColor becomes fully
	 * transparent, dontmaskColor fully opaque, and all other pixels get alpha, or 0 when alpha is
	 * not positive. Adding the shifted byte works because the top byte was cleared first.
	 */
	public static void blend(int[] rawInt, int alpha, int maskColor, int dontmaskColor) {
		int len = rawInt.length;
		for(int i = 0; i < len; i++) {
			int a = 0;
			int col = rawInt[i]&0x00FFFFFF;
			if(maskColor == col) {
				a = 0x00;
			} else if(dontmaskColor == col) {
				a = 0xFF;
			} else if(alpha > 0) {
				a = alpha;
			} 
			a <<= 24;
			col += a;
			rawInt[i] = col;
		}
	}
	
	public static void blend(int[] rawInt, int alpha) {
		// 0xFFFFFFFF has alpha bits set, so it never equals a masked RGB value and every pixel
		// simply gets alpha.
		blend(rawInt, alpha, 0XFFFFFFFF, 0XFFFFFFFF);
	}
	/**
	 * Gives every pixel alpha 100 (0x64), then lowers it by 100/nFlipHeight per row from row
	 * nWidth+2 down. For example, width 40, height 60 and flip 20 give a step of 5: rows 0 to 41
	 * keep 100, row 42 gets 95, and row 59 gets 10. The total drop stays under 100, so alpha never
	 * wraps.
	 */
	public static void blendIcon(int[] rawInt, int nWidth, int nFlipHeight) {
		int len = rawInt.length;
		int nHeight = len / nWidth;
		int alphaValue = 0x64000000;
		for(int i = 0; i < nHeight; i++) {
			int nStart = i * nWidth;
			if(i > nWidth + 1) {
				alphaValue -= (100 / nFlipHeight) << 24;
			}
			for(int j = 0; j < nWidth; j++) {
				int color = rawInt[nStart + j]&0x00FFFFFF;
				// Addition acts as OR here because the alpha byte was masked off on the line
				// above.
				color = color + alphaValue;
				rawInt[nStart + j] = color;
			}
		}
	}
}
