/*
 * Holds the state of one play session and drives it frame by frame: reset starts a game,
 * enterStage loads a stage's map, units and scripts, update(key) advances the session according to
 * a mode byte kept in stateRegs, and paint draws the result. On stage entry the mode goes from 2
 * or 1 through 15 to normal play in 4; other values each open a single menu screen in
 * activeScreens. pickTarget resolves movement and hits against map edges, units, ground items and
 * per-quarter terrain flags. The coordinate helpers and moveCamera share the viewport array as
 * scratch output and as camera state. The same object also tracks quests and badge levels with
 * their stat bonuses, and builds the text for paid SMS prompts.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Passes itself to the units, menus, projectiles and managers it creates.
 */
public final class GameWorld2
{
	/**
	 * Shared resource and text holder: stage loading, frame sets, tables, text lookup, drawing and
	 * repaint all go through it.
	 */
	public TextUtil game;
	/**
	 * Units inside cameraBounds that have frames, in ascending depth order kept by addSorted;
	 * update rebuilds it from player and objectList whenever dirtyFlags bit 1 is set.
	 */
	public Vector sortedObjects;
	public short[] cellIds;
	/**
	 * Per-stage map header read after loading: [0] is the projection kind, [1], [3] and [4] are
	 * bit shifts for the terrain, sprite and script fields packed in cellTypes, [6] to [9] are
	 * projection coefficients, and [10] and [11] are the cell width and height in pixels.
	 */
	public byte[] mapParams;
	/**
	 * Tile size in pixels used by collision and grid math; 16 by 16 until enterStage derives it
	 * from mapParams.
	 */
	public byte[] tileSize = new byte[] { 16, 16 };
	/**
	 * Masks paired with the mapParams shifts: [0] terrain, [2] sprite, [3] script.
	 */
	public int[] bitMasks;
	/**
	 * Indexed by 2t - 1 for terrain id t. The low 4 bits mark which quarters of the tile block
	 * movement, and all four set means fully solid; bits 4-9 and 10-15 hold turn offsets biased by
	 * 31, for even and odd facings.
	 */
	public short[] tileFlags;
	/**
	 * [1] lists frame-set ids for the stage's sprites, 1-based from cellTypes, with [1][0] the
	 * player's set; [0][0] is the cutscene's frame set.
	 */
	public short[][] tileSets;
	/**
	 * [0] holds the cutscene texts indexed by dialogIndex; [1] and [2] are passed along when
	 * stageScripts[1] and [2] run.
	 */
	public String[][] messages;
	public int[][] stageScripts;
	/**
	 * Packed cell words in [row][col] order; each holds the terrain, sprite and script fields,
	 * extracted with the mapParams shifts and bitMasks.
	 */
	public int[][] cellTypes;
	/**
	 * Shared geometry block: [0],[1] a scratch point written by isoToScreen and the grid
	 * converters, [2] to [5] the visible tile range (left, top, exclusive right and bottom),
	 * [6],[7] the camera pixel offset, [8],[9] the map pixel extent used to clamp it, and
	 * [10],[11] the map size in columns and rows.
	 */
	public short[] viewport;
	/**
	 * Bit 0 asks for the map to be redrawn and bit 1 for sortedObjects to be rebuilt; paint clears
	 * it only when no menu is up. It starts with all low bits set, so the first frame does both.
	 */
	public byte dirtyFlags = 127;
	/**
	 * Screen rectangle as left, top, right, bottom, used as the drawing clip and as the camera's
	 * target area.
	 */
	public short[] cameraBounds;
	public short[] savedBounds;
	/**
	 * While true, update returns true at once and does nothing else; it is set after a stage fails
	 * to load and cleared by reset.
	 */
	public boolean needsRedraw = true;
	/**
	 * Per-stage script flags: null until the stage is first entered, then sized
	 * stageScripts.length + 1 and filled with 1.
	 */
	public byte[][] stageFlags;
	/**
	 * Per quest: [0] is a status that checkQuestDone moves from 1 to 2, [1] to [3] are copied from
	 * the quest table on reset with [3] the target, and [4] is the progress count.
	 */
	public byte[][] questProgress = new byte[30][5];
	/**
	 * [0] counts update calls, [1] packs four 8-bit values and [2] two 16-bit values, all accessed
	 * through getStateValue; byte 0 of [1] is the frame mode and byte 2 the current stage.
	 */
	public int[] stateRegs = new int[3];
	/**
	 * Holds the open menu screen at index 0. update creates it for its mode and paint picks its
	 * type from BaseMenu.focusIndex, so the two mappings must stay in step.
	 */
	public Vector activeScreens = new Vector();
	public PlayerState player;
	public MapView mapView;
	public ActionQueue scriptRunner;
	public EffectManager effectManager;
	public GameWorld pathGrid;
	public Vector objectList;
	private Random random = new Random();
	public boolean paused = false;
	/**
	 * Unit steps for facings 0 to 3, as {dx, dy}.
	 */
	public static byte[][] directionOffsets;
	public short scrollX;
	public short scrollY;
	public String[] dialogLines;
	/**
	 * -1 until the first enterStage; 36 selects the cutscene paths in update and paint.
	 */
	public byte stageId = -1;
	public boolean pendingReset;
	public byte subState;
	public byte subStage;
	public long lastTime;
	public boolean inBattle;
	public boolean skipHud;
	public byte[] thresholds = new byte[] { 30, 15, 20 };
	public byte pendingBadge;
	public byte lastSelect = -1;
	public byte lastTarget = -1;
	/**
	 * Cutscene position: dialogIndex picks the frame sequence and text, charTick the frame within
	 * it, and lineIndex the text line.
	 */
	public byte dialogIndex = 0;
	public byte charTick = 0;
	public byte lineIndex = 0;
	public boolean introPlayed = false;
	public boolean overlayShown = false;
	public boolean busy = false;
	public boolean hudHidden = false;
	public boolean pickupEnabled = false;
	public boolean unlocked;
	/**
	 * Per badge, [level 0..5, flag]; for badge 7 a flag of 1 means its stat bonus is applied and
	 * must be swapped when the level changes.
	 */
	public byte[][] badgeLevels;
	/**
	 * Highest level per badge already reported, so each new level shows its message only once.
	 */
	public byte[] badgeCache;
	/**
	 * Eight badges of six entries each, read at badge * 6 + level; entry 0 of every group is the
	 * not-yet-earned text.
	 */
	public String[] rankNames = new String[] { "当前尚未获得", "卫士", "兽人猎手", "兽人杀手", "兽人毁灭者", "兽人天敌", "当前尚未获得", "传奇冒险家", "传奇狩猎人", "传奇战士", "传奇卫士", "传奇勇者", "当前尚未获得", "散兵", "无名杀手", "无名征服者", "无名领袖", "破邪者", "当前尚未获得", "黑龙男爵", "黑龙子爵", "黑龙伯爵", "黑龙侯爵", "黑龙公爵", "当前尚未获得", "勇士", "副团长", "团长", "元帅", "大元帅", "当前尚未获得", "药剂学徒", "药剂新秀", "药剂高手", "药剂狂人", "魔药之王", "当前尚未获得", "龙骑", "龙兽", "龙魂", "龙魔", "龙神", "当前尚未获得", "正版玩家", "白银玩家", "黄金玩家", "白金玩家", "至尊玩家" };
	/**
	 * Same layout as rankNames; entry 0 of each group is empty.
	 */
	public String[] rankBonuses = new String[] { "", "对兽人伤害提高2%", "对兽人伤害提高4%", "对兽人伤害提高6%", "对兽人伤害提高8%", "对兽人伤害提高10%", "", "对传说敌人伤害提高2%", "对传说敌人伤害提高4%", "对传说敌人伤害提高6%", "对传说敌人伤害提高8%", "对传说敌人伤害提高20%", "", "对匪徒伤害提高2%", "对匪徒伤害提高4%", "对匪徒伤害提高6%", "对匪徒伤害提高8%", "对匪徒伤害提高10%", "", "打怪掉落的金币提高10%", "打怪掉落的金币提高20%", "打怪掉落的金币提高30%", "打怪掉落的金币提高40%", "打怪掉落的金币提高50%", "", "攻击力提高2%", "攻击力提高4%", "攻击力提高6%", "攻击力提高8%", "攻击力提高10%", "", "药物效果提高10%", "药物效果提高30%", "药物效果提高50%", "药物效果提高70%", "药物效果提高90%", "", "获得经验增加2%", "获得经验增加4%", "获得经验增加6%", "获得经验增加8%", "获得经验增加10%", "", "力量提高2点，体力提高2点", "力量提高10点，体力提高10点", "力量提高30点，体力提高30点", "力量提高40点，体力提高40点，敏捷提高40点", "力量提高70点，体力提高70点，敏捷提高70点" };
	/**
	 * Same badge * 6 + level layout, giving the goal for the next level; entry 5 of each group
	 * says the top level is reached.
	 */
	public String[] achievementTexts = new String[] { "杀死3个兽人", "杀死30个兽人", "杀死50个兽人", "杀死100个兽人", "杀死200个兽人", "已为最高级", "杀死1个传说中的勇士", "杀死2个传说中的勇士", "杀死3个传说中的勇士", "杀死4个传说中的勇士", "杀死6个传说中的勇士", "已为最高级", "杀死10个匪徒", "杀死30个匪徒", "杀死50个匪徒", "杀死100个匪徒", "杀死200个匪徒", "已为最高级", "拥有1000金币", "拥有5000金币", "拥有10000金币", "拥有50000金币", "拥有99999金币", "已为最高级", "杀死20个怪物", "杀死50个怪物", "杀死150个怪物", "杀死300个怪物", "杀死400个怪物", "已为最高级", "嗑药10次", "嗑药30次", "嗑药50次", "嗑药70次", "嗑药90次", "已为最高级", "人物升到5级", "人物升到10级", "人物升到20级", "人物升到35级", "人物升到50级", "已为最高级", "发送1条短信", "发送4条短信", "发送8条短信", "发送12条短信", "发送16条短信", "已为最高级" };
	/**
	 * Counters compared against the badge thresholds in updateBadge.
	 */
	public short totalKills;
	public short beastKills;
	public short soldierKills;
	public short tameCount;
	public short potionUses;
	public short forgeCount;
	public byte[] slotLevels = new byte[] { -1, -1 };
	public byte[] slotStages = new byte[] { -1, -1 };
	/**
	 * Screen-wide effect layer; the constructor creates exactly one, and paintEffects draws it.
	 */
	private Effect[] effects;
	
