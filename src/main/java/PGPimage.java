import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.UnsupportedEncodingException;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;

class PGPimage extends PRCFile{

	private BufferedImage  inputImage;
	private	BufferedImage  thumbnailImage;

	/* 縦横の幅(サムネイルをクロップしてしまった時に必要になる) */
	private int thumb_org_width, thumb_org_height;

	/* サムネイルのIDと縦横の幅(確か縦横の幅は何かの意味があるらしい) */
	private	static final short THUMBNAIL_ID	= 1000;
	static final short THUMBNAIL_SIZE =	44;

	/* 表示用iinfのID */
	private	static final short MAINIMAGE_ID	= 1100;

	/* タイル(矩形イメージ)のID */
	private	static final short MAINIMAGE_BEGIN_TILE_ID = 1001;

	/* iinfとiFRIで使う変数 */
	short iinf_width = THUMBNAIL_SIZE;
	short iinf_height = THUMBNAIL_SIZE;
	short iinf_dummy1 = 0;
	short iinf_bitsPerPixel = 8;
	short iinf_dummy2 = 0;
	short iinf_tileSize = THUMBNAIL_SIZE;
	short iinf_compressionMethod = (short)0xFF;
	short iinf_frameInfoID = THUMBNAIL_ID;
	short iinf_paletteID = 0;
	short ifri_numFrames = 1;
	short ifri_waitMillis = 1;
	short ifri_flags = 0;
	short ifri_tileBeginID = THUMBNAIL_ID;

	/* コンストラクタ　*/
	public PGPimage(String name, BufferedImage image){
		super(name);
	
		inputImage = image;
		setCreaterAndType(PGPmaker.DBCREATOR, PGPmaker.DBTYPE);
	}
	
	public void setInputImage(BufferedImage image){
		inputImage = image;
	}
	
	public void createThumbnailImage(int bgColor, int width, int height){
		double scalex;
		double scaley;
		double movex, movey;
		BufferedImage image;
	
		/* 拡大縮小率を求める */
		scalex = (double) width / (double) inputImage.getWidth();
		scaley = (double) height / (double) inputImage.getHeight();
	
		/* 縮小したり拡大したりした画像 */
		image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
	
		Graphics g = image.getGraphics();
	
		if(scalex < scaley){
			movex = 0.;
			movey = ((double) height - (double)inputImage.getHeight() * scalex) / 2.;
	
			g.drawImage(inputImage.
				getScaledInstance(width, height - (int)movey*2, Image.SCALE_SMOOTH), 0, 0,  null);
		}
		else{
			movex = ((double) width - (double)inputImage.getWidth() * scaley) / 2.;
			movey = 0.;
	
			g.drawImage(inputImage.
				getScaledInstance(width - (int)movex*2, height, Image.SCALE_SMOOTH), 0, 0,  null);
		}
	
		/* 縮小したり拡大したりした画像 */
		AffineTransform at = AffineTransform.getTranslateInstance(movex, movey);
		thumbnailImage = new AffineTransformOp(at, null).filter(image, null);
	
		/* 背景をうるさくないように変更 */
		double rx1, ry1;
		rx1=ry1=0.;
		Rectangle2D.Double rect1 = null, rect2 = null;

		Graphics2D g2 = (Graphics2D)thumbnailImage.getGraphics();
		if(scalex < scaley){
			rect1 = new Rectangle2D.Double(rx1, ry1, width, movey+(1.0/2.0));
			rect2 = new Rectangle2D.Double(rx1, (double)height-movey, width, movey+(1.0/2.0));
		}
		else{
			rect1 = new Rectangle2D.Double(rx1, ry1, movex+(1.0/2.0), height);
			rect2 = new Rectangle2D.Double((double)width-movex, ry1, movex+(1.0/2.0), height);
		}
	
		g2.setPaint(new Color(bgColor));      
		g2.fill(rect1);
		g2.fill(rect2);

		/* 切り抜き */
		thumb_org_width = inputImage.getWidth();
		thumb_org_height = inputImage.getHeight();
		thumbnailImage = thumbnailImage.getSubimage(0, 0, width, height);
	}
	
