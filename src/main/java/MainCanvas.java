/*
 * Runs a tile-based role-playing game on a MIDP full-screen canvas. A background thread repaints
 * about every 80 ms, and paint hands off to drawScreen, which picks the logo, title, map, battle
 * or map-loading screen by screenState; each screen is a small state machine on subState. Keys are
 * not handled as events: keyPressed stores the last code in keyCode, the draw code polls it, and
 * 8888 is written back to mark it used. Game actions pass through a ten-slot event queue. addEvent
 * records dialogs, map changes, tile edits, battles and item gains, and drawScreen takes one
 * pending event per frame after drawing; scene triggers, story flags and a single record-store
 * save tie these together.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class MainCanvas
  extends FullCanvas
  implements Runnable
{
  /**
   * Read by startMusic and the two settings screens; a false value stops startMusic from starting
   * the tune but does not stop one already playing.
   */
  public boolean musicOn = true;
  /**
   * 系统变量
   */  
  public Player player;
  public static int screenWidth; // 屏幕宽度
  public static int screenHeight; // 屏幕高度
  public static int viewCols;
  public static int viewRows;
  public static int halfViewCols;
  public static int halfViewRows;  
  /**
   * Clearing it ends run's loop, after which run asks the midlet to destroy itself.
   */
  public static boolean running; // 是否处于运行 
  /**
   * Serve as the loop counters while drawLoadMap reads the map file.
   */
  int mapX; // 地图X坐标
  int mapY; // 地图Y坐标
  /**
   * Last value from outsideTileId, used by drawTiles for cells beyond the map edges.
   */
  int outsideTile;
  

  /**
   * 游戏图片
   * 
   */
  Image mapImage; // 游戏地图块图片
  /**
   * Eight sheets loaded in drawSplash and indexed by an enemy's column 11 image id. Each holds an
   * idle frame in its left half and an attack pose in its right half.
   */
  Image[] enemyImages; // 怪物图片
  Image roleImage; // 人物图片
  Image spareImage;
  Image logoImage; // 启动logo图片
  Image mainImage; // 主画面图片
  Image npcImage; // NPC图片
  Image frameImage;
  /**
   * drawSplash loads slot 0; bgIndex selects the slot that drawBackground draws.
   */
  Image[] fightBgImages; // 战斗背景图片
  Image fightSwordImage;
  Image norFightImage;
  Image standImage;
  Image swordImage;
  Image shadowImage;
  Image gbImage;
  Image pendingImage;
  Image nameImage;
  /**
   * 基本变量
   */
  int screenState = STATE_LOGO; // 屏幕状态
  /**
   * Step within the current screen; each draw method switches on it, and the screen transitions
   * set it back to 0.
   */
  int subState = 0; // 画面状态
  /**
   * Last key pressed, polled by the draw code each frame; 8888 means no key. Screens that act once
   * per press write 8888 back after reading it. The map walk leaves the value in place, so a held
   * direction keeps walking.
   */
  int keyCode = 0; // 按键状态
  public static final byte KEY_UP = -1; // 【↑】
  public static final byte KEY_DOWN = -2; // 【↓】
  public static final byte KEY_LEFT = -3; // 【←】
  public static final byte KEY_RIGHT = -4; // 【→】
  public static final byte KEY_OK = -6; // 左软键
  public static final byte KEY_BACK = -7; // 右软键
  public static final byte KEY_FIRE = -5; // 方向键【确定】	
  /**
   * Digit 5, accepted wherever the confirm keys are.
   */
  public static final byte KEY_OK_ALT = 53; // 【5】
  /**
   * Four frames of 4 px each make one 16-px tile step in updatePlayer.
   */
  public static final byte MOVE_STEPS = 4; // 移动步数
  public static final byte TILE_STEPS = 4; // 块步数
  public static final byte ANCHOR_TOP_LEFT = 20; // 左上角锚点
  /**
   * Values of screenState that drawScreen dispatches on.
   */
  static final int STATE_LOGO = 0;  
  static final int STATE_TITLE = 1;  
  static final int STATE_MAP = 2;  
  static final int STATE_BATTLE = 3;
  static final int STATE_LOAD_MAP = 4;  
  /**
   * 地图相关
   */
  short mapWidth = 0; // 地图宽度
  short mapHeight = 0; // 地图高度
  /**
   * Indexed [column][row]. drawLoadMap sizes them from the map header and clearMapData releases
   * them, so they are null between those two steps.
   */
  byte[][] tileIds = null; // [列][行]，地图块ID
  byte[][] blockFlags = null; // [列][行]，地图块设置【0：可走，其他：障碍】
  /**
   * Values are read from the map file as signed bytes, so -1 there means no NPC on that cell.
   */
  short[][] npcIds = null; // [列][行]，NPC标识。大于等于零时绘制NPC图片中对应的帧
  /**
   * Target map of a map-change event; drawLoadMap reads it and sets it back to -1 when loading
   * ends.
   */
  public int mapId = -1;
  public int nextMapId = -1;
  int mapTilesPerRow; // 地图块图片一行的数量
  /**
   * Tile coordinates, not pixels; the pixel scroll during a step lives in moveOffsetX and
   * moveOffsetY.
   */
  short playerX = 0; // 主角位置X
  short playerY = 0; // 主角位置Y
  /**
   * Filled by loadGame from the save and passed on in the map-change event it queues.
   */
  short savedX = -1; // 上次保存位置X
  short savedY = -1; // 上次保存位置Y
  byte savedMap = -1; // 上次保存地图
  /**
   * Spawn tile from the last map-change event; -1 makes drawLoadMap use the map's own default
   * start.
   */
  public int loadX = -1;
  public int loadY = -1;
  /**
   * Pixel scroll within the current step, in multiples of 4 up to 12 and negative when moving up
   * or left; drawMap shifts the tiles by it.
   */
  byte moveOffsetX = 0;
  byte moveOffsetY = 0;
  byte moveState = 1; // 移动状态(1：静止 2：移动)
  byte facing = 4; // 方向(1：下 2：上 3：右 4：左)
  /**
   * Frames taken in the current step; updatePlayer reads keys only while it is 0.
   */
  byte moveStep = 0;
  byte currentMap = 0; // 当前地图ID
  /**
   * Selects one of four 12-px sword frames drawn beside the leader in battle; values above 3 draw
   * no sword.
   */
  byte auraLevel = 0;
  /**
   * 人物相关的变量
   */  
  short[][] partyStats = new short[3][13]; // 【角色ID】
                                           //【0-是否已加入】
                                           //【1-等级】
                                           //【2-当前HP】
                                           //【3-当前MP】
                                           //【4-最大HP】
                                           //【5-最大MP】
                                           //【6-攻击】
                                           //【7-防御】
                                           //【9-当前经验】
  String[] partyNames = new String[3]; // 角色名字	
  String[][] itemTable = new String[6][2]; // 物品表	。例如itemTable[0][0]==金创药
  String[][] skillTable = new String[9][2]; // 技能表, 。例如skillTable[0][0]==神兵聚灵
  /**
   * Per item: [0] effect kind (0 flat HP, 1 percent of max HP, 2 flat MP, 3 percent of max MP) and
   * [1] amount.
   */
  short[][] itemEffects = new short[6][2];
  /**
   * Per skill: [0] kind (0 heals HP, 1 restores MP, 2 attacks an enemy), then [1] power and [2] MP
   * cost, both multiplied by the leader's level when the skill is used.
   */
  short[][] skillEffects = new short[9][3];
  int[][] itemCounts = new int[6][2]; // 物品数量【物品ID】【物品数量】
  /**
   * Nine rows, three per member in member order: [0] member id, [1] skill id. Row member * 3 +
   * spellIndex picks one of a member's skills.
   */
  short[][] partyIndex = new short[9][2];
  /**
   * Enemy templates with the fightStats column layout; setupBattle copies columns 0 to 11 of a row
   * into a fight slot.
   */
  short[][] enemyStats = new short[9][12];
  /**
   * Row is the map id. Column 0 is the bound passed to randomInt, where 0 turns encounters off,
   * and columns 1 and 2 are the two enemy ids a random fight can use.
   */
  int[][] mapEncounters = new int[12][3]; // 【地图ID】【遇到怪物的可能性】【遇到的怪物】
  /**
   * Stays set while a dialog, map load or battle that the event started is running. That keeps
   * drawScreen from taking the next event and drawGame from moving the player.
   */
  int pendingEvent = -1; // 待处理的事件
  /**
   * Ten-slot event queue, filled by addEvent and drained by drawScreen.
   */
  public ConfigEntry[] messages = new ConfigEntry[10];
  GameState[] scenes = null; // 场景内容
  /**
   * Length of scenes for the current map; loops over scenes use it as their bound.
   */
  int sceneCount;
  byte triggerIndex = -1;
  String dialogText; // 对话内容
  /**
   * Characters per dialog row, used both to find a page start and to wrap the drawn text.
   */
  public static int charsPerLine = 10;
  public Random random = new Random();
  /**
   * Set of story flag values in 200 slots, with -1 marking a free slot; saved and loaded whole.
   */
  public int[] flags;
  /**
   * 游戏菜单相关

   */

  String introText = "游戏简介\n相传天宗太祖于洪荒泽国，取五\n色彩石炼成'诛仙'神剑，目的\n是为了对付一只天外异魔经过一\n场惊天动地的大战后神魔同归于\n尽，自此诛仙流为传说中的神兵\n游戏讲述了主角仗剑除魔的故事\n操作说明\n左软键 系统菜单\n右软键 游戏菜单\n数字键5 确定";
  String aboutText = "\n[关于]\n\n示例软件工作室\n（示例市）\n客服电话：000－00000000\n客服信箱：service@studio.example\n公司网址：www.studio.example\n内容提供：样例数码工作室";
  Font font = Font.getFont(0, 0, 8);
  /**
   * fpsStart, frameCount and lastFps form the frame counter in paint; frameStart and sleepMs pace
   * run.
   */
  long fpsStart = 0L;
  int frameCount = 0;
  int lastFps = 0;
  long frameStart;
  long sleepMs = 0L;
  /**
   * 战斗相关	 
   */
  short[] partyPos = new short[6]; // 【战斗角色】位置分布
  short[] enemyPos = new short[6]; // 【战斗怪物】位置分布
  /**
   * Index into fightBgImages, set from a battle event's fourth parameter.
   */
  byte bgIndex = -1;
  byte introFrame = 0; // 战斗开场画面帧ID
  short[][] fightStats = new short[3][13]; // 【怪物】【属性】
                                           //【0-HP】
                                           //【1-攻击】
                                           //【2-防御】
                                           //【3-HP上限】
                                           //【4-经验】
                                           //【5-掉落物品ID】
                                           //【6-掉落概率】
                                           //【11-怪物图片ID】
                                           //【12-存活状态】
  short[] actions = new short[15]; // 【下标5为一组，分别是战斗人员下标，目标，目标方（1-怪物 2-人物） 行为，物品下标／技能ID】
  int activeMember = 1; // 当前操作队友
  int menuCursor = 0;
  int partySize = 0; // 队友数目
  int enemyCount = 0; // 敌人数目
  byte selectMode = 0; // 是否选择中
  int targetIndex = 0; // 操作目标
  /**
   * Party slot whose action is playing; it selects the five-value block that starts at
   * actions[actorIndex * 5].
   */
  byte actorIndex = 0; // 行动中的角色	
  byte enemySlot = 0; // 行动中的敌人	
  int animSteps; // 动画行动总步数
  int animTick; // 动画行动步数滴答
  int animDy; // 动画行动Y偏差
  int animDx; // 动画行动X偏差
  byte animDone = -1;
  byte animFlag = -1;
  /**
   * Amount shown by the floating number during a skill or item animation.
   */
  int damageValue = 0;
  /**
   * Position of the flying swords in a skill attack; they start at the leader.
   */
  int projX;
  int projY;
  /**
   * enemyAnimSteps, enemyTick, enemyDx and enemyDy drive the enemy lunge the way the anim fields
   * drive the party lunge.
   */
  int enemyAnimSteps;
  int enemyTick;
  int enemyDx;
  int enemyDy;
  /**
   * Frame of the opening curtain once a map has loaded, 0 to 10; 0 also means the map file has not
   * been read yet.
   */
  byte fadeStep = 0;
  /**
   * 动画相关	 
   */  
  long timeoutMs;
  /**
   * End time of the first logo; the second logo runs until three seconds after it.
   */
  long splashEnd;
  /**
   * 主菜单相关	
   */
  byte titleCursor = 0;
  /**
   * Labels in title-menu order; titleCursor + 1 becomes the title subState, from 1 for a new game
   * to 6 for quit.
   */
  String[] mainMenuItems = { "开始游戏", "继续游戏", "游戏帮助", "关于游戏", "游戏设置", "退出游戏" };
  /**
   * Page that drawGameMenu shows: 0 party overview, 1 member status, 2 blank page, 3 or 4 items, 5
   * skills.
   */
  byte subMenu;
  /**
   * Selected party member, 0 to 2. The status, item and skill pages share it, and so does item use
   * in battle.
   */
  short charCursor = 0; 
  /**
   * On the status page, 0 picks the item button and 1 the skill button.
   */
  short partyCursor = 0;
  short itemSlot = 0; // 物品单元号
  String itemMessage = ""; // 物品信息
  int spellIndex = 0; // 技能索引 
  String feedback = ""; // 反馈消息	
  byte systemCursor = 0; // 菜单光标
  /**
   * Labels drawn by drawSystemMenu; the cursor index selects the action in the same order.
   */
  String[] systemMenuItems = { "继续游戏", "游戏帮助", "保存游戏", "读取游戏", "游戏设置", "返回选单" };
  /**
   * Scratch values for drawMap and drawTiles, set again every frame, so they carry nothing between
   * frames.
   */
  short drawCol;
  short drawRow;
  short drawX = 0;
  short drawY = 0;
  int tileCol;
  int tileRow;
  short firstCol;
  short firstRow;
  short endCol;
  short endRow;
  short originX;
  short originY;
  byte spareFlag = 0;
  /**
   * Top-left of the player sprite, computed in drawPlayer.
   */
  int screenX;
  int screenY;
  int spriteOffset;
  /**
   * Page of the current dialog, two rows per page; onEventQueued resets it to 0 whenever a dialog
   * is queued.
   */
  int dialogLine;
  int portraitId; // 对话头像ID
  
  /**
   * Scene indexes found on the tile being tested, in scene order, with -1 in the unused slots.
   */
  int[] triggered = new int[10];
  boolean inEvent = false; // 是否处于(场景)事件状态
  /**
   * Scene candidate that runScene is testing; -1 asks nextTrigger for the last registered
   * candidate.
   */
  int eventCursor = -1;  
  int pendingArg;
  
  /**
   * Page of the help or about text, 13 lines per page.
   */
  int textPage = 0;
  /**
   * Stops music when the canvas is hidden; the map loop calls startMusic again on each frame once
   * the map is shown.
   */
  public void hideNotify()
  {
    stopMusic();
  }



  
  /**
   * Creates the MIDI player from the bundled resource and prefetches it so that start is quick.
   * Any failure is swallowed and player stays null; the later start and stop calls then throw
   * inside their own catch blocks.
   */
  public void loadMusic()
  {
    try
    {      
          player = Manager.createPlayer(getClass().getResourceAsStream("/music.mid"), "audio/midi");
          player.realize();
          player.prefetch();
          // A loop count of -1 repeats the tune without end.
          player.setLoopCount(-1);      
    }
    catch (Exception e) {}
  }
  
  /**
   * Called on every frame of the map walk. Under the Mobile Media API, starting a player that is
   * already playing returns at once, so this only restarts music after stopMusic.
   */
  public void startMusic()
  {
    if (musicOn) {
      try
      {
        player.start();
      }
      catch (Exception e) {}
    }
  }
  
  /**
   * Pauses the player; errors, including a player that was never created, are ignored.
   */
  public void stopMusic()
  {
    try
    {
      player.stop();
    }
    catch (Exception e) {}
  }  
  /**
   * 
   *  MainCanvas 构造函数
   *
   */
  public MainCanvas()
  {
    loadMusic();
    running = true;
    mapImage = null;
    roleImage = null;
    npcImage = null;
    // 8888 means no key is pending.
    keyCode = 8888;
    // The first logo shows for three seconds from construction.
    splashEnd = (System.currentTimeMillis() + 3000L);
    mapWidth = 0;
    mapHeight = 0;
    tileIds = null;
    blockFlags = null;
    npcIds = null;
    mapId = 0;
    playerX = 3;
    playerY = 3;
    
    moveOffsetX = 0;
    moveOffsetY = 0;
    moveState = 1;
    facing = 1;
    moveStep = 0;
    // A fixed screen size rather than getWidth and getHeight; the layout numbers in the draw
    // methods assume 176 by 208.
    screenHeight = 208;
    screenWidth = 176;
    // Example: 208 / 16 = 13 rows and 176 / 16 = 11 columns, so halfViewCols is 5 and halfViewRows
    // is 6 + 1 = 7.
    viewRows = (screenHeight / 16);
    viewCols = (screenWidth / 16);
    halfViewCols = (viewCols >> 1);
    halfViewRows = ((viewRows >> 1) + 1);
    // Each queue slot needs an entry object before addEvent or findPendingEvent reads its fields.
    for (int i = 0; i < messages.length; i++) {
      messages[i] = new ConfigEntry();
    }
    // Flags are set to -1 before anything can test them.
    flags = new int[200];
    clearFlags();
    initTables();
    enemyImages = new Image[8];
    fightBgImages = new Image[3];
    // The game thread starts last, after the tables and arrays it reads during the first frames
    // are in place.
    new Thread(this).start();
  }
  
  /**
   * Resets the party for a new game. Only the leader has joined, at level 1 with 100 HP and MP;
   * members 1 and 2 hold placeholder values and a 0 in their joined column. Each of the six item
   * slots gets three of its item, and the skill index table is rebuilt.
   */
  private void initParty()
  {
    int party1 = 0;
    partyNames[party1] = "南宫侠";
    partyStats[party1][0] = 1;
    partyStats[party1][1] = 1;
    partyStats[party1][2] = 100;
    partyStats[party1][3] = 100;
    partyStats[party1][4] = 100;
    partyStats[party1][5] = 100;
    partyStats[party1][6] = 65;
    partyStats[party1][7] = 40;
    partyStats[party1][8] = 0;
    partyStats[party1][9] = 0;
    partyStats[party1][10] = 0;
    partyStats[party1][11] = 0;
    partyStats[party1][12] = 0;
    int party2 = 1;
    partyNames[party2] = "小师妹";
    partyStats[party2][0] = 0;
    partyStats[party2][1] = 30;
    partyStats[party2][2] = 9999;
    partyStats[party2][3] = 9999;
    partyStats[party2][4] = 9999;
    partyStats[party2][5] = 9999;
    partyStats[party2][6] = 9999;
    partyStats[party2][7] = 9999;
    partyStats[party2][8] = 20;
    partyStats[party2][9] = 0;
    partyStats[party2][10] = 0;
    partyStats[party2][11] = 0;
    partyStats[party2][12] = 0;
    int party3 = 2;
    partyNames[party3] = "乞丐";
    partyStats[party3][0] = 0;
    partyStats[party3][1] = 30;
    partyStats[party3][2] = 9999;
    partyStats[party3][3] = 9999;
    partyStats[party3][4] = 9999;
    partyStats[party3][5] = 9999;
    partyStats[party3][6] = 9999;
    partyStats[party3][7] = 9999;
    partyStats[party3][8] = 20;
    partyStats[party3][9] = 0;
    partyStats[party3][10] = 0;
    partyStats[party3][11] = 0;
    partyStats[party3][12] = 0;
    // Slot i holds item i, so slot order and item order match at the start.
    for (int i = 0; i < 6; i++)
    {
        itemCounts[i][0] = i;
        itemCounts[i][1] = 3;
    }
    // Three rows per member: rows 0 to 2 give member 0 skills 0 to 2, rows 3 to 5 give member 1
    // skills 3 to 5, and rows 6 to 8 give member 2 skills 6 to 8.
    partyIndex[0][0] = 0;
    partyIndex[0][1] = 0;
    partyIndex[1][0] = 0;
    partyIndex[1][1] = 1;
    partyIndex[2][0] = 0;
    partyIndex[2][1] = 2;
    partyIndex[3][0] = 1;
    partyIndex[3][1] = 3;
    partyIndex[4][0] = 1;
    partyIndex[4][1] = 4;
    partyIndex[5][0] = 1;
    partyIndex[5][1] = 5;
    partyIndex[6][0] = 2;
    partyIndex[6][1] = 6;
    partyIndex[7][0] = 2;
    partyIndex[7][1] = 7;
    partyIndex[8][0] = 2;
    partyIndex[8][1] = 8;
  }
  
  /**
   * Fills the fixed item, skill, enemy and encounter tables. The constructor calls it once, and
   * nothing here depends on game progress.
   */
  private void initTables()
  {
    int item1 = 0;
    itemTable[item1][0] = "金创药";
    itemTable[item1][1] = "治疗刀伤的圣药，能恢复20点些血";
    // Kind 0 adds a flat amount, so this potion heals 20 HP.
    itemEffects[item1][0] = 0;
    itemEffects[item1][1] = 20;
    int item2 = 1;
    itemTable[item2][0] = "大还丹";
    itemTable[item2][1] = "少林秘制丹药，能恢复%20血";
    // Kind 1 heals a percentage of max HP: with 200 max HP this gives 200 * 20 / 100 = 40.
    itemEffects[item2][0] = 1;
    itemEffects[item2][1] = 20;
    int item3 = 2;
    itemTable[item3][0] = "回灵丹";
    itemTable[item3][1] = "仙人所创秘药，能去腐生肌，能恢复%50的血";
    itemEffects[item3][0] = 1;
    itemEffects[item3][1] = 50;
    int item4 = 3;
    itemTable[item4][0] = "凝神露";
    itemTable[item4][1] = "能恢复20点剑气的药品";
    itemEffects[item4][0] = 2;
    itemEffects[item4][1] = 20;
    int item5 = 4;
    itemTable[item5][0] = "雪山灵菇";
    itemTable[item5][1] = "能恢复%20的剑气的药品";
    itemEffects[item5][0] = 3;
    itemEffects[item5][1] = 20;
    int item6 = 5;
    itemTable[item6][0] = "金魂丹";
    itemTable[item6][1] = "能恢复%50的剑气的药品";
    itemEffects[item6][0] = 3;
    itemEffects[item6][1] = 50;
    int skill1 = 0;
    skillTable[skill1][0] = "神兵聚灵";
    skillTable[skill1][1] = "恢复血的招数";
    // Kind 0 heals HP. Power 20 and cost 10 are per level, so at level 2 this skill heals 40 and
    // costs 20 MP.
    skillEffects[skill1][0] = 0;
    skillEffects[skill1][1] = 20;
    skillEffects[skill1][2] = 10;
    int skill2 = 1;
    skillTable[skill2][0] = "元神聚兵";
    skillTable[skill2][1] = "恢复魔法的招数";
    skillEffects[skill2][0] = 1;
    skillEffects[skill2][1] = 20;
    skillEffects[skill2][2] = 10;
    int skill3 = 2;
    skillTable[skill3][0] = "神兵问情";
    skillTable[skill3][1] = "释放飞剑来攻击敌人";
    // Kind 2 attacks an enemy; drawSkillDetail refuses it outside battle.
    skillEffects[skill3][0] = 2;
    skillEffects[skill3][1] = 30;
    skillEffects[skill3][2] = 20;
    int skill4 = 3;
    skillTable[skill4][0] = "归心决";
    skillTable[skill4][1] = "恢复血的招数";
    skillEffects[skill4][0] = 0;
    skillEffects[skill4][1] = 30;
    skillEffects[skill4][2] = 5;
    int skill5 = 4;
    skillTable[skill5][0] = "洗心绝";
    skillTable[skill5][1] = "恢复魔法的招数";
    skillEffects[skill5][0] = 1;
    skillEffects[skill5][1] = 30;
    skillEffects[skill5][2] = 5;
    int skill6 = 5;
    skillTable[skill6][0] = "剑心绝";
    skillTable[skill6][1] = "释放冰系剑花打击敌人";
    skillEffects[skill6][0] = 2;
    skillEffects[skill6][1] = 30;    
    skillEffects[skill6][2] = 5;
    int skill7 = 6;
    skillTable[skill7][0] = "飞燕决";
    skillTable[skill7][1] = "恢复血的招数";
    skillEffects[skill7][0] = 0;
    skillEffects[skill7][1] = 20;
    skillEffects[skill7][2] = 5;
    int skill8 = 7;
    skillTable[skill8][0] = "唐心无极";
    skillTable[skill8][1] = "恢复魔法的招数";
    skillEffects[skill8][0] = 1;
    skillEffects[skill8][1] = 20;    
    skillEffects[skill8][2] = 5;
    int skill9 = 8;
    skillTable[skill9][0] = "唐花乍现";
    skillTable[skill9][1] = "释放唐门暗器来攻击敌人";
    skillEffects[skill9][0] = 2;
    skillEffects[skill9][1] = 30;    
    skillEffects[skill9][2] = 5;    
    int monster1 = 0;
    // Columns follow the fightStats layout: 60 HP, attack 10, defense 10, max HP 60, 10 experience
    // and drop item 1. A drop bound of 2 means randomInt(2) == 1 gives the drop about half the
    // time.
    enemyStats[monster1][0] = 60;
    enemyStats[monster1][1] = 10;
    enemyStats[monster1][2] = 10;
    enemyStats[monster1][3] = 60;
    enemyStats[monster1][4] = 10;
    enemyStats[monster1][5] = 1;
    enemyStats[monster1][6] = 2;
    enemyStats[monster1][7] = 0;
    enemyStats[monster1][8] = 0;
    enemyStats[monster1][9] = 0;
    enemyStats[monster1][10] = 500;
    enemyStats[monster1][11] = (short)monster1;
    int monster2 = 1;
    enemyStats[monster2][0] = 150;
    enemyStats[monster2][1] = 15;
    enemyStats[monster2][2] = 15;
    enemyStats[monster2][3] = 150;
    enemyStats[monster2][4] = 30;
    enemyStats[monster2][5] = 1;
    enemyStats[monster2][6] = 2;
    enemyStats[monster2][7] = 0;
    enemyStats[monster2][8] = 0;
    enemyStats[monster2][9] = 0;
    enemyStats[monster2][10] = 500;
    enemyStats[monster2][11] = (short)monster2;
    int monster3 = 2;
    enemyStats[monster3][0] = 200;
    enemyStats[monster3][1] = 30;
    enemyStats[monster3][2] = 100;
    enemyStats[monster3][3] = 200;
    enemyStats[monster3][4] = 40;
    enemyStats[monster3][5] = 1;
    enemyStats[monster3][6] = 2;
    enemyStats[monster3][7] = 0;
    enemyStats[monster3][8] = 0;
    enemyStats[monster3][9] = 0;
    enemyStats[monster3][10] = 500;
    enemyStats[monster3][11] = (short)monster3;    
    int monster4 = 3;
    enemyStats[monster4][0] = 400;
    enemyStats[monster4][1] = 35;
    enemyStats[monster4][2] = 120;
    enemyStats[monster4][3] = 400;
    enemyStats[monster4][4] = 35;
    enemyStats[monster4][5] = 2;
    // A drop bound of 4 makes the drop come about one fight in four.
    enemyStats[monster4][6] = 4;
    enemyStats[monster4][7] = 0;
    enemyStats[monster4][8] = 0;
    enemyStats[monster4][9] = 0;
    enemyStats[monster4][10] = 500;
    enemyStats[monster4][11] = (short)monster4;
    int monster5 = 4;
    enemyStats[monster5][0] = 600;
    enemyStats[monster5][1] = 40;
    enemyStats[monster5][2] = 40;
    enemyStats[monster5][3] = 600;
    enemyStats[monster5][4] = 50;
    enemyStats[monster5][5] = 3;
    enemyStats[monster5][6] = 2;
    enemyStats[monster5][7] = 0;
    enemyStats[monster5][8] = 0;
    enemyStats[monster5][9] = 0;
    enemyStats[monster5][10] = 500;
    enemyStats[monster5][11] = (short)monster5;    
    int monster6 = 5;
    enemyStats[monster6][0] = 800;
    enemyStats[monster6][1] = 60;
    enemyStats[monster6][2] = 100;
    enemyStats[monster6][3] = 800;
    enemyStats[monster6][4] = 60;
    enemyStats[monster6][5] = 4;
    enemyStats[monster6][6] = 2;
    enemyStats[monster6][7] = 0;
    enemyStats[monster6][8] = 0;
    enemyStats[monster6][9] = 0;
    enemyStats[monster6][10] = 500;
    enemyStats[monster6][11] = (short)monster6;    
    int monster7 = 6;
    enemyStats[monster7][0] = 1000;
    enemyStats[monster7][1] = 100;
    enemyStats[monster7][2] = 100;
    enemyStats[monster7][3] = 1000;
    // This enemy and the next give no experience.
    enemyStats[monster7][4] = 0;
    enemyStats[monster7][5] = 5;
    enemyStats[monster7][6] = 2;
    enemyStats[monster7][7] = 0;
    enemyStats[monster7][8] = 0;
    enemyStats[monster7][9] = 0;
    enemyStats[monster7][10] = 500;
    enemyStats[monster7][11] = (short)monster7;    
    int monster8 = 7;
    enemyStats[monster8][0] = 10000;
    enemyStats[monster8][1] = 500;
    enemyStats[monster8][2] = 500;
    enemyStats[monster8][3] = 10000;
    enemyStats[monster8][4] = 0;
    enemyStats[monster8][5] = 5;
    enemyStats[monster8][6] = 2;
    enemyStats[monster8][7] = 0;
    enemyStats[monster8][8] = 0;
    enemyStats[monster8][9] = 0;
    enemyStats[monster8][10] = 500;
    enemyStats[monster8][11] = (short)monster8;
    // Row index is the map id. Rows with bound 0 never roll a random battle, and row 11, which is
    // not filled, keeps 0.
    int enc1 = 0;
    mapEncounters[enc1][0] = 0;
    mapEncounters[enc1][1] = 0;
    mapEncounters[enc1][2] = 0;
    int enc2 = 1;
    mapEncounters[enc2][0] = 0;
    mapEncounters[enc2][1] = 0;
    mapEncounters[enc2][2] = 0;
    int enc3 = 2;
    // Bound 20 on map 2 with enemy id 0. updatePlayer starts a fight when randomInt(20) is 0 or 1
    // and randomInt(3) is then 1 or 2, so about 2/20 * 2/3 = 1/15 of completed steps.
    mapEncounters[enc3][0] = 20;
    mapEncounters[enc3][1] = 0;
    mapEncounters[enc3][2] = 0;
    int enc4 = 3;
    mapEncounters[enc4][0] = 20;
    mapEncounters[enc4][1] = 2;
    mapEncounters[enc4][2] = 2;
    int enc5 = 4;
    mapEncounters[enc5][0] = 0;
    mapEncounters[enc5][1] = 0;
    mapEncounters[enc5][2] = 0;
    int enc6 = 5;
    mapEncounters[enc6][0] = 30;
    mapEncounters[enc6][1] = 1;
    mapEncounters[enc6][2] = 1;
    int enc7 = 6;
    mapEncounters[enc7][0] = 30;
    mapEncounters[enc7][1] = 3;
    mapEncounters[enc7][2] = 3;
    int enc8 = 7;
    mapEncounters[enc8][0] = 0;
    mapEncounters[enc8][1] = 0;
    mapEncounters[enc8][2] = 0;
    int enc9 = 8;
    mapEncounters[enc9][0] = 30;
    mapEncounters[enc9][1] = 4;
    mapEncounters[enc9][2] = 4;   
    int enc10 = 9;
    mapEncounters[enc10][0] = 30;    
    mapEncounters[enc10][1] = 5;
    mapEncounters[enc10][2] = 5;
    int enc11 = 10;
    mapEncounters[enc11][0] = 30;    
    mapEncounters[enc11][1] = 6;
    mapEncounters[enc11][2] = 6;    
  }
  
  /**
   * Adds experience to the leader only and levels up at most once per call. The threshold is 5 *
   * level * level + 100: at level 1 more than 105 points are needed, and a level-up discards any
   * surplus by setting experience to 0. Each level adds 50 max HP and MP and 15 attack and
   * defense, then refills HP and MP. At level 70 the gain is refused with a dialog.
   */
  private void gainExperience(int exp)
  {
    if (partyStats[0][1] + 1 <= 70)
    {
      partyStats[0][9] += exp;
      if (partyStats[0][9] > 5 * (partyStats[0][1] * partyStats[0][1]) + 100)
      {
        partyStats[0][9] = 0;
        partyStats[0][1]++;
        partyStats[0][4] += 50;
        partyStats[0][5] += 50;
        partyStats[0][6] += 15;
        partyStats[0][7] += 15;
        partyStats[0][2] = partyStats[0][4];
        partyStats[0][3] = partyStats[0][5];
        // The announcement is queued as a dialog with portrait -1, which drawDialog draws without
        // a face.
        addEvent(0, new StringBuffer().append("南宫侠现在是").append(partyStats[0][1]).append("级").toString(), "-1", "", "");
      }
    }
    else {
      addEvent(0, "英雄级别不高于70级", "-1", "", "");
    }
  }
  
  /**
   * Adds value to the flag set unless it is already there; when all 200 slots are taken the value
   * is dropped without notice.
   */
  void setFlag(int value)
  {
    if (!hasFlag(value)) {
      for (int i = 0; i < 200; i++) {
        if (flags[i] == -1)
        {
          flags[i] = value;
          return;
        }
      }
    }
  }
  
  /**
   * Linear scan. Free slots hold -1, so hasFlag(-1) is true while any slot is free.
   */
  boolean hasFlag(int value)
  {
    for (int i = 0; i < 200; i++) {
      if (flags[i] == value) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Marks all 200 slots free, which empties the flag set.
   */
  void clearFlags()
  {
    for (int i = 0; i < 200; i++) {
      flags[i] = -1;
    }
  }
  
  void onUpdate() {}
  
  /**
   * Returns the lowest queue slot marked pending, or -1 when no slot is pending.
   */
  int findPendingEvent()
  {
    int ret = -1;
    for (int i = 0; i < messages.length; i++) {
      if (messages[i].pending == 1)
      {
        ret = i;
        break;
      }
    }
    return ret;
  }
  
  /**
   * Discards every queued event by marking each slot free; pendingEvent is left as it is.
   */
  void clearEvents()
  {
    for (int i = 0; i < messages.length; i++) {
      messages[i].pending = 0;
    }
  }
  
  /**
   * 
   * 画面重绘
   * @param g Graphics类
   *
   */
  protected void paint(Graphics g)
  {
    drawScreen(g);
    // Every three seconds the frame count moves to lastFps and counting restarts.
    if (System.currentTimeMillis() - fpsStart > 3000L)
    {
      fpsStart = System.currentTimeMillis();
      lastFps = frameCount;
      System.out.println(System.currentTimeMillis() - fpsStart);
      frameCount = 0;
    }
    // Leaves a full-screen clip and white colour for whatever draws next.
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(16777215);
    frameCount += 1;
  }
  
  /**
   * Game loop on its own thread. Each pass forces a synchronous repaint and then sleeps, so frames
   * start about 80 ms apart, roughly 12 frames a second.
   */
  public void run()
  {
    screenState = STATE_LOGO;
    subState = 0;
    while (running) {
      try
      {
        flushRepaint();        
        // Example: a frame that took 30 ms sleeps 50 ms, while one that took 90 ms gives -10 and
        // sleeps 15 ms. frameStart is 0 on the first pass, so the first sleep is also 15 ms.
        sleepMs = 80L - (System.currentTimeMillis() - frameStart);
        if (sleepMs <= 0L) {
          sleepMs = 15L;
        }
        Thread.sleep(sleepMs);
        frameStart = System.currentTimeMillis();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    // Once running is cleared the loop ends and the midlet, if there is one, is destroyed.
    if (MainMidlet.instance != null) {
      MainMidlet.instance.destroyApp(true);
    }
  }
  
  /**
   * serviceRepaints blocks until paint has run, so the game logic inside paint never overlaps the
   * next loop step.
   */
  private void flushRepaint()
  {
    repaint();
    serviceRepaints();
  }
  
  /**
   * Draws one frame for screenState, then, if no event is in progress, takes the lowest pending
   * event. Dialog, map-change and battle events leave pendingEvent set, so no other event starts
   * until drawDialog, the loader or the battle clears it. Tile edits and item gains finish at once
   * and clear it themselves.
   */
  private void drawScreen(Graphics g)
  {
    switch (screenState)
    {
    case STATE_LOGO: 
      drawSplash(g);
      break;
    case STATE_TITLE: 
      drawTitle(g);
      break;
    case STATE_MAP: 
      drawGame(g);
      break;
    case STATE_BATTLE: 
      drawBattle(g);
      break;
    case STATE_LOAD_MAP: 
      drawLoadMap(g);
    }
    if (pendingEvent == -1)
    {
      pendingEvent = findPendingEvent();
      if (pendingEvent > -1) {
        switch (messages[pendingEvent].type)
        {
        // Dialog: param1 is the text and param2 the portrait id; drawMap shows the box while
        // pendingEvent is set.
        case 0: 
          messages[pendingEvent].pending = 0;
          dialogText = messages[pendingEvent].param1;
          portraitId = Integer.parseInt(messages[pendingEvent].param2);
          break;
        // Map change: param1 is the map id, and param2 and param3 are the spawn tile, -1 for the
        // map's default.
        case 1: 
          messages[pendingEvent].pending = 0;
          mapId = Integer.parseInt(messages[pendingEvent].param1);
          loadX = Integer.parseInt(messages[pendingEvent].param2);
          loadY = Integer.parseInt(messages[pendingEvent].param3);
          if (mapId > -1)
          {
            screenState = STATE_LOAD_MAP;
            subState = 0; 
          }
          break;
        case 2: 
          messages[pendingEvent].pending = 0;
          // Tile edit: param1 picks the layer, param2 and param3 give the column and row, and
          // param4 the new value. The indexes and value pass through a byte cast, so they must lie
          // between -128 and 127; -1 as an NPC value removes the NPC.
          switch (Integer.parseInt(messages[pendingEvent].param1))
          {
          case 0: 
            tileIds[((byte)Integer.parseInt(messages[pendingEvent].param2))][((byte)Integer.parseInt(messages[pendingEvent].param3))] = ((byte)Integer.parseInt(messages[pendingEvent].param4));
            break;
          case 1: 
            npcIds[((byte)Integer.parseInt(messages[pendingEvent].param2))][((byte)Integer.parseInt(messages[pendingEvent].param3))] = ((byte)Integer.parseInt(messages[pendingEvent].param4));
            break;
          case 2: 
            blockFlags[((byte)Integer.parseInt(messages[pendingEvent].param2))][((byte)Integer.parseInt(messages[pendingEvent].param3))] = ((byte)Integer.parseInt(messages[pendingEvent].param4));
          }
          pendingEvent = -1;
          break;
        case 3: 
          messages[pendingEvent].pending = 0;
          // Battle: three enemy ids and a background index; setupBattle fills the fight tables
          // before the battle screen draws.
          setupBattle(Integer.parseInt(messages[pendingEvent].param1), Integer.parseInt(messages[pendingEvent].param2), Integer.parseInt(messages[pendingEvent].param3), Integer.parseInt(messages[pendingEvent].param4));
          screenState = STATE_BATTLE;
          subState = 0;
          break;
        case 4: 
          messages[pendingEvent].pending = 0;
          // Item gain capped at 99. With 97 held, gaining 5 leaves 99 and queues a notice; the
          // notice also comes when the sum is exactly 99, because the test is < 99.
          if (itemCounts[Integer.parseInt(messages[pendingEvent].param1)][1] + Integer.parseInt(messages[pendingEvent].param2) < 99)
          {
            itemCounts[Integer.parseInt(messages[pendingEvent].param1)][1] = Math.min(itemCounts[Integer.parseInt(messages[pendingEvent].param1)][1] + Integer.parseInt(messages[pendingEvent].param2), 99);
          }
          else
          {
            itemCounts[Integer.parseInt(messages[pendingEvent].param1)][1] = Math.min(itemCounts[Integer.parseInt(messages[pendingEvent].param1)][1] + Integer.parseInt(messages[pendingEvent].param2), 99);
            addEvent(0, "物品数量不能超过99颗", "-1", "", "");
          }
          pendingEvent = -1;
          break;
        }
      }
    }
  }
  
  /**
   * Prepares a fight. Joined members are counted into partySize and non-negative enemy ids into
   * enemyCount, then enemy templates are copied into fightStats and marked alive in column 12, and
   * screen positions are set by count. The counters are added to, not set, so resetBattle must
   * have zeroed them since the last fight. Copies take a, then b, then c, so the ids in use fill
   * the leading parameters.
   */
  private void setupBattle(int a, int b, int c, int d)
  {
    for (int i = 0; i < 3; i++) {
      if (partyStats[i][0] == 1) {
        partySize += 1;
      }
    }
    if (a >= 0) {
      enemyCount += 1;
    }
    if (b >= 0) {
      enemyCount += 1;
    }
    if (c >= 0) {
      enemyCount += 1;
    }
    // Positions are x, y pairs per slot; with two enemies, slot 1 stands at (100, 46).
    if (enemyCount == 1)
    {
      enemyPos[0] = 100;
      enemyPos[1] = 35;
      System.arraycopy(enemyStats[a], 0, fightStats[0], 0, 12);
      fightStats[0][12] = 1;
    }
    else if (enemyCount == 2)
    {
      enemyPos[0] = 70;
      enemyPos[1] = 28;
      enemyPos[2] = 100;
      enemyPos[3] = 46;
      System.arraycopy(enemyStats[a], 0, fightStats[0], 0, 12);
      fightStats[0][12] = 1;
      System.arraycopy(enemyStats[b], 0, fightStats[1], 0, 12);
      fightStats[1][12] = 1;
    }
    else if (enemyCount == 3)
    {
      enemyPos[0] = 50;
      enemyPos[1] = 25;
      enemyPos[2] = 100;
      enemyPos[3] = 30;
      enemyPos[4] = 140;
      enemyPos[5] = 65;
      System.arraycopy(enemyStats[a], 0, fightStats[0], 0, 12);
      System.arraycopy(enemyStats[b], 0, fightStats[1], 0, 12);
      System.arraycopy(enemyStats[c], 0, fightStats[2], 0, 12);
      fightStats[0][12] = 1;
      fightStats[1][12] = 1;
      fightStats[2][12] = 1;
    }
    // Party positions work the same way: a lone leader stands at (38, 115).
    if (partySize == 1)
    {
      partyPos[0] = 38;
      partyPos[1] = 115;
    }
    else if (partySize == 2)
    {
      partyPos[0] = 10;
      partyPos[1] = 95;
      partyPos[2] = 68;
      partyPos[3] = 135;
    }
    else if (partySize == 3)
    {
      partyPos[0] = 10;
      partyPos[1] = 95;
      partyPos[2] = 38;
      partyPos[3] = 115;
      partyPos[4] = 68;
      partyPos[5] = 135;
    }
    for (int i = 0; i < 13; i++) {
      System.out.println(new StringBuffer().append("HP").append(fightStats[0][i]).toString());
    }
    // d picks the background image for drawBackground.
    bgIndex = ((byte)d);
  }
  
  /**
   * Called after activeMember has moved past the member who chose, so activeMember - 2 is that
   * member's slot: member 1 advances to 2 and writes actions[0..4]. Each slot is {actor, target,
   * side, action, argument}.
   */
  private void setAction(int member, int target, int side, int action, int arg)
  {
    // member - 2 is stored as the actor index. For the first member activeMember is 2 by now, so 0
    // is stored, the leader's partyStats row.
    actions[((activeMember - 2) * 5 + 0)] = ((short)(member - 2));
    actions[((activeMember - 2) * 5 + 1)] = ((short)target);
    actions[((activeMember - 2) * 5 + 2)] = ((short)side);
    actions[((activeMember - 2) * 5 + 3)] = ((short)action);
    actions[((activeMember - 2) * 5 + 4)] = ((short)arg);
  }
  
  /**
   * Battle screen state machine on subState: 0 opening curtain, 1 command menu, 4 item page, 5
   * skill page, 6 target choice, 2 the party's action and 3 the enemy attack. Each case draws the
   * whole scene itself, back to front.
   */
  private void drawBattle(Graphics g)
  {
    switch (subState)
    {
    case 0: 
      // Twelve frames of two black halves sliding apart by screenWidth / 20 = 8 px per frame. At
      // frame 11 the left half starts at -88 and the right at 176, so both are off screen.
      if (introFrame < 12)
      {
        drawBackground(g);
        drawActiveShadow(g);
        drawPartyIcons(g);
        drawEnemies(g);
        drawHpBars(g);
        drawEnemyBars(g);
        drawMenuBar(g);
        g.setColor(0);
        g.fillRect(0 - screenWidth / 20 * introFrame, 0, screenWidth >> 1, screenHeight);
        g.fillRect((screenWidth >> 1) + screenWidth / 20 * introFrame, 0, screenWidth >> 1, screenHeight);
        introFrame = ((byte)(introFrame + 1));
      }
      else
      {
        subState = 1;
      }
      break;
    case 1: 
      drawBackground(g);
      drawActiveShadow(g);
      drawPartyIcons(g);
      drawEnemies(g);
      drawHpBars(g);
      drawEnemyBars(g);
      drawMenuBar(g);
      handleMenuKey();
      break;
    case 2: 
      drawAction(g);
      break;
    case 3: 
      drawEnemyAttack(g);
      break;
    case 4: 
      drawItemDetail(g);
      break;
    case 5: 
      // The skill page reads charCursor, so it follows the member whose turn it is: activeMember 1
      // shows member 0's skills.
      charCursor = ((short)(activeMember - 1));
      drawSkillDetail(g);
      break;
    case 6: 
      // Once a member's choice is settled, the actions run if every member has chosen; otherwise
      // the menu returns for the next member.
      if (handleBattleInput(g) != 0) {
        if (activeMember > partySize) {
          subState = 2;
        } else {
          subState = 1;
        }
      }
      break;
    }
  }
  
  /**
   * Sets the lunge path toward the target slot read from the action block. Target 0 takes 10 steps
   * of (0, -7), target 1 nine steps of (5, -8) and target 2 seven steps of (12, -6). Only a party
   * of one sets these values; for larger parties the values from the last call remain.
   */
  private void prepareAttack(Graphics g)
  {
    switch (partySize)
    {
    case 1: 
      switch (actions[(actorIndex * 5 + 1)])
      {
      case 0: 
        animSteps = 10;
        animDx = 0;
        animDy = -7;
        animDone = 0;
        break;
      case 1: 
        animSteps = 9;
        animDx = 5;
        animDy = -8;
        animDone = 0;
        break;
      case 2: 
        animSteps = 7;
        animDx = 12;
        animDy = -6;
        animDone = 0;
        break;
      }
      break;
    default: 
    }
  }
  
  /**
   * Plays the current action by its type in column 3, which holds the chosen menu index: 0 attack,
   * 1 skill, 2 item.
   */
  private void drawAction(Graphics g)
  {
    switch (actions[(actorIndex * 5 + 3)])
    {
    case 0: 
      drawMeleeAttack(g);
      break;
    case 1: 
      drawSpecialAttack(g);
      break;
    case 2: 
      drawItemEffect(g);
      break;
    default: 
    }
  }
  
  /**
   * Lunge in phases driven by animTick: set-up, moving out, one frame in the attack pose, moving
   * back, then resolution. Example with target 1 (9 steps of (5, -8)): ticks 1 to 8 move out by 40
   * and -64 px, tick 9 shows the pose, ticks 10 to 17 move back the same distance, and tick 18
   * calls finishAction.
   */
  private void drawMeleeAttack(Graphics g)
  {
    if (animTick == 0)
    {
      prepareAttack(g);
      animTick += 1;
    }
    else if (animTick < animSteps)
    {
      drawBackground(g);
      drawEnemies(g);
      drawPartyIcons(g);
      drawMenuBar(g);
      partyPos[0] = ((short)(partyPos[0] + animDx));
      partyPos[1] = ((short)(partyPos[1] + animDy));
      animTick += 1;
    }
    else if (animTick == animSteps)
    {
      drawBackground(g);
      drawEnemies(g);
      drawPartyIcons(g);
      drawPartyBattle(g);
      drawMenuBar(g);
      animTick += 1;
    }
    else if ((animTick > animSteps) && (animTick < animSteps + animSteps))
    {
      drawBackground(g);
      drawEnemies(g);
      drawPartyIcons(g);
      drawMenuBar(g);
      partyPos[0] = ((short)(partyPos[0] - animDx));
      partyPos[1] = ((short)(partyPos[1] - animDy));
      animTick += 1;
      // The number shown is the attacker's full attack stat, the same amount finishAction
      // subtracts.
      drawHpDamage(g, enemyPos[(actions[(actorIndex * 5 + 1)] * 2)], enemyPos[(actions[(actorIndex * 5 + 1)] * 2 + 1)], -partyStats[actorIndex][6]);
    }
    else
    {
      // finishAction applies the damage and chooses the next subState before the tick is reset.
      finishAction(g);
      
      animDone = 1;
      animTick = 0;
    }
  }
  
  /**
   * The skill always comes from actions[4], the first slot's argument. Cost and effect scale
   * with the leader's level. Example: skill 2 at level 3 deals 30 * 3 = 90 and costs 20 * 3 = 60
   * MP.
   */
  private void drawSpecialAttack(Graphics g)
  {
    // Column 2 is the side chosen as target: 1 means an enemy, so swords fly; 2 means the party,
    // so the leader heals.
    switch (actions[(actorIndex * 5 + 2)])
    {
    case 1: 
      if (animTick == 0)
      {
        prepareAttack(g);
        switch (skillEffects[actions[4]][0])
        {
        case 2: 
          // The swords start at the leader and move by the lunge offsets that prepareAttack just
          // set.
          projX = partyPos[0];
          projY = partyPos[1];
          damageValue = (skillEffects[actions[4]][1] * partyStats[0][1]);
          partyStats[0][3] -= skillEffects[actions[4]][2] * partyStats[0][1];
          break;
        }
        animTick += 1;
      }
      else if (animTick < animSteps)
      {
        drawBackground(g);
        drawEnemies(g);
        drawPartyIcons(g);
        drawMenuBar(g);
        projX += animDx;
        projY += animDy;
        drawSwordRow(g, projX, projY);
        animTick += 1;
      }
      else if ((animTick >= animSteps) && (animTick < animSteps + 4))
      {
        // Four frames of the damage number at the target, then resolution.
        animTick += 1;
        drawHpDamage(g, enemyPos[(actions[(actorIndex * 5 + 1)] * 2)], enemyPos[(actions[(actorIndex * 5 + 1)] * 2 + 1)], -damageValue);
      }
      else
      {
        finishAction(g);
        animTick = 0;
      }
      break;
    case 2: 
      if (animTick == 0)
      {
        prepareAttack(g);
        switch (skillEffects[actions[4]][0])
        {
        case 0: 
          // Heals only when HP is below its max and under 9999; otherwise damageValue keeps
          // whatever value it had.
          if ((partyStats[0][2] != partyStats[0][4]) && (partyStats[0][2] < 9999))
          {
            partyStats[0][2] = ((short)Math.min(skillEffects[actions[4]][1] * partyStats[0][1] + partyStats[0][2], partyStats[0][4]));
            partyStats[0][3] -= skillEffects[actions[4]][2] * partyStats[0][1];
            damageValue = (skillEffects[actions[4]][1] * partyStats[0][1]);
          }
          break;
        case 1: 
          if ((partyStats[0][3] != partyStats[0][5]) && (partyStats[0][3] < 9999))
          {
            // MP is topped up first and the cost taken after, so skill 1 at level 1 (power 20,
            // cost 10) gains at most 10 MP overall.
            partyStats[0][3] = ((short)Math.min(skillEffects[actions[4]][1] * partyStats[0][1] + partyStats[0][3], partyStats[0][5]));
            partyStats[0][3] -= skillEffects[actions[4]][2] * partyStats[0][1];
            damageValue = (skillEffects[actions[4]][1] * partyStats[0][1]);
          }
          break;
        }
        animTick += 1;
      }
      else if (animTick < animSteps)
      {
        drawBackground(g);
        drawEnemies(g);
        drawPartyIcons(g);
        drawMenuBar(g);
        switch (skillEffects[actions[4]][0])
        {
        case 0: 
          drawHpDamage(g, partyPos[0], partyPos[1], damageValue);
          break;
        case 1: 
          drawMpDamage(g, partyPos[0], partyPos[1], damageValue);
          break;
        }
        animTick += 1;
      }
      else
      {
        finishAction(g);
        animTick = 0;
      }
      break;
    }
  }
  
  /**
   * Three copies of the 12 x 13 sword frame at source x 24, each 15 px right and 5 px down from
   * the last, starting at (x, y - 10).
   */
  void drawSwordRow(Graphics g, int x, int y)
  {
    drawRegion(g, x, y - 10, swordImage, 24, 0, 12, 13, 20);
    drawRegion(g, x + 15, y - 5, swordImage, 24, 0, 12, 13, 20);
    drawRegion(g, x + 30, y, swordImage, 24, 0, 12, 13, 20);
  }
  
  /**
   * Applies the item in slot itemSlot to member charCursor on the first tick, then shows the
   * gained amount for the remaining ticks and resolves. Each use takes one from the slot's count.
   * A full stat, or one at 9999 or more, leaves the count alone and shows +0.
   */
  private void drawItemEffect(Graphics g)
  {
    if (animTick == 0)
    {
      prepareAttack(g);
      animTick += 1;
      switch (itemEffects[itemCounts[itemSlot][0]][0])
      {
      case 0: 
        if ((partyStats[charCursor][2] != partyStats[charCursor][4]) && (partyStats[charCursor][2] < 9999))
        {
          partyStats[charCursor][2] = ((short)Math.min(partyStats[charCursor][2] + itemEffects[itemCounts[itemSlot][0]][1], partyStats[charCursor][4]));
          itemCounts[itemSlot][1]--;
          damageValue = itemEffects[itemCounts[itemSlot][0]][1];
        }
        else
        {
          damageValue = 0;
        }
        break;
      case 1: 
        if ((partyStats[charCursor][2] != partyStats[charCursor][4]) && (partyStats[charCursor][2] < 9999))
        {
          // Example: max HP 300 with a 50 percent item heals 300 * 50 / 100 = 150, capped at max
          // HP.
          partyStats[charCursor][2] = ((short)Math.min(partyStats[charCursor][4] * itemEffects[itemCounts[itemSlot][0]][1] / 100 + partyStats[charCursor][2], partyStats[charCursor][4]));
          itemCounts[itemSlot][1]--;
          damageValue = (partyStats[charCursor][4] * itemEffects[itemCounts[itemSlot][0]][1] / 100);
        }
        else
        {
          damageValue = 0;
        }
        break;
      case 2: 
        if ((partyStats[charCursor][3] != partyStats[charCursor][5]) && (partyStats[charCursor][3] < 9999))
        {
          partyStats[charCursor][3] = ((short)Math.min(partyStats[charCursor][3] + itemEffects[itemCounts[itemSlot][0]][1], partyStats[charCursor][5]));
          itemCounts[itemSlot][1]--;
          damageValue = itemEffects[itemCounts[itemSlot][0]][1];
        }
        else
        {
          damageValue = 0;
        }
        break;
      case 3: 
        if ((partyStats[charCursor][3] != partyStats[charCursor][5]) && (partyStats[charCursor][3] < 9999))
        {
          partyStats[charCursor][3] = ((short)Math.min(partyStats[charCursor][5] * itemEffects[itemCounts[itemSlot][0]][1] / 100 + partyStats[charCursor][3], partyStats[charCursor][5]));
          itemCounts[itemSlot][1]--;
          damageValue = (partyStats[charCursor][5] * itemEffects[itemCounts[itemSlot][0]][1] / 100);
        }
        else
        {
          damageValue = 0;
        }
        break;
      }
    }
    else if (animTick < animSteps)
    {
      drawBackground(g);
      drawEnemies(g);
      drawPartyIcons(g);
      drawMenuBar(g);
      switch (itemEffects[itemCounts[itemSlot][0]][0])
      {
      case 0: 
      case 1: 
        // The number is drawn at the leader's position, whichever member was healed.
        drawHpDamage(g, partyPos[0], partyPos[1], damageValue);
        break;
      case 2: 
      case 3: 
        drawMpDamage(g, partyPos[0], partyPos[1], damageValue);
        break;
      }
      animTick += 1;
    }
    else
    {
      finishAction(g);
      animTick = 0;
    }
  }
  
  /**
   * Resolves a party action. Damage goes to the target enemy, and a target at 0 HP or less is
   * marked dead. If no enemy is left alive the fight ends with experience, a possible drop and a
   * return to the map; otherwise the enemy turn starts in subState 3.
   */
  private void finishAction(Graphics g)
  {
    byte aliveCount = 0;
    int rewardExp = 0;
    int dropCount = 0;
    short dropItemId = 0;
    String dropDesc = "";
    // The damage kind comes from menuCursor and spellIndex, which still hold the last menu choice.
    // A plain attack subtracts the full attack stat with no defense applied: attack 65 against
    // enemy 0 (60 HP) leaves -5 and kills it. Spell position 2 subtracts the power of skill
    // actions[4] times the leader's level.
    if (menuCursor == 0) {
      fightStats[actions[(actorIndex * 5 + 1)]][0] = ((short)(fightStats[actions[(actorIndex * 5 + 1)]][0] - partyStats[actorIndex][6]));
    }
    if ((menuCursor == 1) && (spellIndex == 2)) {
      fightStats[actions[(actorIndex * 5 + 1)]][0] = ((short)(fightStats[actions[(actorIndex * 5 + 1)]][0] - skillEffects[actions[4]][1] * partyStats[0][1]));
    }
    if (fightStats[actions[(actorIndex * 5 + 1)]][0] <= 0)
    {
      fightStats[actions[(actorIndex * 5 + 1)]][12] = 0;
      // 21 is above twice the longest enemy step count of 10, so the next drawEnemyAttack call
      // skips its animation and goes straight to advanceEnemy.
      enemyTick = 21;
    }
    for (int i = 0; i < 3; i++) {
      if (fightStats[i][12] == 1) {
        aliveCount = (byte)(aliveCount + 1);
      }
    }
    if (aliveCount == 0)
    {
      pendingEvent = -1;
      // Experience is summed over all three fight slots. Each slot rolls its drop with
      // randomInt(column 6) == 1, and only the item of the last successful roll is named and
      // given, in dropCount copies.
      for (int i = 0; i < 3; i++)
      {
        rewardExp += fightStats[i][4];
        if (randomInt(fightStats[i][6]) == 1)
        {
          dropCount++;
          dropItemId = fightStats[i][5];
        }
      }
      if (dropCount > 0) {
        dropDesc = new StringBuffer().append("和").append(dropCount).append("颗").append(itemTable[dropItemId][0]).toString();
      }
      // resetBattle runs before the events are queued, so partySize and enemyCount start from 0 in
      // the next fight.
      resetBattle();
      addEvent(0, new StringBuffer().append("战斗结束，获得").append(rewardExp).append("点经验,").append(dropDesc).toString(), "0", "", "");      
      // The item gain is queued even when dropCount is 0, and then it adds nothing.
      addEvent(4, new StringBuffer().append(dropItemId).append("").toString(), new StringBuffer().append(dropCount).append("").toString(), "", "");
      gainExperience(rewardExp);
      screenState = STATE_MAP;
      subState = 0;
    }
    else
    {
      subState = 3;
    }
  }
  
  /**
   * Returns 0 to bound - 1 from the remainder of a random int; bound 3 gives 0, 1 or 2. bound must
   * be positive, because 0 makes the remainder throw ArithmeticException.
   */
  private int randomInt(int bound)
  {
    int num = random.nextInt() % bound;
    return Math.abs(num);
  }
  
  /**
   * Returns the battle counters to their start values; positions and fightStats are left for
   * setupBattle to overwrite.
   */
  private void resetBattle()
  {
    introFrame = 0;
    activeMember = 1;
    menuCursor = 0;
    partySize = 0;
    enemyCount = 0;
    selectMode = 0;
    targetIndex = 0;
    actorIndex = 0;
    enemySlot = 0;
    animTick = 0;
    enemyTick = 0;
  }
  
  /**
   * Mirror of prepareAttack for enemy slots. Slot 0 moves (0, 7) for 10 steps, slot 1 (-5, 8) for
   * 9 and slot 2 (-12, 6) for 7, down and left toward the party.
   */
  private void setEnemyAnimParams(Graphics g)
  {
    switch (enemySlot)
    {
    case 0: 
      enemyAnimSteps = 10;
      enemyDx = 0;
      enemyDy = 7;
      break;
    case 1: 
      enemyAnimSteps = 9;
      enemyDx = -5;
      enemyDy = 8;
      break;
    case 2: 
      enemyAnimSteps = 7;
      enemyDx = -12;
      enemyDy = 6;
      break;
    default: 
    }
  }
  
  /**
   * Uses the same out, pose and back phases as the party lunge, mirrored. HP is reduced once, on
   * the last return frame, when the counter reaches twice the steps, not on every return frame.
   */
  private void drawEnemyAttack(Graphics g)
  {
    if (enemyTick == 0)
    {
      setEnemyAnimParams(g);
      enemyTick += 1;
    }
    else if (enemyTick < enemyAnimSteps)
    {
      drawBackground(g);
      drawEnemies(g);
      drawPartyIcons(g);
      drawMenuBar(g);
      enemyPos[(enemySlot * 2)] += enemyDx;
      enemyPos[(enemySlot * 2 + 1)] += enemyDy;
      enemyTick += 1;
    }
    else if (enemyTick == enemyAnimSteps)
    {
      drawBackground(g);
      drawEnemyPose(g);
      drawPartyIcons(g);
      drawMenuBar(g);
      enemyTick += 1;
    }
    else if ((enemyTick > enemyAnimSteps) && (enemyTick < enemyAnimSteps + enemyAnimSteps))
    {
      drawBackground(g);
      drawEnemies(g);
      drawPartyIcons(g);
      drawMenuBar(g);
      enemyPos[(enemySlot * 2)] -= enemyDx;
      enemyPos[(enemySlot * 2 + 1)] -= enemyDy;
      enemyTick += 1;
      // Example: an enemy with attack 15 shows -15 on each return frame but costs the leader 15 HP
      // only once.
      drawHpDamage(g, partyPos[0], partyPos[1], -fightStats[enemySlot][1]);
      if (enemyTick == enemyAnimSteps + enemyAnimSteps) {
        applyDamage();
      }
    }
    else
    {
      advanceEnemy();
    }
  }
  
  /**
   * Subtracts the attacking enemy's attack from the leader's HP, with no defense applied; the
   * prints trace the change on the console.
   */
  private void applyDamage()
  {
    System.out.println(new StringBuffer().append("old").append(partyStats[0][2]).toString());
    partyStats[0][2] = ((short)(partyStats[0][2] - fightStats[enemySlot][1]));
    System.out.println(new StringBuffer().append("new").append(partyStats[0][2]).toString());
  }
  
  /**
   * Runs after an enemy finishes. A leader below 0 HP ends the game and returns to the title.
   * Otherwise the next living enemy slot gets its turn; after the last one has acted the round
   * ends, enemySlot points at the first living enemy and control returns to the party menu.
   * Example with three enemies and slot 1 dead: enemy 2 acts after slot 0, then the round ends and
   * slot 0 leads next time.
   */
  private void advanceEnemy()
  {
    int aliveCount = 0;
    // Exactly 0 HP does not lose; only a negative value does.
    if (partyStats[0][2] < 0)
    {
      keyCode = 8888;
      pendingEvent = -1;
      resetBattle();
      screenState = STATE_TITLE;
      subState = 0;
      stopMusic();
    }
    else
    {
      for (int i = 0; i < 3; i++) {
        if (fightStats[i][12] == 1) {
          aliveCount++;
        }
      }
      // Compares the slot index with the living count minus one to decide whether another enemy
      // acts this round.
      if (enemySlot < aliveCount - 1)
      {
        enemyTick = 0;
        switch (enemyCount)
        {
        case 1: 
          enemySlot += 1;
          break;
        case 2: 
          if (enemySlot == 0)
          {
            if (fightStats[1][12] == 0) {
              enemySlot += 2;
            } else {
              enemySlot += 1;
            }
          }
          else {
            enemySlot += 1;
          }
          break;
        case 3: 
          if (enemySlot == 0)
          {
            if ((fightStats[1][12] == 0) && (fightStats[2][12] == 0)) {
              enemySlot += 3;
            } else if ((fightStats[1][12] == 0) && (fightStats[2][12] == 1)) {
              enemySlot += 2;
            } else {
              enemySlot += 1;
            }
          }
          else if (enemySlot == 1)
          {
            if ((fightStats[2][12] == 0) && (fightStats[0][12] == 0)) {
              enemySlot += 3;
            } else if ((fightStats[2][12] == 0) && (fightStats[0][12] == 1)) {
              enemySlot = 0;
            } else {
              enemySlot += 1;
            }
          }
          else if (enemySlot == 2)
          {
            if ((fightStats[0][12] == 0) && (fightStats[1][12] == 0)) {
              enemySlot += 3;
            } else if ((fightStats[0][12] == 0) && (fightStats[1][12] == 1)) {
              enemySlot = 1;
            } else {
              enemySlot = 0;
            }
          }
          break;
        }
      }
      else
      {
        switch (enemyCount)
        {
        case 1: 
          enemySlot = 0;
          break;
        case 2: 
          if (fightStats[0][12] == 0) {
            enemySlot = 1;
          } else {
            enemySlot = 0;
          }
          break;
        case 3: 
          if ((fightStats[0][12] == 0) && (fightStats[1][12] == 0)) {
            enemySlot = 2;
          } else if ((fightStats[0][12] == 0) && (fightStats[1][12] == 1)) {
            enemySlot = 1;
          } else {
            enemySlot = 0;
          }
          break;
        }
        enemyTick = 0;
        subState = 1;
        activeMember = 1;
        menuCursor = 0;
        selectMode = 0;
        targetIndex = 0;
      }
    }
  }
  
  /**
   * Red floating number; values of 0 or more get a + sign, so heals read +20 and hits read -15.
   */
  private void drawHpDamage(Graphics g, int x, int y, int damage)
  {
    g.setColor(255, 0, 0);
    if (damage >= 0) {
      g.drawString(new StringBuffer().append("+").append(damage).toString(), x, y, 20);
    } else {
      g.drawString(new StringBuffer().append(damage).toString(), x, y, 20);
    }
  }
  
  /**
   * Same as drawHpDamage but in blue, for MP changes.
   */
  private void drawMpDamage(Graphics g, int x, int y, int damage)
  {
    g.setColor(0, 0, 255);
    if (damage >= 0) {
      g.drawString(new StringBuffer().append("+").append(damage).toString(), x, y, 20);
    } else {
      g.drawString(new StringBuffer().append(damage).toString(), x, y, 20);
    }
  }
  
  /**
   * Returns 1 when the member's turn is settled (confirm or back) and 0 while a target is still
   * being chosen. selectMode 1 points the cursor at enemies and 2 at party members. Confirm first
   * advances activeMember past members with HP at or below 0, because setAction derives the
   * slot from the advanced value.
   */
  byte handleBattleInput(Graphics g)
  {
    drawBackground(g);
    drawActiveShadow(g);
    drawPartyIcons(g);
    drawEnemies(g);
    drawMenuBar(g);
    if (selectMode == 1) {
      g.drawImage(gbImage, enemyPos[(targetIndex * 2)] + 5, enemyPos[(targetIndex * 2 + 1)] - 17, 20);
    }
    if (selectMode == 2) {
      g.drawImage(gbImage, partyPos[(targetIndex * 2)] + 5, partyPos[(targetIndex * 2 + 1)] - 17, 20);
    }
    switch (keyCode)
    {
    // Back abandons target choice without writing an action; drawBattle then returns to the menu
    // for the same member.
    case KEY_BACK: 
      keyCode = 8888;
      return 1;
    case KEY_FIRE: 
    case KEY_OK: 
    case KEY_OK_ALT: 
      switch (partySize)
      {
      case 1: 
        activeMember += 1;
        break;
      case 2: 
        if (activeMember == 1)
        {
          // Example with two members: if member 1 has no HP, activeMember jumps from 1 to 3.
          // setAction then writes the block at actions[5], and 3 exceeds partySize, so the round
          // runs.
          if (partyStats[activeMember][2] <= 0) {
            activeMember += 2;
          } else {
            activeMember += 1;
          }
        }
        else {
          activeMember += 1;
        }
        break;
      case 3: 
        if (activeMember == 1)
        {
          if (partyStats[activeMember][2] <= 0)
          {
            if (partyStats[(activeMember + 1)][2] <= 0) {
              activeMember += 3;
            } else {
              activeMember += 2;
            }
          }
          else {
            activeMember += 1;
          }
        }
        else if (activeMember == 2)
        {
          if (partyStats[activeMember][2] <= 0) {
            activeMember += 2;
          } else {
            activeMember += 1;
          }
        }
        else {
          activeMember += 1;
        }
        break;
      }
      switch (menuCursor)
      {
      case 0: 
        setAction(activeMember, targetIndex, selectMode, menuCursor, 0);
        break;
      case 1: 
        setAction(activeMember, targetIndex, selectMode, menuCursor, spellIndex);
        break;
      case 2: 
        setAction(activeMember, targetIndex, selectMode, menuCursor, itemSlot);
      }
      return 1;
    case KEY_RIGHT: 
      if (selectMode == 1) {
        // Moving right from the last enemy wraps to the first living one; between them, dead
        // enemies are stepped over. Example with three: from 0, with enemy 1 dead and 2 alive, the
        // cursor goes to 2.
        if (targetIndex == enemyCount - 1) {
          switch (enemyCount)
          {
          case 1: 
            targetIndex = 0;
            break;
          case 2: 
            if (fightStats[0][12] == 0) {
              targetIndex = 1;
            } else {
              targetIndex = 0;
            }
            break;
          case 3: 
            if ((fightStats[0][12] == 0) && (fightStats[1][12] == 0)) {
              targetIndex = 2;
            } else if ((fightStats[0][12] == 0) && (fightStats[1][12] == 1)) {
              targetIndex = 1;
            } else {
              targetIndex = 0;
            }
            break;
          }
        } else {
          switch (enemyCount)
          {
          case 0: 
            targetIndex = 0;
            break;
          case 2: 
            if (targetIndex == 0) {
              if (fightStats[1][12] == 0) {
                targetIndex = 0;
              } else {
                targetIndex = 1;
              }
            }
            else if (fightStats[0][12] == 0) {
              targetIndex = 1;
            } else {
              targetIndex = 0;
            }
            break;
          case 3: 
            if (targetIndex == 0)
            {
              if ((fightStats[1][12] == 0) && (fightStats[2][12] == 0))
              {
                targetIndex = 0;
              }
              else if ((fightStats[1][12] == 0) && (fightStats[2][12] == 1)) {
                targetIndex = 2;
              } else {
                targetIndex += 1;
              }
            }
            else if (targetIndex == 1)
            {
              if ((fightStats[2][12] == 0) && (fightStats[0][12] == 0))
              {
                targetIndex = 1;
              }
              else if ((fightStats[2][12] == 0) && (fightStats[0][12] == 1)) {
                targetIndex = 0;
              } else {
                targetIndex += 1;
              }
            }
            else if ((fightStats[0][12] == 0) && (fightStats[1][12] == 0))
            {
              targetIndex = 2;
            }
            else if ((fightStats[0][12] == 0) && (fightStats[1][12] == 1)) {
              targetIndex = 1;
            } else {
              targetIndex += 1;
            }
            break;
          }
        }
      }
      // Party targets wrap over partySize without checking HP.
      if (selectMode == 2) {
        if (targetIndex == partySize - 1) {
          targetIndex = 0;
        } else {
          targetIndex += 1;
        }
      }
      break;
    case KEY_LEFT: 
      // Left mirrors right: from the first enemy it wraps to the last living one.
      if (selectMode == 1) {
        if (targetIndex == 0) {
          switch (enemyCount)
          {
          case 1: 
            targetIndex = 0;
            break;
          case 2: 
            if (fightStats[1][12] == 0) {
              targetIndex = 0;
            } else {
              targetIndex = 1;
            }
            break;
          case 3: 
            if ((fightStats[2][12] == 0) && (fightStats[1][12] == 0)) {
              targetIndex = 0;
            } else if ((fightStats[2][12] == 0) && (fightStats[1][12] == 1)) {
              targetIndex = 1;
            } else {
              targetIndex = 2;
            }
            break;
          }
        } else {
          switch (enemyCount)
          {
          case 2: 
            if (targetIndex == 0) {
              if (fightStats[1][12] == 0) {
                targetIndex = 0;
              } else {
                targetIndex = 1;
              }
            }
            else if (fightStats[0][12] == 0) {
              targetIndex = 1;
            } else {
              targetIndex = 0;
            }
            break;
          case 3: 
            if (targetIndex == 0)
            {
              if ((fightStats[2][12] == 0) && (fightStats[1][12] == 0))
              {
                targetIndex = 0;
              }
              else if ((fightStats[2][12] == 0) && (fightStats[1][12] == 1)) {
                targetIndex = 1;
              } else {
                targetIndex -= 1;
              }
            }
            else if (targetIndex == 1)
            {
              if ((fightStats[0][12] == 0) && (fightStats[2][12] == 0))
              {
                targetIndex = 1;
              }
              else if ((fightStats[0][12] == 0) && (fightStats[2][12] == 1)) {
                targetIndex = 2;
              } else {
                targetIndex -= 1;
              }
            }
            else if ((fightStats[1][12] == 0) && (fightStats[0][12] == 0))
            {
              targetIndex = 2;
            }
            else if ((fightStats[1][12] == 0) && (fightStats[0][12] == 1)) {
              targetIndex = 0;
            } else {
              targetIndex -= 1;
            }
            break;
          }
        }
      }
      if (selectMode == 2) {
        if (targetIndex == 0) {
          targetIndex = partySize - 1;
        } else {
          targetIndex -= 1;
        }
      }
      break;
    }
    return 0;
  }
  
  /**
   * Draws a 20-px gauge filled in proportion: 45 of 60 HP fills 20 * 45 / 60 = 15 px. total must
   * not be 0; a negative value gives a negative width, which fillRect does not draw.
   */
  void drawBar(Graphics g, int x, int y, int value, int total)
  {
    g.setColor(255, 30, 30);
    g.fillRect(x, y, 20 * value / total, 3);
    g.setColor(201, 201, 201);
    g.drawRect(x, y, 20, 3);
  }
  
  /**
   * Same gauge as drawBar in blue, for MP.
   */
  void drawBlueBar(Graphics g, int x, int y, int value, int total)
  {
    g.setColor(52, 129, 214);
    g.fillRect(x, y, 20 * value / total, 3);
    g.setColor(201, 201, 201);
    g.drawRect(x, y, 20, 3);
  }
  
  /**
   * Draws the background chosen by bgIndex at the top-left corner.
   */
  void drawBackground(Graphics g)
  {
    g.drawImage(fightBgImages[bgIndex], 0, 0, 20);
  }
  
  /**
   * Marks the member whose turn it is with the 36 x 11 shadow frame from source x 36, 5 px left of
   * and 30 px below that member's position.
   */
  void drawActiveShadow(Graphics g)
  {
    switch (activeMember)
    {
    case 1: 
      drawRegion(g, partyPos[0] - 5, partyPos[1] + 30, shadowImage, 36, 0, 36, 11, 20);
      break;
    case 2: 
      drawRegion(g, partyPos[2] - 5, partyPos[3] + 30, shadowImage, 36, 0, 36, 11, 20);
      break;
    case 3: 
      drawRegion(g, partyPos[4] - 5, partyPos[5] + 30, shadowImage, 36, 0, 36, 11, 20);
    }
  }
  
  /**
   * Draws an HP gauge 10 px above and an MP gauge 5 px above each party position in use.
   */
  void drawHpBars(Graphics g)
  {
    switch (partySize)
    {
    case 1: 
      System.out.println(new StringBuffer().append("HP").append(partyStats[0][2]).toString());
      System.out.println(new StringBuffer().append("MP").append(partyStats[0][4]).toString());
      drawBar(g, partyPos[0], partyPos[1] - 10, partyStats[0][2], partyStats[0][4]);
      drawBlueBar(g, partyPos[0], partyPos[1] - 5, partyStats[0][3], partyStats[0][5]);
      break;
    case 2: 
      drawBar(g, partyPos[0], partyPos[1] - 10, partyStats[0][2], partyStats[0][4]);
      drawBlueBar(g, partyPos[0], partyPos[1] - 5, partyStats[0][3], partyStats[0][5]);
      drawBar(g, partyPos[2], partyPos[3] - 10, partyStats[1][2], partyStats[1][4]);
      drawBlueBar(g, partyPos[2], partyPos[3] - 5, partyStats[1][3], partyStats[1][5]);
      break;
    case 3: 
      drawBar(g, partyPos[0], partyPos[1] - 10, partyStats[0][2], partyStats[0][4]);
      drawBar(g, partyPos[2], partyPos[3] - 10, partyStats[1][2], partyStats[1][4]);
      drawBar(g, partyPos[4], partyPos[5] - 10, partyStats[2][2], partyStats[2][4]);
      drawBlueBar(g, partyPos[0], partyPos[1] - 5, partyStats[0][3], partyStats[0][5]);
      drawBlueBar(g, partyPos[2], partyPos[3] - 5, partyStats[1][3], partyStats[1][5]);
      drawBlueBar(g, partyPos[4], partyPos[5] - 5, partyStats[2][3], partyStats[2][5]);
    }
  }
  
  /**
   * Standing sprites. Member i uses the 27 x 37 frame at source x 27 * i, and the leader also gets
   * the aura sword; auraLevel 2, for instance, takes the sword frame at source x 24.
   */
  void drawPartyIcons(Graphics g)
  {
    for (int i = 0; i < partySize; i++) {
      if (partyStats[i][0] == 1) {
        switch (i)
        {
        case 0: 
          switch (auraLevel)
          {
          case 0: 
          case 1: 
          case 2: 
          case 3: 
            drawRegion(g, partyPos[0] + 17, partyPos[1] + 10, swordImage, auraLevel * 12, 0, 12, 13, 20);
            
            break;
          }
          drawRegion(g, partyPos[0], partyPos[1], standImage, 0, 0, 27, 37, 20);
          break;
        case 1: 
          drawRegion(g, partyPos[2], partyPos[3], standImage, 27, 0, 27, 37, 20);
          break;
        case 2: 
          drawRegion(g, partyPos[4], partyPos[5], standImage, 54, 0, 27, 37, 20);
        }
      }
    }
  }
  
  /**
   * Same as drawPartyIcons except for the acting member, who is drawn with the 46 x 38 attack
   * frame and the larger 25 x 29 sword frame.
   */
  void drawPartyBattle(Graphics g)
  {
    for (int i = 0; i < partySize; i++) {
      if (i == actorIndex)
      {
        if (partyStats[i][0] == 1) {
          switch (i)
          {
          case 0: 
            switch (auraLevel)
            {
            case 0: 
            case 1: 
            case 2: 
            case 3: 
              drawRegion(g, partyPos[0] + 17, partyPos[1] + 10, fightSwordImage, auraLevel * 25, 0, 25, 29, 20);
              break;
            }
            drawRegion(g, partyPos[0], partyPos[1], norFightImage, 0, 0, 46, 38, 20);
            break;
          case 1: 
            drawRegion(g, partyPos[2], partyPos[3], norFightImage, 46, 0, 46, 38, 20);
            break;
          case 2: 
            drawRegion(g, partyPos[4], partyPos[5], norFightImage, 92, 0, 46, 38, 20);
          }
        }
      }
      else if (partyStats[i][0] == 1) {
        switch (i)
        {
        case 0: 
          switch (auraLevel)
          {
          case 0: 
          case 1: 
          case 2: 
          case 3: 
            drawRegion(g, partyPos[0] + 17, partyPos[1] + 10, swordImage, auraLevel * 12, 0, 12, 13, 20);
            
            break;
          }
          drawRegion(g, partyPos[0], partyPos[1], standImage, 0, 0, 27, 37, 20);
          break;
        case 1: 
          drawRegion(g, partyPos[2], partyPos[3], standImage, 27, 0, 27, 37, 20);
          break;
        case 2: 
          drawRegion(g, partyPos[4], partyPos[5], standImage, 54, 0, 27, 37, 20);
        }
      }
    }
  }
  
  /**
   * HP gauges 4 px above each enemy, or 8 px when there are three enemies; in that case dead
   * enemies get no gauge.
   */
  void drawEnemyBars(Graphics g)
  {
    switch (enemyCount)
    {
    case 1: 
      drawBar(g, enemyPos[0], enemyPos[1] - 4, fightStats[0][0], fightStats[0][3]);
      break;
    case 2: 
      drawBar(g, enemyPos[0], enemyPos[1] - 4, fightStats[0][0], fightStats[0][3]);
      drawBar(g, enemyPos[2], enemyPos[3] - 4, fightStats[1][0], fightStats[1][3]);
      break;
    case 3: 
      if (fightStats[0][12] == 1) {
        drawBar(g, enemyPos[0], enemyPos[1] - 8, fightStats[0][0], fightStats[0][3]);
      }
      if (fightStats[1][12] == 1) {
        drawBar(g, enemyPos[2], enemyPos[3] - 8, fightStats[1][0], fightStats[1][3]);
      }
      if (fightStats[2][12] == 1) {
        drawBar(g, enemyPos[4], enemyPos[5] - 8, fightStats[2][0], fightStats[2][3]);
      }
      break;
    }
  }
  
  /**
   * Draws each living enemy with the left half of its sheet, the idle frame; a sheet 80 px wide
   * gives a 40-px frame.
   */
  void drawEnemies(Graphics g)
  {
    switch (enemyCount)
    {
    case 1: 
      if (fightStats[0][12] == 1) {
        drawRegion(g, enemyPos[0], enemyPos[1], enemyImages[fightStats[0][11]], 0, 0, enemyImages[fightStats[0][11]].getWidth() >> 1, enemyImages[fightStats[0][11]].getHeight(), 20);
      }
      break;
    case 2: 
      if (fightStats[0][12] == 1) {
        drawRegion(g, enemyPos[0], enemyPos[1], enemyImages[fightStats[0][11]], 0, 0, enemyImages[fightStats[0][11]].getWidth() >> 1, enemyImages[fightStats[0][11]].getHeight(), 20);
      }
      if (fightStats[1][12] == 1) {
        drawRegion(g, enemyPos[2], enemyPos[3], enemyImages[fightStats[1][11]], 0, 0, enemyImages[fightStats[1][11]].getWidth() >> 1, enemyImages[fightStats[1][11]].getHeight(), 20);
      }
      break;
    case 3: 
      if (fightStats[0][12] == 1) {
        drawRegion(g, enemyPos[0], enemyPos[1], enemyImages[fightStats[0][11]], 0, 0, enemyImages[fightStats[0][11]].getWidth() >> 1, enemyImages[fightStats[0][11]].getHeight(), 20);
      }
      if (fightStats[1][12] == 1) {
        drawRegion(g, enemyPos[2], enemyPos[3], enemyImages[fightStats[1][11]], 0, 0, enemyImages[fightStats[1][11]].getWidth() >> 1, enemyImages[fightStats[1][11]].getHeight(), 20);
      }
      if (fightStats[2][12] == 1) {
        drawRegion(g, enemyPos[4], enemyPos[5], enemyImages[fightStats[2][11]], 0, 0, enemyImages[fightStats[2][11]].getWidth() >> 1, enemyImages[fightStats[2][11]].getHeight(), 20);
      }
    }
  }
  
  /**
   * Draws the enemies with the one in enemySlot switched to the right half of its sheet, the
   * attack frame.
   */
  void drawEnemyPose(Graphics g)
  {
    switch (enemyCount)
    {
    case 1: 
      switch (enemySlot)
      {
      case 0: 
        if (fightStats[0][12] == 1) {
          drawRegion(g, enemyPos[0], enemyPos[1], enemyImages[fightStats[0][11]], enemyImages[fightStats[0][11]].getWidth() / 2, 0, enemyImages[fightStats[0][11]].getWidth() / 2, enemyImages[fightStats[0][11]].getHeight(), 20);
        }
        break;
      }
      break;
    case 2: 
      switch (enemySlot)
      {
      case 0: 
        if (fightStats[0][12] == 1) {
          drawRegion(g, enemyPos[0], enemyPos[1], enemyImages[fightStats[0][11]], enemyImages[fightStats[0][11]].getWidth() / 2, 0, enemyImages[fightStats[0][11]].getWidth() / 2, enemyImages[fightStats[0][11]].getHeight(), 20);
        }
        if (fightStats[1][12] == 1) {
          drawRegion(g, enemyPos[2], enemyPos[3], enemyImages[fightStats[1][11]], 0, 0, enemyImages[fightStats[1][11]].getWidth() / 2, enemyImages[fightStats[1][11]].getHeight(), 20);
        }
        break;
      case 1: 
        if (fightStats[0][12] == 1) {
          drawRegion(g, enemyPos[0], enemyPos[1], enemyImages[fightStats[0][11]], 0, 0, enemyImages[fightStats[0][11]].getWidth() / 2, enemyImages[fightStats[0][11]].getHeight(), 20);
        }
        if (fightStats[1][12] == 1) {
          drawRegion(g, enemyPos[2], enemyPos[3], enemyImages[fightStats[1][11]], enemyImages[fightStats[1][11]].getWidth() / 2, 0, enemyImages[fightStats[1][11]].getWidth() / 2, enemyImages[fightStats[1][11]].getHeight(), 20);
        }
        break;
      }
      break;
    case 3: 
      switch (enemySlot)
      {
      case 0: 
        if (fightStats[0][12] == 1) {
          drawRegion(g, enemyPos[0], enemyPos[1], enemyImages[fightStats[0][11]], enemyImages[fightStats[0][11]].getWidth() / 2, 0, enemyImages[fightStats[0][11]].getWidth() / 2, enemyImages[fightStats[0][11]].getHeight(), 20);
        }
        if (fightStats[1][12] == 1) {
          drawRegion(g, enemyPos[2], enemyPos[3], enemyImages[fightStats[1][11]], 0, 0, enemyImages[fightStats[1][11]].getWidth() / 2, enemyImages[fightStats[1][11]].getHeight(), 20);
        }
        if (fightStats[2][12] == 1) {
          drawRegion(g, enemyPos[4], enemyPos[5], enemyImages[fightStats[2][11]], 0, 0, enemyImages[fightStats[2][11]].getWidth() / 2, enemyImages[fightStats[2][11]].getHeight(), 20);
        }
        break;
      case 1: 
        if (fightStats[0][12] == 1) {
          drawRegion(g, enemyPos[0], enemyPos[1], enemyImages[fightStats[0][11]], 0, 0, enemyImages[fightStats[0][11]].getWidth() / 2, enemyImages[fightStats[0][11]].getHeight(), 20);
        }
        if (fightStats[1][12] == 1) {
          drawRegion(g, enemyPos[2], enemyPos[3], enemyImages[fightStats[1][11]], enemyImages[fightStats[1][11]].getWidth() / 2, 0, enemyImages[fightStats[1][11]].getWidth() / 2, enemyImages[fightStats[1][11]].getHeight(), 20);
        }
        if (fightStats[2][12] == 1) {
          drawRegion(g, enemyPos[4], enemyPos[5], enemyImages[fightStats[2][11]], 0, 0, enemyImages[fightStats[2][11]].getWidth() / 2, enemyImages[fightStats[2][11]].getHeight(), 20);
        }
        break;
      case 2: 
        if (fightStats[0][12] == 1) {
          drawRegion(g, enemyPos[0], enemyPos[1], enemyImages[fightStats[0][11]], 0, 0, enemyImages[fightStats[0][11]].getWidth() / 2, enemyImages[fightStats[0][11]].getHeight(), 20);
        }
        if (fightStats[1][12] == 1) {
          drawRegion(g, enemyPos[2], enemyPos[3], enemyImages[fightStats[1][11]], 0, 0, enemyImages[fightStats[1][11]].getWidth() / 2, enemyImages[fightStats[1][11]].getHeight(), 20);
        }
        if (fightStats[2][12] == 1) {
          drawRegion(g, enemyPos[4], enemyPos[5], enemyImages[fightStats[2][11]], enemyImages[fightStats[2][11]].getWidth() / 2, 0, enemyImages[fightStats[2][11]].getWidth() / 2, enemyImages[fightStats[2][11]].getHeight(), 20);
        }
        break;
      }
      break;
    }
  }
  
  /**
   * Bottom command bar from y 175 with attack, skill, item and cancel 42 px apart. The cursor box
   * sits at x 3 + 42 * menuCursor, so cancel (3) is boxed at x 129.
   */
  void drawMenuBar(Graphics g)
  {
    g.setColor(0);
    g.setClip(0, 0, screenWidth, screenHeight);
    g.fillRect(0, 175, 176, 33);
    g.drawRect(0, 175, 176, 33);
    g.setColor(101, 97, 85);
    g.drawRect(0, 175, 176, 33);
    g.setColor(255, 255, 255);
    setDefaultFont(g);
    g.drawString("攻击", 13, 185, 20);
    g.drawString("神技", 55, 185, 20);
    g.drawString("物品", 97, 185, 20);
    g.drawString("取消", 139, 185, 20);
    switch (menuCursor)
    {
    case 0: 
    case 1: 
    case 2: 
    case 3: 
      g.drawRect(3 + menuCursor * 42, 180, 44, 25);
    }
  }
  
  /**
   * Confirm opens the chosen command. Left and right wrap over the four commands and leave keyCode
   * set, so a held key keeps moving the cursor once per frame.
   */
  void handleMenuKey()
  {
    switch (keyCode)
    {
    case KEY_FIRE: 
    case KEY_OK: 
    case KEY_OK_ALT: 
      executeMenu();
      keyCode = 8888;
      break;
    case KEY_RIGHT: 
      if (menuCursor == 3) {
        menuCursor = 0;
      } else {
        menuCursor += 1;
      }
      break;
    case KEY_LEFT: 
      if (menuCursor == 0) {
        menuCursor = 3;
      } else {
        menuCursor -= 1;
      }
      break;
    }
  }
  
  /**
   * Puts the enemy cursor on the first living enemy; with three enemies and the first two dead it
   * is 2.
   */
  private void resetTarget()
  {
    switch (enemyCount)
    {
    case 1: 
      targetIndex = 0;
      break;
    case 2: 
      if (fightStats[0][12] == 0) {
        targetIndex = 1;
      } else {
        targetIndex = 0;
      }
      break;
    case 3: 
      if ((fightStats[0][12] == 0) && (fightStats[1][12] == 0)) {
        targetIndex = 2;
      } else if ((fightStats[0][12] == 0) && (fightStats[1][12] == 1)) {
        targetIndex = 1;
      } else {
        targetIndex = 0;
      }
      break;
    }
  }
  /**
   * Cancel steps back to the previous member so they can choose again; for the first member it
   * does nothing.
   */
  private void executeMenu()
  {
    switch (menuCursor)
    {
    case 0: 
      subState = 6;
      selectMode = 1;
      resetTarget();
      break;
    case 1: 
      subState = 5;
      break;
    case 2: 
      subState = 4;
      break;
    case 3: 
      if (activeMember > 1) {
        activeMember -= 1;
      }
      break;
    }
  }
  
  /**
   * Loads a map over several frames. Step 0 releases the old map and step 1 draws a loading
   * notice. Step 2 reads the map file and builds the scene table on its first frame, then opens a
   * curtain for ten frames. Step 3 hands over to the map screen and clears the event that started
   * the load.
   */
  private void drawLoadMap(Graphics g)
  {
    switch (subState)
    {
    case 0: 
      clearMapData();
      subState = 1;
      break;
    case 1: 
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.setColor(16777215);
      setDefaultFont(g);
      g.drawString("读入地图", 60, 84, 20);
      subState = 2;
      break;
    case 2: 
      if (fadeStep == 0)
      {
        DataInputStream dis = null;
        InputStream is = null;
        try
        {
          // Map 3 loads /map03.dat and map 10 loads /map10.dat.
          if (mapId < 10) {
            is = MainMidlet.instance.getClass().getResourceAsStream(new StringBuffer().append("/map0").append(mapId).append(".dat").toString());
          } else {
            is = MainMidlet.instance.getClass().getResourceAsStream(new StringBuffer().append("/map").append(mapId).append(".dat").toString());
          }
          dis = new DataInputStream(is);
          // Header bytes are unsigned sizes: a stored byte of -56 means 256 - 56 = 200 tiles.
          mapWidth = dis.readByte();
          if (mapWidth < 0) {
            mapWidth = ((short)(256 + mapWidth));
          }
          mapHeight = dis.readByte();
          if (mapHeight < 0) {
            mapHeight = ((short)(256 + mapHeight));
          }
          System.gc();
          tileIds = new byte[mapWidth][mapHeight];
          blockFlags = new byte[mapWidth][mapHeight];
          npcIds = new short[mapWidth][mapHeight];
          System.gc();
          // The body is width * height triples in column-major order: tile id, block flag and NPC
          // id, one signed byte each.
          for (mapX = 0; mapX < mapWidth; mapX += 1) {
            for (mapY = 0; mapY < mapHeight; mapY += 1)
            {
              tileIds[mapX][mapY] = dis.readByte();
              blockFlags[mapX][mapY] = dis.readByte();
              npcIds[mapX][mapY] = dis.readByte();
            }
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
        // Closing the data stream closes the resource stream under it.
        try
        {
          dis.close();
        }
        catch (Exception e) {}
        // currentMap selects the encounter row and is the map that saveGame stores.
        currentMap = ((byte)mapId);
        // Each case sets the spawn, loadX and loadY when non-negative and a fixed default
        // otherwise, and builds that map's scene table. Scene order matters, because runScene
        // tests the scenes on one tile from the highest index down.
        switch (mapId)
        {
        case 0: 
          if (loadX >= 0) {
            playerX = ((short)loadX);
          } else {
            playerX = 3;
          }
          if (loadY >= 0) {
            playerY = ((short)loadY);
          } else {
            playerY = 4;
          }
          sceneCount = 2;
          scenes = null;
          System.gc();
          scenes = new GameState[sceneCount];
          GameState scene = new GameState();
          scene.flag = 11;
          scene.x = 3;
          scene.y = 10;
          scene.setExit(1, 10, 3);
          scenes[0] = scene;
          scene = new GameState();
          scene.flag = 12;
          scene.x = 3;
          scene.y = 9;
          scene.addLine("天宗的封剑大会就要开始了，你还在这里睡懒觉，难怪你的仙剑是最差的", 1);
          scene.addLine("我自逍遥我自仙，破仙剑我才不稀罕", 0);
          scene.addLine("得了得了，赶紧去大殿不要乱跑,拿着5颗金创药防身", 1);
          scene.addItem(0, 5);
          scene.addRecord(16, 3, 9, -1, 0);
          scene.addRecord(16, 3, 8, -1, 0);
          scene.setRequiredFlag(12);
          scene.mode = 1;
          scenes[1] = scene;
          break;
        case 1: 
          if (loadX >= 0) {
            playerX = ((short)loadX);
          } else {
            playerX = 10;
          }
          if (loadY >= 0) {
            playerY = ((short)loadY);
          } else {
            playerY = 3;
          }
          sceneCount = 6;
          
          scenes = null;
          System.gc();
          scenes = new GameState[sceneCount];
          // Scenes 1 and 5 share tile (4, 3), so scene 5 is tested before scene 1 when the player
          // reaches that tile.
          GameState scene1 = new GameState();
          scene1.flag = 21;
          scene1.x = 4;
          scene1.y = 3;
          scene1.addLine("今天为师特挑选我的四大弟子授予仙剑，希望你们能除魔卫道，去除奸邪。匡扶正义。大弟子云雷：授雷光剑 二弟子林风:授驭风剑 三弟子醇文:四弟子南宫侠:授烈阳剑。最近有蜂妖在清河镇野踪林出没。你们就下山为民除害吧", 2);
          scene1.addLine("弟子谨记师父教诲并及时回来复命", 0);
          scene1.addRecord(52, 6, 12, -1, 0);
          scenes[1] = scene1;
          scene1 = new GameState();
          scene1.flag = 26;
          scene1.x = 6;
          scene1.y = 0;
          scene1.setExit(3, 9, 39);
          scenes[0] = scene1;
          scene1 = new GameState();
          scene1.flag = 22;
          scene1.x = 2;
          scene1.y = 3;
          scene1.addLine("四弟烈阳心决级耗内力,应谨慎使用", 3);
          scenes[2] = scene1;
          scene1 = new GameState();
          scene1.flag = 23;
          scene1.x = 6;
          scene1.y = 3;
          scene1.addLine("听说天宗后山有师祖留下的天诛神剑", 3);
          scenes[3] = scene1;
          scene1 = new GameState();
          scene1.flag = 24;
          scene1.x = 6;
          scene1.y = 15;
          scene1.setExit(2, 16, 3);
          scenes[4] = scene1;
          scene1 = new GameState();
          scene1.flag = 25;
          scene1.x = 4;
          scene1.y = 3;
          scene1.addLine("终于还有一口气和你见面，咳咳咳。孩子，师傅有件事想托付你", 2);
          scene1.addLine("师傅，你不会死的", 0);
          scene1.addLine("师傅已经油尽灯枯了,后山上有祖师留下的诛仙神绝，你要好好修行。到长安找无极祭师为我报仇", 2);
          scene1.addRecord(37, 6, 0, -1, 0);
          scene1.setRequiredFlag(31);
          scenes[5] = scene1;
          break;
        case 2: 
          if (loadX >= 0) {
            playerX = ((short)loadX);
          } else {
            playerX = 16;
          }
          if (loadY >= 0) {
            playerY = ((short)loadY);
          } else {
            playerY = 3;
          }
          sceneCount = 3;
          scenes = null;
          System.gc();
          scenes = new GameState[sceneCount];
          
          GameState scene2 = new GameState();
          scene2.flag = 31;
          scene2.x = 13;
          scene2.y = 28;
          scene2.addLine("蜂妖在前面,怕怕", 0);
          scene2.addRecord(28, 13, 28, -1, 0);
          scene2.addRecord(28, 13, 27, -1, 0);
          scene2.setBattle(0, 0, 0, 0);
          scene2.setRequiredFlag(31);
          scene2.mode = 1;
          scenes[0] = scene2;
          scene2 = new GameState();
          scene2.flag = 32;
          scene2.x = 13;
          scene2.y = 29;
          scene2.setExit(4, 6, 0);
          scene2.setRequiredFlag(41);
          scenes[1] = scene2;
          scene2 = new GameState();
          scene2.flag = 42;
          scene2.x = 16;
          scene2.y = 2;
          scene2.setExit(1, 6, 15);
          scenes[2] = scene2;
          break;
        case 3: 
          if (loadX >= 0) {
            playerX = ((short)loadX);
          } else {
            playerX = 9;
          }
          if (loadY >= 0) {
            playerY = ((short)loadY);
          } else {
            playerY = 39;
          }
          sceneCount = 2;
          scenes = null;
          System.gc();
          scenes = new GameState[sceneCount];
          scene2 = new GameState();
          scene2.flag = 41;
          scene2.x = 8;
          scene2.y = 0;
          scene2.addLine("这块石壁上好象有字'天地两分，神魔两立，聚天之英，铸我神兵，荡奸除孽，持之者任。4代掌门立'", 0);
          scene2.addLine("获得20颗金创药", 0);
          scene2.addItem(0, 20);
          scenes[0] = scene2;
          scene2 = new GameState();
          scene2.flag = 42;
          scene2.x = 9;
          scene2.y = 39;
          scene2.setExit(1, 6, 0);
          scenes[1] = scene2;
          break;
        case 4: 
          if (loadX >= 0) {
            playerX = ((short)loadX);
          } else {
            playerX = 9;
          }
          if (loadY >= 0) {
            playerY = ((short)loadY);
          } else {
            playerY = 0;
          }
          sceneCount = 5;
          scenes = null;
          System.gc();
          scenes = new GameState[sceneCount];
          
          // Scenes 0 and 3 share tile (19, 14) and scenes 1 and 2 share (9, 10), so the later one
          // of each pair is tested first.
          scene = new GameState();
          scene.flag = 51;
          scene.x = 19;
          scene.y = 14;
          scene.addLine("行行好吧，我已经有几天没有吃饭了,施舍点银子吧", 4);
          scene.setRequiredFlag(51);
          scene.mode = 1;
          scenes[0] = scene;
          scene1 = new GameState();
          scene1.flag = 52;
          scene1.x = 9;
          scene1.y = 10;
          scene1.addLine("县太爷的老婆都被蛇妖捉去了，这几天都不断案,", 6);
          scene1.addLine("杀蛇妖有赏银不", 0);
          scene1.addLine("赏银100两，并以女许配壮士", 6);
          scene1.addLine("嘻嘻,去长安的盘缠有了,那头肥猪还是留给县太爷吧", 0);
          scene1.addRecord(37, 19, 13, -1, 0);
          scene1.addRecord(37, 19, 14, -1, 0);
          scenes[1] = scene1;
          scene1 = new GameState();
          scene1.flag = 53;
          scene1.x = 9;
          scene1.y = 10;
          scene1.addLine("这100两赚的可真容易呀，请问长安如何行走", 0);
          scene1.addLine("往东北方向有个路口就是", 6);
          scene1.addRecord(63, 19, 4, -1, 0);
          scene1.setRequiredFlag(62);
          scenes[2] = scene1;
          scene1 = new GameState();
          scene1.flag = 54;
          scene1.x = 19;
          scene1.y = 14;
          scene1.setRequiredFlag(52);
          scene1.setExit(5, 0, 3);
          scenes[3] = scene1;
          scene1 = new GameState();
          scene1.flag = 55;
          scene1.x = 19;
          scene1.y = 4;
          scene1.setExit(6, 2, 39);
          scene1.setRequiredFlag(53);
          scenes[4] = scene1;
          break;
        case 5: 
          if (loadX >= 0) {
            playerX = ((short)loadX);
          } else {
            playerX = 0;
          }
          if (loadY >= 0) {
            playerY = ((short)loadY);
          } else {
            playerY = 3;
          }
          sceneCount = 2;
          scenes = null;
          System.gc();
          scenes = new GameState[sceneCount];
          
          scene1 = new GameState();
          scene1.flag = 61;
          scene1.x = 0;
          scene1.y = 3;
          scene1.setExit(4, 19, 14);
          scene1.setRequiredFlag(62);
          scenes[0] = scene1;
          scene1 = new GameState();
          scene1.flag = 62;
          scene1.x = 29;
          scene1.y = 5;
          scene1.addLine("原来县令的老婆那么肥呀一定捞了不少民脂民膏", 0);
          scene1.addRecord(63, 29, 5, -1, 0);
          scene1.addRecord(63, 29, 5, -1, 0);
          scene1.setBattle(1, 1, 1, 0);
          
          scene1.setRequiredFlag(62);
          scene1.mode = 1;
          scenes[1] = scene1;
          break;
        case 6: 
          if (loadX >= 0) {
            playerX = ((short)loadX);
          } else {
            playerX = 2;
          }
          if (loadY >= 0) {
            playerY = ((short)loadY);
          } else {
            playerY = 39;
          }
          sceneCount = 1;
          scenes = null;
          System.gc();
          scenes = new GameState[sceneCount];
          
          scene1 = new GameState();
          scene1.flag = 71;
          scene1.x = 16;
          scene1.y = 0;
          scene1.setExit(7, 9, 19);
          scenes[0] = scene1;
          break;
        case 7: 
          if (loadX >= 0) {
            playerX = ((short)loadX);
          } else {
            playerX = 9;
          }
          if (loadY >= 0) {
            playerY = ((short)loadY);
          } else {
            playerY = 19;
          }
          // Seven slots with six filled; the null checks in registerTriggers and in the flag
          // replay skip the empty one.
          sceneCount = 7;
          scenes = null;
          System.gc();
          scenes = new GameState[sceneCount];
          
          // Scenes 0 and 1 share (10, 17) and scenes 2 and 3 share (9, 9), so the later one of
          // each pair is tested first.
          scene1 = new GameState();
          scene1.flag = 81;
          scene1.x = 10;
          scene1.y = 17;
          scene1.addLine("看什么看没见过美女么", 8);
          scenes[0] = scene1;
          scene1 = new GameState();
          scene1.flag = 82;
          scene1.x = 10;
          scene1.y = 17;
          scene1.addLine("你不是清河镇的那个小叫花么", 0);
          scene1.addLine("你是那个给我5两银子的傻蛋吧", 8);
          scene1.addLine("你能帮我个忙吗？我想进入皇城", 0);
          scene1.addLine("守卫是我哥，我帮你说说", 8);
          scene1.setRequiredFlag(83);
          scenes[1] = scene1;
          scene1 = new GameState();
          scene1.flag = 83;
          scene1.x = 9;
          scene1.y = 9;
          scene1.addLine("祭天大典期间，不得擅闯", 7);
          scenes[2] = scene1;
          scene1 = new GameState();
          scene1.flag = 84;
          scene1.x = 9;
          scene1.y = 9;
          scene1.addLine("只能看看不能到处走", 7);
          scene1.addRecord(52, 10, 7, -1, 0);
          scene1.setRequiredFlag(82);
          scenes[3] = scene1;
          scene1 = new GameState();
          scene1.flag = 85;
          scene1.x = 8;
          scene1.y = 1;
          scene1.addLine("终于找到你了，你这背叛师门的孽障，今天我要替师傅报仇", 0);
          scene1.addLine("乳臭未干的毛孩，我要你成为魔主降临的祭礼", 9);
          scene1.setBattle(6, 6, 6, 0);
          scene1.addRecord(39, 10, 0, -1, 0);
          scene1.setRequiredFlag(85);
          scene1.mode = 1;
          scenes[4] = scene1;
          scene1 = new GameState();
          scene1.flag = 86;
          scene1.x = 10;
          scene1.y = 0;
          scene1.setExit(8, 0, 2);
          scene1.setRequiredFlag(85);
          scenes[5] = scene1;
          break;
        case 8: 
          if (loadX >= 0) {
            playerX = ((short)loadX);
          } else {
            playerX = 0;
          }
          if (loadY >= 0) {
            playerY = ((short)loadY);
          } else {
            playerY = 2;
          }
          sceneCount = 1;
          scenes = null;
          System.gc();
          scenes = new GameState[sceneCount];
          
          scene1 = new GameState();
          scene1.flag = 91;
          scene1.x = 39;
          scene1.y = 2;
          scene1.setExit(9, 9, 0);
          scenes[0] = scene1;
          break;
        case 9: 
          if (loadX >= 0) {
            playerX = ((short)loadX);
          } else {
            playerX = 3;
          }
          if (loadY >= 0) {
            playerY = ((short)loadY);
          } else {
            playerY = 3;
          }
          sceneCount = 1;
          scenes = null;
          System.gc();
          scenes = new GameState[sceneCount];
          
          scene1 = new GameState();
          scene1.flag = 101;
          scene1.x = 9;
          scene1.y = 39;
          scene1.setExit(10, 9, 0);
          scenes[0] = scene1;
          break;
        case 10: 
          if (loadX >= 0) {
            playerX = ((short)loadX);
          } else {
            playerX = 9;
          }
          if (loadY >= 0) {
            playerY = ((short)loadY);
          } else {
            playerY = 0;
          }
          sceneCount = 1;
          scenes = null;
          System.gc();
          scenes = new GameState[sceneCount];
          
          scene1 = new GameState();
          scene1.flag = 111;
          scene1.x = 19;
          scene1.y = 38;
          scene1.addLine("就算你藏到地下100层，我也会把你找到", 0);
          scene1.addLine("在这玄阴之地，你就尝尝我真身的利害吧", 9);
          scene1.setBattle(7, 7, 7, 0);
          scene1.addRecord(39, 10, 0, -1, 0);
          scene1.setRequiredFlag(111);
          scene1.mode = 1;
          scenes[0] = scene1;
        }
        // After the scene table is built, every scene whose flag is already set replays its
        // tile records. This is what makes map edits from scenes finished earlier, or restored
        // from a save, reappear on reload. Only tile edits are replayed; dialogs, battles and
        // items are not.
        for (int i = 0; i < 200; i += 1) {
          if (flags[i] != -1) {
            for (int j = 0; j < sceneCount; j += 1)
            {
              System.out.println();
              if ((scenes[j] != null) && (scenes[j].flag == flags[i]))
              {
                System.out.println(new StringBuffer().append("chu fa qi").append(flags[i]).toString());
                for (int k = 0; k < scenes[j].recordCount; k += 1)
                {
                  addEvent(2, "0", new StringBuffer().append(scenes[j].records[k][1]).append("").toString(), new StringBuffer().append(scenes[j].records[k][2]).append("").toString(), 
                    new StringBuffer().append(scenes[j].records[k][0]).append("").toString());                  
                  addEvent(2, "1", new StringBuffer().append(scenes[j].records[k][1]).append("").toString(), new StringBuffer().append(scenes[j].records[k][2]).append("").toString(), 
                    new StringBuffer().append(scenes[j].records[k][3]).append("").toString());
                  addEvent(2, "2", new StringBuffer().append(scenes[j].records[k][1]).append("").toString(), new StringBuffer().append(scenes[j].records[k][2]).append("").toString(), 
                    new StringBuffer().append(scenes[j].records[k][4]).append("").toString());
                }
              }
            }
          }
        }
      }
      // These lines run on every curtain frame, not only the first, so the player stands still
      // facing down and key presses are dropped while the curtain opens.
      moveOffsetX = 0;
      moveOffsetY = 0;
      moveState = 1;
      facing = 1;
      moveStep = 0;
      keyCode = 8888;
      System.gc();
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0);
      // Same curtain as the battle opening at 8 px per frame. It stops after ten frames, when the
      // halves still cover 16 px at each edge.
      g.fillRect(0 - screenWidth / 20 * fadeStep, 0, screenWidth >> 1, screenHeight);
      g.fillRect((screenWidth >> 1) + screenWidth / 20 * fadeStep, 0, screenWidth >> 1, screenHeight);
      fadeStep = ((byte)(fadeStep + 1));
      if (fadeStep >= 10) {
        subState = 3;
      }
      break;
    case 3: 
      // Clearing pendingEvent here releases the map-change event, so queued events such as the
      // replayed tile edits start on the next frame.
      pendingEvent = -1;
      mapId = -1;
      nextMapId = -1;
      fadeStep = 0;
      screenState = STATE_MAP;
      subState = 0;
    }
  }
  
  /**
   * Drops the old map arrays and scene table before the new ones are allocated, with a garbage
   * collection to free the memory first.
   */
  void clearMapData()
  {
    tileIds = null;
    blockFlags = null;
    npcIds = null;
    drawX = 0;
    drawY = 0;
    scenes = null;
    System.gc();
  }
  
  /**
   * Shows two logos for three seconds each, loading each image on first use and dropping it
   * afterwards. Then it loads the game images in one step and opens the title.
   */
  private void drawSplash(Graphics g)
  {
    switch (subState)
    {
    case 0: 
      if (System.currentTimeMillis() < splashEnd)
      {
        if (logoImage == null) {
          try
          {
            System.gc();
            logoImage = Image.createImage("/logo1.png");
          }
          catch (Exception e) {}
        }
        try
        {
          g.setColor(16777215);
          g.fillRect(0, 0, screenWidth, screenHeight);
          // Subtraction binds before the shift, so the logo is centred: a 100-px wide logo gets x
          // = (176 - 100) >> 1 = 38.
          g.drawImage(logoImage, screenWidth - logoImage.getWidth() >> 1, screenHeight - logoImage.getHeight() >> 1, 20);
        }
        catch (Exception e) {}
      }
      else
      {
        logoImage = null;
        System.gc();
        subState += 1;
      }
      break;
    case 1: 
      if (System.currentTimeMillis() < splashEnd + 3000L)
      {
        if (logoImage == null) {
          try
          {
            System.gc();
            logoImage = Image.createImage("/logo2.png");
          }
          catch (Exception e) {}
        }
        try
        {
          g.setColor(16777215);
          g.fillRect(0, 0, screenWidth, screenHeight);
          g.drawImage(logoImage, screenWidth - logoImage.getWidth() >> 1, screenHeight - logoImage.getHeight() >> 1, 20);
        }
        catch (Exception e) {}
      }
      else
      {
        logoImage = null;
        System.gc();
        subState += 1;
      }
      break;
    case 2: 
      // One try covers every image, so a failed load skips the rest and the title still opens.
      try
      {
        mapImage = Image.createImage("/picmap1.png");
        // Tiles are 16 px, so a 160-px wide tile sheet holds 10 tiles per row.
        mapTilesPerRow = mapImage.getWidth() / 16;
        roleImage = Image.createImage("/role.png");
        frameImage = Image.createImage("/fram.png");
        fightBgImages[0] = Image.createImage("/fightbg.png");
        fightSwordImage = Image.createImage("/fightsword.png");
        norFightImage = Image.createImage("/norfight.png");
        standImage = Image.createImage("/stand.png");
        swordImage = Image.createImage("/sword.png");
        shadowImage = Image.createImage("/shadow.png");
        enemyImages[0] = Image.createImage("/e0.png");
        enemyImages[1] = Image.createImage("/e1.png");
        enemyImages[2] = Image.createImage("/e2.png");
        enemyImages[3] = Image.createImage("/e3.png");
        enemyImages[4] = Image.createImage("/e4.png");
        enemyImages[5] = Image.createImage("/e5.png");
        enemyImages[6] = Image.createImage("/e6.png");
        enemyImages[7] = Image.createImage("/e7.png");
        gbImage = Image.createImage("/gb.png");
        nameImage = Image.createImage("/name.png");
        npcImage = Image.createImage("/npc.png");
        mainImage = Image.createImage("/main.png");
        
        System.out.println("xxxx");
      }
      catch (Exception e) {}
      screenState = STATE_TITLE;
      subState = 0;
      
      titleCursor = 0;
    }
  }
  
  /**
   * Title menu. subState 0 draws the menu and reads keys; any other subState is titleCursor + 1
   * and runs the chosen entry. The cursor box moves left as titleCursor grows, at x = 135 - 24 *
   * titleCursor, so entry 5 is boxed at x 15.
   */
  private void drawTitle(Graphics g)
  {
    switch (subState)
    {
    case 0: 
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.setColor(0);
      g.drawImage(mainImage, 0, 0, 20);
      g.setClip(0, 0, screenWidth, screenHeight);
      g.drawRect(135 - titleCursor * 24, 90, 25, 95);
      switch (keyCode)
      {
      case KEY_FIRE: 
      case KEY_OK: 
      case KEY_OK_ALT: 
        subState = (titleCursor + 1);
        keyCode = 8888;
        break;
      case KEY_LEFT: 
        if (titleCursor < 5) {
          titleCursor = ((byte)(titleCursor + 1));
        } else {
          titleCursor = 0;
        }
        keyCode = 8888;
        break;
      case KEY_RIGHT: 
        if (titleCursor > 0) {
          titleCursor = ((byte)(titleCursor - 1));
        } else {
          titleCursor = 5;
        }
        keyCode = 8888;
      }
      break;
    // New game: clears flags, resets the party and queues a move to map 0 at (5, 5). When no other
    // event is pending, drawScreen takes that event at the end of the same frame and switches to
    // the loader.
    case 1: 
      facing = 1;
      playerX = 3;
      playerY = 4;
      clearFlags();
      initParty();
      addEvent(1, "0", "5", "5", "");
      break;
    case 2: 
      // Continue: without a save loadGame returns 0 and the menu comes back; with one, its
      // map-change event takes over.
      if (loadGame() == 0) {
        subState = 0;
      }
      break;
    case 3: 
      if (drawTextScreen(g, introText) != 0) {
        subState = 0;
      }
      break;
    case 4: 
      if (drawTextScreen(g, aboutText) != 0) {
        subState = 0;
      }
      break;
    case 5: 
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(240, 229, 209);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.setColor(0);      
      setDefaultFont(g);
      g.setColor(0);
      g.drawString("更改", 5, 193, 20);
      g.drawString("返回", 143, 193, 20);
      g.setColor(0);
      g.drawString("声音：", 76, 85, 20);
      if (musicOn) {
        g.drawString("开 ", 124, 85, 20);
      } else {
        g.drawString("关 ", 124, 85, 20);
      }
      switch (keyCode)
      {
      case KEY_BACK: 
        screenState = STATE_TITLE;
        subState = 0;
        keyCode = 8888;
        break;
      // On this settings screen only the left soft key toggles sound.
      case KEY_OK: 
        musicOn = (!musicOn);
        keyCode = 8888;
        break;
      }
      break;
    case 6: 
      // Quit hands control to the midlet.
      MainMidlet.quit();
      break;
    }
  }
  
  /**
   * Map screen: subState 0 walks and draws the map, 1 shows the system menu over it, 2 the in-game
   * menu, 3 the sound settings and 5 the help text. Walking and menu keys are read only when no
   * event is in progress, so an open dialog or pending load blocks them.
   */
  private void drawGame(Graphics g)
  {
    switch (subState)
    {
    case 0: 
      if (pendingEvent == -1)
      {
        startMusic();
        updatePlayer();
        // Menus open only while the player is standing still.
        if (moveState == 1) {
          switch (keyCode)
          {
          case KEY_BACK: 
            subState = 2;
            subMenu = 0;
            keyCode = 8888;
            break;
          case KEY_OK: 
            // Music stops on the way into the system menu, so turning sound off in its settings
            // keeps the map silent afterwards.
            stopMusic();
            subState = 1;
            subMenu = 0;
            keyCode = 8888;
          }
        }
      }
      drawMap(g);
      break;
    case 1: 
      drawMap(g);
      
      drawSystemMenu(g);      
      break;
    case 2: 
      drawGameMenu(g);
      break;
    case 3: 
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(240, 229, 209);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.setColor(0);
      setDefaultFont(g);
      g.setColor(0);
      g.drawString("更改", 5, 193, 20);
      g.drawString("返回", 143, 193, 20);
      g.setColor(0);
      g.drawString("声音：", 76, 85, 20);
      if (musicOn) {
        g.drawString("开 ", 124, 85, 20);
      } else {
        g.drawString("关 ", 124, 85, 20);
      }
      // Back returns to the system menu rather than to the map.
      switch (keyCode)
      {
      case KEY_OK: 
        musicOn = (!musicOn);
        keyCode = 8888;
        break;
      case KEY_BACK: 
        subState = 1;
        keyCode = 8888;
      }
      break;
    case 5: 
      if (drawTextScreen(g, introText) != 0) {
        subState = 1;
      }
      break;
    }
  }
  
  /**
   * Draws the page for subMenu, then the shared confirm and back labels on top of it.
   */
  void drawGameMenu(Graphics g)
  {
    switch (subMenu)
    {
    case 0: 
      drawStatusScreen(g);
      break;
    case 1: 
      drawPartyStatus(g);
      break;
    case 2: 
      drawSimpleScreen(g);
      break;
    case 3: 
    case 4: 
      drawItemDetail(g);
      break;
    case 5: 
      drawSkillDetail(g);
      break;
    }
    g.setColor(117, 58, 0);
    g.fillRect(0, 191, 36, 16);
    g.fillRect(139, 191, 36, 16);
    g.setColor(240, 229, 209);
    g.fillRect(3, 193, 31, 12);
    g.fillRect(141, 193, 31, 12);
    g.setColor(0);
    g.drawString("确定", 5, 193, 20);
    g.drawString("返回", 143, 193, 20);
  }
  
  /**
   * Party overview: one 55-px panel per member, 59 px apart from y 14, with the selected panel
   * highlighted and members who have not joined greyed out. Up and down step over members who have
   * not joined; confirm opens that member's status page and back leaves the menu.
   */
  void drawStatusScreen(Graphics g)
  {
    setDefaultFont(g);
    g.setClip(0, 0, screenWidth, screenHeight);    
    g.setColor(240, 229, 209);
    g.fillRect(0, 0, screenWidth - 1, screenHeight - 1);
    g.setColor(117, 58, 0);
    g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
    g.drawRect(1, 1, screenWidth - 3, screenHeight - 3);
    g.drawRect(2, 2, screenWidth - 5, screenHeight - 5);
    g.setColor(156, 113, 68);
    g.drawRect(7, 7, 160, 188);
    g.drawRect(8, 8, 158, 186);    
    int rowY = 14;
    for (int i = 0; i < 3; i++)
    {    	
      if (charCursor == i)
      {
        g.setColor(254, 199, 134);
        g.fillRect(12, rowY, 148, 55);        
      }
      g.setColor(156, 113, 68);
      g.drawRect(12, rowY, 148, 55);
      g.drawRect(13, rowY + 1, 146, 53);      
      if (partyStats[i][0] == 1)
      {
        switch (i)
        {
        case 0: 
          drawRegion(g, 18, rowY + 9, roleImage, 0, 0, 16, 35, 20);
          break;
        case 1: 
          drawRegion(g, 18, rowY + 9, npcImage, 0, 0, 16, 34, 20);
          break;
        case 2: 
          drawRegion(g, 18, rowY + 9, npcImage, 112, 0, 16, 34, 20);
        }
        g.drawString(new StringBuffer().append("体力     ").append(String.valueOf(partyStats[i][2])).append("/").append(String.valueOf(partyStats[i][4])).toString(), 48, rowY + 14, 20);
        g.drawString(new StringBuffer().append("法力     ").append(String.valueOf(partyStats[i][3])).append("/").append(String.valueOf(partyStats[i][5])).toString(), 48, rowY + 30, 20);
      }
      else
      {
        g.setColor(183, 173, 163);
        g.fillRect(14, rowY + 2, 145, 52);
        g.setColor(156, 113, 68);        
      }     
      rowY += 59;
    }
    
    switch (keyCode)
    {
    case KEY_OK: 
    case KEY_FIRE: 
    case KEY_OK_ALT: 
      subMenu = 1;
      break;
    case KEY_BACK: 
      subState = 0;
      break;
    case KEY_DOWN: 
      switch (charCursor)
      {
      case 0: 
        if (partyStats[1][0] == 1) {
          charCursor = 1;
        } else if (partyStats[2][0] == 1) {
          charCursor = 2;
        }
        break;
      case 1: 
        if (partyStats[2][0] == 1) {
          charCursor = 2;
        } else {
          charCursor = 0;
        }
        break;
      case 2: 
        charCursor = 0;
      }
      break;
    case KEY_UP: 
      switch (charCursor)
      {
      case 0: 
        if (partyStats[2][0] == 1) {
          charCursor = 2;
        } else if (partyStats[1][0] == 1) {
          charCursor = 1;
        }
        break;
      case 1: 
        charCursor = 0;
        break;
      case 2: 
        if (partyStats[1][0] == 1) {
          charCursor = 1;
        } else {
          charCursor = 0;
        }
        break;
      }
      break;    
    }
    // keyCode is consumed on every frame, so each press acts once.
    keyCode = 8888;
  }
  
  /**
   * Status page for member charCursor with item and skill buttons. Left and right both toggle
   * between the two buttons; confirm opens the item page (3) or skill page (5), and back returns
   * to the overview.
   */
  private void drawPartyStatus(Graphics g)
  {
    setDefaultFont(g);    
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(240, 229, 209);
    g.fillRect(0, 0, screenWidth - 1, screenHeight - 1);
    g.setColor(117, 58, 0);
    g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
    g.drawRect(1, 1, screenWidth - 3, screenHeight - 3);
    g.drawRect(2, 2, screenWidth - 5, screenHeight - 5);
    g.setColor(156, 113, 68);
    g.drawRect(7, 7, 160, 188);
    g.drawRect(8, 8, 158, 186); 
    int buttonY = 80;
    for (int i = 0; i < 2; i++)
    {
      if (i == partyCursor)
      {
        g.setColor(255, 199, 134);
        g.fillRect(20 + 95 * i, buttonY, 36, 19);
        g.setColor(156, 113, 68);
      }
      g.drawRect(20 + 95 * i, buttonY, 36, 19);
      drawFrame(g, 20 + 95 * i + 1, buttonY + 1, 34, 17);
    }
    int funcFrameY = 14;
    
    g.drawRect(12, funcFrameY, 148, 55);
    drawFrame(g, 13, funcFrameY + 1, 146, 53);
    int listFrameY = 73;
    
    g.drawRect(12, listFrameY, 148, 32);
    drawFrame(g, 13, listFrameY + 1, 146, 30);
    int infoFrameY = 110;
    
    g.drawRect(12, infoFrameY, 148, 77);
    drawFrame(g, 13, infoFrameY + 1, 146, 75);
    g.setClip(14, 16, 30, 30);
    switch (charCursor)
    {
    case 0: 
      drawRegion(g, 23, 24, roleImage, 0, 0, 16, 35, 20);
      break;
    case 1: 
      drawRegion(g, 23, 24, npcImage, 0, 0, 16, 34, 20);
      break;
    case 2: 
      drawRegion(g, 23, 24, npcImage, 112, 0, 16, 34, 20);
    }
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(0);
    g.drawString(new StringBuffer().append("等级  ").append(String.valueOf(partyStats[charCursor][1])).toString(), 55, 26, 20);
    g.drawString(new StringBuffer().append("经验  ").append(String.valueOf(partyStats[charCursor][9])).toString(), 55, 48, 20);
    
    int infoTitleY = 84;
    g.drawString("物品", 26, infoTitleY, 20);
    g.drawString("神技", 121, infoTitleY, 20);
    int statsY = 115;
    g.drawString(new StringBuffer().append("攻击  ").append(String.valueOf(partyStats[charCursor][6])).toString(), 30, statsY + 17, 20);
    g.drawString(new StringBuffer().append("防御  ").append(String.valueOf(partyStats[charCursor][7])).toString(), 30, statsY + 34, 20);
    g.drawString(new StringBuffer().append("体力  ").append(String.valueOf(partyStats[charCursor][2])).toString(), 90, statsY + 17, 20);
    g.drawString(new StringBuffer().append("法力  ").append(String.valueOf(partyStats[charCursor][3])).toString(), 90, statsY + 34, 20);
    
    switch (keyCode)
    {
    case KEY_OK: 
    case KEY_FIRE: 
    case KEY_OK_ALT: 
      switch (partyCursor)
      {
      case 0: 
        subMenu = 3;
        break;
      case 1: 
        subMenu = 5;
      }
      break;
    case KEY_BACK: 
      subMenu = 0;
      break;
    case KEY_RIGHT: 
      switch (partyCursor)
      {
      case 0: 
        partyCursor = 1;
        break;
      case 1: 
        partyCursor = 0;
      }
      break;
    case KEY_LEFT: 
      switch (partyCursor)
      {
      case 0: 
        partyCursor = 1;
        break;
      case 1: 
        partyCursor = 0;
      }
      break;
    }
    keyCode = 8888;
  }
  
  /**
   * Blank black page; back returns to the status page on the map or to the battle menu elsewhere.
   */
  void drawSimpleScreen(Graphics g)
  {
    setDefaultFont(g);
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);
    switch (keyCode)
    {
    case KEY_BACK: 
      if (screenState == STATE_MAP) {
        subMenu = 1;
      } else {
        subState = 1;
      }
      break;
    }
    keyCode = 8888;
  }
  
  /**
   * Slot n shows item itemCounts[n][0] with count itemCounts[n][1]. Right moves to the previous
   * slot and left to the next, both wrapping over six. On the map (STATE_MAP) the item is used
   * at once on the selected member; in battle it only opens party target selection. HP or MP of
   * 9999 or more is never raised.
   */
  private void drawItemDetail(Graphics g)
  {
    setDefaultFont(g);    
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(240, 229, 209);
    g.fillRect(0, 0, screenWidth - 1, screenHeight - 1);
    g.setColor(156, 113, 68);   
    // The item's name, count and description are each drawn in a box by drawText.
    drawText(itemTable[itemCounts[itemSlot][0]][0], g, 23, 8, 100, 20, 3, 3, 0, font);    
    drawText(new StringBuffer().append("").append(itemCounts[itemSlot][1]).toString(), g, 127, 8, 20, 20, 3, 3, 0, font);
    g.setColor(156, 113, 68);
    g.fillArc(11, 12, 20, 8, 90, 180);
    g.fillArc(140, 12, 20, 8, 270, 180);    
    drawText(itemTable[itemCounts[itemSlot][0]][1], g, 23, 46, 124, 80, 3, 1, 0, font);    
    g.setColor(117, 58, 0);
    g.fillRect(0, 191, 36, 16);
    g.fillRect(139, 191, 36, 16);
    g.setColor(240, 229, 209);
    g.fillRect(3, 193, 31, 12);
    g.fillRect(141, 193, 31, 12);
    g.setColor(0);
    g.drawString("确定", 5, 193, 20);
    g.drawString("返回", 143, 193, 20);
    drawText(itemMessage, g, 23, 146, 124, 30, 3, 3, 0, font);
    switch (keyCode)
    {
    case KEY_BACK: 
      if (screenState == STATE_MAP) {
        subMenu = 1;
        itemMessage = "";
      } else {
        subState = 1;
        itemMessage = "";
      }
      break;
    case KEY_OK: 
    case KEY_FIRE: 
    case KEY_OK_ALT: 
      if (screenState == STATE_MAP)
      {
        if (itemCounts[itemSlot][1] > 0) {
          switch (itemEffects[itemCounts[itemSlot][0]][0])
          {
          case 0: 
            if ((partyStats[charCursor][2] != partyStats[charCursor][4]) && (partyStats[charCursor][2] < 9999))
            {
              partyStats[charCursor][2] = ((short)Math.min(partyStats[charCursor][2] + itemEffects[itemCounts[itemSlot][0]][1], partyStats[charCursor][4]));
              itemCounts[itemSlot][1]--;
              itemMessage = "成功使用物品";
            }
            else
            {
              itemMessage = "血已满无需使用该物品";
            }
            break;
          case 1: 
            if ((partyStats[charCursor][2] != partyStats[charCursor][4]) && (partyStats[charCursor][2] < 9999))
            {
              partyStats[charCursor][2] = ((short)Math.min(partyStats[charCursor][4] * itemEffects[itemCounts[itemSlot][0]][1] / 100 + partyStats[charCursor][2], partyStats[charCursor][4]));
              itemCounts[itemSlot][1]--;
              itemMessage = "成功使用物品";
            }
            else
            {
              itemMessage = "血已满无需使用该物品";
            }
            break;
          case 2: 
            if ((partyStats[charCursor][3] != partyStats[charCursor][5]) && (partyStats[charCursor][3] < 9999))
            {
              partyStats[charCursor][3] = ((short)Math.min(partyStats[charCursor][3] + itemEffects[itemCounts[itemSlot][0]][1], partyStats[charCursor][5]));
              itemCounts[itemSlot][1]--;
              itemMessage = "成功使用物品";
            }
            else
            {
              itemMessage = "魔法已满无需使用该物品";
            }
            break;
          case 3: 
            if ((partyStats[charCursor][3] != partyStats[charCursor][5]) && (partyStats[charCursor][3] < 9999))
            {
              partyStats[charCursor][3] = ((short)Math.min(partyStats[charCursor][5] * itemEffects[itemCounts[itemSlot][0]][1] / 100 + partyStats[charCursor][3], partyStats[charCursor][5]));
              itemCounts[itemSlot][1]--;
              itemMessage = "成功使用物品";
            }
            else
            {
              itemMessage = "魔法已满无需使用该物品";
            }
            break;
          }
        }
        else
        {
          itemMessage = "没有足够的物品";
        }
      }
      else if (itemCounts[itemSlot][1] > 0)
      {
        // In battle the item is not used yet: a party target is chosen first, and drawItemEffect
        // spends the item later.
        selectMode = 2;
        feedback = "";
        subState = 6;
      }
      else
      {
        itemMessage = "没有足够的物品";
      }
      break;
    case KEY_RIGHT: 
      if (itemSlot == 0)
      {
        itemSlot = 5;
        itemMessage = "";
      }
      else
      {
        itemSlot -= 1;
        itemMessage = "";
      }
      break;
    case KEY_LEFT: 
      if (itemSlot == 5)
      {
        itemSlot = 0;
        itemMessage = "";
      }
      else
      {
        itemSlot += 1;
        itemMessage = "";
      }
      break;
    }
    keyCode = 8888;
  }
  
  /**
   * Skill page for member charCursor; the shown skill is partyIndex[charCursor * 3 + spellIndex],
   * so member 1 at position 2 shows skill 5. The MP check, amounts and cost read
   * partyIndex[spellIndex], the leader's row, and use the leader's MP and level. On the map only
   * healing and MP skills work; in battle confirm opens target choice, over the party for kinds 0
   * and 1 and over the enemies for kind 2.
   */
  private void drawSkillDetail(Graphics g)
  {
    setDefaultFont(g);   
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(240, 229, 209);
    g.fillRect(0, 0, screenWidth - 1, screenHeight - 1);
    g.setColor(156, 113, 68);    
    drawText(skillTable[partyIndex[(charCursor * 3 + spellIndex)][1]][0], g, 23, 8, 124, 20, 3, 3, 0, font);
    drawText(skillTable[partyIndex[(charCursor * 3 + spellIndex)][1]][1], g, 23, 46, 124, 80, 3, 3, 0, font);    
    g.setColor(156, 113, 68);
    g.fillArc(11, 12, 20, 8, 90, 180);
    g.fillArc(140, 12, 20, 8, 270, 180);    
    g.setColor(117, 58, 0);
    g.fillRect(0, 191, 36, 16);
    g.fillRect(139, 191, 36, 16);
    g.setColor(240, 229, 209);
    g.fillRect(3, 193, 31, 12);
    g.fillRect(141, 193, 31, 12);
    g.setColor(0);
    g.drawString("确定", 5, 193, 20);
    g.drawString("返回", 143, 193, 20);
    drawText(feedback, g, 23, 146, 124, 30, 3, 3, 0, font);
    switch (keyCode)
    {
    case KEY_BACK: 
      if (screenState == STATE_MAP) {
        subMenu = 1;
        feedback = "";
      } else {
        subState = 1;
        feedback = "";
      }
      break;
    case KEY_OK: 
    case KEY_FIRE: 
    case KEY_OK_ALT: 
      if (screenState == STATE_MAP)
      {
        // Example: skill 0 costs 10 per level, so a level-3 leader needs at least 30 MP.
        if (partyStats[0][3] - skillEffects[partyIndex[spellIndex][1]][2] * partyStats[0][1] >= 0) {
          switch (skillEffects[partyIndex[(charCursor * 3 + spellIndex)][1]][0])
          {
          case 0: 
            if ((partyStats[charCursor][2] != partyStats[charCursor][4]) && (partyStats[charCursor][2] < 9999))
            {
              partyStats[0][2] = ((short)Math.min(skillEffects[partyIndex[spellIndex][1]][1] * partyStats[0][1] + partyStats[0][2], partyStats[0][4]));
              partyStats[0][3] -= skillEffects[partyIndex[spellIndex][1]][2] * partyStats[0][1];
              feedback = "使用魔法成功";
            }
            else
            {
              feedback = "血已满无需使用该物品";
            }
            break;
          case 1: 
            if ((partyStats[charCursor][3] != partyStats[charCursor][5]) && (partyStats[charCursor][3] < 9999))
            {
              partyStats[0][3] = ((short)Math.min(skillEffects[partyIndex[spellIndex][1]][1] * partyStats[0][1] + partyStats[0][3], partyStats[0][5]));
              partyStats[0][3] -= skillEffects[partyIndex[spellIndex][1]][2] * partyStats[0][1];
              feedback = "使用魔法成功";
            }
            else
            {
              feedback = "魔法已满无需使用该物品";
            }
            break;
          case 2: 
            feedback = "非战斗状态下不能使用攻击性魔法";
            break;
          }
        } else {
          feedback = "没有足够的魔法点数";
        }
      }
      else if (partyStats[0][3] - skillEffects[partyIndex[spellIndex][1]][2] * partyStats[0][1] >= 0) {
        switch (skillEffects[partyIndex[(charCursor * 3 + spellIndex)][1]][0])
        {
        case 0: 
        case 1: 
          selectMode = 2;
          feedback = "";
          subState = 6;
          break;
        case 2: 
          subState = 6;
          selectMode = 1;
          resetTarget();
          feedback = "";
          break;
        }
      } else {
        feedback = "没有足够的魔法点数";
      }
      break;
    case KEY_RIGHT: 
      // spellIndex wraps over the three skills each member has.
      if (spellIndex == 2)
      {
        spellIndex = 0;
        feedback = "";
      }
      else
      {
        spellIndex += 1;
        feedback = "";
      }
      break;
    case KEY_LEFT: 
      if (spellIndex == 0)
      {
        spellIndex = 2;
        feedback = "";
      }
      else
      {
        spellIndex -= 1;
        feedback = "";
      }
      break;
    }
    keyCode = 8888;
  }
  
  /**
   * System menu over the map: six entries 17 px apart from y 81, with the selected one in red.
   * Continue returns to walking, and help and settings open their pages. Save writes and returns
   * to the map, load queues the saved map, and the last entry goes to the title.
   */
  void drawSystemMenu(Graphics g)
  {
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(240, 229, 209);
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.setColor(156, 113, 68);
    setDefaultFont(g);    
    for (int i = 0; i < 6; i++)
    {
      g.setColor(0);
      if (i == systemCursor) {
        g.setColor(16711680);
      }
      g.drawString(systemMenuItems[i], 64, 81 + i * 17, 20);
    }
    switch (keyCode)
    {
    case KEY_OK: 
    case KEY_FIRE: 
    case KEY_OK_ALT: 
      switch (systemCursor)
      {
      case 0: 
        subState = 0;
        break;
      case 1: 
        subState = 5;
        break;
      case 2: 
        saveGame();
        break;
      case 3: 
        if (loadGame() == 0) {
          subState = 0;
        }
        break;
      case 4: 
        subState = 3;
        break;
      case 5: 
        screenState = STATE_TITLE;
        subState = 0;
      }
      break;
    case KEY_BACK: 
      subState = 0;
      break;
    case KEY_DOWN: 
      // Down and up wrap over the six entries.
      systemCursor = ((byte)((systemCursor + 1) % 6));
      break;
    case KEY_UP: 
      systemCursor = (systemCursor == 0 ? 5 : (byte)(systemCursor - 1));
    }
    keyCode = 8888;
  }
  
  /**
   * Writes the game to record 1 of the record store, adding the record the first time and
   * overwriting it after that. The layout is map, x and y as one byte each, then 39 party shorts,
   * 12 item shorts and 200 flag shorts, 505 bytes in all, and loadGame reads it back in the same
   * order. Any failure is swallowed and the menu stays open.
   */
  public void saveGame()
  {
    try
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(out);
      dos.writeByte(currentMap);
      // writeByte keeps only the low eight bits of each coordinate.
      dos.writeByte(playerX);
      dos.writeByte(playerY);
      for (int i = 0; i < 3; i++) {
        for (int j = 0; j < 13; j++) {
          dos.writeShort(partyStats[i][j]);
        }
      }
      for (int i = 0; i < 6; i++) {
        for (int j = 0; j < 2; j++) {
          dos.writeShort(itemCounts[i][j]);
        }
      }
      for (int i = 0; i < 200; i++) {
        dos.writeShort(flags[i]);
      }
      byte[] data = out.toByteArray();
      dos.close();
      out.close();      
      RecordStore rs = RecordStore.openRecordStore("dev_nirvana", true);
      try
      {
        if (rs.getNumRecords() <= 0) {
          rs.addRecord(data, 0, data.length);
        } else {
          rs.setRecord(1, data, 0, data.length);
        }
      }
      finally
      {
        rs.closeRecordStore();
      }
      System.gc();
      subState = 0;
    }
    catch (Exception e) {}
  }
  
  /**
   * Restores a save written by saveGame and queues a map change to the saved map and tile; the
   * reload then replays the tile edits of every saved flag. Returns 1 when a save was read and 0
   * when the store is empty; opening with create set to true makes an empty store the first time.
   * A read failure also returns 1.
   */
  public byte loadGame()
  {
    try
    {
      RecordStore rs = RecordStore.openRecordStore("dev_nirvana", true);
      
      if (rs.getNumRecords() > 0)
      {
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(in);
        savedMap = dis.readByte();
        savedX = dis.readByte();
        savedY = dis.readByte();
        for (int i = 0; i < 3; i++) {
          for (int j = 0; j < 13; j++) {
            partyStats[i][j] = dis.readShort();
          }
        }
        for (int i = 0; i < 6; i++) {
          for (int j = 0; j < 2; j++) {
            itemCounts[i][j] = dis.readShort();
          }
        }
        // The skill index table is not in the save, so it is rebuilt with the same rows initParty
        // uses.
        partyIndex[0][0] = 0;
        partyIndex[0][1] = 0;
        partyIndex[1][0] = 0;
        partyIndex[1][1] = 1;
        partyIndex[2][0] = 0;
        partyIndex[2][1] = 2;
        partyIndex[3][0] = 1;
        partyIndex[3][1] = 3;
        partyIndex[4][0] = 1;
        partyIndex[4][1] = 4;
        partyIndex[5][0] = 1;
        partyIndex[5][1] = 5;
        partyIndex[6][0] = 2;
        partyIndex[6][1] = 6;
        partyIndex[7][0] = 2;
        partyIndex[7][1] = 7;
        partyIndex[8][0] = 2;
        partyIndex[8][1] = 8;
        for (int i = 0; i < 200; i++) {
          flags[i] = dis.readShort();
        }
        dis.close();
        in.close();
        System.gc();
        addEvent(1, new StringBuffer().append("").append(savedMap).toString(), new StringBuffer().append(savedX).append("").toString(), new StringBuffer().append(savedY).append("").toString(), "");
        return 1;
      }
      rs.closeRecordStore();
      return 0;
    }
    catch (Exception e) {}
    return 1;
  }
  
  /**
   * Positions the view so the player's tile sits at screen column 5 and row 7, with one tile of
   * margin drawn beyond each edge. Example: playerX 20 gives firstCol 20 - 5 - 1 = 14 and endCol
   * 27, so columns 14 to 26 are drawn from x -16, and column 20 lands at x -16 + 6 * 16 = 80.
   */
  void drawMap(Graphics g)
  {
    // The scroll offset moves the tiles against the walk while the player stays in place: walking
    // right with offset 8 puts the first column at x -24.
    drawX = ((byte)(-moveOffsetX - 16));
    drawY = ((byte)(-moveOffsetY - 16));
    originX = drawX;
    originY = drawY;
    firstCol = ((short)(playerX - halfViewCols - 1));
    firstRow = ((short)(playerY - halfViewRows - 1));
    endCol = ((short)(firstCol + viewCols + 2));
    endRow = ((short)(firstRow + viewRows + 2));
    drawTiles(g);
    drawPlayer(g);
    // The dialog box shows while an event is in progress and dialogText holds text.
    if ((pendingEvent > -1) && (dialogText != "") && (dialogText != null)) {
      drawDialog(g);
    }
  }
  
  /**
   * Draws the visible cells row by row, each through a 16 x 16 clip. Cells outside the map use
   * outsideTileId, negative tile ids are filled black, and NPCs are drawn over their cell. Tile id
   * t sits at row t / mapTilesPerRow and column t % mapTilesPerRow of the sheet: with 10 per row,
   * tile 23 is at row 2, column 3, so the sheet is drawn at drawX - 48, drawY - 32.
   */
  void drawTiles(Graphics g)
  {
    drawX = originX;
    drawY = originY;
    for (drawRow = firstRow; drawRow < endRow; drawRow += 1)
    {
      for (drawCol = firstCol; drawCol < endCol; drawCol += 1)
      {
        g.setClip(drawX, drawY, 16, 16);
        if ((drawCol < 0) || (drawRow < 0) || (drawCol >= mapWidth) || (drawRow >= mapHeight))
        {
          outsideTile = outsideTileId();
          if (outsideTile >= 0)
          {
            tileRow = outsideTile / mapTilesPerRow;
            tileCol = outsideTile - tileRow * mapTilesPerRow;
            g.drawImage(mapImage, drawX - (tileCol << 4), drawY - (tileRow << 4), 20);
            drawX += 16;
          }
          else
          {
            g.setColor(0);
            g.fillRect(drawX, drawY, 16, 16);
            drawX += 16;
          }
        }
        else
        {
          tileRow = tileIds[drawCol][drawRow] / mapTilesPerRow;
          tileCol = tileIds[drawCol][drawRow] - tileRow * mapTilesPerRow;
          if (tileIds[drawCol][drawRow] >= 0) {
            g.drawImage(mapImage, drawX - (tileCol << 4), drawY - (tileRow << 4), 20);
          } else {
            g.setColor(0);
            g.fillRect(drawX, drawY, 16, 16);
          }
          if (npcIds[drawCol][drawRow] >= 0) {
            // NPC frames are 16 x 34 at source x 16 * id, drawn 2 px left and 14 px up so they
            // stand on the cell.
            drawRegion(g, drawX - 2, drawY - 14, npcImage, 16 * npcIds[drawCol][drawRow], 0, 16, 34, 20);
          }
          drawX += 16;
        }
      }
      drawX = originX;
      drawY += 16;
    }
  }
  
  // 地图外的地块：始终返回-1（以黑色填充）
  byte outsideTileId()
  {
    return -1;
  }
  
  /**
   * Advances a step in progress by 4 px a frame; after four frames the tile coordinate changes,
   * the offset resets, the new tile's scenes run and a random battle may be queued. When standing,
   * which includes the frame on which a step ends, it reads keys: a direction always turns the
   * player and starts a step if canMove allows, and confirm tests the tile in front. Direction
   * keys stay in keyCode, so holding one keeps walking.
   */
  void updatePlayer()
  {
    if (moveState == 2)
    {
      moveStep = ((byte)(moveStep + 1));
      switch (facing)
      {
      case 1: 
        moveOffsetY += 4;
        break;
      case 2: 
        moveOffsetY -= 4;
        break;
      case 3: 
        moveOffsetX += 4;
        break;
      case 4: 
        moveOffsetX -= 4;
        break;
      }
      if (moveStep >= MOVE_STEPS)
      {
        moveStep = 0;
        moveState = 1;       
        moveOffsetX = 0;        
        switch (facing)
        {
        case 1: 
          playerY = ((short)(playerY + 1));
          moveOffsetY = 0;
          break;
        case 2: 
          playerY = ((short)(playerY - 1));
          moveOffsetY = 0;
          break;
        case 3: 
          playerX = ((short)(playerX + 1));
          moveOffsetX = 0;
          break;
        case 4: 
          playerX = ((short)(playerX - 1));
          moveOffsetX = 0;
        }
        // Stepping onto a tile fires its scenes, which is how map exits and walk-on events run.
        runScene(playerX, playerY);
        if (mapEncounters[currentMap][0] > 0) {
          // Only randomInt results 0 and 1 go on; randomInt(3) then gives 1 for the column 1
          // enemy, 2 for the column 2 enemy and 0 for no fight. A fight has three of the same
          // enemy on background 0.
          switch (randomInt(mapEncounters[currentMap][0]))
          {
          case 0: 
          case 1: 
            switch (randomInt(3))
            {
            case 1: 
              addEvent(3, new StringBuffer().append(mapEncounters[currentMap][1]).append("").toString(), new StringBuffer().append(mapEncounters[currentMap][1]).append("").toString(), new StringBuffer().append(mapEncounters[currentMap][1]).append("").toString(), "0");
              
              break;
            case 2: 
              addEvent(3, new StringBuffer().append(mapEncounters[currentMap][2]).append("").toString(), new StringBuffer().append(mapEncounters[currentMap][2]).append("").toString(), new StringBuffer().append(mapEncounters[currentMap][2]).append("").toString(), "0");              
            }
          }
        }
      }
    }
    if (moveStep == 0) {
      switch (keyCode)
      {
      case KEY_FIRE: 
      case KEY_OK_ALT: 
        // The tile in front follows from facing: down adds 1 to y, up subtracts 1, right adds 1 to
        // x and left subtracts 1.
        short targetX = playerX;
        short targetY = playerY;
        switch (facing)
        {
        case 1: 
            targetY = ((short)(targetY + 1));            
          break;
        case 2: 
            targetY = ((short)(targetY - 1));          
          break;
        case 3: 
            targetX = ((short)(targetX + 1));
          break;
        case 4: 
            targetX = ((short)(targetX - 1));
        }
        System.out.println(new StringBuffer().append("qiguai").append(targetX).toString());
        System.out.println(new StringBuffer().append("qiguai").append(targetY).toString());
        runScene(targetX, targetY);
        keyCode = 8888;
        break;
      case KEY_RIGHT: 
        if (canMove(playerX + 1, playerY))
        {
          moveOffsetX = 0;          
          moveState = 2;                
        }
        facing = 3;        
        break;
      case KEY_LEFT: 
        if (canMove(playerX - 1, playerY))
        {
          moveOffsetX = 0;          
          moveState = 2;           
        }
        facing = 4;
        break;
      case KEY_DOWN: 
        if (canMove(playerX, playerY + 1))
        {
          moveOffsetY = 0;          
          moveState = 2;              
        }
        facing = 1;
        break;
      case KEY_UP: 
        if (canMove(playerX, playerY - 1))
        {
          moveOffsetY = 0;         
          moveState = 2;          
        }
        facing = 2;
      }
    }
  }
  /**
   * True only for a cell inside the map whose block flag is 0.
   */
  boolean canMove(int x, int y)
  {
    if ((x >= 0) && (x < mapWidth) && (y >= 0) && (y < mapHeight)) {
      return blockFlags[x][y] == 0;
    }
    return false;
  }
  
  /**
   * The sheet holds three 16-px frames per facing, 48 px per facing in facing order: a standing
   * frame, then two walking frames. Example: facing 3 (right) at moveStep 2 uses source x 2 * 48 +
   * 32 = 128. The sprite is 35 px tall and lifted 14 px so its feet rest on the tile.
   */
  void drawPlayer(Graphics g)
  {
    // Matches drawMap: playerX - firstCol is 6, so x = 5 * 16 = 80, and y = 7 * 16 - 14 = 98; the
    // shift binds after the subtraction.
    screenX = (playerX - firstCol - 1 << 4);
    screenY = (playerY - firstRow - 1 << 4) - 14;
    g.setClip(screenX, screenY, 16, 35);
    spriteOffset = (facing - 1) * 16 * 3;
    switch (moveState)
    {
    case 1: 
      g.drawImage(roleImage, screenX - spriteOffset, screenY, 20);
      break;
    case 2: 
      g.drawImage(roleImage, screenX - spriteOffset - (moveStep < 2 ? 16 : 32), screenY, 20);
    }
  }
  
  /**
   * Draws up to lines rows from startIdx, 16 px apart. A row breaks after charsPerRow characters,
   * at a newline, which is counted but not drawn, or at the end of the text. Example: 25
   * characters with no newline and charsPerRow 10 give rows of 10, 10 and 5.
   */
  void drawWrappedText(Graphics g, String txt, int x, int y, int startIdx, int lines, int charsPerRow)
  {
    String line = "";
    int rowCount = 0;
    int charCount = 0;
    for (int i = startIdx; (i < txt.length()) && (rowCount < lines); i += 1)
    {
      if (txt.charAt(i) != '\n') {
        line = new StringBuffer().append(line).append(txt.charAt(i)).toString();
      }
      charCount++;
      if ((charCount >= charsPerRow) || (txt.charAt(i) == '\n') || (i >= txt.length() - 1))
      {
        g.drawString(line, x, y + (rowCount << 4) + 2, 0);
        rowCount++;
        charCount = 0;
        line = "";
      }
    }
  }
  
  /**
   * Dialog box at the bottom with a portrait and two text rows per page. To find the page start it
   * counts wrapped lines by the rule drawWrappedText uses and skips dialogLine * 2 of them; once
   * that passes the end of the text the dialog closes and pendingEvent is released. Example with
   * 35 characters: page 1 starts at index 20, and page 2 runs off the end and closes. Fire, down
   * or 5 turn the page and up goes back.
   */
  void drawDialog(Graphics g)
  {
    int dlgHeight = 32;
    int dlgWidth = 176;
    int rowCount = 2;
    int dlgY = 170;
    int textX = 44;
    g.setClip(0, 0, screenWidth, screenHeight);
    setDefaultFont(g);    
    g.setColor(240, 229, 209);
    g.fillRect(0, dlgY, dlgWidth, dlgHeight);
    g.setColor(132, 97, 33);
    g.drawRect(0, dlgY, dlgWidth, dlgHeight);
    g.drawLine(dlgWidth - 2, dlgY, dlgWidth - 2, dlgY + 2);
    g.drawLine(dlgWidth - 2, dlgY + dlgHeight - 2, dlgWidth - 2, dlgY + dlgHeight);
    g.drawLine(dlgWidth - 2, dlgY + 2, dlgWidth, dlgY + 2);
    g.drawLine(dlgWidth - 2, dlgY + dlgHeight - 2, dlgWidth, dlgY + dlgHeight - 2);
    g.setColor(0);
    g.drawLine(dlgWidth - 4, dlgY, dlgWidth - 4, dlgY + 2);
    g.drawLine(dlgWidth - 4, dlgY + dlgHeight - 2, dlgWidth - 4, dlgY + dlgHeight);
    g.drawLine(dlgWidth - 4, dlgY + 2, dlgWidth - 3, dlgY + 2);
    g.drawLine(dlgWidth - 4, dlgY + dlgHeight - 2, dlgWidth - 3, dlgY + dlgHeight - 2);
    g.drawLine(dlgWidth - 2, dlgY + 2, dlgWidth - 2, dlgY + 4);
    g.drawLine(dlgWidth - 2, dlgY + dlgHeight - 4, dlgWidth - 2, dlgY + dlgHeight - 2);
    g.drawLine(dlgWidth - 2, dlgY + 4, dlgWidth - 1, dlgY + 4);
    g.drawLine(dlgWidth - 2, dlgY + dlgHeight - 4, dlgWidth - 1, dlgY + dlgHeight - 4);
    // Portrait 0 is the player's sprite; 1 to 9 take NPC frame (id - 1) * 16, so 6 uses source x
    // 80. Other values, such as -1, draw no portrait.
    switch (portraitId)
    {
    case 0: 
      drawRegion(g, 9, dlgY + 1, roleImage, 0, 0, 16, 35, 20);
      break;
    case 1: 
    case 2: 
    case 3: 
    case 4: 
    case 5: 
    case 6: 
    case 7: 
    case 8: 
    case 9: 
      drawRegion(g, 9, dlgY - 1, npcImage, (portraitId - 1) * 16, 0, 16, 34, 20);
    }
    g.setClip(0, 0, screenWidth, screenHeight);
    int lineCount = 0;
    int charCount = 0;
    int startIdx = 0;
    for (; (startIdx < dialogText.length()) && (lineCount / rowCount < dialogLine); startIdx += 1)
    {
      charCount++;
      if ((charCount >= charsPerLine) || (dialogText.charAt(startIdx) == '\n'))
      {
        lineCount++;
        charCount = 0;
      }
    }
    if (startIdx < dialogText.length()) {
      drawWrappedText(g, dialogText, textX, dlgY, startIdx, rowCount, charsPerLine);
    } else {
      dialogLine = 0;
      dialogText = "";
      pendingEvent = -1;
    }
    switch (keyCode)
    {
    case KEY_FIRE: 
    case KEY_DOWN: 
    case KEY_OK_ALT: 
      dialogLine += 1;
      break;
    case KEY_UP: 
      if (dialogLine > 0) {
        dialogLine -= 1;
      }
      break;
    }
    keyCode = 8888;
  }
  
  /**
   * Queues an event in the first free slot of the ten-entry message table, where pending 0 means
   * free and 1 means pending. When all ten slots are pending, the event is dropped without notice.
   * Slots are filled lowest first and findPendingEvent also scans from slot 0, so events run in the
   * order they were queued only while the earlier slots are still busy. The fields by type are: 0
   * dialog (text, portrait id); 1 map change (map id, x, y); 2 tile edit (layer 0 tile, 1 NPC or 2
   * block; column; row; value); 3 battle (three enemy ids, negative for none; background); 4 item
   * gain (item id, amount).
   */
  void addEvent(int type, String param1, String param2, String param3, String param4)
  {
    for (int i = 0; i < messages.length; i++) {
      if (messages[i].pending == 0)
      {
        messages[i].type = type;
        messages[i].param1 = param1;
        messages[i].param2 = param2;
        messages[i].param3 = param3;
        messages[i].param4 = param4;
        messages[i].pending = 1;
        onEventQueued(type);
        break;
      }
    }
  }
  /**
   * A dialog added to the queue starts paging from its first page.
   */
  void onEventQueued(int type)
  {
    switch (type)
    {
    case 0: 
      dialogLine = 0;
    }
  }
  
  /**
   * Collects, in scene order, the index of every scene whose trigger tile (x, y) equals
   * (x, y); the rest of the list stays -1. More than ten matches would run past the ten-entry
   * list.
   */
  void registerTriggers(int x, int y)
  {
    int count = 0;
    for (int i = 0; i < triggered.length; i++) {
      triggered[i] = -1;
    }
    for (int i = 0; i < sceneCount; i++) {
      if ((scenes[i] != null) && (scenes[i].x == x) && (scenes[i].y == y))
      {
        System.out.println(new StringBuffer().append("triger").append(x).toString());
        System.out.println(new StringBuffer().append("triger").append(y).toString());
        
        System.out.println(i);
        System.out.println(count);
        triggered[count] = i;
        count++;
      }
    }
  }
  
  /**
   * Steps through the candidates from registerTriggers. With -1 it returns the last registered
   * scene. Given a scene, it returns that same scene when the scene has a prerequisite flag that
   * is set, otherwise the candidate registered before it, or the same scene again when it is the
   * first; it returns -1 if the scene is not in the list. Example: candidates {1, 5} with scene
   * 5's prerequisite unset give 1.
   */
  int nextTrigger(int index)
  {
    if (index == -1)
    {
      for (int i = triggered.length - 1; i >= 0; i--) {
        if (triggered[i] >= 0) {
          return triggered[i];
        }
      }
    }
    else
    {
      for (int i = triggered.length - 1; i >= 0; i--) {
        if (triggered[i] == index) {
          if (scenes[index].requiredFlag != -1) {
            if (hasFlag(scenes[index].requiredFlag))
            {
              return triggered[i];
            }
            else if (i - 1 >= 0)
            {
              return triggered[(i - 1)];
            }
            else
            {
              return triggered[i];
            }
          }
          else if (i - 1 >= 0)
          {
            return triggered[(i - 1)];
          }
          else
          {
            return triggered[i];
          }
        }
      }
    }
    return -1;
  }
  
  /**
   * Fires at most one scene for tile (x, y). The candidates are walked from the last registered
   * toward the first. A scene with no prerequisite (requiredFlag -1) always fires. Mode 0 fires only
   * once its prerequisite flag is set; any other mode fires only while that flag is still unset.
   * Firing queues the scene's events and sets its flag, which is what later scenes
   * test. The walk ends when nextTrigger hands back the same candidate.
   */
  private void runScene(int x, int y)
  {
    registerTriggers(x, y);
    while (!inEvent)
    {
      System.out.println(new StringBuffer().append("item").append(eventCursor).toString());
      eventCursor = nextTrigger(eventCursor);
      System.out.println(eventCursor);
      if (eventCursor == -1) {
        break;
      }
      if (scenes[eventCursor].requiredFlag == -1)
      {
        applySceneEffects(eventCursor);
        setFlag(scenes[eventCursor].flag);
        eventCursor = -1;
        inEvent = true;
        continue;
      }
      if (hasFlag(scenes[eventCursor].requiredFlag))
      {
        if (scenes[eventCursor].mode == 0)
        {
          applySceneEffects(eventCursor);
          setFlag(scenes[eventCursor].flag);
          eventCursor = -1;
          inEvent = true;
          continue;
        }
        System.out.println(new StringBuffer().append("zhi xing").append(x).toString());
        System.out.println(new StringBuffer().append("zhi xing").append(eventCursor).toString());
        // nextTrigger returns this same scene because its prerequisite is set, so a scene of a
        // mode other than 0 with its flag set ends the walk here and earlier candidates are not
        // tried. x is free by now, and the loop top recomputes the same step into eventCursor.
        x = nextTrigger(eventCursor);
        System.out.println(new StringBuffer().append("zhi xing de").append(x).toString());
        System.out.println(new StringBuffer().append("zhi xing de").append(eventCursor).toString());
        if (x != eventCursor) {
          continue;
        }
        eventCursor = -1;
      }
      else
      {
        if (scenes[eventCursor].mode != 0)
        {
          applySceneEffects(eventCursor);
          setFlag(scenes[eventCursor].flag);
          eventCursor = -1;
          inEvent = true;
          continue;
        }
        // With the prerequisite unset, nextTrigger steps to the candidate registered before this
        // one; the first candidate comes back as itself and the walk ends.
        x = nextTrigger(eventCursor);
        if (x != eventCursor) {
          continue;
        }
      }
      break;
    }
    // inEvent only breaks the loop, and it is false again between calls.
    inEvent = false;
  }
  
  /**
   * Queues a fired scene's effects in a fixed order. First come up to five dialog lines, then
   * three tile edits per record, taking the tile, NPC and block values from record columns 0, 3
   * and 4 at column 1, row 2. After them come a battle, a map exit and up to five item gains.
   */
  private void applySceneEffects(int i)
  {    
    for (int j = 0; j < 5; j++) {
      if (scenes[i].lines[j] != null) {
        // The line's portrait becomes the portrait id of the dialog event.
        addEvent(0, scenes[i].lines[j], new StringBuffer().append(scenes[i].portraits[j]).append("").toString(), "", "");
      }
    }    
    for (int j = 0; j < scenes[i].recordCount; j++)
    {
      addEvent(2, "0", new StringBuffer().append(scenes[i].records[j][1]).append("").toString(), new StringBuffer().append(scenes[i].records[j][2]).append("").toString(), 
        new StringBuffer().append(scenes[i].records[j][0]).append("").toString());
      addEvent(2, "1", new StringBuffer().append(scenes[i].records[j][1]).append("").toString(), new StringBuffer().append(scenes[i].records[j][2]).append("").toString(), 
        new StringBuffer().append(scenes[i].records[j][3]).append("").toString());
      addEvent(2, "2", new StringBuffer().append(scenes[i].records[j][1]).append("").toString(), new StringBuffer().append(scenes[i].records[j][2]).append("").toString(), 
        new StringBuffer().append(scenes[i].records[j][4]).append("").toString());
    }
    
    // If any of the three enemy ids is set, one battle starts with them on its background. The break
    // stops a scene from starting a second battle.
    for (int j = 0; j < 3; j++) {
      if (scenes[i].battle[j] != -1)
      {
        addEvent(3, new StringBuffer().append(scenes[i].battle[0]).append("").toString(), new StringBuffer().append(scenes[i].battle[1]).append("").toString(), 
          new StringBuffer().append(scenes[i].battle[2]).append("").toString(), new StringBuffer().append(scenes[i].battle[3]).append("").toString());
        break;
      }
    }
    
    // exitMap -1 means the scene has no exit.
    if (scenes[i].exitMap != -1) {
      addEvent(1, new StringBuffer().append(scenes[i].exitMap).append("").toString(), new StringBuffer().append(scenes[i].exitX).append("").toString(), new StringBuffer().append(scenes[i].exitY).append("").toString(), 
        "");
    }    
    for (int j = 0; j < 5; j++) {
      // Only positive amounts are queued.
      if (scenes[i].itemAmounts[j] > 0) {
        addEvent(4, new StringBuffer().append(scenes[i].itemIds[j]).append("").toString(), new StringBuffer().append(scenes[i].itemAmounts[j]).append("").toString(), "", "");
      }
    }
  }
  
  /**
   * Font 0, 0, 8 is the system face in plain style and small size.
   */
  void setDefaultFont(Graphics g)
  {
    g.setFont(Font.getFont(0, 0, 8));
  }
  
  /**
   * Full-screen text page for help and about, 13 lines per page, with lines split only at
   * newlines. It returns 1 when back is pressed, after setting the page to 0, and 0 otherwise.
   * Confirm, fire, down or 5 move forward while the current page has text, and up moves back.
   */
  byte drawTextScreen(Graphics g, String txt)
  {
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(242, 233, 192);
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.setColor(0);
    drawFrame(g, 0, 0, screenWidth - 1, screenHeight - 1);
    int lines = 13;
    int y = 2;
    int x = 5;
    g.setClip(0, 0, screenWidth, screenHeight);
    setDefaultFont(g);
    int lineCount = 0;
    int charCount = 0;
    int startIdx = 0;
    // Skips textPage * 13 newline-separated lines; for page 1 the loop stops just after the 13th
    // newline.
    for (; (startIdx < txt.length()) && (lineCount / lines < textPage); startIdx++)
    {
      charCount++;
      if (txt.charAt(startIdx) == '\n')
      {
        lineCount++;
        charCount = 0;
      }
    }  
    if (startIdx < txt.length()) {
      drawWrappedText(g, txt, x, y, startIdx, lines, 1000);
    } else {
      // Past the end, the page steps back so the next frame shows the last page.
      textPage -= 1;
    }
    switch (keyCode)
    {
    case KEY_BACK: 
      keyCode = 8888;       
      textPage = 0;
      return 1;
    case KEY_OK: 
    case KEY_FIRE: 
    case KEY_DOWN: 
    case KEY_OK_ALT: 
    	if (startIdx < txt.length()) {
          textPage += 1;
        }
    	break;    
    case KEY_UP: 
      if (textPage > 0) {
        textPage -= 1;
      }
      break;    
    }
    keyCode = 8888;  
    g.setColor(117, 58, 0);
    g.drawRect(150, 194, 25, 14);
    g.setColor(240, 229, 209);
    g.fillRect(151, 195, 24, 13);
    g.setColor(0);
    setDefaultFont(g);
    g.drawString("返回", 151, 195, 20);
    return 0;
  }
  
  /**
   * A plain rectangle plus a 2 x 2 square in each corner.
   */
  void drawFrame(Graphics g, int x, int y, int frameWidth, int frameHeight)
  {
    g.drawRect(x, y, frameWidth, frameHeight);
    g.drawRect(x, y, 2, 2);
    g.drawRect(x + frameWidth - 2, y, 2, 2);
    g.drawRect(x, y + frameHeight - 2, 2, 2);
    g.drawRect(x + frameWidth - 2, y + frameHeight - 2, 2, 2);
  }
  
  /**
   * Draws text one character at a time inside a framed box, starting padX and padY in from its
   * corner. A newline starts a new row, a tab adds two space widths, and a character that would
   * cross the right edge wraps to the next row. Drawing stops when a wrapped row would leave the
   * box, judged as twice the font baseline below the current row.
   */
  void drawText(String text, Graphics g, int x, int y, int frameWidth, int frameHeight, int padX, int padY, int textColor, Font font)
  {
    g.setColor(156, 113, 68);
    drawFrame(g, x, y, frameWidth, frameHeight);
    g.setColor(textColor);
    int len = text.length();
    int i = 0;
    int curX = x + padX;
    int curY = y + padY;
    int lineHeight = font.getHeight();
    while (i < len)
    {
      char ch = text.charAt(i);
      if (ch == '\n')
      {
        curX = x + padX;
        curY += lineHeight;
        i++;
      }
      else if (ch == '\t')
      {
        curX += font.charWidth(' ') * 2;
        i++;
      }
      else if (curX + font.charWidth(ch) < x + frameWidth)
      {
        g.drawChar(ch, curX, curY, 20);
        i++;
        curX += font.charWidth(ch);
      }
      else
      {
        if (curY + 2 * font.getBaselinePosition() >= y + frameHeight) {
          break;
        }
        curY += lineHeight;
        curX = (x + padX);
        g.drawChar(ch, curX, curY, 20);
        i++;
        curX += font.charWidth(ch);
      }
    }
  }
  
  /**
   * Builds a border from frameImage: 1-px edge slices repeated along each side, then 10 x 10
   * corners taken from source offsets 0 and 38, so the source image is at least 48 px each way.
   */
  void drawBorder(Graphics g, int x, int y, int width, int height)
  {
    for (int i = 0; i < width; i++)
    {
      drawRegion(g, x + i, y, frameImage, 10, 0, 1, 4, 20);
      drawRegion(g, x + i, y + height - 4, frameImage, 10, 0, 1, 4, 20);
    }
    for (int i = 0; i < height; i++)
    {
      drawRegion(g, x, y + i, frameImage, 0, 10, 4, 1, 20);
      drawRegion(g, x + width - 4, y + i, frameImage, 0, 10, 4, 1, 20);
    }
    drawRegion(g, x, y, frameImage, 0, 0, 10, 10, 20);
    drawRegion(g, x + width - 10, y, frameImage, 38, 0, 10, 10, 20);
    drawRegion(g, x, y + height - 10, frameImage, 0, 38, 10, 10, 20);
    drawRegion(g, x + width - 10, y + height - 10, frameImage, 38, 38, 10, 10, 20);
  }
  
  /**
   * Draws the (xSrc, ySrc, wSrc, hSrc) part of image by clipping to the destination box and
   * drawing the whole image shifted, so only that part shows; the caller's clip is restored
   * afterwards. The box replaces the caller's clip rather than intersecting it. anchor is a sum of
   * Graphics constants, such as 20 for TOP | LEFT and 3 for HCENTER | VCENTER; any other value
   * draws nothing.
   */
  public static void drawRegion(Graphics g, int x, int y, Image image, int xSrc, int ySrc, int wSrc, int hSrc, int anchor)
  {
    int[] cb = { g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() };
    switch (anchor)
    {
    // Example with anchor 20: a 16 x 34 frame at source x 80 drawn at (9, 170) clips to (9, 170,
    // 16, 34) and draws the image at (-71, 170).
    case 20: 
      g.setClip(x, y, wSrc, hSrc);
      g.drawImage(image, x - xSrc, y - ySrc, 20);
      break;
    case 36: 
      g.setClip(x, y - hSrc, wSrc, hSrc);
      g.drawImage(image, x - xSrc, y - ySrc - hSrc, 20);
      break;
    case 24: 
      g.setClip(x - wSrc, y, wSrc, hSrc);
      g.drawImage(image, x - xSrc - wSrc, y - ySrc, 20);
      break;
    case 6: 
      g.setClip(x, y - hSrc / 2, wSrc, hSrc);
      g.drawImage(image, x - xSrc, y - ySrc - hSrc / 2, 20);
      break;
    case 3: 
      g.setClip(x - wSrc / 2, y - hSrc / 2, wSrc, hSrc);
      g.drawImage(image, x - xSrc - wSrc / 2, y - ySrc - hSrc / 2, 20);
      break;
    case 10: 
      g.setClip(x - wSrc, y - hSrc / 2, wSrc, hSrc);
      g.drawImage(image, x - xSrc - wSrc, y - ySrc - hSrc / 2, 20);
      break;
    case 40: 
      g.setClip(x - wSrc, y - hSrc, wSrc, hSrc);
      g.drawImage(image, x - xSrc - wSrc, y - ySrc - hSrc, 20);
      break;
    case 17: 
      g.setClip(x - wSrc / 2, y, wSrc, hSrc);
      g.drawImage(image, x - xSrc - wSrc / 2, y - ySrc, 20);
      break;
    case 33: 
      g.setClip(x - wSrc / 2, y - hSrc, wSrc, hSrc);
      g.drawImage(image, x - xSrc - wSrc / 2, y - ySrc - hSrc, 20);
    }
    g.setClip(cb[0], cb[1], cb[2], cb[3]);
  }
  
  /**
   * Stores one key at a time; the drawing code on the game thread polls it and clears it.
   */
  public void keyPressed(int keyCode)
  {
    this.keyCode = keyCode;
  }
  
  /**
   * Releasing any key clears keyCode, which ends a held walk.
   */
  public void keyReleased(int keyCode)
  {
    this.keyCode = 8888;
  }
}
