/*
 * Builds and runs the PGPmaker settings window in one of two modes chosen by the constructor flag.
 * In default mode it edits the stored default conversion settings. In per-image mode it first
 * loads one input image, from an http URL or a local file, and then edits the settings for that
 * image. Both modes read their start values from the user Preferences node "pgpmaker10" through
 * loadPrefs, and write all settings back through savePrefs. An inner listener class for each mode
 * updates the shared fields as the controls change. In per-image mode, OK calls makePGP, which
 * passes the settings to a PGPimage and writes "<title>.prc"; the run result is left in the
 * preferences as an exit status.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.text.BadLocationException;

/**
 * Both modes share every field below, so code that runs in only one mode must not assume that
 * controls built only in the other mode exist. formatCombo exists only in default mode;
 * dbTitleField, commentArea and thumbnailSelectButton exist only in per-image mode.
 */
class PGPmakerDialog extends JFrame {
    /**
     * Created only in per-image mode, after the input image has loaded; it stays null in default
     * mode, where nothing calls makePGP.
     */
    private PGPimage pgpi;
    private JRadioButton bpp8Button, bpp16Button;
    private JRadioButton yescompButton, nocompButton;
    private JComboBox formatCombo;
    private JButton thumbnailSelectButton;
    private JButton thumbnailbcButton;
    private JButton okButton, cancelButton;
    private JCheckBox dbBackupButton, autoInstallButton;
    private JTextField dbTitleField;
    private JTextArea commentArea;
    
    // データ保存用
    String outName = "dummy name";
    /**
     * In per-image mode this is replaced by the URL host or the file's base name, then by the text
     * field on OK; its Shift_JIS length must stay within 31 bytes.
     */
    String dbtitle = "dummy title";
    String comment = "";
    String strHTTP = "http://";

    /**
     * The image being converted; kept apart from pgpi's working image so a thumbnail can be built
     * from another picture and then swapped back.
     */
    private BufferedImage inputImage;

    //
    // 各イメージ変換で共有する設定情報群
    //
    Preferences prefs;
    /**
     * True builds the default-settings form and wires DefaultConfigActionAdapter; false builds the
     * per-image form and wires PerImageConfigActionAdapter.
     */
    boolean modeDefault;
    int defaultBpp;
    int defaultComp;
    int defaultFormat;
    boolean defaultBackup, defaultReadOnly, defaultAutoInstall;
    /**
     * Packed RGB as stored in preferences; 0xffffff (white) when nothing is stored. Values taken
     * from the color chooser keep their alpha byte.
     */
    int defaultColor;

    //
    // 設定をイメージ毎に決定するモードの設定情報
    //
    int perImageBpp, perImageComp, perImageFormat;
    boolean perImageBackup, perImageReadOnly, perImageAutoInstall;
    /**
     * makePGP's return code (0 to 4), or 1 if the run ends without OK, for example through Cancel.
     */
    int perImageColor, perImageExitStatus;
    /**
     * "." stands for "no directory remembered yet" and makes the file chooser open in its default
     * directory.
     */
    String perImageIconDirectory;