	public void setBGColorThumbnailImage(int bgColor){
		/* 拡大縮小や背景色ができているものから背景色を変える場合に使う */
		double scalex;
		double scaley;
		double movex, movey;

		int width = thumb_org_width;
		int height = thumb_org_height;
	
		/* 拡大縮小率を求める */
		scalex = (double) (thumbnailImage.getWidth())/ (double) width;
		scaley = (double) (thumbnailImage.getHeight())/ (double) height;

		if(scalex < scaley){
			movex = 0.;
			movey = ((double) thumbnailImage.getHeight() - (double)height * scalex) / 2.;
		}
		else{
			movex = ((double)thumbnailImage.getWidth() - (double)width * scaley) / 2.;
			movey = 0.;
		}

		double rx1, ry1;
		rx1=ry1=0.;
		Rectangle2D.Double rect1 = null, rect2 = null;

		Graphics2D g2 = (Graphics2D)thumbnailImage.getGraphics();
		if(scalex < scaley){
			rect1 = new Rectangle2D.Double(rx1, ry1, thumbnailImage.getWidth(), movey+(1.0/2.0));
			rect2 = new Rectangle2D.Double(rx1, (double)thumbnailImage.getHeight()-movey, thumbnailImage.getWidth(), movey+(1.0/2.0));
		}
		else{
			rect1 = new Rectangle2D.Double(rx1, ry1, movex+(1.0/2.0), thumbnailImage.getHeight());
			rect2 = new Rectangle2D.Double((double)thumbnailImage.getWidth()-movex, ry1, movex+(1.0/2.0), thumbnailImage.getHeight());
		}

		g2.setPaint(new Color(bgColor));      
		g2.fill(rect1);
		g2.fill(rect2);
	}
	
	public BufferedImage getThumbnailImage(){
		return thumbnailImage;
	}
	
