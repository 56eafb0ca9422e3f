/*
 * Builds a Swing launcher window whose left navigation column switches a CardLayout between
 * launch, download, settings and about pages. All game work goes through Mc: installed scans the
 * game directory, listVersions and install fetch versions, and launch starts a Process. Each long
 * call runs on its own named thread and reports through an Mc.Cb whose callbacks hop back to the
 * event thread via ui or log. Settings are read from a properties file before any page is built,
 * and written back on save, on rename and from a shutdown hook. The runningVersion field is shared
 * by the launch and download pages, so either page refuses a new job while one is in flight.
 */
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class App extends JFrame {
	public static final String VER="2.0";
	// 黑曜石 + 苔绿 + 琥珀
	static final Color INK=new Color(17,20,25),PANEL=new Color(26,31,38),FIELD=new Color(35,42,51);
	static final Color LINE=new Color(43,50,58),LINE2=new Color(37,43,51);
	static final Color ACCENT=new Color(221,138,60),ACCENT2=new Color(242,171,99);
	static final Color TEXT=new Color(231,237,228),DIM=new Color(140,149,140),DIM2=new Color(107,116,108);
	static final Color OK=new Color(118,165,102);
	/**
	 * FAMILY is read by every font() call, so the static block below must pick it before any font
	 * is made; if no match is found it stays the logical SansSerif.
	 */
	static String FAMILY="SansSerif",MONO="Monospaced";
	static { // 字族自动全找
		// The first pass wants the exact family name; the second pass runs only if that failed and
		// accepts any family containing the shorter prefix, such as a regional variant.
		for(String f:GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()){
			if(f.equals("Noto Sans CJK SC")){FAMILY=f;break;}
		}
		if(FAMILY.equals("SansSerif")) for(String f:GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()){
			if(f.contains("Noto Sans CJK")){FAMILY=f;break;}
		}
	}
	static Font font(int sz){return new Font(FAMILY,Font.PLAIN,sz);}
	static Font boldFont(int sz){return new Font(FAMILY,Font.BOLD,sz);}
	static Font monoFont(int sz){return new Font(MONO,Font.PLAIN,sz);}
	// 运行状态
	Path mcDir; String javaPath; int memMb=2048; String player="Steve";
	// 可换页
	CardLayout cards=new CardLayout(); JPanel pages=new JPanel(cards);
	/**
	 * Insertion order matters: navItem treats the first key added as the default page, and
	 * mouseClicked walks all values to clear the old selection.
	 */
	Map<String,JComponent> navItems=new LinkedHashMap<>();
	// 版本
	java.util.List<Mc.Version> allVersions=new ArrayList<>();
	/**
	 * shownModel is the filtered view of allVersions for the current cat; rebuildList clears and
	 * refills it, and verList always displays it.
	 */
	DefaultListModel<Mc.Version> shownModel=new DefaultListModel<>();
	JList<Mc.Version> verList=new JList<>(shownModel);
	/**
	 * cat indexes both catBtns and catName's array: 0 all, 1 release, 2 snapshot, 3 old_beta or
	 * old_alpha.
	 */
	int cat=0; JLabel dlStatus; JProgressBar dlBar; VButton dlGo; VButton dlRefresh; VButton[] catBtns=new VButton[4];
	/**
	 * Holds the id of the launch or download in progress, or null when idle; doLaunch and
	 * doDownload both refuse to start while it is set.
	 */
	String runningVersion;
	// 组件引用
	JComboBox<String> verBox=new JComboBox<>(); JTextArea logArea; VButton launchBtn;
	JTextField javaField,dirField; JSpinner memSpin;

	public App(){
		super("Vcraft "+VER);
		// Config must load first: buildSettingsPage calls mcDir.toString(), the top bar shows
		// player, and buildLaunchPage scans mcDir for installed versions.
		loadConfig();
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setMinimumSize(new Dimension(880,580)); setSize(1000,660);
		getContentPane().setBackground(INK);
		((JComponent)getContentPane()).setBorder(new EmptyBorder(0,0,0,0));
		setLayout(new BorderLayout());
		setIconImage(makeIcon(64));
		add(buildTopBar(),BorderLayout.NORTH);
		add(buildBody(),BorderLayout.CENTER);
		setLocationRelativeTo(null);
		// The hook also runs when EXIT_ON_CLOSE ends the JVM, so the last javaPath, mcDir, memMb
		// and player are written even without pressing save.
		Runtime.getRuntime().addShutdownHook(new Thread(this::saveConfig));
	}
	// 方块风图标：三块绿面拼个等轴测方格
	static Image makeIcon(int sz){
		BufferedImage im=new BufferedImage(sz,sz,BufferedImage.TYPE_INT_ARGB); Graphics2D g=im.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		// u is a one-eighth margin and s the cube's side; for sz=64, u=8 and s=48, so the top face
		// runs (32,8),(56,20),(32,32),(8,20). Integer division rounds small sizes, e.g. sz=20
		// gives u=2, s=16.
		int u=sz/8,s=sz-2*u;
		int[] x1={u+s/2,u+s,u+s/2,u},y1={u,u+s/4,u+s/2,u+s/4};
		// Top face lightest, left face middle, right face darkest, which gives the cube its
		// lit-from-above look.
		g.setColor(new Color(176,201,154)); g.fillPolygon(x1,y1,4);
		int[] x2={u,u+s/2,u+s/2,u},y2={u+s/4,u+s/2,u+s,u+s*3/4};
		g.setColor(new Color(92,122,82)); g.fillPolygon(x2,y2,4);
		int[] x3={u+s/2,u+s,u+s,u+s/2},y3={u+s/2,u+s/4,u+s*3/4,u+s};
		g.setColor(new Color(63,85,57)); g.fillPolygon(x3,y3,4);
		g.dispose(); return im;
	}

	// —— 顶部条 ——
	JComponent buildTopBar(){
		JPanel b=new JPanel(new BorderLayout()); b.setBackground(PANEL);
		b.setPreferredSize(new Dimension(1000,60));
		b.setBorder(BorderFactory.createMatteBorder(0,0,1,0,LINE2));
		JPanel left=new JPanel(new FlowLayout(FlowLayout.LEFT,10,0)); left.setOpaque(false);
		JLabel ic=new JLabel(new ImageIcon(makeIcon(20)));
		JLabel n=new JLabel("Vcraft"); n.setFont(boldFont(16)); n.setForeground(TEXT);
		JLabel tag=new JLabel("我的世界启动器"); tag.setFont(font(12)); tag.setForeground(DIM2);
		left.add(ic); left.add(n); left.add(Box.createHorizontalStrut(4)); left.add(tag);
		JPanel right=new JPanel(new FlowLayout(FlowLayout.RIGHT,14,0)); right.setOpaque(false);
		// The button's label is the current player name, which loadConfig has already filled in.
		VButton name=new VButton(player,VButton.GHOST); name.setFont(font(12)); name.setPreferredSize(new Dimension(120,30));
		name.addActionListener(e->{
			String s=JOptionPane.showInputDialog(this,"起个名字，离线登录用：","改名字",JOptionPane.PLAIN_MESSAGE);
			// A null result means the dialog was cancelled; an empty name or one containing a
			// space is ignored with no message. An accepted name is saved to the config
			// immediately.
			if(s!=null){ s=s.trim(); if(!s.isEmpty()&&!s.contains(" ")){ player=s; name.setText(s); saveConfig(); log("换了名字："+s+"（单人存档里的角色名也会跟着变）"); }}
		});
		right.add(name);
		b.add(left,BorderLayout.WEST); b.add(right,BorderLayout.EAST);
		return b;
	}

	// —— 左导航 + 右多页 ——
	JComponent buildBody(){
		JPanel body=new JPanel(new BorderLayout()); body.setBackground(INK);
		body.add(buildNav(),BorderLayout.WEST);
		pages.setBackground(INK);
		// These card keys must match the keys passed to navItem, because NavBtn switches pages by
		// calling cards.show with its own key.
		pages.add(buildLaunchPage(),"launch");
		pages.add(buildDownloadPage(),"download");
		pages.add(buildSettingsPage(),"settings");
		pages.add(buildAboutPage(),"about");
		body.add(pages,BorderLayout.CENTER);
		return body;
	}
	JComponent buildNav(){
		JPanel nav=new JPanel(); nav.setLayout(new BoxLayout(nav,BoxLayout.Y_AXIS));
		nav.setBackground(new Color(21,25,30)); nav.setPreferredSize(new Dimension(176,100));
		nav.setBorder(BorderFactory.createMatteBorder(0,0,0,1,LINE2));
		nav.add(Box.createVerticalStrut(18));
		navItem(nav,"launch","启动游戏","▶");
		navItem(nav,"download","下载版本","↓");
		navItem(nav,"settings","设置","≡");
		navItem(nav,"about","关于","i");
		return nav;
	}
	void navItem(JPanel nav,String key,String text,String glyph){
		NavBtn b=new NavBtn(key,text,glyph);
		nav.add(b); nav.add(Box.createVerticalStrut(2));
		navItems.put(key,b);
		// The first registered item starts highlighted; CardLayout also shows the first card
		// added, which is launch, so the highlight and the page agree only while the nav order and
		// page order match.
		if(navItems.size()==1){ b.selected=true; cards.show(pages,key); }
	}
	class NavBtn extends JComponent{
		String key,t,g; boolean selected,hover;
		NavBtn(String key,String t,String g){ this.key=key; this.t=t; this.g=g;
			setMaximumSize(new Dimension(Integer.MAX_VALUE,46)); setPreferredSize(new Dimension(176,46));
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			addMouseListener(new MouseAdapter(){
				public void mouseEntered(MouseEvent e){ hover=true; repaint(); }
				public void mouseExited(MouseEvent e){ hover=false; repaint(); }
				// Clearing every item before setting this one keeps exactly one selected; the cast
				// holds because navItem is the only code that fills navItems. Returning to launch
				// rescans installed versions so fresh downloads appear.
				public void mouseClicked(MouseEvent e){ for(JComponent c:navItems.values()){ ((NavBtn)c).selected=false; c.repaint(); } selected=true; cards.show(pages,key); repaint(); if(key.equals("launch"))refreshInstalled(); }
			});
			addMouseMotionListener(new MouseMotionAdapter(){});
		}
		protected void paintComponent(Graphics gg){
			Graphics2D g2=(Graphics2D)gg.create(); g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
			// Three background states: selected uses FIELD, hover a slightly lighter shade,
			// otherwise the nav column's own colour so the item blends in.
			g2.setColor(selected?FIELD:(hover?new Color(27,33,39):new Color(21,25,30)));
			g2.fillRect(0,0,getWidth(),getHeight());
			if(selected){ g2.setColor(ACCENT); g2.fillRect(0,0,3,getHeight()); }
			// The glyph is drawn at x=24 and the label at x=50; with the 46-pixel height the
			// baseline is 46/2+6 = 29.
			g2.setFont(font(13)); g2.setColor(selected?TEXT:DIM); g2.drawString(g,24,getHeight()/2+6);
			g2.setColor(selected?TEXT:(hover?TEXT:DIM)); g2.drawString(t,50,getHeight()/2+6);
			g2.dispose();
		}
	}

	// —— 启动页 ——
	JComponent buildLaunchPage(){
		JPanel p=new JPanel(new BorderLayout()); p.setBackground(INK);
		p.setBorder(new EmptyBorder(26,30,26,30));
		JPanel head=new JPanel(); head.setLayout(new BoxLayout(head,BoxLayout.Y_AXIS)); head.setOpaque(false);
		JLabel t=new JLabel("启动游戏"); t.setFont(boldFont(24)); t.setForeground(TEXT);
		JLabel d=new JLabel("选一个本机已装的版本，点启动。缺版本就去「下载版本」拉一个。");
		d.setFont(font(13)); d.setForeground(DIM);
		head.add(t); head.add(Box.createVerticalStrut(6)); head.add(d);
		p.add(head,BorderLayout.NORTH);
		JPanel mid=new JPanel(new BorderLayout(0,14)); mid.setOpaque(false); mid.setBorder(new EmptyBorder(20,0,16,0));
		JPanel row=new JPanel(new FlowLayout(FlowLayout.LEFT,12,0)); row.setOpaque(false);
		verBox.setPreferredSize(new Dimension(300,40)); verBox.setFont(font(13)); verBox.setBackground(FIELD); verBox.setForeground(TEXT); styleCombo(verBox);
		VButton rf=new VButton("刷新",VButton.BTN); rf.setPreferredSize(new Dimension(88,40)); rf.addActionListener(e->refreshInstalled());
		launchBtn=new VButton("启动游戏",VButton.PRIMARY); launchBtn.setPreferredSize(new Dimension(190,40));
		launchBtn.addActionListener(e->doLaunch());
		row.add(verBox); row.add(rf); row.add(launchBtn);
		mid.add(row,BorderLayout.NORTH);
		logArea=new JTextArea(); logArea.setEditable(false); logArea.setFont(monoFont(12)); logArea.setBackground(FIELD); logArea.setForeground(new Color(185,195,186)); logArea.setCaretColor(DIM);
		logArea.setBorder(new EmptyBorder(10,12,10,12));
		JScrollPane sp=new JScrollPane(logArea); sp.setBorder(BorderFactory.createLineBorder(LINE)); sp.getViewport().setBackground(FIELD);
		mid.add(sp,BorderLayout.CENTER);
		p.add(mid,BorderLayout.CENTER);
		JLabel tip=new JLabel("日志在这一块里滚，起不来先看这里报什么。"); tip.setFont(font(11)); tip.setForeground(DIM2);
		p.add(tip,BorderLayout.SOUTH);
		// logArea already exists by now, so an "empty versions folder" message from this first
		// scan reaches the log instead of being dropped by log's null check.
		refreshInstalled();
		return p;
	}
	void doLaunch(){
		// When nothing is installed the combo holds a single "" placeholder, which the isEmpty
		// test below catches.
		String id=(String)verBox.getSelectedItem();
		if(id==null||id.isEmpty()){ log("本机没装版本，先去下载。"); return; }
		if(runningVersion!=null){ log("已经在跑一个了："+runningVersion); return; }
		// The button is disabled, the old log cleared and runningVersion claimed on the event
		// thread before the worker starts, so neither a second launch nor a download can slip in.
		launchBtn.setEnabled(false); logArea.setText(""); runningVersion=id;
		new Thread(()->{
			try{
				// Both status and log lines end up in the log pane through App.log, which posts to
				// the event thread; progress is ignored for launches.
				Process pr=Mc.launch(id,mcDir,javaPath,memMb,player,new Mc.Cb(){
					public void status(String s){ log(s); }
					public void progress(long d,long t){}
					public void log(String s){ App.this.log(s); }
				});
				// waitFor blocks this "run" thread until the game exits; a print-only launch
				// returns no Process. runningVersion is released on the event thread either way.
				if(pr!=null) pr.waitFor();
				SwingUtilities.invokeLater(()->{ runningVersion=null; launchBtn.setEnabled(true); });
			}catch(Exception x){ log("起不来："+x.getMessage()); SwingUtilities.invokeLater(()->{ runningVersion=null; launchBtn.setEnabled(true); }); }
		},"run").start();
	}
	/**
	 * Runs on the caller's thread; every caller here is an event-thread action or the page
	 * builder.
	 */
	void refreshInstalled(){
		java.util.List<String> v=Mc.installed(mcDir);
		verBox.removeAllItems();
		// An empty list still gets one "" item so the combo is never blank, and doLaunch treats
		// that item as "nothing installed".
		if(v.isEmpty()) verBox.addItem("");
		else for(String s:v) verBox.addItem(s);
		if(v.isEmpty()) log("本机 versions 目录里还没有版本。");
	}
	/**
	 * Selected rows get the accent fill with dark text, others FIELD with TEXT, matching the
	 * download list's colours.
	 */
	static void styleCombo(JComboBox<?> b){
		b.setRenderer(new DefaultListCellRenderer(){
			public Component getListCellRendererComponent(JList<?> l,Object v,int i,boolean s,boolean f){
				JLabel c=(JLabel)super.getListCellRendererComponent(l,v,i,s,f);
				c.setFont(font(13)); c.setBorder(new EmptyBorder(6,10,6,10));
				c.setOpaque(true); c.setBackground(s?ACCENT:FIELD); c.setForeground(s?new Color(26,18,7):TEXT); return c;
			}
		});
		b.setBackground(FIELD); b.setForeground(TEXT);
	}

	// —— 下载页 ——
	JComponent buildDownloadPage(){
		JPanel p=new JPanel(new BorderLayout()); p.setBackground(INK);
		p.setBorder(new EmptyBorder(26,30,24,30));
		JPanel head=new JPanel(); head.setLayout(new BoxLayout(head,BoxLayout.Y_AXIS)); head.setOpaque(false);
		JLabel t=new JLabel("下载版本"); t.setFont(boldFont(24)); t.setForeground(TEXT);
		JLabel d=new JLabel("清单来自 Mojang，默认走 BMCLAPI 镜像。挑类型，再挑版本。");
		d.setFont(font(13)); d.setForeground(DIM);
		head.add(t); head.add(Box.createVerticalStrut(6)); head.add(d);
		p.add(head,BorderLayout.NORTH);
		JPanel body=new JPanel(new BorderLayout(18,0)); body.setOpaque(false); body.setBorder(new EmptyBorder(18,0,0,0));
		// 左列表
		JPanel left=new JPanel(new BorderLayout(0,10)); left.setOpaque(false);
		JPanel cats=new JPanel(new FlowLayout(FlowLayout.LEFT,6,0)); cats.setOpaque(false);
		String[] cs={"全部","正式版","快照","远古"};
		for(int i=0;i<cs.length;i++){
			final int idx=i; VButton b=new VButton(cs[i],VButton.TAB); b.setPreferredSize(new Dimension(78,28));
			// Each tab captures its own index; a click stores it in cat, repaints all tabs so only
			// one looks selected, then refilters the list.
			b.selected=(i==0); b.addActionListener(e->{ cat=idx; renderCats(); rebuildList(); }); catBtns[i]=b; cats.add(b);
		}
		left.add(cats,BorderLayout.NORTH);
		verList.setBackground(FIELD); verList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		verList.setFixedCellHeight(34);
		verList.setCellRenderer(new VerRenderer());
		verList.addListSelectionListener(e->{
			Mc.Version v=verList.getSelectedValue();
			// The status label shows the picked version only while no job runs, so download
			// progress text is not overwritten. The dlStatus null check matters because this
			// listener is registered before dlStatus is created further down.
			if(v!=null && dlStatus!=null && runningVersion==null) dlStatus.setText(v.id+" · "+typeName(v.type));
		});
		JScrollPane sp=new JScrollPane(verList); sp.setBorder(BorderFactory.createLineBorder(LINE)); sp.getViewport().setBackground(FIELD);
		left.add(sp,BorderLayout.CENTER);
		// 右按钮
		JPanel right=new JPanel(); right.setLayout(new BoxLayout(right,BoxLayout.Y_AXIS)); right.setOpaque(false);
		right.setPreferredSize(new Dimension(300,100));
		dlRefresh=new VButton("刷新版本列表",VButton.BTN); dlRefresh.setMaximumSize(new Dimension(Integer.MAX_VALUE,38));
		dlRefresh.setPreferredSize(new Dimension(300,38)); dlRefresh.setAlignmentX(Component.LEFT_ALIGNMENT);
		dlRefresh.addActionListener(e->reloadVersions());
		dlGo=new VButton("下载并安装",VButton.PRIMARY); dlGo.setMaximumSize(new Dimension(Integer.MAX_VALUE,52));
		dlGo.setPreferredSize(new Dimension(300,52)); dlGo.setAlignmentX(Component.LEFT_ALIGNMENT);
		dlGo.addActionListener(e->doDownload());
		JPanel barRow=new JPanel(new BorderLayout()); barRow.setOpaque(false); barRow.setMaximumSize(new Dimension(Integer.MAX_VALUE,10));
		dlBar=new JProgressBar(0,100); dlBar.setPreferredSize(new Dimension(300,8)); dlBar.setBorderPainted(false); dlBar.setBackground(LINE2); dlBar.setForeground(ACCENT); dlBar.setStringPainted(false);
		barRow.add(dlBar,BorderLayout.CENTER);
		dlStatus=new JLabel("还没拉清单。"); dlStatus.setFont(font(12)); dlStatus.setForeground(DIM); dlStatus.setAlignmentX(Component.LEFT_ALIGNMENT);
		right.add(dlRefresh); right.add(Box.createVerticalStrut(10));
		right.add(dlGo); right.add(Box.createVerticalStrut(14));
		right.add(barRow); right.add(Box.createVerticalStrut(12));
		right.add(dlStatus); right.add(Box.createVerticalGlue());
		body.add(left,BorderLayout.CENTER); body.add(right,BorderLayout.EAST);
		p.add(body,BorderLayout.CENTER);
		JLabel note=new JLabel("清单来自 Mojang 与 BMCLAPI 镜像，先镜像后官方。已有的文件按 sha1 跳过，只拉要补的。");
		note.setFont(font(11)); note.setForeground(DIM2);
		p.add(note,BorderLayout.SOUTH);
		return p;
	}
	// 版本列表渲染：左边条 + 版本名 + 右边类型点 + 灰字
	class VerRenderer extends JComponent implements ListCellRenderer<Mc.Version>{
		Mc.Version v; boolean sel;
		public Component getListCellRendererComponent(JList<? extends Mc.Version> l,Mc.Version vv,int i,boolean s,boolean f){
			v=vv; sel=s; setPreferredSize(new Dimension(10,34)); return this;
		}
		protected void paintComponent(Graphics gg){
			Graphics2D g=(Graphics2D)gg.create(); g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
			g.setColor(sel?new Color(40,34,26):FIELD); g.fillRect(0,0,getWidth(),getHeight());
			if(sel){ g.setColor(ACCENT); g.fillRect(0,0,3,getHeight()); }
			// A null value paints just the background and accent bar.
			if(v==null){ g.dispose(); return; }
			g.setFont(font(13)); g.setColor(sel?TEXT:new Color(186,195,188)); g.drawString(v.id,16,getHeight()/2+5);
			// typeColour returns {order digit, label, key}; the key picks the dot colour and the
			// label is drawn beside it.
			String[] tc=typeColour(v.type);
			g.setColor(tc[2].equals("release")?OK:(tc[2].equals("snap")?new Color(120,128,122):new Color(150,110,90)));
			// The dot and label sit 70 pixels from the right edge, so they stay aligned however
			// wide the list is.
			int dx=getWidth()-70;
			g.fillRect(dx,getHeight()/2-3,6,6);
			g.setFont(font(10)); g.setColor(DIM); g.drawString(tc[1],dx+12,getHeight()/2+4);
			g.dispose();
		}
	}
	/**
	 * Any type other than release, old_beta or old_alpha, including snapshot or an unknown one,
	 * falls into the "snap" group.
	 */
	static String[] typeColour(String t){
		if("release".equals(t)) return new String[]{"1","正式版","release"};
		if("old_beta".equals(t)||"old_alpha".equals(t)) return new String[]{"3","旧版","old"};
		return new String[]{"2","快照","snap"};
	}
	static String typeName(String t){
		if("release".equals(t)) return "正式版";
		if("old_beta".equals(t)||"old_alpha".equals(t)) return "远古版";
		return "快照";
	}
	/**
	 * Only the tab whose index equals cat is marked selected; all four repaint so the previous tab
	 * loses its fill.
	 */
	void renderCats(){ for(int i=0;i<4;i++) catBtns[i].selected=(i==cat); for(VButton b:catBtns)b.repaint(); }
	/**
	 * Filters allVersions by cat. Example: 3 releases and 2 snapshots with cat=1 gives n=3,
	 * selects row 0 and reports 3 shown out of 5. A type outside the four known names appears only
	 * under the "all" tab.
	 */
	void rebuildList(){
		shownModel.clear(); int n=0;
		for(Mc.Version v:allVersions){
			boolean ok;
			if(cat==0) ok=true;
			else if(cat==1) ok="release".equals(v.type);
			else if(cat==2) ok="snapshot".equals(v.type);
			else ok="old_beta".equals(v.type)||"old_alpha".equals(v.type);
			if(ok){ shownModel.addElement(v); n++; }
		}
		// Selecting row 0 fires the selection listener, which writes the version into dlStatus;
		// the count line below runs afterwards, so it is what stays visible.
		if(n>0) verList.setSelectedIndex(0);
		dlStatus.setText(catName()+"："+n+" 个，全清单 "+allVersions.size()+" 个。");
	}
	String catName(){ String[] n={"全部版本","正式版","快照","远古版"}; return n[cat]; }
	void reloadVersions(){
		// The bar spins with no known total while the manifest loads; both the success and failure
		// paths turn it off and re-enable the button.
		dlRefresh.setEnabled(false); dlBar.setIndeterminate(true);
		new Thread(()->{
			try{
				java.util.List<Mc.Version> vs=Mc.listVersions(new Mc.Cb(){
					public void status(String s){ ui(()->dlStatus.setText(s)); }
					public void progress(long d,long t){}
					// Only log lines that begin with the source prefix reach the status label,
					// with that prefix shortened; other log lines are dropped here.
					public void log(String s){ ui(()->{ if(s.startsWith("清单来源")) dlStatus.setText(s.replace("清单来源：","清单：")); }); }
				});
				SwingUtilities.invokeLater(()->{
					// allVersions is replaced on the event thread, right before rebuildList reads
					// it, so the list model only ever changes on that thread.
					allVersions=vs;
					rebuildList();
					dlBar.setIndeterminate(false); dlRefresh.setEnabled(true);
				});
			}catch(Exception x){ ui(()->{ dlStatus.setText("清单拉不动："+x.getMessage()); dlBar.setIndeterminate(false); dlRefresh.setEnabled(true); }); }
		},"manifest").start();
	}
	// 下载并安装选中的版本
	void doDownload(){
		Mc.Version v=verList.getSelectedValue();
		if(v==null){ dlStatus.setText("先选一个版本。"); return; }
		if(runningVersion!=null){ dlStatus.setText("已经在下 "+runningVersion+"，等它完。"); return; }
		// runningVersion is claimed on the event thread before the worker starts, so a second
		// click is refused at once.
		final String id=v.id; runningVersion=id; dlGo.setEnabled(false);
		dlBar.setIndeterminate(false); dlBar.setValue(0); dlStatus.setText("准备下载 "+id+"…");
		new Thread(()->{
			try{
				Mc.install(id,mcDir,new Mc.Cb(){
					public void status(String s){ ui(()->dlStatus.setText(s)); }
					public void progress(long d,long t){
						// A total of zero or less shows 0; otherwise the percent is computed in
						// long arithmetic and capped at 100. Example: d=3,500,000 of t=10,000,000
						// gives 35.
						int p=t<=0?0:(int)Math.min(100,d*100/t);
						ui(()->dlBar.setValue(p));
					}
					public void log(String s){ App.this.log(s); }
				});
				// On success the launch page's combo is rescanned so the new id can be picked, and
				// runningVersion is cleared only after that.
				ui(()->{ dlStatus.setText("装好了："+id+"。去「启动游戏」那边选它。"); dlGo.setEnabled(true); refreshInstalled(); runningVersion=null; });
			}catch(Exception x){ ui(()->{ dlStatus.setText("下载断了："+x.getMessage()); dlGo.setEnabled(true); runningVersion=null; }); }
		},"dl").start();
	}

	// —— 设置页 ——
	JComponent buildSettingsPage(){
		JPanel p=new JPanel(new BorderLayout()); p.setBackground(INK);
		p.setBorder(new EmptyBorder(26,30,26,30));
		JPanel head=new JPanel(); head.setLayout(new BoxLayout(head,BoxLayout.Y_AXIS)); head.setOpaque(false);
		JLabel t=new JLabel("设置"); t.setFont(boldFont(24)); t.setForeground(TEXT);
		JLabel d=new JLabel("Java 路径、内存、游戏目录。改完点保存。"); d.setFont(font(13)); d.setForeground(DIM);
		head.add(t); head.add(Box.createVerticalStrut(6)); head.add(d);
		p.add(head,BorderLayout.NORTH);
		JPanel form=new JPanel(); form.setLayout(new BoxLayout(form,BoxLayout.Y_AXIS)); form.setOpaque(false); form.setBorder(new EmptyBorder(22,0,0,0));
		// Java
		javaField=new JTextField(javaPath);
		form.add(field("Java 路径",javaField,()->{
			JFileChooser fc=new JFileChooser(); fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			if(fc.showOpenDialog(this)==JFileChooser.APPROVE_OPTION) javaField.setText(fc.getSelectedFile().getAbsolutePath());
		}));
		// 内存
		memSpin=new JSpinner(new SpinnerNumberModel(memMb,512,16384,256));
		JPanel memRow=new JPanel(new FlowLayout(FlowLayout.LEFT,0,0)); memRow.setOpaque(false);
		// The spinner's inner text field has to be styled directly, because the spinner's own
		// colours do not reach the editor.
		memSpin.setPreferredSize(new Dimension(140,36)); ((JSpinner.DefaultEditor)memSpin.getEditor()).getTextField().setFont(font(13));
		((JSpinner.DefaultEditor)memSpin.getEditor()).getTextField().setBackground(FIELD); ((JSpinner.DefaultEditor)memSpin.getEditor()).getTextField().setForeground(TEXT); ((JSpinner.DefaultEditor)memSpin.getEditor()).getTextField().setCaretColor(TEXT);
		memSpin.setBorder(new EmptyBorder(0,0,0,0));
		JLabel mbLabel=new JLabel("  MB"); mbLabel.setFont(font(12)); mbLabel.setForeground(DIM);
		memRow.add(memSpin); memRow.add(mbLabel);
		form.add(labelOnly("内存",memRow));
		// 目录
		dirField=new JTextField(mcDir.toString());
		form.add(field("游戏目录",dirField,()->{
			JFileChooser fc=new JFileChooser(); fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			if(fc.showOpenDialog(this)==JFileChooser.APPROVE_OPTION) dirField.setText(fc.getSelectedFile().getAbsolutePath());
		}));
		VButton save=new VButton("保存",VButton.PRIMARY); save.setMaximumSize(new Dimension(140,40)); save.setPreferredSize(new Dimension(140,40));
		// Field values reach the running state only when save is pressed; the directory is
		// rescanned at once, and the confirmation is written to the download page's status label.
		save.addActionListener(e->{ javaPath=javaField.getText().trim(); mcDir=Paths.get(dirField.getText().trim()); memMb=((Number)memSpin.getValue()).intValue(); boolean ok=saveConfig(); refreshInstalled(); dlStatus.setText(ok?"存了。":"没存上：写不进 "+configPath()); });
		JPanel saveRow=new JPanel(new FlowLayout(FlowLayout.LEFT,0,0)); saveRow.setOpaque(false); saveRow.setMaximumSize(new Dimension(Integer.MAX_VALUE,44));
		saveRow.add(save); form.add(saveRow);
		form.add(Box.createVerticalStrut(10));
		JLabel tip=new JLabel("Java 一般不用改，/usr/bin/java 就够；要单独指定某个 JDK 再动。"); tip.setFont(new Font(FAMILY,Font.PLAIN,11)); tip.setForeground(DIM2);
		tip.setAlignmentX(Component.LEFT_ALIGNMENT); form.add(tip);
		p.add(form,BorderLayout.CENTER);
		return p;
	}
	/**
	 * Pairs a text field with a browse button running the given chooser action, then wraps the
	 * pair under a caption via labelOnly.
	 */
	JComponent field(String label,JTextField f,Runnable browse){
		f.setFont(monoFont(12)); f.setBackground(FIELD); f.setForeground(TEXT); f.setCaretColor(TEXT);
		f.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(LINE),new EmptyBorder(8,10,8,10)));
		f.setMaximumSize(new Dimension(Integer.MAX_VALUE,38));
		JPanel row=new JPanel(new BorderLayout(8,0)); row.setOpaque(false);
		row.setMaximumSize(new Dimension(Integer.MAX_VALUE,38));
		row.add(f,BorderLayout.CENTER);
		VButton br=new VButton("浏览",VButton.BTN); br.setPreferredSize(new Dimension(70,38));
		br.addActionListener(e->browse.run());
		row.add(br,BorderLayout.EAST);
		return labelOnly(label,row);
	}
	/**
	 * The caption sits above the field with an 18-pixel gap after it; the 92-pixel maximum height
	 * keeps BoxLayout from stretching rows to fill the page.
	 */
	JComponent labelOnly(String name,JComponent field){
		JPanel row=new JPanel(); row.setLayout(new BoxLayout(row,BoxLayout.Y_AXIS)); row.setOpaque(false); row.setAlignmentX(Component.LEFT_ALIGNMENT);
		JLabel l=new JLabel(name); l.setFont(font(11)); l.setForeground(DIM2); l.setAlignmentX(Component.LEFT_ALIGNMENT);
		row.add(l); row.add(Box.createVerticalStrut(6)); row.add(field); row.add(Box.createVerticalStrut(18));
		row.setMaximumSize(new Dimension(Integer.MAX_VALUE,92));
		return row;
	}

	// —— 关于页 ——
	JComponent buildAboutPage(){
		JPanel p=new JPanel(new BorderLayout()); p.setBackground(INK);
		p.setBorder(new EmptyBorder(26,30,26,30));
		JPanel col=new JPanel(); col.setLayout(new BoxLayout(col,BoxLayout.Y_AXIS)); col.setOpaque(false);
		JLabel t=new JLabel("关于"); t.setFont(boldFont(24)); t.setForeground(TEXT);
		t.setAlignmentX(Component.LEFT_ALIGNMENT); col.add(t); col.add(Box.createVerticalStrut(14));
		// The platform wording and the trailing os.arch value are chosen at runtime from Mc.isMac
		// and the JVM's properties.
		String body="Vcraft 是个轻量的《我的世界》启动器，这个 "
				+(Mc.isMac()?"macOS 版":"Linux 版")+"跟 Windows 版共用一套源和目录结构。\n\n"
				+"只做三件事：读本机已装的版本、从 Mojang 和 BMCLAPI 拉版本、用你自己装的 Java 起游戏。\n"
				+"Java 不打包进去，系统里有 java 就行，路径在设置页能改。\n"
				+"只有离线登录，UUID 走 OfflinePlayer 算法，跟单人存档的名字对得上。\n\n"
				+"版号 "+VER+" · "+(Mc.isMac()?"macOS":"Linux")+" "+System.getProperty("os.arch")+" · 非官方项目，与 Mojang Studios、Microsoft 无关联。";
		// The fixed HTML width makes the JLabel wrap its text, and newlines become <br> because a
		// JLabel's HTML does not honour raw line breaks.
		JLabel b=new JLabel("<html><body style='width:640px'>"+body.replace("\n","<br>")+"</body></html>");
		b.setFont(font(13)); b.setForeground(new Color(183,192,182));
		b.setAlignmentX(Component.LEFT_ALIGNMENT); col.add(b);
		p.add(col,BorderLayout.NORTH);
		return p;
	}

	void ui(Runnable r){ SwingUtilities.invokeLater(r); }
	/**
	 * Can be called from any thread because the append is posted to the event thread; the null
	 * check drops lines sent before the launch page exists, and moving the caret to the end keeps
	 * the pane scrolled to the newest line.
	 */
	void log(String s){ SwingUtilities.invokeLater(()->{ if(logArea==null)return; logArea.append(s+"\n"); logArea.setCaretPosition(logArea.getDocument().getLength()); }); }

	static Path configPath(){ return Mc.configDir().resolve("vcraft.conf"); }
	/**
	 * Defaults come from Mc first, then each property overrides its default; a missing or
	 * unreadable file leaves the defaults. A non-numeric mem value throws NumberFormatException
	 * out of the constructor.
	 */
	void loadConfig(){
		mcDir=Mc.defaultMcDir(); javaPath=Mc.findJava();
		Properties pr=new Properties(); Path cfg=configPath();
		if(Files.exists(cfg)){ try(InputStream in=Files.newInputStream(cfg)){ pr.load(in);}catch(Exception ignore){} }
		mcDir=Paths.get(pr.getProperty("gameDir",mcDir.toString()));
		javaPath=pr.getProperty("java",javaPath);
		memMb=Integer.parseInt(pr.getProperty("mem","2048"));
		player=pr.getProperty("player","Steve");
		// The game directory is created if it is missing, and any failure is ignored, so later
		// scans may simply find nothing.
		try{ Files.createDirectories(mcDir); }catch(Exception ignore){}
	}
	boolean saveConfig(){
		Properties pr=new Properties();
		pr.setProperty("gameDir",mcDir.toString()); pr.setProperty("java",javaPath);
		pr.setProperty("mem",String.valueOf(memMb)); pr.setProperty("player",player);
		// The config folder is created before writing; an I/O error returns false, so the save
		// button can say the settings were not kept.
		try{ Files.createDirectories(configPath().getParent()); try(OutputStream out=Files.newOutputStream(configPath())){ pr.store(out,"Vcraft"); } return true; }catch(Exception ignore){ return false; }
	}

	// —— 按钮四种款式：主色 / 普通 / 幽灵 / 标签 ——
	static class VButton extends JButton{
		/**
		 * Kind codes: the constructor gives PRIMARY the bold font, and paintComponent picks the
		 * colours by kind.
		 */
		static final int PRIMARY=0,BTN=1,GHOST=2,TAB=3;
		int kind; boolean selected;
		VButton(String text,int kind){ super(text); this.kind=kind;
			setFont(kind==PRIMARY?boldFont(15):font(12));
			// Look-and-feel painting is turned off so paintComponent alone draws the background,
			// bottom line and text.
			setFocusPainted(false); setBorderPainted(false); setContentAreaFilled(false); setOpaque(false);
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)); }
		protected void paintComponent(Graphics gg){
			Graphics2D g=(Graphics2D)gg.create(); g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
			int w=getWidth(),h=getHeight();
			Color bg,fg;
			// A disabled button uses the same muted colours whatever its kind; only the TAB kind
			// reads the selected flag.
			if(!isEnabled()){ bg=new Color(37,43,51); fg=DIM2; }
			else if(kind==PRIMARY){ bg=getModel().isPressed()?ACCENT2:(getModel().isRollover()?ACCENT2:ACCENT); fg=new Color(26,18,7); }
			else if(kind==BTN){ bg=getModel().isRollover()?new Color(44,52,62):FIELD; fg=TEXT; }
			else if(kind==GHOST){ bg=new Color(34,40,48); fg=new Color(214,221,211); }
			else{ bg=selected?ACCENT:(getModel().isRollover()?new Color(40,48,57):FIELD); fg=selected?new Color(26,18,7):DIM; }
			g.setColor(bg); g.fillRect(0,0,w,h);
			// Enabled buttons other than tabs get a one-pixel bottom line, darker amber for
			// PRIMARY and LINE otherwise.
			if(kind!=TAB&&isEnabled()){ g.setColor(kind==PRIMARY?new Color(141,87,32):LINE); g.fillRect(0,h-1,w,1); }
			g.setFont(getFont()); g.setColor(fg);
			FontMetrics fm=g.getFontMetrics(); String s=getText();
			// Centres the text: x is (w - text width)/2, and y puts the ascent-minus-descent box
			// in the middle. Example: h=40, ascent 15, descent 4 gives (40+11)/2+1 = 26.
			g.drawString(s,(w-fm.stringWidth(s))/2,(h+fm.getAscent()-fm.getDescent())/2+1);
			g.dispose();
		}
	}

	public static void main(String[] a){
		// These macOS properties are set before the window is created so the app name and
		// appearance are applied to it.
		if(Mc.isMac()){ System.setProperty("apple.awt.application.name","Vcraft"); System.setProperty("apple.laf.useScreenMenuBar","true"); System.setProperty("apple.awt.application.appearance","system"); }
		// Proxy setup comes before any page or worker thread can make a network call.
		Mc.initProxy();
		// Text antialiasing properties are set before any Swing component is built.
		System.setProperty("awt.useSystemAAFontSettings","on"); System.setProperty("swing.aatext","true");
		// The window is constructed and shown on the event thread, as every other UI change here
		// is.
		SwingUtilities.invokeLater(()->new App().setVisible(true));
	}
}