    /**********************************************************************
     * コンストラクタ
     * @param args inputファイル情報
     **********************************************************************/
    public PGPmakerDialog( boolean mode, String args[] ){
	// In per-image mode args[0] must be present; it is the URL or file path of the image to
	// convert.
	int pos;
	BufferedImage image = null;
	String fname = "NoName";
        // 国際化メッセージ読み込み準備のための記述
        Locale currentLocale = Locale.getDefault();
	ResourceBundle localizer =
	    ResourceBundle.getBundle("ProgramStrings",currentLocale);

	// プリファレンス設定の取得
	prefs = Preferences.userRoot().node("pgpmaker10");
	// 終了状態を未完了として記録しておく
	prefs.putInt("pgpmaker_perimage_exitstatus",1);
	// The "not finished" status is written out before any dialog appears, so an exit through one
	// of the System.exit paths below, which skip savePrefs, leaves 1 in the store.
	try {
	    prefs.flush();
	} catch( BackingStoreException e ){
	    e.printStackTrace();
	    System.exit(1);
	}
	// loadPrefs also reads the per-image keys, but the lines below overwrite those values with the
	// defaults, so only perImageIconDirectory keeps its stored value.
	loadPrefs();
	
	// 他の設定情報も初期化
	perImageBpp         = defaultBpp;
	perImageComp        = defaultComp;
	perImageFormat      = defaultFormat;
	perImageBackup      = defaultBackup;
	perImageReadOnly    = defaultReadOnly;
	perImageAutoInstall = defaultAutoInstall;
	perImageColor       = defaultColor;
	perImageExitStatus  = 1;
	
	modeDefault=mode;
	
	Container cp = getContentPane();
	if ( modeDefault ) {
	    // The About panel is shown only when the mrj.version system property is unset; with it
	    // set, the default form appears without that panel.
	    if ( System.getProperty("mrj.version") == null ) {
		JPanel aboutPanel = new JPanel();
		Box aboutBox = Box.createVerticalBox();
		aboutPanel.setBorder
		    (BorderFactory.createTitledBorder
		     (BorderFactory.createEtchedBorder(),
		      localizer.getString("About")));
		JLabel aboutPgpmaker =
		    new JLabel("PGPmaker");
		JLabel aboutCopyRight =
		    new JLabel( "Copyright(C) 2004-2005 Hanako Y. All Rights Reserved" );
		JLabel aboutVer = 
		    new JLabel( localizer.getString("Version") );
		
		aboutBox.add(aboutPgpmaker);
		aboutBox.add(aboutCopyRight);
		aboutBox.add(aboutVer);
		aboutPanel.add(aboutBox,BorderLayout.CENTER);
	    	cp.add(aboutPanel, BorderLayout.NORTH);
	    }
	} else {
	    // startsWith(prefix, 0) is the same as startsWith(prefix).
	    if( args[0].startsWith(strHTTP,0) ){
		//-- ネットワーク経由で入力画像を取得する場合
		URL url;
		URLConnection connection;
		InputStream  istream;
		try {
		    url = new URL( args[0] ); // e.g., http://google.com/image/logo.gif
		    connection   = url.openConnection();
		    istream      = connection.getInputStream();
		    dbtitle = url.getHost();
  		    // 以下の，グラフィックファイル種別かどうかの判定は
		    // 単にURLの最後の文字列を切り出して.を伴い実行する
		    // のではなく，サーバが送ってきた情報で実行します．
		    // たとえば，Googleのロゴ画像は，
		    // url/logo.gif ではなく，
		    // url/images/logo.gif です．

		    String contentType = connection.getContentType();
		    // The type must equal one of the listed strings exactly, ignoring case. A header with
		    // parameters, such as "image/png; charset=x", is rejected. BMP is allowed only when
		    // the specification version parses to 1.5 or more, e.g. "1.4" gives 1.4 and BMP is
		    // refused.
		    if( Double.parseDouble(System.getProperty("java.specification.version"))
			>= 1.5 ){
			if( !contentType.equalsIgnoreCase("image/jpg")  &&
			    !contentType.equalsIgnoreCase("image/jpeg") &&
			    !contentType.equalsIgnoreCase("image/gif")  &&
			    !contentType.equalsIgnoreCase("image/png")  &&
			    !contentType.equalsIgnoreCase("image/bmp") ){
			    JOptionPane.showMessageDialog
				( null, localizer.getString("CantConvertImage1")
				  + "\n   \"" + dbtitle + "\"\n"
				  + localizer.getString("CantConvertImage3"),
				  localizer.getString("ErrorMessage"), JOptionPane.INFORMATION_MESSAGE );
			    System.exit(1);
			}
		    } else {
			if( !contentType.equalsIgnoreCase("image/jpg")  &&
			    !contentType.equalsIgnoreCase("image/jpeg") &&
			    !contentType.equalsIgnoreCase("image/gif")  &&
			    !contentType.equalsIgnoreCase("image/png") ){
			    JOptionPane.showMessageDialog
				( null, localizer.getString("CantConvertImage1")
				  + "\n   \"" + dbtitle + "\"\n"
				  + localizer.getString("CantConvertImage2"),
				  localizer.getString("ErrorMessage"), JOptionPane.INFORMATION_MESSAGE );
			    System.exit(1);
			}
		    }

		    // ImageIO.read returns null, not an exception, when no reader accepts the data; the
		    // null check after both branches handles that case.
		    image        = ImageIO.read(istream);
		    istream.close();
		} catch (Exception e) {
		    // Any exception in the network block lands here, including a failed connection or a
		    // missing content type, and the process exits with status 0.
		    JOptionPane.showMessageDialog( null, localizer.getString("CantReadInputFile")
						   + ":\n"  + args[0], localizer.getString("ErrorMessage"), JOptionPane.ERROR_MESSAGE );
		    e.printStackTrace();
		    System.exit(0);
		}
		//-- ネットワーク経由で入力画像を取得する場合の処理終了
	    } else {
		//-- ローカルファイルから入力画像を取得する場合
		File     inputFile;
		try {
		    inputFile = new File(args[0]);
		    //***************************************************************************
		    // 「入力画像」の読み取りを行う
		    // 「入力画像」が読み取れないときは，例外が発生する．
		    //***************************************************************************

		    image = ImageIO.read(inputFile);
		    // The extension is taken from the name only, after ImageIO has already read the file;
		    // the contents are checked separately by the null test further down.
		    fname = inputFile.getName();
		}catch(IOException e){
		    JOptionPane.showMessageDialog( null, localizer.getString("CantReadInputFile")
						   + ":\n"  + args[0], localizer.getString("ErrorMessage"), JOptionPane.ERROR_MESSAGE );
		    System.exit(0);
		}
		
		// lastIndexOf picks the final dot, so "a.b.png" gives the extension "png" and the base
		// name "a.b".
		pos = fname.lastIndexOf('.');
		if(pos==-1){ // 「入力画像」ファイルの拡張子が特定できない場合
		    JOptionPane.showMessageDialog( null,
						   localizer.getString("NeedInputFileExt")
						   + ":\n" + args[0], localizer.getString("ErrorMessage"), JOptionPane.ERROR_MESSAGE );
		    System.exit(0);
		}
		// 画像ファイルの拡張子情報を保存する
		String nameOfExt="undefined_name", ext="undefined_ext";
		// A name ending in a dot, such as "photo.", skips this branch; ext keeps its placeholder
		// value, fails the list check and ends the run.
		if(pos < fname.length()-1){
		    nameOfExt = fname.substring( 0, pos );
		    ext = fname.substring( pos+1, fname.length() );
		}

		// The accepted extensions follow the same version rule as the network content types: bmp
		// needs version 1.5 or later.
		if( Double.parseDouble(System.getProperty("java.specification.version"))
		    >= 1.5 ){
		    if( !ext.equalsIgnoreCase("jpg")  &&
			!ext.equalsIgnoreCase("jpeg") &&
			!ext.equalsIgnoreCase("gif")  &&
			!ext.equalsIgnoreCase("png")  &&
			!ext.equalsIgnoreCase("bmp") ){
			JOptionPane.showMessageDialog( null, localizer.getString("CantConvertImage1")
						       + "\n   \"" + args[0] + "\"\n"
						       + localizer.getString("CantConvertImage3"),
						       localizer.getString("ErrorMessage"), JOptionPane.INFORMATION_MESSAGE );
			System.exit(1);
		    }
		} else {
		    if( !ext.equalsIgnoreCase("jpg")  &&
			!ext.equalsIgnoreCase("jpeg") &&
			!ext.equalsIgnoreCase("gif")  &&
			!ext.equalsIgnoreCase("png") ){
			JOptionPane.showMessageDialog( null, localizer.getString("CantConvertImage1")
						       + "\n   \"" + args[0] + "\"\n"
						       + localizer.getString("CantConvertImage2"),
						       localizer.getString("ErrorMessage"), JOptionPane.INFORMATION_MESSAGE );
			System.exit(1);
		    }
		}
		// For "photo.JPG" the title becomes "photo"; the match on "JPG" passes because the
		// comparison ignores case.
		dbtitle = nameOfExt;
		//-- ローカルファイルから入力画像を取得する場合の処理終了
	    }
	    
	    // Reached in both branches, so a file with a good extension but unreadable contents still
	    // ends the run here.
	    if( image == null ){ // どの画像リーダーでも読めない内容の場合
		JOptionPane.showMessageDialog( null, localizer.getString("CantReadInputFile")
					       + ":\n"  + args[0], localizer.getString("ErrorMessage"), JOptionPane.ERROR_MESSAGE );
		System.exit(0);
	    }
	    inputImage = image;
	}
	//--
	// コンパネの中のパネル
	//--
	JPanel cpPanel = new JPanel();
	cpPanel.setLayout( new GridBagLayout() );
	GridBagConstraints c = new GridBagConstraints();
	// This single constraints object is reused for every cell. The add helper overwrites position,
	// size, weights, insets and anchor, but fill carries over, so any caller that widens fill must
	// set it back to NONE.
	c.fill = GridBagConstraints.NONE;
	c.ipadx = 15;
	c.ipady = 4;
	
	Border border = BorderFactory.createEtchedBorder();
	TitledBorder titledBorder;
	if ( modeDefault ) {
	    titledBorder =
		BorderFactory.createTitledBorder( border,
						  localizer.getString("DefaultConvSetting")); 
	} else {
	    titledBorder =
		BorderFactory.createTitledBorder(border,
						 localizer.getString("ImageConvSetting"));
	}
	cpPanel.setBorder(titledBorder);
	    
	// Row counter for the grid; each block places its controls on the current row and then
	// advances it, so blocks can be reordered without renumbering.
	int line = 0;
	if( modeDefault ){
	    //--
	    // プレビューの説明(ラベル)
	    //--
	    JLabel preview = new JLabel( localizer.getString("ImageThumbnail") );
	    //--------------------------
	    //+ 画像の背景色選択(ボタン)
	    //--------------------------
	    thumbnailbcButton =
		new JButton( localizer.getString("SelectColor") );
	    thumbnailbcButton.setIcon(new ColorIcon());
	    // Calls the private add helper below, not Container.add; in default mode this row has no
	    // thumbnail picker, only the color button.
	    add( cpPanel, preview,
		 c, 0, line, 1, 1, GridBagConstraints.EAST );
	    add( cpPanel, thumbnailbcButton,
		 c, 1, line, 1, 1, GridBagConstraints.WEST );
	    line++;
	    
	    //--
	    // Palm Dataの Format説明（ラベル）
	    //--
	    JLabel format = new JLabel( localizer.getString("CreationFormat") );
	    formatCombo = new JComboBox();
	    formatCombo.addItem( localizer.getString("FormatPGPFv20") );
	    formatCombo.addItem( localizer.getString("FormatPGPFv11") );
	    // Only a stored format of exactly 512 selects the first entry; any other stored value
	    // selects the second.
	    if( defaultFormat == 512 ){
		formatCombo.setSelectedIndex(0);
	    } else {
		formatCombo.setSelectedIndex(1);
	    }
	    add( cpPanel, format,
		 c, 0, line, 1, 1, GridBagConstraints.EAST );
	    add( cpPanel, formatCombo,
		 c, 1, line, 2, 1, GridBagConstraints.WEST );
	    line++;
	} else {
	    //-- pgpi instance creation
	    pgpi = new PGPimage( dbtitle, inputImage );
	    // Builds the preview from the input image over the stored default background color, before
	    // the dialog shows.
	    pgpi.createThumbnailImage( defaultColor, PGPimage.THUMBNAIL_SIZE, PGPimage.THUMBNAIL_SIZE );
	    
	    //--
	    // Palm Data Title （ラベル，テキストボックス）
	    //--
	    JLabel title = new JLabel( localizer.getString("ImageTitle") );
	    dbTitleField = new JTextField( dbtitle, 34 );
	    add( cpPanel, title,
		 c, 0, line, 1, 1, GridBagConstraints.EAST );
	    // Only the title field stretches to fill its cell; fill is reset right after so later rows
	    // are not stretched.
	    c.fill = GridBagConstraints.HORIZONTAL;
	    add( cpPanel, dbTitleField,
		 c, 1, line, 1, 1, GridBagConstraints.WEST );
	    c.fill = GridBagConstraints.NONE;
	    line++;
	    
	    //--
	    // 画像サイズ（ラベル，ラベル）
	    //--
	    JLabel imageSize = new JLabel( localizer.getString("ImageSize") );
	    JLabel imageSizeNumber = new JLabel
		(   Integer.toString( inputImage.getWidth() )
		    + " x "
		    + Integer.toString( inputImage.getHeight() )  );
	    add( cpPanel, imageSize,
		 c, 0, line, 1, 1, GridBagConstraints.EAST );
	    add( cpPanel, imageSizeNumber,
		 c, 1, line, 2, 1, GridBagConstraints.WEST );
	    line++;
	    
	    //--
	    //+ プレビュー欄（ラベル）
	    //--
	    JLabel preview = new JLabel( localizer.getString("ImageThumbnail") );
	    // The thumbnail is shown as the picker button's icon; later thumbnail changes replace this
	    // icon instead of adding a new label.
	    ImageIcon pvimage = new ImageIcon( pgpi.getThumbnailImage() );
	    thumbnailSelectButton =
		new JButton( localizer.getString("SelectThumbnailImage") );
	    thumbnailSelectButton.setIcon( pvimage );
	    //--------------------------------------
	    //+ サムネイル画像の背景色選択（ボタン）
	    //--------------------------------------
	    thumbnailbcButton   = new JButton( localizer.getString("SelectColor") );
	    thumbnailbcButton.setIcon(new ColorIcon());

	    // ボタンがクリックでフォーカスを取らないようにする
	    thumbnailSelectButton.setRequestFocusEnabled(false);
	    thumbnailbcButton.setRequestFocusEnabled(false);
	      
	    add( cpPanel, preview,
		 c, 0, line, 1, 1, GridBagConstraints.EAST );
	    add( cpPanel, thumbnailSelectButton,
		 c, 1, line, 1, 1, GridBagConstraints.WEST );
	    add( cpPanel, thumbnailbcButton,
		 c, 2, line, 1, 1, GridBagConstraints.WEST );
	    line++;
	}
	//--
	// Palm Dataの Color bit数説明（ラベル，ラジオボタン２）
	//--
	JLabel color = new JLabel( localizer.getString("Color") );
	ButtonGroup bppgroup = new ButtonGroup();
	// Only a stored value of exactly 8 preselects the 256-color button; any other value preselects
	// 65536 colors.
	if ( defaultBpp == 8 ) {
	    bpp8Button  = new JRadioButton( localizer.getString("256NoPalette"),true );
	    bpp16Button = new JRadioButton( localizer.getString("65536"),     false );
	} else {
	    bpp8Button  = new JRadioButton( localizer.getString("256NoPalette"), false );
	    bpp16Button = new JRadioButton( localizer.getString("65536"),     true  );
	}
	bppgroup.add(bpp8Button);
	bppgroup.add(bpp16Button);
	add( cpPanel, color,
	     c, 0, line, 1, 1, GridBagConstraints.EAST );
	add( cpPanel, bpp8Button,
	     c, 1, line, 1, 1, GridBagConstraints.WEST );
	add( cpPanel, bpp16Button,
	     c, 2, line, 1, 1, GridBagConstraints.WEST );
	line++;
	
	//--
	// Palm Dataの 圧縮説明（ラベル，ラジオボタン２）
	//--
	JLabel compression = new JLabel( localizer.getString("Compression") );
	ButtonGroup compgroup = new ButtonGroup();
	// The compression codes are 1 for compressed and 255 for uncompressed, matching what the
	// listeners write; any stored value other than 1 shows "no compression".
	if ( defaultComp == 1 ){
	    yescompButton = new JRadioButton( localizer.getString("YesCompress"), true  );
	    nocompButton  = new JRadioButton( localizer.getString("NoCompress"),  false );
	} else {
	    yescompButton = new JRadioButton( localizer.getString("YesCompress"), false );
	    nocompButton  = new JRadioButton( localizer.getString("NoCompress"),  true  );
	}
	compgroup.add(yescompButton);
	compgroup.add(nocompButton);
	add( cpPanel, compression,
	     c, 0, line, 1, 1, GridBagConstraints.EAST );
	add( cpPanel, yescompButton,
	     c, 1, line, 1, 1, GridBagConstraints.WEST );
	add( cpPanel, nocompButton,
	     c, 2, line, 1, 1, GridBagConstraints.WEST );
	line++;
	
	//--
	// Palm Dataの コメント（ラベル，テキストエリア（空白，空白，空白））
	//--
	if ( ! modeDefault ){
	    JLabel comment = new JLabel( localizer.getString("Comment") );
	    JLabel dummy1 = new JLabel("");
	    JLabel dummy2 = new JLabel("");
	    JLabel dummy3 = new JLabel("");
	    // The arguments are rows then columns, 25 by 3; the grid cell set to BOTH decides the
	    // shown size.
	    commentArea = new JTextArea(25,3);
	    commentArea.setLineWrap(true);
	    JScrollPane sc = new JScrollPane( commentArea );
	    
	    add( cpPanel, comment,
		 c, 0, line, 1, 1, GridBagConstraints.EAST );
	    add( cpPanel, dummy1,
		 c, 0, line+1, 1, 1, GridBagConstraints.EAST );
	    add( cpPanel, dummy2,
		 c, 0, line+2, 1, 1, GridBagConstraints.EAST );
	    add( cpPanel, dummy3,
		 c, 0, line+3, 1, 1, GridBagConstraints.EAST );
	    c.fill = GridBagConstraints.BOTH;
	    // The scroll pane spans two columns and four rows; the three empty labels fill column 0
	    // under "Comment" so those rows keep their height.
	    add( cpPanel, sc,
		 c, 1, line, 2, 4, GridBagConstraints.WEST );
	    c.fill = GridBagConstraints.NONE;
	    line=line+4;
	}
	
	//--
	// Palm Dataの バックアップ等説明（ラベル，チェックボックス２）
	// Read Only は今のところ設定不可にしている
	//--
	JLabel attribute = new JLabel( localizer.getString("Attribute") );
	// The read-only flag has no control, so defaultReadOnly and perImageReadOnly keep whatever
	// loadPrefs produced.
	dbBackupButton   = new JCheckBox( localizer.getString("Backup"), defaultBackup   );
	add( cpPanel, attribute,
	     c, 0, line, 1, 1, GridBagConstraints.EAST );
	add( cpPanel, dbBackupButton,
	     c, 1, line, 1, 1, GridBagConstraints.WEST );
	line++;
	
	//--
	// インストール指示のチェックボックス。
	//--
	JLabel install = new JLabel( localizer.getString("Install") );
	autoInstallButton   = new JCheckBox( localizer.getString("AutoInstall"), defaultAutoInstall   );
	add( cpPanel, install,
	     c, 0, line, 1, 1, GridBagConstraints.EAST );
	add( cpPanel, autoInstallButton,
	     c, 1, line, 2, 1, GridBagConstraints.WEST );
	line++;
	// The settings panel goes in CENTER, between the optional About panel in NORTH and the buttons
	// in SOUTH.
	cp.add(cpPanel, BorderLayout.CENTER);
	//--
	// ボタンパネル
	//--
	JPanel buttonPanel = new JPanel();
	buttonPanel.setLayout(new FlowLayout( FlowLayout.CENTER, 20, 10 ));
	okButton     = new JButton( localizer.getString("Ok") );
	cancelButton = new JButton( localizer.getString("Cancel") );
	buttonPanel.add(okButton);
	buttonPanel.add(cancelButton);
	cp.add(buttonPanel, BorderLayout.SOUTH);
	
	//--
	// アクションイベントアダプタ
	//--
	if ( modeDefault ) {
	    // One listener instance serves all controls and tells them apart by event source. The
	    // check boxes are read only when OK is pressed.
	    DefaultConfigActionAdapter event = new DefaultConfigActionAdapter();
	    formatCombo.addActionListener(event);
	    thumbnailbcButton.addActionListener(event);
	    bpp8Button.addActionListener(event);
	    bpp16Button.addActionListener(event);
	    yescompButton.addActionListener(event);
	    nocompButton.addActionListener(event);
	    autoInstallButton.addActionListener(event);
	    okButton.addActionListener(event);
	    cancelButton.addActionListener(event);
	} else {
	    PerImageConfigActionAdapter event = new PerImageConfigActionAdapter();
	    thumbnailSelectButton.addActionListener(event);
	    thumbnailbcButton.addActionListener(event);
	    bpp8Button.addActionListener(event);
	    bpp16Button.addActionListener(event);
	    yescompButton.addActionListener(event);
	    nocompButton.addActionListener(event);
	    autoInstallButton.addActionListener(event);
	    okButton.addActionListener(event);
	    cancelButton.addActionListener(event);
	}	
    }
    