	/* 画像をPRCFileの形式で格納(これ呼んだらPGPimage用の準備OK) */
	public void setImageToPRCfile(short bitsPerPixel, short compressionMethod,
			short format, int bgColor, String text){
		byte iinfBytes[];
		byte ifriBytes[];
		byte filledTile[];
		int rgbPixels[];
	
		/* 縦横の幅の上限は多分32768(だった気がする)*/
		if(inputImage.getWidth() > 32000){
			System.out.println("Too big image width : "+inputImage.getWidth());
			System.exit(1);
		}
	
		if(inputImage.getHeight() > 32000){
			System.out.println("Too big image height : "+inputImage.getHeight());
			System.exit(1);
		}

		/* iinf, iFRIに必要な変数 */
		iinfBytes = new byte[18];
		ifriBytes = new byte[8];
	
		/* まずサムネイルの部分をセット */
		iinf_width = iinf_height = iinf_tileSize = THUMBNAIL_SIZE;
		iinf_bitsPerPixel = 8;
		iinf_compressionMethod = (short)0xFF;
		iinf_frameInfoID = THUMBNAIL_ID;
		iinf_paletteID = 0;
	
		iINFsetToByteArray(iinfBytes);
		addResource("iINF".getBytes(), THUMBNAIL_ID, iinfBytes, iinfBytes.length);
	
		ifri_tileBeginID = THUMBNAIL_ID;
	
		iFRIsetToByteArray(ifriBytes);
		addResource("iFRI".getBytes(), THUMBNAIL_ID, ifriBytes, ifriBytes.length);
	
		/* iTILは注意が必要。なにしろPalmで256色は扱いにくいのでISOのPalmColormap使用 */
		rgbPixels = new int[iinf_tileSize * iinf_tileSize];
		short tileBytes = (short) (iinf_tileSize*iinf_tileSize);
		filledTile = new byte[2 + tileBytes];
		PalmDatabaseFile.shortToBytes(tileBytes, filledTile, 0);
	
		/* 一気にPixel情報(RGB)を取ってくる */
		PixelGrabber pg = new PixelGrabber(thumbnailImage, 0, 0, 
				iinf_tileSize, iinf_tileSize, rgbPixels, 0, iinf_tileSize);
	
		try{
			pg.grabPixels();
		}catch(InterruptedException e){
			e.printStackTrace();
			System.exit(1);
		}

		/* RGB=>256色に変換 */
		for(int i=0; i<tileBytes; i++){
			if((rgbPixels[i] & 0xFF) / 50 >= 3){
				filledTile[2+i] = (byte) (// PalmColorMapに準ずっています(?)
					(5 - ((rgbPixels[i] >>>16) & 0xFF)/50) * 18 +
					(5 - ((rgbPixels[i] >>>8) & 0xFF)/50) +
					(5 - (rgbPixels[i] & 0xFF)/50) * 6			
					);
			}
			else{
			 	filledTile[2+i] = (byte) (
				// PalmColorMap (CMYKの黒より下の方で）ブルーがかった黒
				108 +
				(5 - ((rgbPixels[i] >>>16) & 0xFF)/50) * 18 +
				(5 - ((rgbPixels[i] >>>8) & 0xFF)/50) +
				(2 - (rgbPixels[i] & 0xFF)/50) * 6			
				);
			}
			// とりあえず黒
			if(filledTile[2+i] > 216){
				filledTile[2+i] = (byte)0xD7;
			}
		}
	
		addResource("iTIL".getBytes(), THUMBNAIL_ID, filledTile, filledTile.length);
	
		/* iinf, iTILに必要な変数を再セット(フレームが1のみの場合) */
		iinf_width = (short) inputImage.getWidth();
		iinf_height = (short) inputImage.getHeight();
		iinf_bitsPerPixel = bitsPerPixel;
		iinf_tileSize = THUMBNAIL_SIZE+20;
		iinf_compressionMethod = compressionMethod;
		iinf_frameInfoID = MAINIMAGE_ID;
		iinf_paletteID = 0;
	
		/* そういえばiinfのサイズが変わるから再計算 */
		iINFsetToByteArray(iinfBytes);
		addResource("iINF".getBytes(), MAINIMAGE_ID, iinfBytes, iinfBytes.length);
	
		ifri_tileBeginID = MAINIMAGE_BEGIN_TILE_ID;
	
		/* iFRIを再セット */
		iFRIsetToByteArray(ifriBytes);
		addResource("iFRI".getBytes(), MAINIMAGE_ID, ifriBytes, ifriBytes.length);
	
		/* iTIL, iTILIB,... のセット */
		int widthTiles = (int)Math.ceil((float) iinf_width / (float) iinf_tileSize);
		int heightTiles = (int)Math.ceil((float) iinf_height / (float) iinf_tileSize);      
		short bytesPerTile =(short)(iinf_tileSize*iinf_tileSize*(iinf_bitsPerPixel/8));

		byte currentTile[];
	
		/* iTIL(実数)を横と縦の枚数分用意 */
		currentTile = new byte[2 + bytesPerTile * 2];
	
		rgbPixels = new int[inputImage.getWidth() * inputImage.getHeight()];

		/* 一気にPixel情報(RGB)を取ってくる */
		pg = new PixelGrabber(inputImage, 0, 0, 
				inputImage.getWidth(), inputImage.getHeight(), rgbPixels, 0, inputImage.getWidth());
	
		try{
			pg.grabPixels();
		}catch(InterruptedException e){
			e.printStackTrace();
			System.exit(1);
		}

		/* 色変換 */
		/* 16bit用 */
		if(iinf_bitsPerPixel == 16){ 
			for(int j=0; j<heightTiles; j++){
				for(int i=0; i< widthTiles; i++){
					int tilePtrIndex = j*iinf_tileSize*iinf_width + i*iinf_tileSize;

					int previousColor=1000000;
					int repeatCount=0;
					/* ランレングス　ON */
					int currentTileIndex = (compressionMethod==(short)0x01 ? 0 : bytesPerTile);
					short pixel = 0;

					/* アニメーションは未対応 */
					for(int yi=0; yi<iinf_tileSize; yi++){
						for(int xi=0; xi<iinf_tileSize; xi++){
							int currentIndex = tilePtrIndex + yi*iinf_width+xi;
						
							if(i*iinf_tileSize+xi >= iinf_width || j*iinf_tileSize+yi >= iinf_height){
								pixel = (short)0xFFFF;
							} 
							else{
								pixel = (short)(
									((rgbPixels[currentIndex] >>> 8) & 0xF800) +          // Red (Bit 0 to 4) を取り出す
									((rgbPixels[currentIndex] >>> 5) & 0x07E0) +     // Green(Bit 5 to 10) を取り出す 
									((rgbPixels[currentIndex] >>> 3) & 0x1F));           // Blue(Bit 11 to 15) を取り出す
							}	 
		
							/* ランレングスに従ったエンコード */
							if(compressionMethod == (short) 0x01){ 
								/* 繰り返し回数  */
								if(previousColor == pixel && repeatCount < 0xFF){
									/* 最後に達したら */
									if((yi+xi) == 2*(iinf_tileSize-1)){
										/* とーりあえず入れとく */
										PalmDatabaseFile.shortToBytes((short)(previousColor & 0xFFFF), currentTile, 2+currentTileIndex);
										currentTileIndex += 2;
										currentTile[2+currentTileIndex] = (byte)(repeatCount &0XFF);
										currentTileIndex += 1;
									}
									repeatCount++;
								}
								else{
									if(0 != repeatCount){
										PalmDatabaseFile.shortToBytes((short)(previousColor & 0xFFFF), currentTile, 2+currentTileIndex);
										currentTileIndex +=2;
										currentTile[2+currentTileIndex] = (byte)((repeatCount-1)%256 & 0xFF);
										currentTileIndex += 1;
									}
									PalmDatabaseFile.shortToBytes((short)(pixel & 0xFFFF), currentTile, 2+currentTileIndex);
									currentTileIndex +=2;
									previousColor = pixel;
									repeatCount=0;
								}

								/* ランレングス以外のエンコード */
							}
							else{
								PalmDatabaseFile.shortToBytes((short) (pixel & 0xFFFF), currentTile, 2+(yi*iinf_tileSize+xi)*2);
							}
						}  
					}
				
					PalmDatabaseFile.shortToBytes((short) (currentTileIndex & 0xFFFF), currentTile, 0);
					addResource("iTIL".getBytes(), (short) (MAINIMAGE_BEGIN_TILE_ID+j*widthTiles+i),
						 currentTile, 2+currentTileIndex);
				} 
			}
		}else{	/* 8bit コード */
			int filledTileSize = iinf_tileSize*iinf_tileSize*(iinf_bitsPerPixel/8);
			for(int j=0; j<heightTiles; j++){
				for(int i=0; i< widthTiles; i++){
					byte pixel;

					int tilePtrIndex = j*iinf_tileSize*iinf_width + i*iinf_tileSize;

					int previousColor=1000000;
					int repeatCount=0;
					/* ランレングス　ON */
					int currentTileIndex = (compressionMethod == (short)0x01 ? 0 : filledTileSize);

					/* アニメーションは未対応 */
					for(int yi=0; yi<iinf_tileSize; yi++){
						for(int xi=0; xi<iinf_tileSize; xi++){
							int currentIndex = tilePtrIndex + yi*iinf_width+xi;

							if(i*iinf_tileSize+xi >= iinf_width || j*iinf_tileSize+yi >= iinf_height){
								pixel = (byte) 0xD7;    
							}
							else{
								if((rgbPixels[currentIndex] & 0xFF) / 50 >= 3){
									pixel = (byte) (// PalmColorMapに準ずっています(?)
										(5 - ((rgbPixels[currentIndex] >>>16) & 0xFF)/50) * 18 +
										(5 - ((rgbPixels[currentIndex] >>>8) & 0xFF)/50) +
										(5 - (rgbPixels[currentIndex] & 0xFF)/50) * 6			
										);
								}
								else{
									pixel = (byte) (// PalmColorMap (CMYKの黒より下の方で）ブルーがかった黒
										108 +
										(5 - ((rgbPixels[currentIndex] >>>16) & 0xFF)/50) * 18 +
										(5 - ((rgbPixels[currentIndex] >>>8) & 0xFF)/50) +
										(2 - (rgbPixels[currentIndex] & 0xFF)/50) * 6			
										);
								}
								if(pixel > 216){
									pixel = (byte)0xD7;
								}
							}
		
							/* ランレングスに従ったエンコード */
							if(compressionMethod == (short) 0x01){ 
								/* 繰り返し回数  */
								if(previousColor == pixel && repeatCount < 0xFF){
									/* 最後に達したら */
									if((yi+xi) == (2*(iinf_tileSize-1))){
										/* とーりあえず入れとく */
										currentTile[2+currentTileIndex] = (byte)(previousColor & 0xFF);
										currentTileIndex ++;
										currentTile[2+currentTileIndex] = (byte)(repeatCount &0XFF);
										currentTileIndex ++;
									}
									repeatCount++;
								}
								else{
									if(0 != repeatCount){
										currentTile[2+currentTileIndex] = (byte)(previousColor & 0xFF);
										currentTileIndex++;
										currentTile[2+currentTileIndex] = (byte)((repeatCount-1)%256 & 0xFF);
										currentTileIndex++;
									}
									currentTile[2+currentTileIndex] = pixel;
									currentTileIndex++;
									previousColor = pixel;
									repeatCount=0;
								}
		
								/* ランレングス以外のエンコード */
							}
							else{
								currentTile[2+(yi*iinf_tileSize+xi)] = pixel;
							}
	
						}  
					}
					PalmDatabaseFile.shortToBytes((short) currentTileIndex, currentTile, 0);
					addResource("iTIL".getBytes(), (short)(MAINIMAGE_BEGIN_TILE_ID+j*widthTiles+i),
						 currentTile, 2+currentTileIndex);
				} 
			}
		}
	
		// tSTRのセット
		try{
			byte textBytes[] = (text + "\0").getBytes("SJIS");
			if(textBytes.length > 1){ 
				addResource("tSTR".getBytes("SJIS"), THUMBNAIL_ID, textBytes, textBytes.length);
			}
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
			System.exit(1);
		}
		// iDATはオプション(日時をiinf隠しオプションに）
		if(format == 512){
			Date date = new Date();
			StringBuffer sb = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss ")
				 .format(date, new StringBuffer(20), new FieldPosition(0));
			// 末尾の空白を終端文字に
			sb.setCharAt(19, '\u0000');
			String strDate = sb.toString();
			addResource("iDAT".getBytes(), THUMBNAIL_ID, strDate.getBytes(), 20);
		}
	}
	