	static
	{
		directionOffsets = new byte[][] { { 0, 1 }, { 1, 0 }, { 0, -1 }, { -1, 0 } };
	}
	
	/**
	 * Sets both bound rectangles to the full screen and creates the containers. texts[8] is split
	 * into dialogLines and then released, so the first construction consumes it.
	 */
	public GameWorld2(TextUtil inputUtil, int maxStageCount)
	{
		game = inputUtil;
		viewport = new short[12];
		tileSets = new short[2][];
		cameraBounds = new short[4];
		cameraBounds[0] = 0;
		cameraBounds[1] = 0;
		cameraBounds[2] = TextUtil.screenWidth;
		cameraBounds[3] = TextUtil.screenHeight;
		savedBounds = new short[4];
		savedBounds[0] = 0;
		savedBounds[1] = 0;
		savedBounds[2] = TextUtil.screenWidth;
		savedBounds[3] = TextUtil.screenHeight;
		stageFlags = new byte[maxStageCount][];
		objectList = new Vector();
		sortedObjects = new Vector();
		dialogLines = TextUtil.split(game.texts[8], '\n');
		game.texts[8] = null;
		random.setSeed(System.currentTimeMillis());
		// effects is always null at this point, so a one-element array is made and filled with one
		// Effect.
		if (effects == null) {
			effects = new Effect[1];
		}
		if (effects != null) {
			for (int i = 0; i < effects.length; i++) {
				effects[i] = new Effect(16, 2, this);
			}
		}
		badgeLevels = new byte[8][2];
		badgeCache = new byte[8];
	}
	
	/**
	 * Loads the stage through game.loadStage, derives the tile size, places the player and
	 * rebuilds objectList from cellTypes unless keepObjects is set. For every stage except 36 it
	 * also resets the view, the projectile pool and the path grid. Returns false only when loading
	 * fails.
	 */
	public final boolean enterStage(int stage, int startCol, int startRow, int facing, boolean keepObjects)
	{
		// Resets state[21] from state[31] before any early return, so even a failed entry keeps
		// that reset.
		player.state[21] = player.state[31];
		stageId = ((byte)stage);
		// These stages force flying off before the player's entry action is chosen below.
		if ((stageId == 1) || (stageId == 10) || (stageId == 13) || (stageId == 14) || (stageId == 24) || (stageId == 25) || (stageId == 26) || (stageId == 27) || (stageId == 28) || (stageId == 29) || (stageId == 30) || (stageId == 31) || (stageId == 35)) {
			EffectManager.flying = false;
		}
		// On failure a message with the stage number is shown, and needsRedraw stops update until
		// reset.
		if (!game.loadStage(stage, this, true))
		{
			String[] args = { new StringBuffer().append(stage).toString() };
			MessageBox.getInstance(this).show(game.format(game.texts[9], args), null, 0);
			needsRedraw = true;
			return false;
		}
		
		// Kinds 2 to 4 scale the cell width to a 24-based collision tile: kind 2 with
		// mapParams[10] = 44 gives 44 * 24 / 44 = 24, and kind 4 with 33 also gives 24. Kind 5
		// uses the width for both axes; other kinds take width and height as given.
		switch (mapParams[0])
		{
		case 2: 
			tileSize[0] = (tileSize[1] = ((byte)(mapParams[10] * 24 / 44)));
			break;
		case 3: 
			tileSize[0] = (tileSize[1] = ((byte)(mapParams[10] * 24 / 42)));
			break;
		case 4: 
			tileSize[0] = (tileSize[1] = ((byte)(mapParams[10] * 24 / 33)));
			break;
		case 5: 
			tileSize[0] = (tileSize[1] = mapParams[10]);
			break;
		default: 
			tileSize[0] = mapParams[10];
			tileSize[1] = mapParams[11];
		}
		
		// Records the current stage in byte 2 of stateRegs[1], where getFlag looks it up when
		// given a negative stage, and clears both 16-bit lanes.
		getStateValue(2, stage, true);
		stateRegs[2] = 0;
		int row;
		if (tileSets[1].length > 0)
		{
			short playerSet = tileSets[1][0];
			// A negative startCol keeps the player where it is and only swaps in the stage's frame
			// set.
			if (startCol >= 0)
			{
				player.setFrames(startCol, startRow, game.frames[playerSet], game.frameFlags[playerSet], 0, playerSet);
				// A flying entry uses action 11 and sets skipNext; a walking entry uses action 0.
				// Both face the given direction.
				if (!EffectManager.flying) {
					player.setAction(facing, facing, 0);
				} else {
					player.skipNext = true;
					player.setAction(facing, facing, 11);
				}
			}
			else
			{
				player.frames = game.frames[playerSet];
				player.typeBits = game.frameFlags[playerSet];
			}
		}
		if (!keepObjects)
		{
			objectList.removeAllElements();
			// On a first visit the flags are allocated and the mode is set to 2, so update sends
			// event 0 before event 1; a revisit sets mode 1 and only event 1 runs.
			if (stageFlags[stage] == null)
			{
				stageFlags[stage] = new byte[stageScripts.length + 1];
				for (row = 0; row < stageFlags[stage].length; row++) {
					stageFlags[stage][row] = 1;
				}
				getStateValue(0, 2, true);
			}
			else
			{
				getStateValue(0, 1, true);
			}
			for (row = 0; row < cellTypes.length; row++) {
				for (int col = 0; col < cellTypes[row].length; col++)
				{
					// Sprite and script ids sit in separate bit fields of the same cell word; a
					// cell with either one non-zero becomes a unit.
					int spriteId = cellTypes[row][col] >> mapParams[3] & bitMasks[2];
					int scriptId = cellTypes[row][col] >> mapParams[4] & bitMasks[3];
					if ((spriteId > 0) || (scriptId > 0))
					{
						int typeBits = 0;
						short[][] frames = null;
						boolean full = true;
						if (spriteId > 0)
						{
							// Sprite ids are 1-based into tileSets[1]; id 1 maps to
							// tileSets[1][0].
							spriteId = tileSets[1][(spriteId - 1)];
							typeBits = game.frameFlags[spriteId];
							frames = game.frames[spriteId];
						}
						// Cells with no sprite, or whose flag kind bits (4-9) equal 50, get the
						// reduced allocation.
						if ((frames == null) || ((typeBits >> 4 & 0x3F) == 50)) {
							full = false;
						}
						BattleUnit unit = new BattleUnit(this);
						unit.allocate(full);
						unit.setFrames(col, row, frames, typeBits, scriptId, spriteId);
						objectList.addElement(unit);
					}
				}
			}
		}
		// Stage 36 is the cutscene stage; it gets no map view, projectiles or path grid.
		if (stageId != 36)
		{
			if (mapView == null) {
				mapView = new MapView(this);
			}
			mapView.reset();
			clearState();
			player.markVisited(stage);
			effectManager.groundItems.removeAllElements();
			// A fixed pool of ten projectiles; updateEffects ticks only those whose state[3] is
			// not -1.
			effectManager.projectiles = new Vector(10);
			for (int j = 0; j < 10; j++)
			{
				Projectile projectile = new Projectile(this);
				effectManager.projectiles.addElement(projectile);
			}
			// The path grid is sized from the first row's length and the row count, so cellTypes
			// is expected to be rectangular.
			pathGrid = new GameWorld(this, (byte)0, (byte)0, (byte)0, (byte)0, directionOffsets, cellTypes[0].length, cellTypes.length);
			pathGrid.load(cellTypes);
			return true;
		}
		return true;
	}
	