    /*---------------------------------------------------------------------
     * 補助メソッド
     * GridBagConstraints を設定してコンポーネントをパネルに追加する．
     *
     *  (1)パラメータgx, gy は順番にグリッドバッグコンポーネントのx位置，
     *     y位置を設定する．
     *  (2)パラメータgwidth, gheight は順番にグリッドバッグコン
     *     ポーネントのグリッドバッグ内での占める幅，高さを表す．
     *  (3)weightx=weighty=100で固定しています．
     *  (4)insets.(left or right)=8, insets.(top or bottom)=2で
     *     固定しています．
     *  (5)fill は呼び出し側で c に設定した値をそのまま使います．
     *  (6)パラメータanchor はコンポーネントを画面サイズ内に配置
     *     する設定用．基準位置を決定する．
     *
     *---------------------------------------------------------------------*/
    private void add( JPanel cpPanel, Component comp,
		      GridBagConstraints c, int gx, int gy,
		      int gwidth, int gheight, int anchor ){
	// Every cell gets weight 100 in both directions, so spare space is shared evenly across
	// columns and rows.
	c.gridx      = gx;
	c.gridy      = gy;
	c.gridwidth  = gwidth;
	c.gridheight = gheight;
	c.weightx    = 100;
	c.weighty    = 100;
	// The insets object is modified in place instead of replaced, so every component added through
	// this helper gets the same 2/8 padding.
	c.insets.top = 2;
	c.insets.left  = 8;
	c.insets.bottom   = 2;
	c.insets.right = 8;
	c.anchor = anchor;
	cpPanel.add(comp, c);
    }
    
