/*
 * Resizes an image to w by h with nearest-neighbour sampling in two passes: columns first into a w
 * by source-height image, then rows into the final w by h image. Each pass fills one destination
 * line at a time by clipping to that line and offsetting the whole source so the chosen source
 * line lands on it. The new images are mutable, so transparent source pixels come out opaque.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageScaler {
        public static byte[] pngSignature = {
            (byte)137, (byte)80, (byte)78, (byte)71,
            (byte)13, (byte)10, (byte)26, (byte)10
        };
        public static byte[] trnsChunk = {
             (byte)0, (byte)0, (byte)0, (byte)1 , (byte)116, (byte)82, (byte)78, (byte)83,
             (byte)0, (byte)64, (byte)230, (byte)216, (byte)102
        };
        public static byte[] iendChunk = {
             (byte)0, (byte)0, (byte)0, (byte)0 , (byte)73, (byte)69, (byte)78, (byte)68,
             (byte)174,(byte)66, (byte)96, (byte)130
        };

        public static Image scaleImage(Image image, int w, int h) {
               int width = image.getWidth();
               int height = image.getHeight();

                // 按照目标图片宽度给每个像素画出放大或缩小后的像素
               Image widthScaled = Image.createImage(w, height);
               Graphics g = widthScaled.getGraphics();
               // The step is in 16.16 fixed point, and starting at half a step samples pixel
               // centres. Example: width 230 to w 115 gives ratio 131072 and pos 65536, so x 0
               // takes source column 1 and x 1 takes column 3.
               int ratio = (width << 16) / w;
               int pos = ratio / 2;

               for (int x = 0; x < w; x++) {
                       g.setClip(x, 0, 1, height);
                       int dx = x - (pos >> 16);
                       g.drawImage(image, dx, 0, Graphics.TOP | Graphics.LEFT);
                       pos += ratio;
               }

               // 按照目标图片高度给每个像素画出放大或缩小后的像素
               Image resultImage = Image.createImage(w, h);
               g = resultImage.getGraphics();
                ratio = (height << 16) / h;
               pos = ratio / 2;

               for (int y = 0; y < h; y++) {

                       g.setClip(0,y,w,1);
                       int dy = y - (pos >> 16);
                       g.drawImage(widthScaled, 0,dy, Graphics.TOP | Graphics.LEFT);
                       pos += ratio;
               }
               return resultImage;
       }
}