	/**
	 * Tests a box anchored at x, y against map edges, units, ground items and terrain. Returns
	 * mover when the edge or terrain blocks, the player or a unit when one is hit, and null when
	 * nothing blocks. Bit 0 of checkMask enables the unit checks and bit 1 the terrain check. The
	 * box comes from the projectile's offsets when a projectile is given, otherwise from
	 * mover.baseBox.
	 */
	public final BattleUnit pickTarget(int x, int y, int tileCol, int tileRow, BattleUnit mover, boolean needFrames, Projectile projectile, int checkMask)
	{
		byte boxLeft;
		byte boxTop;
		byte boxRight;
		byte boxBottom;
		if (projectile != null)
		{
			boxLeft = projectile.extraOffsets[0];
			boxTop = projectile.extraOffsets[1];
			boxRight = projectile.extraOffsets[2];
			boxBottom = projectile.extraOffsets[3];
		}
		else
		{
			boxLeft = mover.baseBox[0];
			boxTop = mover.baseBox[1];
			boxRight = mover.baseBox[2];
			boxBottom = mover.baseBox[3];
		}
		
		// Candidate bounding box in world pixels. tileCol/tileRow are overwritten with the
		// tile containing the anchor point, so the caller's values are ignored.
		short[] bounds = { (short)(x + boxLeft), (short)(y + boxTop), (short)(x + boxRight), (short)(y + boxBottom) };
		tileCol = x / tileSize[0];
		tileRow = y / tileSize[1];
		if (projectile != null)
		{
			// Any part of the box outside the map counts as blocked; the map size is viewport[10]
			// by viewport[11] tiles times the tile size.
			if ((bounds[0] < 0) || (bounds[1] < 0) || (bounds[2] >= viewport[10] * tileSize[0]) || (bounds[3] >= viewport[11] * tileSize[1])) {
				return mover;
			}
			// A projectile with state[12] = 1 hits only non-player units in sortedObjects, which
			// are those on screen; any other projectile can hit only the player.
			if ((projectile.state[12] != 1) && (player.canReach(bounds))) {
				return player;
			}
			if (projectile.state[12] == 1) {
				for (int i = 0; i < sortedObjects.size(); i++)
				{
					BattleUnit unit = (BattleUnit)sortedObjects.elementAt(i);
					if ((unit.inRange) && (unit != player) && (unit.canReach(bounds)) && (unit.frames != null)) {
						return unit;
					}
				}
			}
		}
		else
		{
			if ((bounds[0] < 0) || (bounds[1] < 0) || (bounds[2] >= viewport[10] * tileSize[0]) || (bounds[3] >= viewport[11] * tileSize[1])) {
				return mover;
			}
			if ((checkMask & 0x1) != 0)
			{
				BattleUnit unit;
				if (mover != player)
				{
					// For a non-player mover, touching the player or any unit of kind 49 is
					// reported as hitting the player.
					if (player.canReach(bounds)) {
						return player;
					}
					for (int i = 0; i < objectList.size(); i++)
					{
						unit = (BattleUnit)objectList.elementAt(i);
						if (((unit.typeBits >> 4 & 0x3F) == 49) && (unit.canReach(bounds))) {
							return player;
						}
					}
				}
				// The player reaches the first overlapping in-range unit in objectList order.
				if (mover == player) {
					for (int i = 0; i < objectList.size(); i++)
					{
						unit = (BattleUnit)objectList.elementAt(i);
						if ((unit.inRange) && (unit != player) && (unit.canReach(bounds))) {
							// A unit with frames is returned, unless the player is in action 11
							// with pickup disabled, which gives null.
							if ((!needFrames) || (unit.frames != null))
							{
								if ((mover.state[10] == 11) && (!pickupEnabled)) {
									return null;
								}
								return unit;
							}
							// A frameless unit also counts as a hit for actions 2 and up other
							// than 11, 14 and 40. For the remaining actions it is returned only if
							// its act(4, 0) handler accepts.
							if ((mover.state[10] >= 2) && (mover.state[10] != 11) && (mover.state[10] != 40) && (mover.state[10] != 14)) {
								return unit;
							}
							mover.state[42] = 0;
							if (unit.act(4, 0)) {
								return unit;
							}
						}
					}
					// Each ground item is a short array whose [1] and [2] are its pixel point. It
					// is picked up when the player touches a 14 by 14 box around that point, is
					// not in action 11, and grantReward with [0], [3] and [4] succeeds.
					for (int i = 0; i < effectManager.groundItems.size(); i++)
					{
						short[] box = (short[])effectManager.groundItems.elementAt(i);
						short[] area = { (short)(box[1] - 7), (short)(box[2] - 7), (short)(box[1] + 7), (short)(box[2] + 7) };
						if ((player.canReach(area)) && (mover.state[10] != 11) && (player.grantReward(box[0], box[3], box[4], true))) {
							effectManager.groundItems.removeElementAt(i);
						}
					}
				}
			}
		}
		// Terrain check, also reached after the unit checks find nothing. Action 11 with pickup
		// disabled returns null before any tile is tested.
		if ((checkMask & 0x2) != 0)
		{
			if ((mover.state[10] == 11) && (!pickupEnabled)) {
				return null;
			}
			byte halfW = (byte)(tileSize[0] >> 1);
			byte halfH = (byte)(tileSize[1] >> 1);
			// Offset of the anchor from the centre of its tile decides which 2x2 tile block around
			// it is tested. colShift/rowShift start at -1 and move to 0 when the anchor is past the centre.
			int offX = x - (tileCol * tileSize[0] + halfW);
			int offY = y - (tileRow * tileSize[1] + halfH);
			int colShift = -1;
			int rowShift = -1;
			int blockLeft = (tileCol - 1) * tileSize[0];
			int blockTop = (tileRow - 1) * tileSize[1];
			if (offX > 0)
			{
				colShift++;
				blockLeft += tileSize[0];
			}
			if (offY > 0)
			{
				rowShift++;
				blockTop += tileSize[1];
			}
			// offsets of the four quarter blocks inside a tile
			byte[][] quarters = { { 0, 0 }, { halfW, 0 }, { halfW, halfH }, { 0, halfH } };
			for (int dRow = 0; dRow < 2; dRow++) {
				for (int dCol = 0; dCol < 2; dCol++)
				{
					int col;
					int row;
					// Tiles outside the map are skipped here because the edge test above already
					// covers them.
					if (((col = tileCol + colShift + dCol) >= 0) && (col < viewport[10]) && ((row = tileRow + rowShift + dRow) >= 0) && (row < viewport[11]))
					{
						short[] cell = new short[4];
						cell[0] = ((short)(blockLeft + dCol * tileSize[0]));
						cell[1] = ((short)blockTop);
						cell[2] = ((short)(cell[0] + tileSize[0]));
						cell[3] = ((short)(cell[1] + tileSize[1]));
						if (TextUtil.intersects(bounds, cell))
						{
							int terrain;
							// Terrain id 0 blocks outright; id t reads tileFlags[2t - 1].
							if ((terrain = (cellTypes[row][col] >> mapParams[1] & bitMasks[0]) * 2) < 2) {
								return mover;
							}
							if ((tileFlags[(terrain - 1)] & 0xF) == 15) {
								return mover;
							}
							if ((tileFlags[(terrain - 1)] & 0xF) != 0) {
								// Each set bit q blocks quarter q, in the order top-left,
								// top-right, bottom-right, bottom-left. The quarter box is shrunk
								// by 2 pixels on each side, so merely grazing its edge does not
								// block.
								for (int q = 0; q < 4; q++) {
									if ((tileFlags[(terrain - 1)] >> q & 0x1) != 0)
									{
										short[] part = new short[4];
										part[0] = ((short)(blockLeft + dCol * tileSize[0] + quarters[q][0] + 2));
										part[1] = ((short)(blockTop + quarters[q][1] + 2));
										part[2] = ((short)(part[0] + halfW - 4));
										part[3] = ((short)(part[1] + halfH - 4));
										if (TextUtil.intersects(bounds, part)) {
											// When a non-projectile mover with state[13] = 1
											// touches a blocking quarter, the tile's turn offset
											// for its facing parity sets player.selectedSlot.
											// Example: facing 1 with odd bits 32 gives (1 + 1) % 4
											// = 2; facing 0 with even bits 30 gives -1, which
											// becomes 3.
											if ((mover.state[13] == 1) && (projectile == null)) {
												int turnEven = (tileFlags[(terrain - 1)] >> 4 & 0x3F) - 31;
												int turnOdd = (tileFlags[(terrain - 1)] >> 10 & 0x3F) - 31;
												if ((turnEven != 0) || (turnOdd != 0)) {
													if (mover.state[9] % 2 == 0) {
														player.selectedSlot = ((byte)((mover.state[9] + turnEven) % 4));
													} else {
														player.selectedSlot = ((byte)((mover.state[9] + turnOdd) % 4));
													}
													if (player.selectedSlot < 0) {
														player.selectedSlot = 3;
													}
												}
											}
											return mover;
										}
									}
								}
							}
						}
					}
				}
				// Moves to the second row of the 2x2 block.
				blockTop += tileSize[1];
			}
			return null;
		}
		return null;
	}
	
	/**
	 * Converts a move of distance steps in direction from point x, y into screen space, using the
	 * projection coefficients divided by mapParams[11]. The point is written to viewport[0] and
	 * [1] and the shared array is returned, so callers must read it before the next conversion.
	 * Example: direction 1 with distance 2 gives dx = 2 and dy = 0, so x moves by 2 * mapParams[6]
	 * / mapParams[11] and y by -2 * mapParams[7] / mapParams[11].
	 */
	public final short[] isoToScreen(int x, int y, int distance, int direction)
	{
		int dx = distance * directionOffsets[direction][0];
		int dy = distance * directionOffsets[direction][1];
		int sx = dx * mapParams[6] / mapParams[11] + dy * mapParams[9] / mapParams[11];
		int sy = dy * mapParams[8] / mapParams[11] + -dx * mapParams[7] / mapParams[11];
		viewport[0] = ((short)(x + sx));
		viewport[1] = ((short)(y + sy));
		return viewport;
	}
	
	/**
	 * Maps grid cell gridX, gridY to the pixel centre of that cell in map space. The result goes
	 * into out, or into viewport when out is null, and that same array is returned.
	 */
	public final short[] gridToScreen(int gridX, int gridY, short[] out)
	{
		if (out == null) {
			out = viewport;
		}
		out[0] = ((short)(mapParams[6] * gridX + mapParams[9] * gridY));
		// The row term is flipped as (columns - gridX - 1), so grid column 0 ends up lowest on screen.
		// Example: with 10 columns, gridX = 9 gives a factor of 0.
		out[1] = ((short)(mapParams[8] * gridY + mapParams[7] * (viewport[10] - gridX - 1)));
		// Kind 5 adds a second half cell across, so its centre lands a full cell to the right;
		// with mapParams[10] = 32 the x shift is 16 + 16 = 32.
		if (mapParams[0] == 5) {
			out[0] = ((short)(out[0] + (mapParams[10] >> 1)));
		}
		out[0] = ((short)(out[0] + (mapParams[10] >> 1)));
		out[1] = ((short)(out[1] + (mapParams[11] >> 1)));
		return out;
	}
	