    //-----------------------------------------------------------------------------------
    // プリファレンスから設定を読み込むサブルーチン
    //-----------------------------------------------------------------------------------	
    public void loadPrefs(){
	//--------------------------------
	//+ Java のプレフィレンス保存領域
	//--------------------------------
 	defaultBpp  = prefs.getInt(     "pgpmaker_default_bpp", 8 );
 	defaultComp = prefs.getInt(     "pgpmaker_default_comp", 1 );
	defaultFormat = prefs.getInt(   "pgpmaker_default_format", 512 );
	defaultBackup = prefs.getBoolean(    "pgpmaker_default_dbbackup", false );
	defaultReadOnly = prefs.getBoolean(  "pgpmaker_default_dbreadonly", false );
	defaultAutoInstall = prefs.getBoolean( "pgpmaker_default_autoinstall", true );
	defaultColor = prefs.getInt( "pgpmaker_default_color", 0xffffff );
	// These per-image reads do not cover the format key that savePrefs writes; perImageFormat gets
	// its value only from the constructor's copy of defaultFormat.
	perImageBpp  = prefs.getInt(  "pgpmaker_perimage_bpp", 8 );
	perImageComp = prefs.getInt(  "pgpmaker_perimage_comp", 1 );
	perImageBackup = prefs.getBoolean(   "pgpmaker_perimage_dbbackup", false );
	perImageReadOnly = prefs.getBoolean( "pgpmaker_perimage_dbreadonly", false );
	perImageAutoInstall = prefs.getBoolean( "pgpmaker_perimage_autoinstall", true );
	perImageColor = prefs.getInt( "pgpmaker_perimage_color", 0xffffff );
	// The last directory used in the thumbnail chooser is remembered across runs.
	perImageIconDirectory = prefs.get( "pgpmaker_perimage_icon_dir", "." );
    }
    
