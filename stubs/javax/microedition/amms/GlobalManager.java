/*
 * Stand-in for JSR-234 (AMMS), which no registry serves. Its image processor does the real work
 * with Java SE: the "monochrome" effect turns the input grey, and complete() writes it to the
 * output as a JPEG (javax.imageio) of the quality set.
 */
package javax.microedition.amms;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.microedition.amms.control.ImageFormatControl;
import javax.microedition.amms.control.imageeffect.ImageEffectControl;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public class GlobalManager {

    public static MediaProcessor createMediaProcessor(String contentType) throws MediaException {
        if (!"image/raw".equals(contentType)) {
            throw new MediaException("unsupported: " + contentType);
        }
        return new ImageProcessor();
    }

    private static class ImageProcessor implements MediaProcessor, ImageFormatControl,
            ImageEffectControl {
        private Image input;
        private OutputStream output;
        private String preset;
        private boolean enabled;
        private String format = "image/jpeg";
        private int quality = 80;

        public void setInput(Object image) throws MediaException {
            if (!(image instanceof Image)) {
                throw new MediaException("not an image");
            }
            input = (Image) image;
        }

        public void setOutput(OutputStream output) {
            this.output = output;
        }

        public void complete() throws MediaException {
            int width = input.getWidth();
            int height = input.getHeight();
            int[] argb = new int[width * height];
            input.getRGB(argb, 0, width, 0, 0, width, height);
            if (enabled && "monochrome".equals(preset)) {
                for (int i = 0; i < argb.length; i++) {
                    int p = argb[i];
                    int grey = (((p >> 16) & 0xFF) * 299 + ((p >> 8) & 0xFF) * 587 + (p & 0xFF) * 114) / 1000;
                    argb[i] = (p & 0xFF000000) | grey << 16 | grey << 8 | grey;
                }
            }
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            image.setRGB(0, 0, width, height, argb, 0, width);
            try {
                ImageWriter writer = ImageIO.getImageWritersByMIMEType(format).next();
                ImageWriteParam param = writer.getDefaultWriteParam();
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                param.setCompressionQuality(quality / 100f);
                ImageOutputStream stream = ImageIO.createImageOutputStream(output);
                writer.setOutput(stream);
                writer.write(null, new IIOImage(image, null, null), param);
                writer.dispose();
                stream.close();
            } catch (IOException e) {
                throw new MediaException(e.toString());
            }
        }

        public Control getControl(String controlType) {
            return controlType.endsWith(".ImageFormatControl")
                    || controlType.endsWith(".ImageEffectControl") ? this : null;
        }

        public Control[] getControls() {
            return new Control[] { this };
        }

        public void setFormat(String format) {
            this.format = format;
        }

        /**
         * Only "quality" is kept here, and the given value is returned unchanged, whereas the AMMS
         * control returns the value it actually set, which can differ from the one asked for.
         */
        public int setParameter(String parameter, int value) {
            if ("quality".equals(parameter)) {
                quality = value;
            }
            return value;
        }

        /**
         * Any preset name is stored without a check, and only "monochrome" changes the output,
         * whereas AMMS throws IllegalArgumentException for a preset it does not support.
         */
        public void setPreset(String preset) {
            this.preset = preset;
        }

        public void setEnabled(boolean enable) {
            enabled = enable;
        }
    }
}