	/**
	 * Solves the two projection equations for grid row and column, dividing by mapParams[7] *
	 * mapParams[9] + mapParams[6] * mapParams[8]. With wholeCells false the numerators are scaled
	 * by the tile size, so the result is in tile-pixel units rather than cells.
	 */
	public final short[] screenToGrid(int x, int y, short[] out, boolean wholeCells)
	{
		if (out == null) {
			out = viewport;
		}
		int num = mapParams[7] * x + mapParams[6] * y - viewport[10] * mapParams[7] * mapParams[6];
		if (!wholeCells) {
			num *= tileSize[1];
		}
		// Integer division truncates toward zero, so a small negative numerator would give 0.
		// Writing -1 instead keeps points off the map's edge from landing in cell 0.
		if ((num < 0) && (wholeCells)) {
			out[1] = -1;
		} else {
			out[1] = ((short)(num / (mapParams[7] * mapParams[9] + mapParams[6] * mapParams[8])));
		}
		// Kind 5 removes the extra half cell that gridToScreen adds before solving for the column.
		if (mapParams[0] == 5) {
			x -= (mapParams[10] >> 1);
		}
		num = mapParams[8] * x - mapParams[9] * y + mapParams[9] * mapParams[7] * viewport[10];
		if (!wholeCells) {
			num *= tileSize[0];
		}
		if ((num < 0) && (wholeCells)) {
			out[0] = -1;
		} else {
			out[0] = ((short)(num / (mapParams[6] * mapParams[8] + mapParams[9] * mapParams[7])));
		}
		return out;
	}
	
	/**
	 * Centres the camera on x, y, converting from grid coordinates first when asked, and clamps
	 * the offset so the map covers the screen. Example with cameraBounds 0..240 and map width
	 * viewport[8] = 480: x = 50 gives 120 - 50 = 70, clamped to 0; x = 450 gives -330, and since
	 * 240 + 330 exceeds 480 it becomes 240 - 480 = -240.
	 */
	public final boolean moveCamera(int x, int y, boolean gridCoords, boolean force)
	{
		if (gridCoords)
		{
			gridToScreen(x, y, viewport);
			x = viewport[0];
			y = viewport[1];
		}
		short oldOffsetX = viewport[6];
		short oldOffsetY = viewport[7];
		viewport[6] = ((short)((cameraBounds[2] + cameraBounds[0] >> 1) - x));
		if (viewport[6] > cameraBounds[0]) {
			viewport[6] = cameraBounds[0];
		}
		if (cameraBounds[2] - viewport[6] > viewport[8]) {
			viewport[6] = ((short)(cameraBounds[2] - viewport[8]));
		}
		viewport[7] = ((short)((cameraBounds[3] + cameraBounds[1] >> 1) - y));
		if (viewport[7] > cameraBounds[1]) {
			viewport[7] = cameraBounds[1];
		}
		if (cameraBounds[3] - viewport[7] > viewport[9]) {
			viewport[7] = ((short)(cameraBounds[3] - viewport[9]));
		}
		// Only a moved offset or force marks the map dirty and returns true.
		if ((force) || ((oldOffsetX != viewport[6]) || (oldOffsetY != viewport[7])))
		{
			// Kinds 0 and 1 recompute the visible tile range from the offset, rounding the far
			// edge up and clamping it to the map; other kinds always cover the whole map.
			if (mapParams[0] < 2)
			{
				viewport[2] = ((short)((cameraBounds[0] - viewport[6]) / mapParams[10]));
				viewport[4] = ((short)((cameraBounds[2] - viewport[6] + mapParams[10] - 1) / mapParams[10]));
				viewport[3] = ((short)((cameraBounds[1] - viewport[7]) / mapParams[11]));
				viewport[5] = ((short)((cameraBounds[3] - viewport[7] + mapParams[11] - 1) / mapParams[11]));
				if (viewport[2] < 0) {
					viewport[2] = 0;
				}
				if (viewport[3] < 0) {
					viewport[3] = 0;
				}
				if (viewport[5] > viewport[11]) {
					viewport[5] = viewport[11];
				}
				if (viewport[4] > viewport[10]) {
					viewport[4] = viewport[10];
				}
			}
			else
			{
				viewport[3] = 0;
				viewport[2] = 0;
				viewport[4] = viewport[10];
				viewport[5] = viewport[11];
			}
			dirtyFlags = ((byte)(dirtyFlags | 0x1));
			return true;
		}
		return false;
	}
	
	/**
	 * Inserts unit into sortedObjects by ascending depth, skipping units outside cameraBounds or
	 * without frames; returns whether it was added.
	 */
	public final boolean addSorted(BattleUnit unit)
	{
		if ((!unit.updateInRange(cameraBounds)) || (unit.frames == null)) {
			return false;
		}
		if (sortedObjects.size() == 0)
		{
			sortedObjects.addElement(unit);
		}
		else
		{
			int depth = unit.getDepth(mapParams[0]);
			int lo = 0;
			int hi = sortedObjects.size() - 1;
			int mid = (lo + hi) / 2;
			// A depth at most the first goes to the front and one at least the last goes to the
			// end; otherwise a binary search narrows lo and hi until they are adjacent. Example
			// with depths 10, 20, 30 and a new 25: mid 1 holds 20, so lo becomes 1, the range
			// closes, and 25 is inserted at index 2.
			if (depth <= ((BattleUnit)sortedObjects.elementAt(0)).getDepth(mapParams[0])) {
				sortedObjects.insertElementAt(unit, 0);
			}
			else if (depth < ((BattleUnit)sortedObjects.elementAt(hi)).getDepth(mapParams[0]))
			{
				while (hi - lo > 1)
				{
					int midDepth = ((BattleUnit)sortedObjects.elementAt(mid)).getDepth(mapParams[0]);
					if (depth == midDepth)
					{
						lo = mid;
						break;
					}
					if (depth > midDepth) {
						lo = mid;
					} else {
						hi = mid;
					}
					mid = (lo + hi) / 2;
				}
				sortedObjects.insertElementAt(unit, lo + 1);
			}
			else
			{
				sortedObjects.insertElementAt(unit, hi + 1);
			}
		}
		return true;
	}
	
	/**
	 * Offers the event to units with frames, in objectList order; the first whose act returns true
	 * consumes it, and later units are not called.
	 */
	public final void dispatchEvent(int event, int arg)
	{
		for (int i = 0; i < objectList.size(); i++) {
			if ((((BattleUnit)objectList.elementAt(i)).frames != null) && (((BattleUnit)objectList.elementAt(i)).act(event, arg))) {
				return;
			}
		}
	}
	
	/**
	 * Ticks only the active projectiles of the pool; state[3] = -1 marks an idle slot.
	 */
	public final void updateEffects()
	{
		for (int i = 0; i < effectManager.projectiles.size(); i++) {
			if (((Projectile)effectManager.projectiles.elementAt(i)).state[3] != -1) {
				((Projectile)effectManager.projectiles.elementAt(i)).tick();
			}
		}
	}
	