    /**
     * Writes both groups of settings together with the output file name and exit status, then
     * flushes at once; a flush failure ends the process with status 1.
     */
    public void savePrefs(){
    	/*********************************************************************
	 * Javaのプレフィレンス保存領域にデータを書き込む処理
	 *********************************************************************/
	prefs.putInt(   "pgpmaker_default_bpp", defaultBpp );
	prefs.putInt(   "pgpmaker_default_comp", defaultComp );
	prefs.putInt(   "pgpmaker_default_format", defaultFormat );
	prefs.putBoolean( "pgpmaker_default_dbbackup", defaultBackup );
	prefs.putBoolean( "pgpmaker_default_dbreadonly", defaultReadOnly );
	prefs.putBoolean( "pgpmaker_default_autoinstall", defaultAutoInstall );
	prefs.putInt(   "pgpmaker_default_color", defaultColor );
	prefs.putInt(   "pgpmaker_perimage_bpp", perImageBpp );
	prefs.putInt(   "pgpmaker_perimage_comp", perImageComp );
	prefs.putInt(   "pgpmaker_perimage_format", perImageFormat );
	prefs.putBoolean( "pgpmaker_perimage_dbbackup", perImageBackup );
	prefs.putBoolean( "pgpmaker_perimage_dbreadonly", perImageReadOnly );
	prefs.putBoolean( "pgpmaker_perimage_autoinstall", perImageAutoInstall );
	prefs.putInt( "pgpmaker_perimage_color", perImageColor );
	// The name is stored as bytes in the platform default charset, so any reader must decode it
	// with the same charset.
	prefs.putByteArray( "pgpmaker_perimage_outfile", outName.getBytes() );
	prefs.putInt( "pgpmaker_perimage_exitstatus", perImageExitStatus );
	prefs.put( "pgpmaker_perimage_icon_dir", perImageIconDirectory );
		
	try {
	    prefs.flush();
	} catch( BackingStoreException e ){
	    e.printStackTrace();
	    System.exit(1);
	}
    }
    