	private void iINFsetToByteArray(byte bytes[]){
		PalmDatabaseFile.shortToBytes(iinf_width, bytes, 0);
		PalmDatabaseFile.shortToBytes(iinf_height, bytes, 2);
		PalmDatabaseFile.shortToBytes(iinf_dummy1, bytes, 4);
		PalmDatabaseFile.shortToBytes(iinf_bitsPerPixel, bytes, 6);
		PalmDatabaseFile.shortToBytes(iinf_dummy2, bytes, 8);
		PalmDatabaseFile.shortToBytes(iinf_tileSize, bytes, 10);
		PalmDatabaseFile.shortToBytes(iinf_compressionMethod, bytes, 12);
		PalmDatabaseFile.shortToBytes(iinf_frameInfoID, bytes, 14);
		PalmDatabaseFile.shortToBytes(iinf_paletteID, bytes, 16);
	}
	
	private void iFRIsetToByteArray(byte bytes[]){
		PalmDatabaseFile.shortToBytes(ifri_numFrames, bytes, 0);
		PalmDatabaseFile.shortToBytes(ifri_waitMillis, bytes, 2);
		PalmDatabaseFile.shortToBytes(ifri_flags, bytes, 4);
		PalmDatabaseFile.shortToBytes(ifri_tileBeginID, bytes, 6);
	}
	
}