	/**
	 * Runs one frame for the mode in byte 0 of stateRegs[1]. Entry modes 2, 1 and 3 send entry
	 * events and switch to 15; mode 15 runs the stage's opening script and switches to 4, or plays
	 * the cutscene on stage 36. Mode 4 is normal play, and modes 6 to 14 and 16 each drive one
	 * menu screen. Returns true only while needsRedraw is set.
	 */
	public final boolean update(int key)
	{
		if (needsRedraw) {
			return true;
		}
		stateRegs[0] += 1;
		int mode = getStateValue(0, 0, false);
		// A set paused flag is cleared on the next update, after game.reset() is called.
		if (paused)
		{
			paused = false;
			game.reset();
		}
		Object screen;
		switch (mode)
		{
		case 2: 
			scriptRunner.select(0, true);
			dispatchEvent(0, 0);
			// fall through
		case 1: 
			scriptRunner.select(1, true);
			dispatchEvent(1, 0);
			dirtyFlags = ((byte)(dirtyFlags | 0x3));
			// fall through
		case 3: 
			getStateValue(0, 15, true);
			break;
		case 4: 
			// Each player timer counts down by one per frame and stops at zero; when lastEvent
			// reaches zero, ticketCount is cleared as well.
			if (player.category > 0)
			{
				player.category -= 1;
				if (player.category <= 0) {
					player.category = 0;
				}
			}
			if (player.lastEvent > 0)
			{
				player.lastEvent -= 1;
				if (player.lastEvent <= 0)
				{
					player.lastEvent = 0;
					player.ticketCount = 0;
				}
			}
			if (player.reserved1 > 0)
			{
				player.reserved1 -= 1;
				if (player.reserved1 <= 0) {
					player.reserved1 = 0;
				}
			}
			if (player.chantTimer > 0)
			{
				player.chantTimer -= 1;
				if (player.chantTimer <= 0) {
					player.chantTimer = 0;
				}
			}
			if (player.reserved2 > 0)
			{
				player.reserved2 -= 1;
				if (player.reserved2 <= 0) {
					player.reserved2 = 0;
				}
			}
			if (player.reserved3 > 0)
			{
				player.reserved3 -= 1;
				if (player.reserved3 <= 0) {
					player.reserved3 = 0;
				}
			}
			if (player.reserved4 > 0)
			{
				player.reserved4 -= 1;
				if (player.reserved4 <= 0) {
					player.reserved4 = 0;
				}
			}
			if (player.reserved5 > 0)
			{
				player.reserved5 -= 1;
				if (player.reserved5 <= 0) {
					player.reserved5 = 0;
				}
			}
			if (player.extraTimer1 > 0)
			{
				player.extraTimer1 -= 1;
				if (player.extraTimer1 <= 0) {
					player.extraTimer1 = 0;
				}
			}
			if (player.extraTimer2 > 0)
			{
				player.extraTimer2 -= 1;
				if (player.extraTimer2 <= 0) {
					player.extraTimer2 = 0;
				}
			}
			if (player.extraTimer3 > 0)
			{
				player.extraTimer3 -= 1;
				if (player.extraTimer3 <= 0) {
					player.extraTimer3 = 0;
				}
			}
			// automatic potion use when health drops below half
			if ((game.settings[3] == 1) && (player.stats[3] < player.stats[5] / 2))
			{
				// Potions are tried from record 2 down to record 0, and quick slot 4 is cleared
				// once the potion it points at runs out.
				if (player.itemRecords[2][2] > 0)
				{
					player.boostStat(2);
					effectManager.applyItem(2, 8, -1, false);
					player.itemRecords[2][2] -= 1;
					if ((player.itemRecords[2][2] <= 0) && (player.quickSlots[4] == 2)) {
						player.quickSlots[4] = -1;
					}
				}
				else if (player.itemRecords[1][2] > 0)
				{
					player.boostStat(1);
					effectManager.applyItem(1, 8, -1, false);
					player.itemRecords[1][2] -= 1;
					if ((player.itemRecords[1][2] <= 0) && (player.quickSlots[4] == 1)) {
						player.quickSlots[4] = -1;
					}
				}
				else if (player.itemRecords[0][2] > 0)
				{
					player.boostStat(0);
					effectManager.applyItem(0, 8, -1, false);
					player.itemRecords[0][2] -= 1;
					if ((player.itemRecords[0][2] <= 0) && (player.quickSlots[4] == 0)) {
						player.quickSlots[4] = -1;
					}
				}
			}
			// When the player's act returns true, the rest of the frame is skipped, including the
			// repaint.
			if (player.act(-1, key)) {
				return false;
			}
			dispatchEvent(-1, key);
			updateEffects();
			if (effects != null) {
				for (int j = 0; j < effects.length; j++) {
					effects[j].update();
				}
			}
			// While skipHud is set, the camera does not follow the player.
			if (!skipHud) {
				mapView.followTarget(player);
			}
			break;
		case 5: 
			return false;
		case 13: 
			// Menu modes share one pattern: on the first frame the screen is created and
			// BaseMenu.focusIndex is set, then keys go to the screen at index 0. The focusIndex
			// must match the case in paint that casts the screen, for example mode 13 uses 7 for
			// UpgradeMenu.
			if (activeScreens.size() == 0)
			{
				BaseMenu.focusIndex = 7;
				screen = new UpgradeMenu(this);
				activeScreens.addElement(screen);
			}
			((UpgradeMenu)activeScreens.elementAt(0)).onKeyAction(key, mode);
			break;
		case 11: 
			if (activeScreens.size() == 0)
			{
				BaseMenu.focusIndex = 5;
				screen = new UpgradePanel(this);
				activeScreens.addElement(screen);
			}
			((UpgradePanel)activeScreens.elementAt(0)).handleKey(key, mode);
			break;
		case 6: 
			if (activeScreens.size() == 0)
			{
				BaseMenu.focusIndex = 0;
				screen = new AttributePanel(this);
				activeScreens.addElement(screen);
			}
			((AttributePanel)activeScreens.elementAt(0)).handleKey(key, mode);
			break;
		case 14: 
			if (activeScreens.size() == 0)
			{
				BaseMenu.focusIndex = 8;
				screen = new MenuPage(this);
				activeScreens.addElement(screen);
			}
			((MenuPage)activeScreens.elementAt(0)).handleKeyInput(key, mode);
			break;
		case 16: 
			if (activeScreens.size() == 0)
			{
				BaseMenu.focusIndex = 10;
				screen = new StatusPanel(this);
				activeScreens.addElement(screen);
			}
			((StatusPanel)activeScreens.elementAt(0)).handleKey(key, mode);
			break;
		case 10: 
			if (activeScreens.size() == 0)
			{
				BaseMenu.focusIndex = 4;
				screen = new MapScreen(this);
				activeScreens.addElement(screen);
			}
			((MapScreen)activeScreens.elementAt(0)).handleKey(key, mode);
			break;
		case 9: 
			if (activeScreens.size() == 0)
			{
				BaseMenu.focusIndex = 3;
				screen = new TaskListPanel(this);
				activeScreens.addElement(screen);
			}
			((TaskListPanel)activeScreens.elementAt(0)).handleKey(key, mode);
			break;
		case 8: 
			if (activeScreens.size() == 0)
			{
				BaseMenu.focusIndex = 2;
				screen = new TalentScreen(this);
				activeScreens.addElement(screen);
			}
			((TalentScreen)activeScreens.elementAt(0)).handleKey(key, mode);
			break;
		case 12: 
			if (activeScreens.size() == 0)
			{
				BaseMenu.focusIndex = 6;
				screen = new MusicMenu(this);
				activeScreens.addElement(screen);
			}
			((MusicMenu)activeScreens.elementAt(0)).handleKey(key, mode);
			break;
		case 7: 
			if (activeScreens.size() == 0)
			{
				BaseMenu.focusIndex = 1;
				screen = new ItemMenu(this);
				activeScreens.addElement(screen);
			}
			((ItemMenu)activeScreens.elementAt(0)).handleKey(key, mode);
			break;
		case 15: 
			// Stage 36 cutscene: charTick steps through the frames of sequence dialogIndex, and at
			// its end that index's text, if any, is shown one line per call before moving on.
			// Indices 1 to 3 are skipped here because paint draws their text.
			if (stageId == 36)
			{
				if (dialogIndex < game.frames[tileSets[0][0]].length)
				{
					// stageScripts[1] runs once, when the first sequence starts; introPlayed stops
					// it from repeating.
					if ((dialogIndex == 0) && (!introPlayed))
					{
						scriptRunner.runScript(stageScripts[1], 12, getFlag(-1, 1, 0, false), getFlag(-1, 0, 0, false), messages[1], null);
						introPlayed = true;
					}
					if (charTick < game.frames[tileSets[0][0]][dialogIndex].length - 1) {
						charTick = ((byte)(charTick + 1));
					} else if ((dialogIndex < messages[0].length) && (dialogIndex != 1) && (dialogIndex != 2) && (dialogIndex != 3))
					{
						String[] lines;
						// A single-line text advances straight to the next index without a
						// message.
						if (((lines = TextUtil.split(messages[0][dialogIndex], '\n')).length > 1) && (lines != null) && (lineIndex < lines.length))
						{
							MessageBox.getInstance(this).show(lines[lineIndex], null, 5);
							lineIndex = ((byte)(lineIndex + 1));
						}
						else
						{
							lineIndex = 0;
							dialogIndex = ((byte)(dialogIndex + 1));
							charTick = 0;
						}
					}
					else
					{
						lineIndex = 0;
						dialogIndex = ((byte)(dialogIndex + 1));
						charTick = 0;
					}
				}
				// The cutscene continues while sequences remain and pollKey does not return -7.
				// Otherwise the counters reset, stageScripts[2] runs, and the frame ends without a
				// repaint.
				if ((dialogIndex < game.frames[tileSets[0][0]].length) && (game.pollKey() != -7))
				{
					dirtyFlags = ((byte)(dirtyFlags | 0x1));
					game.vibrate(100);
					break;
				}
				dialogIndex = 0;
				charTick = 0;
				lineIndex = 0;
				introPlayed = false;
				scriptRunner.runScript(stageScripts[2], 12, getFlag(-1, 1, 0, false), getFlag(-1, 0, 0, false), messages[2], null);
				return false;
			}
			// On other stages, mode 15 sets play mode 4 and then runs the stage's opening script
			// once.
			getStateValue(0, 4, true);
			scriptRunner.runScript(stageScripts[1], 12, getFlag(-1, 1, 0, false), getFlag(-1, 0, 0, false), messages[1], null);
			break;
		}
		if (dirtyFlags != 0)
		{
			// Rebuilding from scratch keeps the depth order correct after units move or come onto
			// the screen.
			if ((dirtyFlags & 0x2) != 0)
			{
				sortedObjects.removeAllElements();
				addSorted(player);
				for (int i = 0; i < objectList.size(); i++) {
					addSorted((BattleUnit)objectList.elementAt(i));
				}
			}
			game.repaint();
		}
		return false;
	}
	
	/**
	 * True in every mode except normal play (4).
	 */
	public final boolean canContinue()
	{
		if (getStateValue(0, 0, false) != 4) {
			return true;
		}
		return false;
	}
	