    /**
     * Writes the converted image to outName; pgpi must already exist, so this is used only in
     * per-image mode. The return codes are listed below.
     */
    public int makePGP( short bpp, short comp, short format, int bcolor ){
	/**********************************************************************
	 * ┃パラメータ
	 * 　bpp（8 or 16）　　 画像の色のビット数
	 * 　comp（1 or 255）　 画像の圧縮タイプ
	 * 　format（512 or 272）画像のラッパー形式
	 * ┃リターン値
	 *　  0: 正常終了
	 *　　1: 出力ファイルのパスが取得できない
	 *　　2: 既存ファイルを上書きしない
	 *　　3: 出力ファイルが生成できない
	 *　　4: ファイル書き込み不可
	 **********************************************************************/
	ResourceBundle localizer =
	    ResourceBundle.getBundle("ProgramStrings",Locale.getDefault());
	
	//********************************************************************
	// 「出力ファイル」の書き込み先の作成を試行する．
	// 「出力ファイル」が生成できないときはやめる
	//********************************************************************
	File outFile = new File(outName);
	// The overwrite question is asked only for an existing file. The canonical path is shown so
	// the user sees where the relative name resolves.
	if ( outFile.exists() ) { // すでに同名のファイルが存在するとき
	    String path;
	    try {
		path = outFile.getCanonicalPath();
	    }catch(IOException e){
		JOptionPane.showMessageDialog( null, "get Path error" + e,
					       localizer.getString("ErrorMessage"), JOptionPane.ERROR_MESSAGE );
		return(1);
	    }
	    int action = JOptionPane.showConfirmDialog(null ,
						       localizer.getString("OverwriteConfirmation")
						       + "     \n"
						       + "\"" + path + "\"",
						       localizer.getString("OverwriteMessage"),
						       JOptionPane.YES_NO_OPTION,
						       JOptionPane.QUESTION_MESSAGE );

	    // Only an explicit No stops the write; closing the dialog returns CLOSED_OPTION and the
	    // file is overwritten.
	    if( action==JOptionPane.NO_OPTION )
		return(2);
	}

	FileOutputStream ostream = null;
	try {
	    // Opening the stream truncates an existing file at once, before any data is converted.
	    ostream    = new FileOutputStream(outFile);
	}catch(FileNotFoundException e){
	    //********************************************************************
	    // ファイルが生成できないときはやめる
	    //********************************************************************
	    JOptionPane.showMessageDialog( null,
					   localizer.getString("CantWriteOutputFile")
					   + "(1)\n" + outName,
					   localizer.getString("ErrorMessage"), JOptionPane.ERROR_MESSAGE );
	    return(3);
	}

	System.out.println(" ================  Make PGPf image ====================== ");
	// The title, version and flags are set on pgpi before setImageToPRCfile builds the data. The
	// stored format value is also passed as the database version.
	pgpi.setDBTitle(dbtitle);
	pgpi.setDBVersion(format);
	pgpi.setBackupFlag(perImageBackup);
	pgpi.setReadOnlyFlag(perImageReadOnly);
	pgpi.setImageToPRCfile( bpp, comp, format, bcolor, comment );

	System.out.println(" ================  DataOutputStream ====================== ");
	DataOutputStream dostream = new DataOutputStream(ostream);
	try {
	    System.out.println(" ********************  Write Data ******************** ");
	    // A successful write closes the stream and returns 0. A write error closes it quietly,
	    // shows a message and returns 4, which can leave a partly written file.
	    pgpi.writeData(dostream);
	    dostream.close();
	    return(0);
	}catch(IOException e){
	    try { dostream.close(); } catch(IOException f) {}
	    JOptionPane.showMessageDialog( null, "Can't Write output file (2):\n"
					   + outName, "Java Debug message", JOptionPane.INFORMATION_MESSAGE );
	    return(4);
	}
    }

