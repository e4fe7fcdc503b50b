/*
 * Reads one sprite sheet from a stream and draws its frames in one of two ways. Kinds 0x61 and
 * 0x62 take RLE pixel data from /g.gli or /p.gli and decode a frame into ARGB pixels on every
 * draw, coloured through paletteCache. Other kinds draw each frame as clipped parts of a shared
 * frameImages image. paletteTable, shiftBits, indexMask and paletteCache are static and shared by
 * all sheets; the first RLE resource read fills paletteTable, and reading p.gli builds palette
 * slots 0 to 3. Every kind then reads its per-layer animation tables into tileData and frameRefs.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
    private int formatType;
    private int imageIndex;
    /**
     * Four unsigned bytes per region: x, y, width and height within the sheet's frameImages image.
     */
    private byte[] regionTable;
    /**
     * One array per frame, with four bytes per part: region index, flip bits, then signed x and y
     * offsets.
     */
    private byte[][] frameBlocks;
    /**
     * Per RLE frame: unsigned width and height, then signed x and y offsets.
     */
    private byte[] frameBounds;
    private byte[] rleData;
    /**
     * Index into rleData where each frame's runs begin.
     */
    private short[] rleOffsets;
    public byte[][] tileData;
    /**
     * tileData as one short per entry, b0 | b1 << 8: the frame code in bits 0-9 and the hold in
     * ticks in bits 10-15, as Actor.setAnimation and animate read them.
     */
    public short[][] frameRefs;
    /**
     * The sheet kind, formatType - 0x5F: 0 and 1 for the frameImages sheets, 2 for g.gli and 3
     * for p.gli. Actor passes it to Engine.drawSpritePart.
     */
    public int sheetKind;
    public static Image[] frameImages = new Image[2];
    /**
     * Low bits of a run byte that hold the palette index; the bits above count the extra pixels of
     * the run.
     */
    public static int shiftBits;
    public static int indexMask;
    public static short[][] paletteTable;
    /**
     * 26 palettes of 16 colours, selected by paletteIdx; initPaletteCache fills slots 0 to 3.
     */
    private static short[][] paletteCache = new short[26][16];
    /**
     * Shared decode target, so a frame's width times height may not exceed 1024.
     */
    private static int[] pixelBuffer = new int[32*32];
    public static SpriteSheet mainSprite;
    public static SpriteSheet[] sprites;
    
    public final void readSprite( DataInputStream dis ) throws Exception {
    	formatType = dis.readUnsignedShort();
    	imageIndex = formatType - 0x5F;
    	sheetKind = imageIndex;
    	// RLE kinds take their pixel data from a separate resource rather than from this stream.
    	if ( formatType == 0x62 ){//98
    		loadResource("/p.gli");
    		mainSprite = this;
    		initPaletteCache();
    	}else if ( formatType == 0x61 ){//97
    		loadResource("/g.gli");
    	}else{
            // Region count, then four bytes per region; each frame block below has two skipped
            // bytes before its part count.
            regionTable = new byte[dis.readUnsignedByte() * 4];
            dis.readFully(regionTable);
            int blockCount = dis.readUnsignedByte();
            frameBlocks = new byte[blockCount][];
            for (int i = 0; i < blockCount; i++) {
                dis.skipBytes(2);
                int frameCount = dis.readUnsignedByte();
                frameBlocks[i] = new byte[frameCount * 4];
                dis.readFully(frameBlocks[i]);
            }
        }
    	
    	int layerCount = dis.readUnsignedByte();
        tileData = new byte[layerCount][];
        frameRefs = new short[layerCount][];
        for (int i = 0; i < layerCount; i++) {
        	dis.skipBytes(1);
        	int count = dis.readUnsignedByte();
            tileData[i] = new byte[count * 2];
            dis.readFully(tileData[i], 0, count*2);
            frameRefs[i] = new short[count];
            for (int k = 0; k < count; k++) {
                // Little-endian pair: bytes 0x05 and 0x0C give 0x0C05.
                frameRefs[i][k] = (short) ((tileData[i][k << 1] & 0xFF) | (tileData[i][(k << 1) + 1] & 0xFF) << 8);
            }
        }
    }
    
    private void loadResource( String resPath ) throws Exception {
    	// resPath.getClass() is String's class; the absolute path resolves from the resource root.
    	DataInputStream dis = new DataInputStream(resPath.getClass().getResourceAsStream(resPath));
    	 dis.skipBytes(4);
    	 shiftBits = dis.readUnsignedByte();
         // With shiftBits 4 the mask is 0x0F, so byte 0x23 means palette entry 3 for 3 pixels.
         indexMask = 0xFF >> (8- shiftBits);
         int dataSize = dis.readInt();
         int paletteCount = dis.readUnsignedByte();
         int entryCount = dis.readUnsignedByte();
         // Only the first resource read fills the shared table; later ones skip their palette
         // block.
         if ( paletteTable == null ) {
             paletteTable = new short[paletteCount][];
             for ( int i = 0; i < paletteCount; i++ ) {
                 paletteTable[i] = new short[entryCount];
                 short c;
                 for ( int j = 0; j < entryCount; j++ ){
                	 c = (short) dis.readUnsignedShort();
                	 // Entries with a zero top nibble become 0, which toArgb turns into a
                	 // transparent pixel.
                	 if ( ( c & 0xF000 ) == 0) {
                		 c = 0;
                	 }
                	 paletteTable[i][j] = c;
                 }
             }
         }else{
             dis.skipBytes(paletteCount * entryCount * 2 );
         }
         
         //readRLEData
         rleData = new byte[dataSize];
         dis.readFully(rleData);
         //read frame datas
         int frameCount = dis.readUnsignedShort();
         frameBounds = new byte[frameCount * 4];
         dis.readFully(frameBounds);
         rleOffsets = new short[frameCount];
         for ( int i = 0; i < frameCount; i++ ){
        	 rleOffsets[i] = (short) dis.readInt();
         }   
         
         dis.close();
         dis = null;
    }
    
    private static void initPaletteCache() {
        // Slot 0 takes entries 0 and 1 from row 11 and the rest from row 0. Slot 3 takes all
        // entries from row 23 except entry 13, which always comes from row 0, so the table needs
        // at least 24 rows.
        buildPalette(0, 11, 0, 0, 0, 0, 0);
        buildPalette(1, 11, 4, 4, 4, 4, 0);
        buildPalette(2, 6, 6, 6, 6, 12, 15);
        buildPalette(3, 23, 23, 23, 23, 23, 23);
    }
    
    public static void buildPalette( int dstIdx,  int teamA, int teamB,
            int cap, int shirt, int shorts, int socks ) {
    	// Entries 0-1 come from teamA, 2-3 from shirt, 4-5 from shorts, 6-8 from cap, 9-12 from
    	// teamB, 13 from row 0 and 14-15 from socks; every row used needs 16 entries.
    	paletteCache[dstIdx][0] = paletteTable[teamA][0];
    	paletteCache[dstIdx][1] = paletteTable[teamA][1];
        System.arraycopy(paletteTable[shirt], 2, paletteCache[dstIdx], 2, 2);
        System.arraycopy(paletteTable[shorts], 4, paletteCache[dstIdx], 4, 2);
        System.arraycopy(paletteTable[cap], 6, paletteCache[dstIdx], 6, 3);
        System.arraycopy(paletteTable[teamB], 9, paletteCache[dstIdx], 9, 4);
        paletteCache[dstIdx][13] = paletteTable[0][13];
        System.arraycopy(paletteTable[socks], 14, paletteCache[dstIdx], 14, 2);
    }
    
    public final void drawFrame(Graphics g, int posX, int posY, boolean flipX, boolean flipY, int frameIdx, int paletteIdx) {
        // The RLE path ignores flipY, and the region path ignores paletteIdx.
        if (formatType == 0x62 || formatType == 0x61) {
        	drawRleFrame(g, posX, posY, flipX, frameIdx, paletteIdx);
        } else {
            drawSpriteFrame(g, posX, posY, flipX, flipY, frameIdx);
        }
    }
    
    private void drawSpriteFrame( Graphics g, int posX, int posY, boolean flipX, boolean flipY, int frameIdx) {
    	final byte[] blocks = frameBlocks[frameIdx];
    	int clipX, clipY, clipW, clipH;
        final int ImageWidth = frameImages[this.imageIndex].getWidth();
        final int ImageHeight = frameImages[this.imageIndex].getHeight();
        int len = blocks.length;
        for ( int i = 0; i < len; i += 4  ){
        	int srcStart = (blocks[i] & 0xFFFF) << 2;
        	int transform = (blocks[i+1] & 0xFFFF);
        	int regX = regionTable[srcStart + 0] & 0xFFFF;
        	int regY = regionTable[srcStart + 1] & 0xFFFF;
        	int regW = regionTable[srcStart + 2] & 0xFFFF;
        	int regH = regionTable[srcStart + 3] & 0xFFFF;
        	
        	// Regions are clamped to the image and skipped when nothing remains.
        	if (regX + regW > ImageWidth) {
    			regW = ImageWidth - regX;
    		}
    		if (regY + regH > ImageHeight)	{
    			regH = ImageHeight - regY;
    		}
        	
    		if (regW <= 0 || regH <= 0) {
    			continue;
    		}
    		
    		// Part flips combine with the sprite's flips by XOR, so a mirrored part in a mirrored
    		// sprite is drawn unmirrored.
    		boolean partFlipX = flipX ^ ((transform & 0x01) != 0);
    		boolean partFlipY = flipY ^ ((transform & 0x02) != 0);

    		// Offsets mirror with the sprite, and a flipped part moves left by its width: posX 50,
    		// offset 10, regW 8 and a flipped sprite give 32, covering 32 to 40, the mirror of 60
    		// to 68.
    		int partX = (flipX ? (posX - blocks[i + 2]) : (posX + blocks[i + 2])) - (partFlipX ? regW : 0);
    		int partY = (flipY ? (posY - blocks[i + 3]) : (posY + blocks[i + 3])) - (partFlipY ? regH : 0);
    		
    		transform = 0;
    		if( partFlipX ){
    			transform |= 0x2000;
    		}
    		if( partFlipY ){
    			transform |= 0x4000;
    		}
    		
    		clipX = partX;
    		clipY = partY;
            clipW = regW;
            clipH = regH;
            if (clipY < 0) {
                clipH += clipY - 0;
                clipY = 0;
            }
            if (clipY + clipH > Engine.screenH) {
                clipH = Engine.screenH - clipY;
            }
            if (clipX < 0) {
                clipW += clipX;
                clipX = 0;
            }
            if (clipX + clipW > Engine.screenW) {
                clipW = Engine.screenW - clipX;
            }
            // The base clip starts at y 14, so parts never cover the top 14 rows; intersecting it
            // with the part's rectangle lets only that region of the full image show.
            g.setClip(0, 14, Engine.screenW, Engine.screenH);
            g.clipRect(clipX, clipY, clipW, clipH);
            if (transform == 0) {
                // Drawing at partX - regX puts the region's corner at partX.
                g.drawImage(frameImages[this.imageIndex], partX - regX, partY - regY, Graphics.TOP | Graphics.LEFT);
            } else {
                Image img = frameImages[this.imageIndex];
                int finalX = 0;
                int finalY = 0;
                if ((transform & 0x2000) != 0) {
                    // In the mirrored image the region starts at width - regX - regW. For width
                    // 100, regX 10 and regW 20 it starts at 70, so the image goes at partX - 70.
                    finalX = partX - (img.getWidth() - regX - regW);
                } else {
                    finalX = partX - regX;
                }
                if ((transform & 0x4000) != 0) {
                    finalY = partY - (img.getHeight() - regY - regH);
                } else {
                    finalY = partY - regY;
                }
                // The whole image is drawn mirrored (2), flipped vertically (1) or both (3).
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), ((transform & 0x2000) != 0 ? 2 : 0) | ((transform & 0x4000) != 0 ? 1 : 0), finalX, finalY, Graphics.TOP | Graphics.LEFT);
            }
            g.setClip(0, 0, Engine.screenW, Engine.screenH);
    	}
    }
    
    private void drawRleFrame(Graphics g, int posX, int posY, boolean flipX, int frameIdx, int paletteIdx) {
    	int transform = 0;
        if (flipX) {
            transform = 8192;
        }
        
        final int w = frameBounds[frameIdx * 4] & 0xFF;
        final int h = frameBounds[frameIdx * 4 + 1] & 0xFF;
        final byte offX = frameBounds[frameIdx * 4 + 2];
        final byte offY = frameBounds[frameIdx * 4 + 3];
        // When flipped, the offset mirrors around posX: posX 100, width 20 and offX -5 give 95 to
        // 115 unflipped and 85 to 105 flipped.
        final int frameX = posX + (flipX ? (-w - offX) : offX);
        final int frameY = posY + offY;
        int p = 0;
        final int size = w * h;
    	
        // Each byte paints value+1 pixels of one colour, so the runs must end exactly at w*h.
        int dataIdx = rleOffsets[frameIdx];
        final short[] palette = paletteCache[paletteIdx];
        short color;
        
        while (p < size) {
        	int value = 0xFF & rleData[dataIdx++];
            color = palette[value & indexMask];
            value >>= shiftBits;
            for (int end = p + value; p <= end; ++p) {
                pixelBuffer[p] = toArgb(color);
            }
        }
        // Same top-row limit as the region path; Engine.resetClip restores the clip afterwards.
        g.setClip(0, 14, Engine.screenW, Engine.screenH);
        int[] workBuffer = new int[size];
        Image img = null;
        // Flipping reverses each row into a new buffer; the alpha flag keeps 0 pixels transparent.
        if (flipX) {
            for (int y = 0; y < h; ++y) {
            	int rowStart = y * w;
                for (int x = 0; x < w; ++x) {
                	workBuffer[rowStart + x] = pixelBuffer[rowStart + (w - 1 - x)];
                }
            }
            img = Image.createRGBImage(workBuffer, w, h, true);
            workBuffer = null;
            g.drawImage(img, frameX, frameY, 0);
            img = null;
        } else {
            img = Image.createRGBImage(pixelBuffer, w, h, true);
            g.drawImage(img, frameX, frameY, 0);
            img = null;
        }
        Engine.resetClip();
    }
    /** 12-bit RGB short to opaque ARGB int; 0 stays transparent */
    public static int toArgb( short c ) {
		if (c == 0) {
			return 0;
		}
		// Each 4-bit channel is repeated into 8 bits, so 0xF80 gives 0xFFFF8800. The top nibble is
		// dropped.
		return 0xFF000000 | ((c & 0x0F00) << 12) | ((c & 0x0F00) << 8) | ((c & 0x00F0) << 8) | ((c & 0x00F0) << 4)
				| ((c & 0x000F) << 4) | (c & 0x000F);
	}
    
    public final int getTileValue( int tileIdx, int entry ) {
    	// The first byte plus the low bit of the second as bit 8: bytes 0x05, 0x0D give 261, and
    	// 0x05, 0x0C give 5.
    	return (this.tileData[tileIdx][entry << 1] & 0xFF) + ((this.tileData[tileIdx][(entry << 1) + 1] & 0x01) << 8);
    }
}