	/**
	 * Starts a new game. It clears stage flags and registers, creates the scene objects and a new
	 * player, rebuilds quest progress from the quest table, and clears script flags and badge
	 * counters. It then grants the starting level and rewards.
	 */
	public final boolean reset()
	{
		for (int i = 0; i < stageFlags.length; i++) {
			stageFlags[i] = null;
		}
		for (int i = 0; i < stateRegs.length; i++) {
			stateRegs[i] = 0;
		}
		needsRedraw = false;
		getStateValue(0, 15, true);
		// initScene must come before select(0, false) below, because it creates scriptRunner.
		initScene();
		player = new PlayerState(this);
		scriptRunner.select(0, false);
		player.resetTurn();
		// Each quest slot takes the values of the table record whose column 0 equals its index; a
		// slot with no such record keeps its old values.
		for (int i = 0; i < questProgress.length; i++) {
			for (int rec = 0; rec <= game.questTable.size() / 2 - 2; rec++)
			{
				int questId;
				if ((questId = game.readTable(game.questTable, rec, 0, 0, null, false)) == i)
				{
					questProgress[questId][0] = 0;
					questProgress[questId][1] = ((byte)game.readTable(game.questTable, rec, 1, 0, null, false));
					questProgress[questId][2] = ((byte)game.readTable(game.questTable, rec, 2, 0, null, false));
					questProgress[questId][3] = ((byte)game.readTable(game.questTable, rec, 3, 0, null, false));
					questProgress[questId][4] = 0;
				}
			}
		}
		for (int i = 0; i < game.scriptFlags.length; i++) {
			game.scriptFlags[i] = 0;
		}
		totalKills = 0;
		beastKills = 0;
		soldierKills = 0;
		tameCount = 0;
		forgeCount = 0;
		for (int i = 0; i < 8; i++)
		{
			badgeCache[i] = 0;
			for (int j = 0; j < 2; j++) {
				badgeLevels[i][j] = 0;
			}
		}
		// Re-evaluates badge 7 without a message, after the levels and cache were cleared.
		updateBadge(7, false);
		player.level = 10;
		player.grantReward(94, 6, 10, false);
		player.grantReward(97, 6, 3, false);
		player.grantReward(127, 6, 3, false);
		game.setLook(9, 9);
		game.setLook(29, 29);
		game.setFlag(true);
		return true;
	}
	
	/**
	 * Creates a fresh script runner and effect manager, makes sure the message canvas exists, and
	 * rewinds the cutscene counters.
	 */
	public final void initScene()
	{
		scriptRunner = new ActionQueue(this);
		effectManager = new EffectManager(this);
		MessageCanvas.getInstance(game, this);
		dialogIndex = 0;
		lineIndex = 0;
		charTick = 0;
	}
	
	/**
	 * Closes any open menu screen and clears per-stage flags; enterStage calls it on each entry
	 * except the cutscene stage.
	 */
	public final void clearState()
	{
		activeScreens.removeAllElements();
		BaseMenu.focusIndex = -1;
		player.effectTicks = 0;
		pendingReset = false;
		skipHud = false;
		inBattle = false;
		pendingBadge = 0;
	}
	
	/**
	 * After the player confirms, sends event 3 to the scripts and units, releases resources, and
	 * drops player and mapView, so reset and enterStage must run again before play resumes.
	 * Returns false when the prompt is declined.
	 */
	public final boolean exitToMenu()
	{
		if (MessageBox.getInstance(this).confirm(game.getText(6, -1), 0))
		{
			scriptRunner.select(3, false);
			scriptRunner.select(3, true);
			dispatchEvent(3, 0);
			game.release(this);
			if (mapView != null) {
				mapView = null;
			}
			MessageBox.getInstance(this).close();
			player = null;
			game.cleanup();
			System.gc();
			return true;
		}
		return false;
	}
	
	/**
	 * Takes the absolute value of the next random int and reduces it modulo bound when bound is
	 * positive; a bound of zero or less returns it unreduced.
	 */
	public final int randomInt(int bound)
	{
		int value = Math.abs(random.nextInt());
		if (bound > 0) {
			value %= bound;
		}
		return value;
	}
	
	/**
	 * Draws either the stage 36 cutscene, or the map scene when dirty bit 0 or 1 is set, and then
	 * the open menu on top. dirtyFlags is cleared only when no menu is open, so while a menu is up
	 * the map keeps being redrawn.
	 */
	public final void paint(Graphics g)
	{
		if (paused) {
			return;
		}
		if (stageId == 36)
		{
			if (dialogIndex < game.frames[tileSets[0][0]].length)
			{
				g.setColor(0);
				g.fillRect(0, 0, TextUtil.screenWidth, TextUtil.screenHeight);
				if (dialogIndex >= 0)
				{
					// Frame charTick of sequence dialogIndex is drawn centred; from sequence 5 on,
					// 35-pixel bars cover the top and the bottom.
					game.drawSprite(g, game.frames[tileSets[0][0]][dialogIndex], 
						TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, charTick, -1, null);
					
					g.setColor(0);
					if (dialogIndex >= 5)
					{
						g.fillRect(0, 0, TextUtil.screenWidth, 35);
						g.fillRect(0, TextUtil.screenHeight - 35, TextUtil.screenWidth, 35);
					}
					
					if ((dialogIndex < messages[0].length) && ((dialogIndex == 1) || (dialogIndex == 2) || (dialogIndex == 3)))
					{
						String[] lines = TextUtil.split(messages[0][dialogIndex], '\n');
						g.setColor(16777215);
						if ((lines.length > 1) && (lines != null) && (lineIndex < lines.length) && 
							(charTick / 33 == lineIndex))
						{
							String[] wrapped = game.wrapText(lines[lineIndex], TextUtil.screenWidth - 16, true, 0, true);
							for (int i = 0; i < wrapped.length; i++) {
								if (charTick % 33 < 25) {
									// Lines are centred across and stacked 20 pixels apart; with a
									// 320-pixel screen and two lines they sit at y 265 and 285.
									g.drawString(wrapped[i], TextUtil.screenWidth / 2 - game.font.stringWidth(wrapped[i]) / 2, TextUtil.screenHeight - (TextUtil.screenHeight - 180) / 4 - wrapped.length * 10 + i * 20, 0);
								}
							}
							if (charTick % 33 == 32) {
								lineIndex = ((byte)(lineIndex + 1));
							}
							if (lineIndex >= lines.length) {
								lineIndex = 0;
							}
						}
					}
					BaseMenu.drawLabels(g, "", "跳过", 5, TextUtil.screenHeight, 16777215);
					return;
				}
				// Reached only for a negative dialogIndex, which paints the screen white.
				g.setColor(16777215);
				g.fillRect(0, 0, TextUtil.screenWidth, TextUtil.screenHeight);
			}
			return;
		}
		// Drawing order: shake, then flash, blackout or the map, then ground items, layers,
		// effects, the HUD, the centred marker while category is positive, and the letterbox.
		if (((dirtyFlags & 0x3) != 0) && (!hudHidden) && (mapView != null))
		{
			mapView.shake(g);
			if ((!mapView.drawFlash(g)) && (!mapView.drawBlackout(g))) {
				mapView.render(g);
			}
			for (int i = 0; i < effectManager.groundItems.size(); i++)
			{
				short[] box = (short[])effectManager.groundItems.elementAt(i);
				byte frame;
				// Ground item frame: type 4 uses frame 20, type 5 the material table's column 2,
				// and other types the item table's column 1, both tables storing frames 1-based.
				// Each sprite is drawn 8 pixels up and left of the item's point.
				if (box[3] == 4) {
					frame = 20;
				} else if (box[3] == 5) {
					frame = (byte)(game.readTable(game.materialTable, box[0], 2, 0, null, false) - 1);
				} else {
					frame = (byte)(game.readTable(game.itemTable, box[0], 1, 0, null, false) - 1);
				}
				game.drawSprite(g, game.sprites, box[1] + viewport[6] - 8, box[2] + viewport[7] - 8, 9, frame, cameraBounds);
			}
			mapView.drawLayers(g);
			if (mapView.flashTicks > 0) {
				mapView.flashTicks -= 1;
			}
			if (mapView.shakeTicks > 0) {
				// Translates back by the shake amount while shakeTicks is positive, before effects
				// and the HUD.
				g.translate(-mapView.shakeX, -mapView.shakeY);
			}
			paintEffects(g);
			player.paintHud(g);
			if (player.category > 0)
			{
				game.drawSprite(g, game.sprites, TextUtil.screenWidth / 2, TextUtil.screenHeight / 2, 19, -1, null);
			}
			mapView.drawLetterbox(g);
		}
		// A focus index with no screen yet, since update creates it, skips the menu draw and
		// leaves dirtyFlags set.
		if (BaseMenu.focusIndex != -1)
		{
			if ((activeScreens == null) || (activeScreens.size() == 0)) {
				return;
			}
			hudHidden = false;
			switch (BaseMenu.focusIndex)
			{
			case 0: 
				((AttributePanel)activeScreens.elementAt(0)).paint(g, BaseMenu.focusIndex);
				return;
			case 1: 
				((ItemMenu)activeScreens.elementAt(0)).drawMenu(g, BaseMenu.focusIndex);
				return;
			case 2: 
				((TalentScreen)activeScreens.elementAt(0)).paint(g, BaseMenu.focusIndex);
				return;
			case 3: 
				((TaskListPanel)activeScreens.elementAt(0)).paint(g, BaseMenu.focusIndex);
				return;
			case 4: 
				((MapScreen)activeScreens.elementAt(0)).render(g, BaseMenu.focusIndex);
				return;
			case 5: 
				((UpgradePanel)activeScreens.elementAt(0)).paint(g, BaseMenu.focusIndex);
				return;
			case 6: 
				((MusicMenu)activeScreens.elementAt(0)).paintMenu(g, BaseMenu.focusIndex);
				return;
			case 7: 
				((UpgradeMenu)activeScreens.elementAt(0)).paintMenu(g, BaseMenu.focusIndex);
				return;
			case 8: 
				((MenuPage)activeScreens.elementAt(0)).drawMenu(g, BaseMenu.focusIndex);
				return;
			case 10: 
				((StatusPanel)activeScreens.elementAt(0)).paint(g, BaseMenu.focusIndex);
				break;
			}
			return;
		}
		dirtyFlags = 0;
	}
	