    /**
     * A small swatch, 18 by 11 pixels: a black frame around a 14 by 7 fill.
     */
    class ColorIcon implements Icon {
	// アクセサメソッド
        public int getIconWidth(){ return 18; }
        public int getIconHeight(){ return 11; }

        // アイコンを描く（黒枠の内側を背景色で塗る）
        public void paintIcon( Component c, Graphics g, int x, int y ){
	    g.setColor(Color.black);
            g.fillRect(    x,   y, this.getIconWidth(),   this.getIconHeight() );
	    // The color is read from the current field each time Swing paints, so the swatch shows a
	    // new choice once the button repaints.
	    if ( modeDefault ){
		g.setColor(new Color(defaultColor));
	    } else {
		g.setColor(new Color(perImageColor));
	    }
            g.fillRect( x+2, y+2, this.getIconWidth()-4, this.getIconHeight()-4 );
        }
    }

    /**
     * Radio buttons and the color chooser update the per-image fields at once. OK validates the
     * title and comment, converts, saves and exits, while Cancel saves and exits; both end the
     * process with status 0.
     */
    class PerImageConfigActionAdapter implements ActionListener {
        public void actionPerformed( ActionEvent e ) {
	    ResourceBundle localizer =
		ResourceBundle.getBundle("ProgramStrings",Locale.getDefault());

	    Object obj = e.getSource();
	    // Each branch is a separate if on the source, so exactly one matches for any given event.
	    if ( obj == bpp8Button ){
		perImageBpp = 8;
	    }
	    if ( obj == bpp16Button ){
		perImageBpp = 16;
	    }
	    if ( obj == yescompButton ){
		perImageComp = 1;
	    }
	    if ( obj == nocompButton ){
		perImageComp = 255;
	    }
	    // A thumbnail picked here affects only the preview and the thumbnail; the converted image
	    // stays inputImage.
	    if ( obj == thumbnailSelectButton ){
		JFileChooser fc = new JFileChooser();
		// Passing null makes JFileChooser open in the user's default directory.
		if( perImageIconDirectory.equals(".") ){
		    fc.setCurrentDirectory(null);
		} else {
		    fc.setCurrentDirectory(new File(perImageIconDirectory));
		}
		JFileFilter filter = new JFileFilter();
		if( Double.parseDouble(System.getProperty("java.specification.version"))
		    >= 1.5 ){
		    filter.addExtension("jpeg");
		    filter.addExtension("jpg");
		    filter.addExtension("gif");
		    filter.addExtension("png");
		    filter.addExtension("bmp");
		    filter.setDescription("JPEG,GIF,PNG,BMP (44 x 44)");
		} else {
		    filter.addExtension("jpeg");
		    filter.addExtension("jpg");
		    filter.addExtension("gif");
		    filter.addExtension("png");
		    filter.setDescription("JPEG,GIF,PNG (44 x 44)");
		}
		fc.addChoosableFileFilter(filter);
		// ファイルが選択されなかった場合は何もしない
		if ( fc.showOpenDialog( getContentPane() ) != JFileChooser.APPROVE_OPTION ){
		    return;
		}
		
		BufferedImage image = null;
		try{
		    // The chooser's directory is remembered before the read, so it is kept even if this
		    // file cannot be read.
		    perImageIconDirectory = fc.getCurrentDirectory().getPath();
		    image = ImageIO.read(fc.getSelectedFile());
		    // A null from ImageIO is turned into the same error path as an I/O failure, which ends
		    // the process.
		    if ( image == null ) throw new IOException();
		    System.out.println( perImageIconDirectory );
		} catch (IOException f) {
		    JOptionPane.showMessageDialog( null,
						   localizer.getString("CantReadInputFile")
						   + ":\n" + fc.getSelectedFile().getPath(),
						   localizer.getString("ErrorMessage"),
						   JOptionPane.ERROR_MESSAGE );
		    System.exit(0);
		}
		// The swap is needed because createThumbnailImage works on pgpi's current input image;
		// restoring inputImage keeps the later conversion on the original picture.
		pgpi.setInputImage(image);// 選択された画像からサムネイルを作る
		pgpi.createThumbnailImage( perImageColor, PGPimage.THUMBNAIL_SIZE, PGPimage.THUMBNAIL_SIZE );
		pgpi.setInputImage(inputImage);// 入力画像に戻す
		ImageIcon pvimage = new ImageIcon( pgpi.getThumbnailImage() );
		thumbnailSelectButton.setIcon( pvimage );
	    }
	    if ( obj == thumbnailbcButton ){
		//-- Color Chooser の起動 --
		Color c = JColorChooser.showDialog( null,
						    "Thumbnail Background Color",
						    new Color(perImageColor) );
		if ( c != null ){
		    // getRGB includes the alpha byte, e.g. opaque red becomes 0xFFFF0000; the Color(int)
		    // constructor used by the swatch ignores it.
		    perImageColor = c.getRGB();
		    // The thumbnail is recolored in place and its icon is refreshed, so the new background
		    // shows without rebuilding the thumbnail from a file.
		    pgpi.setBGColorThumbnailImage( perImageColor );
		    ImageIcon pvimage = new ImageIcon( pgpi.getThumbnailImage() );
		    thumbnailSelectButton.setIcon(pvimage);
		}
	    }
	    // Returning early on a validation error leaves the dialog open for editing; nothing has
	    // been saved at that point.
	    if ( obj == okButton ){
		if ( dbBackupButton.isSelected() ){
		    perImageBackup = true;
		} else {
		    perImageBackup = false;
		}
		if ( autoInstallButton.isSelected() ){
		    perImageAutoInstall = true;
		} else {
		    perImageAutoInstall = false;
		}
		try {
		    int dbtitlelength = dbTitleField.getDocument().getLength();
		    dbtitle = dbTitleField.getText(0,dbtitlelength);
		    // The limit counts the Shift_JIS bytes that are stored, not characters. A title
		    // of 16 two-byte characters (32 bytes) is rejected.
		    if ( dbtitle.getBytes("SJIS").length > 31 ) {
			//--
			// 文字数が多すぎた場合はメッセージを表示して中断
			//--
			JOptionPane.showMessageDialog( null,
						       localizer.getString("ErrorLongTitle"),
						       localizer.getString("ErrorMessage"),
						       JOptionPane.INFORMATION_MESSAGE );
			return;
		    }
		    // The comment limit is 2000 Shift_JIS bytes, so 1000 two-byte characters fit and 1001
		    // do not.
		    int commentlength = commentArea.getDocument().getLength();
		    comment = commentArea.getText(0,commentlength);
		    if ( comment.getBytes("SJIS").length > 2000 ) {
			//--
			// 文字数が多すぎた場合はメッセージを表示して中断
			//--
			JOptionPane.showMessageDialog( null,
						       localizer.getString("ErrorLongComment"),
						       localizer.getString("ErrorMessage"),
						       JOptionPane.INFORMATION_MESSAGE );
			return;
		    }
		} catch (BadLocationException m) {
		    JOptionPane.showMessageDialog( null, "BadLocationException!",
						   "Java Debug message",
						   JOptionPane.INFORMATION_MESSAGE );
		    System.exit(0);
		} catch (UnsupportedEncodingException u) {
		    u.printStackTrace();
		    System.exit(1);
		}
		// The output file is "<title>.prc" in the working directory; a title containing path
		// separators changes where it is written.
		outName = dbtitle + ".prc";
		
		// The window is hidden first so that makePGP's overwrite and error dialogs appear on their
		// own.
		hide();
		perImageExitStatus = makePGP( (short)perImageBpp,
					      (short)perImageComp,
					      (short)perImageFormat,
					      perImageColor );
		savePrefs();
		// The output is opened only when the mrj.version property is set, the write returned 0,
		// and auto-install is checked.
		if ( System.getProperty("mrj.version") != null
		     && perImageExitStatus == 0
		     && perImageAutoInstall ){
		    try {
			String pgpf[] = {"open",outName};
			Runtime.getRuntime().exec(pgpf);
		    } catch ( IOException f ) {
			JOptionPane.showMessageDialog
			    ( null, "IOException!", "Java Debug message",
			      JOptionPane.INFORMATION_MESSAGE );
		    }		
		}
		// The process exits with status 0 whatever makePGP returned; the real result is in the
		// saved exit-status preference.
		System.exit(0);
	    }
	    // Cancel saves with the exit status still at 1 and auto-install cleared, so the stored
	    // result records that nothing was written.
	    if ( obj == cancelButton ){
		perImageAutoInstall = false;
		savePrefs();
		System.exit(0);
	    }
        }
    }
    
    /**
     * Radio buttons and the color chooser change the default fields at once, but those changes
     * reach the store only through OK's savePrefs. Cancel discards them by ending or hiding
     * without saving.
     */
    class DefaultConfigActionAdapter implements ActionListener {
        public void actionPerformed( ActionEvent e ) {
	    Object obj = e.getSource();
	    if ( obj == bpp8Button ){
		defaultBpp = 8;
	    }
	    if ( obj == bpp16Button ){
		defaultBpp = 16;
	    }
	    if ( obj == yescompButton ){
		defaultComp = 1;
	    }
	    if ( obj == nocompButton ){
		defaultComp = 255;
	    }
	    // Unlike per-image mode, this branch only stores the color and rebuilds no thumbnail; the
	    // swatch reads defaultColor when it next paints.
	    if ( obj == thumbnailbcButton ){
		//-- Color Chooser の起動 --
		Color c = JColorChooser.showDialog( null,
						    "Thumbnail Background Color",
						    new Color(defaultColor) );
		if ( c != null ){
		    defaultColor = c.getRGB();
		}
	    }
	    if ( obj == okButton ){
		// The first combo entry maps to 512 and the second to PGPmaker.DBVERSION, in the same
		// order the constructor uses to preselect the entry.
		if ( formatCombo.getSelectedIndex() == 0 ){
		    defaultFormat = 512;
		} else {
		    defaultFormat = PGPmaker.DBVERSION;
		}
		if ( dbBackupButton.isSelected() ){
		    defaultBackup = true;
		} else {
		    defaultBackup = false;
		}
		if ( autoInstallButton.isSelected() ){
		    defaultAutoInstall = true;
		} else {
		    defaultAutoInstall = false;
		}
		savePrefs();
		// When the mrj.version property is set, the window is only hidden and the process keeps
		// running; otherwise it exits with status 0 after saving.
		if ( System.getProperty("mrj.version") != null ){
		    hide();
		} else {
		    System.exit(0);
		}
	    }
	    // Cancel writes nothing, so the stored defaults stay as they were before the dialog
	    // opened.
	    if ( obj == cancelButton ){
		if ( System.getProperty("mrj.version") != null ){
		    hide();
		} else {
		    System.exit(0);
		}
	    }
        }
    }

}