	/**
	 * Draws the single effect layer with style 3 on the listed stages and style 0 on all others;
	 * nothing is drawn while the map view shows a black screen.
	 */
	public final void paintEffects(Graphics g)
	{
		if ((effects == null) || (mapView.blackScreen)) {
			return;
		}
		int style = 0;
		if ((stageId == 0) || (stageId == 1) || (stageId == 2) || (stageId == 3) || (stageId == 4) || (stageId == 5) || (stageId == 6) || (stageId == 7) || (stageId == 8) || (stageId == 11) || (stageId == 12) || (stageId == 13) || (stageId == 16) || (stageId == 17) || (stageId == 18) || (stageId == 21) || (stageId == 22) || (stageId == 23) || (stageId == 32) || (stageId == 33)) {
			style = 3;
		}
		effects[0].draw(g, style);
	}
	
	/**
	 * Reads or writes one byte of a stage's flag array; a negative stage means the current one,
	 * taken from getStateValue(2). Returns 7 when the stage was never entered or index is out of
	 * range, the stored value on a read, and 0 after a write.
	 */
	public final byte getFlag(int stage, int index, int value, boolean write)
	{
		if (stage < 0) {
			stage = getStateValue(2, 0, false);
		}
		byte[] flags;
		if ((flags = stageFlags[stage]) == null) {
			return 7;
		}
		if ((index < 0) || (index >= flags.length)) {
			return 7;
		}
		if (flags == null) {
			return 0;
		}
		if (write) {
			flags[index] = ((byte)value);
		} else {
			return flags[index];
		}
		return 0;
	}
	
	/**
	 * Packs small values into stateRegs: selectors 0 to 3 are byte lanes of stateRegs[1], and
	 * higher selectors are 16-bit lanes of stateRegs[2]. A write clears the lane and ORs in value
	 * without masking it, so value must fit the lane. Example: writing 7 to selector 2 clears bits
	 * 16-23 and sets them to 7, and a read shifts right by 16 and masks with 0xFF.
	 */
	public final int getStateValue(int selector, int value, boolean write)
	{
		int result = 0;
		if (write)
		{
			if (selector < 4)
			{
				selector *= 8;
				stateRegs[1] &= (255 << selector ^ 0xFFFFFFFF);
				stateRegs[1] |= value << selector;
			}
			else
			{
				// Java masks int shift counts to 5 bits, so selector 4 shifts by 64 & 31 = 0 and
				// selector 5 by 80 & 31 = 16; even selectors use the low half and odd ones the
				// high half.
				selector *= 16;
				stateRegs[2] &= (65535 << selector ^ 0xFFFFFFFF);
				stateRegs[2] |= value << selector;
			}
		}
		else if (selector < 4) {
			result = stateRegs[1] >> selector * 8 & 0xFF;
		} else {
			result = stateRegs[2] >> selector * 16 & 0xFFFF;
		}
		return result;
	}
	
	/**
	 * With inItems, takes the count field [2] of the first matching record in player.items, or 0
	 * if none matches; without it, returns itemRecords[itemId][2].
	 */
	public final byte getItemCount(int itemId, boolean inItems, boolean withEquipped)
	{
		byte count = 0;
		if (inItems)
		{
			for (int i = 0; i < player.items.size(); i++)
			{
				byte[] record;
				if (itemId == (record = (byte[])player.items.elementAt(i))[0])
				{
					count = record[2];
					break;
				}
			}
			// An item that is not equipped leaves the loop and returns the plain count.
			if (withEquipped) {
				for (int i = 0; i < 6; i++)
				{
					// Equipped slots in state[14..19] store item id + 1; an equipped item reports
					// one level higher.
					if (itemId == player.state[(14 + i)] - 1) {
						return (byte)(count + 1);
					}
				}
			} else {
				return count;
			}
		}
		else
		{
			count = player.itemRecords[itemId][2];
		}
		
		return count;
	}
	
	/**
	 * slotItem is 1-based, and 0 or less means empty and gives -1; otherwise returns column 6 of
	 * the item table for record slotItem - 1.
	 */
	public final byte getItemType(short slotItem)
	{
		if (slotItem <= 0) {
			return -1;
		}
		return (byte)game.readTable(game.itemTable, slotItem - 1, 6, 0, null, false);
	}
	
	/**
	 * Marks an active quest (status 1) done once progress [4] reaches target [3], and queues
	 * pendingBadge 9 unless another value is already pending.
	 */
	public final void checkQuestDone(int questId)
	{
		if ((questProgress[questId][0] == 1) && (questProgress[questId][4] >= questProgress[questId][3]))
		{
			questProgress[questId][0] = 2;
			if (pendingBadge == 0) {
				pendingBadge = 9;
			}
		}
	}
	
	/**
	 * These five lookups index badge * 6 + current level, and the Next variants read the entry one
	 * level above. Example: badge 2 at level 3 reads index 15, and its next entry is 16.
	 */
	public final String getRankName(int badge)
	{
		return rankNames[badge * 6 + badgeLevels[badge][0]];
	}
	
	public final String getRankNextName(int badge)
	{
		return rankNames[badge * 6 + badgeLevels[badge][0] + 1];
	}
	
	public final String getRankBonus(int badge)
	{
		return rankBonuses[badge * 6 + badgeLevels[badge][0]];
	}
	
	public final String getRankNextBonus(int badge)
	{
		return rankBonuses[badge * 6 + badgeLevels[badge][0] + 1];
	}
	
	public final String getAchievement(int badge)
	{
		return achievementTexts[badge * 6 + badgeLevels[badge][0]];
	}
	
	/**
	 * Recomputes one badge's level from its counter and shows a message when the level exceeds the
	 * cached one and announce is set. For most badges the highest threshold met overwrites the
	 * level, and a counter below the first threshold leaves it unchanged. The thresholds follow
	 * the same badge's group in achievementTexts.
	 */
	public final void updateBadge(int badge, boolean announce)
	{
		byte level = 0;
		switch (badge)
		{
		// Badge 6 follows player.state[5], with thresholds 5, 10, 20, 35 and 50.
		case 6: 
			if (player.state[5] >= 50) {
				badgeLevels[badge][0] = 5;
			} else if (player.state[5] >= 35) {
				badgeLevels[badge][0] = 4;
			} else if (player.state[5] >= 20) {
				badgeLevels[badge][0] = 3;
			} else if (player.state[5] >= 10) {
				badgeLevels[badge][0] = 2;
			} else if (player.state[5] >= 5) {
				badgeLevels[badge][0] = 1;
			}
			if (badgeLevels[badge][0] > badgeCache[badge])
			{
				badgeCache[badge] = badgeLevels[badge][0];
				if (announce) {
					MessageBox.getInstance(this).show("获得新勋章", null, 2);
				}
			}
			break;
		case 1: 
			if (soldierKills >= 6) {
				badgeLevels[badge][0] = 5;
			} else if (soldierKills >= 4) {
				badgeLevels[badge][0] = 4;
			} else if (soldierKills >= 3) {
				badgeLevels[badge][0] = 3;
			} else if (soldierKills >= 2) {
				badgeLevels[badge][0] = 2;
			} else if (soldierKills >= 1) {
				badgeLevels[badge][0] = 1;
			}
			if (badgeLevels[badge][0] > badgeCache[badge])
			{
				badgeCache[badge] = badgeLevels[badge][0];
				if (announce) {
					MessageBox.getInstance(this).show("获得新勋章", null, 2);
				}
			}
			break;
		case 5: 
			if (forgeCount >= 90) {
				badgeLevels[badge][0] = 5;
			} else if (forgeCount >= 70) {
				badgeLevels[badge][0] = 4;
			} else if (forgeCount >= 50) {
				badgeLevels[badge][0] = 3;
			} else if (forgeCount >= 30) {
				badgeLevels[badge][0] = 2;
			} else if (forgeCount >= 10) {
				badgeLevels[badge][0] = 1;
			}
			if (badgeLevels[badge][0] > badgeCache[badge])
			{
				badgeCache[badge] = badgeLevels[badge][0];
				if (announce) {
					MessageBox.getInstance(this).show("获得新勋章", null, 2);
				}
			}
			break;
		case 7: 
			// When badge 7's bonus is applied ([1] = 1), it is swapped on a level change: the old
			// level's bonus comes off, then the new one is added. Example: at level 3 with 12
			// uses, applyBadgeBonus(3, -1) removes 30/30/90 and applyBadgeBonus(4, 1) adds
			// 40/40/40/120.
			if (potionUses >= 16)
			{
				if (badgeLevels[badge][1] == 1)
				{
					applyBadgeBonus(badgeLevels[badge][0], -1);
					badgeLevels[badge][0] = 5;
					applyBadgeBonus(badgeLevels[badge][0], 1);
				}
				badgeLevels[badge][0] = 5;
			}
			else if (potionUses >= 12)
			{
				if (badgeLevels[badge][1] == 1)
				{
					applyBadgeBonus(badgeLevels[badge][0], -1);
					badgeLevels[badge][0] = 4;
					applyBadgeBonus(badgeLevels[badge][0], 1);
				}
				badgeLevels[badge][0] = 4;
			}
			else if (potionUses >= 8)
			{
				if (badgeLevels[badge][1] == 1)
				{
					applyBadgeBonus(badgeLevels[badge][0], -1);
					badgeLevels[badge][0] = 3;
					applyBadgeBonus(badgeLevels[badge][0], 1);
				}
				badgeLevels[badge][0] = 3;
			}
			else if (potionUses >= 4)
			{
				if (badgeLevels[badge][1] == 1)
				{
					applyBadgeBonus(badgeLevels[badge][0], -1);
					badgeLevels[badge][0] = 2;
					applyBadgeBonus(badgeLevels[badge][0], 1);
				}
				badgeLevels[badge][0] = 2;
			}
			else if (potionUses >= 1)
			{
				badgeLevels[badge][0] = 1;
			}
			if (badgeLevels[badge][0] > badgeCache[badge])
			{
				badgeCache[badge] = badgeLevels[badge][0];
				if (announce) {
					MessageBox.getInstance(this).show("获得新勋章", null, 2);
				}
			}
			break;
		case 3: 
			// Unlike the others, this badge computes a candidate level and only ever raises the
			// stored one.
			if (player.gold >= 99999) {
				level = 5;
			} else 
			if (player.gold >= 50000) {
				level = 4;
			} else 
			if (player.gold >= 10000) {
				level = 3;
			} else 
			if (player.gold >= 5000) {
				level = 2;
			} else 
			if (player.gold >= 1000) {
				level = 1;
			}
			if (level > badgeLevels[badge][0]) {
				badgeLevels[badge][0] = level;
			}
			if (badgeLevels[badge][0] > badgeCache[badge])
			{
				badgeCache[badge] = badgeLevels[badge][0];
				if (announce) {
					MessageBox.getInstance(this).show("获得新勋章", null, 2);
				}
			}
			break;
		case 4: 
			if (totalKills >= 400) {
				badgeLevels[badge][0] = 5;
			} else if (totalKills >= 300) {
				badgeLevels[badge][0] = 4;
			} else if (totalKills >= 150) {
				badgeLevels[badge][0] = 3;
			} else if (totalKills >= 50) {
				badgeLevels[badge][0] = 2;
			} else if (totalKills >= 20) {
				badgeLevels[badge][0] = 1;
			}
			if (badgeLevels[badge][0] > badgeCache[badge])
			{
				badgeCache[badge] = badgeLevels[badge][0];
				if (announce) {
					MessageBox.getInstance(this).show("获得新勋章", null, 2);
				}
			}
			break;
		case 0: 
			if (beastKills >= 200) {
				badgeLevels[badge][0] = 5;
			} else if (beastKills >= 100) {
				badgeLevels[badge][0] = 4;
			} else if (beastKills >= 50) {
				badgeLevels[badge][0] = 3;
			} else if (beastKills >= 30) {
				badgeLevels[badge][0] = 2;
			} else if (beastKills >= 3) {
				badgeLevels[badge][0] = 1;
			}
			if (badgeLevels[badge][0] > badgeCache[badge])
			{
				badgeCache[badge] = badgeLevels[badge][0];
				// Reaching level 1 of badge 0 is not announced.
				if ((announce) && (badgeCache[badge] != 1)) {
					MessageBox.getInstance(this).show("获得新勋章", null, 2);
				}
			}
			break;
		case 2: 
			if (tameCount >= 200) {
				badgeLevels[badge][0] = 5;
			} else if (tameCount >= 100) {
				badgeLevels[badge][0] = 4;
			} else if (tameCount >= 50) {
				badgeLevels[badge][0] = 3;
			} else if (tameCount >= 30) {
				badgeLevels[badge][0] = 2;
			} else if (tameCount >= 10) {
				badgeLevels[badge][0] = 1;
			}
			if (badgeLevels[badge][0] > badgeCache[badge])
			{
				badgeCache[badge] = badgeLevels[badge][0];
				if (announce) {
					MessageBox.getInstance(this).show("获得新勋章", null, 2);
				}
			}
			break;
		}
	}
	
	/**
	 * Adds (sign 1) or removes (sign -1) the stat bonus for a level; level 0 and values above 5
	 * change nothing. stats[5] moves by three times the stats[7] amount, and levels 4 and 5 also
	 * raise stats[8].
	 */
	public final void applyBadgeBonus(int level, int sign)
	{
		switch (level)
		{
		case 1: 
			player.stats[7] += 2 * sign;
			player.stats[9] += 2 * sign;
			player.stats[5] += 6 * sign;
			break;
		case 2: 
			player.stats[7] += 10 * sign;
			player.stats[9] += 10 * sign;
			player.stats[5] += 30 * sign;
			break;
		case 3: 
			player.stats[7] += 30 * sign;
			player.stats[9] += 30 * sign;
			player.stats[5] += 90 * sign;
			break;
		case 4: 
			player.stats[7] += 40 * sign;
			player.stats[8] += 40 * sign;
			player.stats[9] += 40 * sign;
			player.stats[5] += 120 * sign;
			break;
		case 5: 
			player.stats[7] += 70 * sign;
			player.stats[8] += 70 * sign;
			player.stats[9] += 70 * sign;
			player.stats[5] += 210 * sign;
		}
	}
	
	/**
	 * Builds the confirmation text for a purchase type from line type of texts[30]. For types that
	 * need several messages it appends how many were sent and how many remain. It fills in the
	 * price placeholders and passes the text and message body to MessageCanvas.sendMessage, whose
	 * result it returns.
	 */
	public final boolean sendSms(int type, String itemCode, int basePrice, int count)
	{
		// Price is Config.rate * basePrice / 10 in integer math; for example, rate 10 and
		// basePrice 20 give "20".
		String priceStr = Integer.toString(Config.rate * basePrice / 10);
		String str = TextUtil.split(game.texts[30], '\n')[type];
		// Types map to smsCounts slots out of numeric order, for example type 0 reads slot 2 and
		// type 2 reads slot 0. Most types need 2 messages, type 17 needs 3 and type 18 needs 4.
		if (type == 7)
		{
			str = str + "您已发送" + game.smsCounts[7] + "条短信，还需发送" + (2 - game.smsCounts[7]) + "条短信。您已购买过" + game.settings[2] + "次惊喜升级。";
		}
		else if (type == 0)
		{
			str = str + "您已发送" + game.smsCounts[2] + "条短信，还需发送" + (2 - game.smsCounts[2]) + "条短信。";
		}
		else if (type == 2)
		{
			str = str + "您已发送" + game.smsCounts[0] + "条短信，还需发送" + (2 - game.smsCounts[0]) + "条短信。";
		}
		else if (type == 6)
		{
			str = str + "您已发送" + game.smsCounts[3] + "条短信，还需发送" + (2 - game.smsCounts[3]) + "条短信。";
		}
		else if (type == 8)
		{
			str = str + "您已发送" + game.smsCounts[1] + "条短信，还需发送" + (2 - game.smsCounts[1]) + "条短信。";
		}
		else if (type == 17)
		{
			str = str + "您已发送" + game.smsCounts[4] + "条短信，还需发送" + (3 - game.smsCounts[4]) + "条短信。";
		}
		else if (type == 18)
		{
			str = str + "您已发送" + game.smsCounts[5] + "条短信，还需发送" + (4 - game.smsCounts[5]) + "条短信。";
		}
		else if (type == 5)
		{
			str = str + "您已发送" + game.smsCounts[6] + "条短信，还需发送" + (2 - game.smsCounts[6]) + "条短信。";
		}
		else if (type == 11)
		{
			str = str + "您已发送" + game.smsCounts[8] + "条短信，还需发送" + (2 - game.smsCounts[8]) + "条短信。";
		}
		else if (type == 13)
		{
			str = str + "您已发送" + game.smsCounts[9] + "条短信，还需发送" + (2 - game.smsCounts[9]) + "条短信。";
		}
		else if (type == 15)
		{
			str = str + "您已发送" + game.smsCounts[10] + "条短信，还需发送" + (2 - game.smsCounts[10]) + "条短信。";
		}
		else if (type == 16)
		{
			str = str + "您已发送" + game.smsCounts[11] + "条短信，还需发送" + (2 - game.smsCounts[11]) + "条短信。";
		}
		str = replaceAll(replaceAll(str, "[TOTAL_PRICE]", priceStr), "[PRICE]", Config.formatPrice(false));
		
		String message = null;
		// When Config.enabled is false, only the prefix is sent as the message.
		if (Config.enabled) {
			message = Config.prefix + "BY" + Config.suffix() + " " + Config.separator + "513" + 
				Config.tail + itemCode;
		} else {
			message = Config.prefix;
		}
		boolean bool = MessageCanvas.getInstance(game, this).sendMessage(0, Config.code, message, str, basePrice, count);
		return bool;
	}
	
	/**
	 * Replaces each non-overlapping match of target from left to right. target == replacement
	 * compares references, so only the very same String object returns early. Example:
	 * ("a[PRICE]b", "[PRICE]", "2") finds pos 1 and builds "a2", continues at 8 < 9 with rest "b",
	 * finds no more matches and returns "a2b".
	 */
	public static final String replaceAll(String text, String target, String replacement)
	{
		String original = text;
		String rest = text;
		if (target == replacement) {
			return original;
		}
		
		int pos = rest.indexOf(target);
		String result = "";
		while (pos >= 0)
		{
			result = result + rest.substring(0, pos) + replacement;
			
			// pos is measured in the shrinking remainder but compared against the full original
			// length, so a match near the end of a shortened remainder can keep the loop running.
			if ((pos += target.length()) >= original.length())
			{
				rest = "";
				break;
			}
			rest = rest.substring(pos);
			pos = rest.indexOf(target);
		}
		result = result + rest;
		return result;
	}
}
