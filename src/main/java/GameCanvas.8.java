/*
 * Drives a Nokia full-screen game canvas. It plays music from in-memory track data, saves progress
 * to a record store, turns key events into cursor and menu movement, and draws the scene overlays,
 * menu, HUD and particle effects. Key callbacks store the raw code in scrollX and keyCode.
 * updateState reads both each tick: updateSelection hit-tests the cursor against barRects to set
 * buttonIndex, and the confirm key acts on that index. Sprites live in parallel per-slot arrays
 * grouped through groupTable, and backupState, removeSprite2 and replayPending must keep those
 * arrays and the group start indices consistent. The flags array holds counts, percentages and
 * mode switches that the update and draw methods share.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameCanvas extends FullCanvas implements Runnable {
	/**
	 * Character data that saveGame reads by position: at the index it is given, a block count is
	 * followed by (start, length) pairs that point back into this same array.
	 */
	private char[] scriptData;
	private int[] valueStack = new int[128];
	private int[] callFrames = new int[80];
	private int frameTick2;
	private int cursorRow;
	private int frameIndex;
	/**
	 * Sixty-eight game-state integers that saveGame writes in full. The shown code uses slots 25,
	 * 37, 39, 40, 42, 47, 50, 56 and 57 as a sprite count, an entry count, bar percentages, an
	 * input lock, a text selector and mode switches.
	 */
	private int[] flags = new int[68];
	public static final int[] manipulations;
	private Graphics graphics;
	public int lastResult = 0;
	public long frameTick;
	private int selectedIndex;
	private byte[][] resourceBytes;
	private int blockLevel;
	private int blockIndex;
	private Image[][] images;
	private final int[] imageCounts;
	private final String[] imagePaths;
	private final int[] imageFlags;
	private final int fixedOffset;
	private final int[] offsetTableX;
	private final int[] offsetTableY;
	private int offsetIndex;
	private final int[] menuPosX;
	private final int[] menuPosY;
	private final int[] menuSizes;
	private int menuState;
	private int menuTimer;
	private boolean soundOn;
	private int spriteCount;
	/**
	 * The sprite arrays from here through active share one index per sprite slot, and
	 * removeSprite2 moves all of them together when it compacts the slots.
	 */
	private int[] spriteX;
	private int[] spriteY;
	private int[][] spritePixels;
	private int[] spriteDataIdx;
	private int[] paletteIndex;
	private int[] spriteX2;
	private int[] spriteY2;
	private int[] anchorX;
	private int[] anchorY;
	private boolean[] spriteVisible;
	private int[][] collisionMap;
	private boolean[][] filled;
	private int[] duration;
	private int[] frames;
	private boolean[] active;
	private int loadProgress;
	public char[][] dialogLines;
	private InputStream musicStream;
	private Player musicPlayer;
	private static String[] musicNames;
	private byte[][] musicData;
	/**
	 * Id of the most recent playMusic request. playMusic copies it into loadTotal before replacing
	 * it, so during the track-22 check the two are equal only when the previous request was also
	 * track 22.
	 */
	private int checkpoint;
	private int loadTotal;
	/**
	 * Set by stopMusic: true when the player was in the started state at the moment it was
	 * stopped, false otherwise.
	 */
	private boolean loadDone;
	public int scrollX;
	public int keyCode;
	public int cursorCol;
	/**
	 * Button rectangles stored as four ints each (x, y, width, height). Button i occupies offsets
	 * 4i to 4i+3, and updateSelection reads buttons 0 to 6, which needs 28 entries.
	 */
	private final int[] barRects;
	/**
	 * Five bubbles, each stored as [x, y, state]. State 10 means idle and 20 means moving;
	 * updateState advances the bubbles and drawEffects draws them.
	 */
	private int[][] bubbleState;
	private boolean cursorPressed;
	private int cursorX;
	private int cursorY;
	private int buttonIndex;
	private int effectTick;
	private final int[][] dotPoints;
	private final int[] bannerColors;
	private int spawnTick;
	private int[] dotColors;
	private int dotCount;
	private int spawnLevel;
	private final int[] cursorFrames;
	private int[] gridTemp;
	private final int[] cardX;
	private final int[] cardY;
	private final int[] barPosX;
	private final int[] barPosY;
	private int barFillB2;
	private int barFillA2;
	private final String[] gridTitles;
	private int storyScroll;
	/**
	 * Twenty group rows: [0] is the kind that replayPending switches on, [1] is the number of
	 * sprites, and [2] is the slot index of the group's first sprite.
	 */
	private int[][] groupTable;
	/**
	 * Per-group values that backupState copies into layerBack. moveSprite keeps entries 3 and 4 in
	 * step with each move, and replayPending passes entries 0, 3, 4 and 5 back when it rebuilds a
	 * group.
	 */
	private int[][] unitStats;
	/**
	 * Backup of each groupTable row's three entries, plus the palette index [3] and frame [4] of
	 * the group's first sprite.
	 */
	private int[][] buffStats;
	private int[][] layerBack;
	private int[][] animFrames2;
	private boolean[][] collisionMap2;
	/**
	 * Pairs of (first slot, buffer length), one pair per segment. Each segment ends where the next
	 * pair's first slot begins, so one closing slot index must follow the last pair, which gives
	 * the table an odd length.
	 */
	private final int[] expTable;
	private boolean layerDirty;
	/**
	 * One row per particle: start x, start y, x step per frame, initial y velocity and y
	 * acceleration.
	 */
	private short[][] rainDrops;
	private byte byteFlag;
	private short rainLife;
	private short rainFrame;

    /**
     * 播放音乐或音效
     * @param trackId 音乐ID
     * @param loopMode 循环次数
     */
    private void playMusic(int trackId, int loopMode) {
        // 保存之前的音乐ID
        loadTotal = checkpoint;
        // 设置当前音乐ID
        checkpoint = trackId;

        // 如果声音开关未开启，直接返回
        if (!soundOn) {
            // checkpoint has already been updated at this point, so the requested track is still
            // recorded while sound is off.
            return;
        }

        try {
            // 根据音乐ID执行不同的播放策略
            if (trackId == 22) {
                // === 特殊音乐ID 22 的播放逻辑 ===
                // 1. 判断是否需要重新加载音乐（与上一次播放的音乐相同）
                if (checkpoint == loadTotal) {
                    // 如果音乐播放器存在且状态为播放中（状态值400），则直接返回，不重新播放
                    if (musicPlayer != null && musicPlayer.getState() == 400) {
                        // Leaves track 22 running instead of restarting it when it is requested
                        // again while already in Player.STARTED (400).
                        return;
                    }
                }

                // 停止准备重新播放
                stopMusic();
                // 创建新的音乐播放器（使用对应音乐ID的数据）
                musicStream = new ByteArrayInputStream(musicData[trackId]);
                // Track 22 is always opened as MIDI and its name is not checked; every other track
                // picks its content type from its name's extension.
                musicPlayer = Manager.createPlayer(musicStream, "audio/midi"); // 使用MIDI格式播放

            } else {
                // === 普通音乐ID 的播放逻辑 ===
                // 停止准备重新播放
                stopMusic();
                // 创建新的音乐播放器（使用对应音乐ID的数据）
                musicStream = new ByteArrayInputStream(musicData[trackId]);

                // 根据文件扩展名判断音乐格式
                if (musicNames[trackId].endsWith(".mid")) {
                    // MIDI格式文件
                    musicPlayer = Manager.createPlayer(musicStream, "audio/midi");
                } else {
                    // 默认使用WAV格式
                    musicPlayer = Manager.createPlayer(musicStream, "audio/x-wav");
                }
            }

            // 2. 共同播放准备步骤

            // 实现播放器（为播放做准备）
            try {
                // Each stage has its own catch, so a failed realize or prefetch does not stop the
                // later steps from being tried.
                musicPlayer.realize();
            } catch (Exception e) {
                // 静默处理异常
            }

            // 预加载音乐数据到缓冲区
            try {
                musicPlayer.prefetch();
            } catch (Exception e) {
                // 静默处理异常
            }

            // 关闭音乐数据流
            try {
                // The input stream is closed and the field cleared once the player has been
                // prefetched. After that, stopMusic's close call on the null field throws, and its
                // catch absorbs the exception.
                musicStream.close();
            } catch (Exception e) {
                // 静默处理异常
            }
            musicStream = null;

            // 尝试让出CPU时间片，让其他线程有机会运行
            Thread.yield();

            // 3. 设置循环次数
            try {
                // loopMode goes straight to setLoopCount; any value the player rejects is absorbed
                // here, and start still runs.
                musicPlayer.setLoopCount(loopMode);
            } catch (Exception e) {
                // 静默处理异常
            }

            // 4. 开始播放音乐
            try {
                // start runs last, after the loop count has been applied.
                musicPlayer.start();
            } catch (Exception e) {
                // 静默处理异常
            }

        } catch (Exception e) {
            // 捕获并忽略所有初始化异常
        }
    }

    /**
     * 安全停止音乐播放
     */
    private void stopMusic() {
        try {
            // 确保音乐播放器对象存在
            if (musicPlayer != null) {
                // 检查播放器状态
                try {
                    // 状态码400表示"播放中"
                    if (musicPlayer.getState() == 400) {
                        // Only a started player is stopped; players in any other state go straight
                        // to deallocate below.
                        try {
                            // 停止音乐播放
                            musicPlayer.stop();
                        } catch (Exception e) {
                            // 静默处理停止异常
                        }
                        // 记录停止前音乐正在播放
                        loadDone = true;
                    } else {
                        // 记录停止前音乐未在播放
                        loadDone = false;
                    }
                } catch (Exception e) {
                    // 静默处理状态获取异常
                }

                // 释放播放器资源
                try {
                    // deallocate releases the player's resources whether or not it was playing.
                    musicPlayer.deallocate();
                } catch (Exception e) {
                    // 静默处理释放异常
                }

                // 关闭音乐数据流
                try {
                    // musicStream is normally null here, because playMusic clears it after
                    // prefetching; the catch absorbs the resulting exception.
                    musicStream.close();
                } catch (Exception e) {
                    // 静默处理关闭异常
                }

                // 清空播放器引用，便于垃圾回收
                musicPlayer = null;

                // 重置上一个播放的音乐ID
                loadTotal = -1;
            }
        } catch (Exception e) {
            // 捕获所有未预期的异常
        }
    }

    // 保存游戏配置和状态到RMS记录中
    private final void saveGame(int bIndex) {
        // Record layout: soundOn as one byte, each flags entry as a 4-byte int, blockLevel, then
        // the listed script characters as 2-byte values. With 68 flags the fixed part is 1 + 272 +
        // 4 = 277 bytes, and a block table of (100, 3) and (200, 1) adds 4 shorts, which is 8
        // bytes.
        try {
            boolean isNewRecord = false;  // 标记是否是新记录
            RecordStore rs;               // RMS存储对象

            // 尝试打开已存在的记录
            try {
                // Opens the store without creating it first, so the catch below can tell a first
                // save from a later one.
                rs = RecordStore.openRecordStore("lordbaoII", false);
            } catch (RecordStoreNotFoundException e) {
                // 如果记录不存在，则创建新的记录
                rs = RecordStore.openRecordStore("lordbaoII", true);
                // A new store receives addRecord, and record ids in a record store start at 1.
                // That is the id setRecord overwrites on every later save.
                isNewRecord = true;
            }

            // 创建字节输出流和数据输出流
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream d;

            // 写入声音开关
            (d = new DataOutputStream(baos)).writeBoolean(soundOn);

            // 写入整型标志位数组（存储游戏进度、状态等）
            for (int i = 0; i < this.flags.length; i++) {
                d.writeInt(this.flags[i]);
            }

            // 写入其他游戏状态信息
            d.writeInt(this.blockLevel);

            // scriptData[bIndex] 为数据块数量，其后每块为（起始位置，长度）两项
            char location = this.scriptData[bIndex];
            // Steps past the count so that bIndex points at the first (start, length) pair.
            bIndex++;

            for (int i = 0; i < location; i++) {
                char start = this.scriptData[bIndex];      // 起始位置
                char length = this.scriptData[bIndex + 1]; // 数据长度
                // 逐个写入该块中的字符
                for (int j = 0; j < length; j++) {
                    // Characters are copied from scriptData itself at start + j. For a pair (100,
                    // 3), the characters at 100, 101 and 102 are written.
                    d.writeShort(this.scriptData[start + j]);  // 写入一个字符到数据流
                }
                // Each pair takes two chars, so the pair index advances by 2.
                bIndex += 2;  // 移动到下一个数据块
            }

            // 保存数据到RMS记录
            if (isNewRecord) {
                // 如果是新记录，使用addRecord方法
                rs.addRecord(baos.toByteArray(), 0, baos.size());
            } else {
                // 如果记录已存在，使用setRecord方法更新记录
                rs.setRecord(1, baos.toByteArray(), 0, baos.size());
            }

            // 关闭数据输出流和字节输出流
            d.close();
            baos.close();
            // 关闭记录存储器
            rs.closeRecordStore();

        } catch (Exception e) {
            // 捕获并打印异常信息
            Exception error = e;
            // Any failure is only printed, and the store may be left open if an exception occurs
            // after it was opened.
            e.printStackTrace();
        }
    }

    public final void keyPressed(int keyValue) {
        // Key presses are dropped while flags[42] is nonzero; hideNotify resets it to 0.
        if (this.flags[42] == 0) {
            // scrollX is cleared on release and drives held movement. keyCode is not reset by
            // keyReleased, and the confirm switch in updateState reads it.
            this.scrollX = keyValue;
            this.keyCode = keyValue;
            this.cursorCol = 0;
        }
    }

    public final void keyReleased(int keyValue) {
        // cursorCol goes back to -1 on release, while keyPressed sets it to 0.
        this.scrollX = 0;
        this.cursorCol = -1;
    }

    /**
     * 更新游戏状态
     */
    private void updateState() {
        // 有按键按住时，处理选择逻辑
        if (scrollX != 0) {
            // Hit-testing runs before the cursor moves below, so buttonIndex reflects the cursor
            // position from the previous tick.
            updateSelection();
        }

        // 更新气泡效果状态
        for (int i = 0; i < 5; i++) {
            // 随机触发气泡效果
            if (nextRandomByte() < 2 && bubbleState[i][2] == 10) {
                // Only an idle bubble (state 10) can be started; one that is already moving keeps
                // its course.
                bubbleState[i][2] = 20; // 激活状态
                // The y position is the random byte reduced modulo 119; x continues from wherever
                // the bubble was last reset, which is 0.
                bubbleState[i][1] = nextRandomByte() % 119; // 随机Y坐标
            }

            // 更新已激活气泡
            if (bubbleState[i][2] == 20) {
                // x rises one pixel per tick through 193; the next tick finds it above 192, sets
                // it back to 0 and makes the bubble idle.
                if (bubbleState[i][0] <= 192) {
                    bubbleState[i][0]++; // 水平移动
                } else {
                    bubbleState[i][0] = 0; // 重置位置
                    bubbleState[i][2] = 10; // 回到非激活状态
                }
            }
        }

        this.effectTick++;
        // The first effect is queued only on the tick where effectTick first reaches 1. Its frame
        // depends on mode: flags[56] selects a different effect, and otherwise flags[50] chooses
        // between a fixed frame and cursorFrames[6].
        if (this.effectTick == 1) {
            if (this.flags[56] == 1) {
                this.queueEffect(114, 74, 11, 0, 0, 3);
            } else if (this.flags[50] == 0) {
                this.queueEffect(114, 74, 0, 0, 0, 1);
            } else {
                this.queueEffect(114, this.cursorFrames[6], 0, 0, 0, 1);
            }
        }

        // Negative codes are the device's direction keys, and 50, 52, 54 and 56 are the keypad
        // digits 2, 4, 6 and 8. Each held tick moves the cursor 8 pixels.
        switch (this.scrollX) {
            case -4:
            case 54:
                this.cursorX += 8;
                // Clamps x to 0–164; from 160, a move right gives 168, which is clamped to 164. y
                // is clamped to 0–128 in the same way.
                if (this.cursorX > 164) {
                    this.cursorX = 164;
                }
                break;
            case -3:
            case 52:
                this.cursorX -= 8;
                if (this.cursorX < 0) {
                    this.cursorX = 0;
                }
                break;
            case -2:
            case 56:
                this.cursorY += 8;
                if (this.cursorY > 128) {
                    this.cursorY = 128;
                }
                break;
            case -1:
            case 50:
                this.cursorY -= 8;
                if (this.cursorY < 0) {
                    this.cursorY = 0;
                }
        }

        // -6, -5 and 53 (the keypad 5) act as confirm, but only while a button is under the
        // cursor.
        switch (this.keyCode) {
            case -6:
            case -5:
            case 53:
                if (this.buttonIndex >= 0) {
                    // The button index is pushed first, then truncateFrames receives spriteCount -
                    // 1 and popState runs.
                    this.push(this.buttonIndex);
                    this.truncateFrames(this.spriteCount - 1);
                    this.popState();
                }
            // The fall-through from the confirm case reaches an empty default, so it adds nothing.
            default:
        }
    }

    /**
     * 处理菜单选择逻辑
     */
    private void updateSelection() {
        // 设置绘图区域为整个画布
        graphics.setClip(0, 0, 176, 208);

        // 多按钮模式：依次检查7个按钮
        if (flags[56] != 1) {
            // The first button that contains the cursor wins, and break keeps its index. Each miss
            // before it writes -1 and false, so if no button matches, the loop ends with
            // buttonIndex -1.
            for (int index = 0; index < 7; ++index) {
                // 检查光标是否在菜单项内
                if (isCursorInside(barRects[index << 2], barRects[(index << 2) + 1],
                        barRects[(index << 2) + 2], barRects[(index << 2) + 3])) {
                    buttonIndex = index;
                    cursorPressed = true;
                    break;
                }
                // 如果光标不在该菜单项内
                buttonIndex = -1;
                cursorPressed = false;
            }
        }
        // 单按钮模式：只检查第6个按钮
        else {
            // When flags[56] is 1, only button 5 (offsets 20 to 23) can be selected.
            if (isCursorInside(barRects[20], barRects[21], barRects[22], barRects[23])) {
                buttonIndex = 5;
                cursorPressed = true;
            } else {
                buttonIndex = -1;
                cursorPressed = false;
            }
        }
    }


// 检查光标是否在矩形区域内（光标坐标偏移 6, 7）
// @param x 区域起始X坐标
// @param y 区域起始Y坐标
// @param w 区域宽度
// @param h 区域高度
// @return 是否在区域内
    private boolean isCursorInside(int x, int y, int w, int h) {
        // The bounds are inclusive and shifted by (-6, -7). For x 40 and width 20, cursorX values
        // 34 through 54 count as inside.
        return (cursorX < x - 6 ||
                cursorX > x + w - 6 ||
                cursorY < y - 7 ||
                cursorY > y + h - 7) ? false : true;
    }


    // 绘制游戏场景
    private void drawScene() {
        // 设置绘图区域为游戏画面
        this.graphics.setClip(0, 0, 176, 143);

        // 绘制游戏主画面
        this.render(-1);

        // 重置绘图区域并绘制界面元素
        this.graphics.setClip(0, 0, 176, 143);

        // 绘制点阵
        if (this.effectTick > 0 && this.flags[50] != 0) {
            // Dots can appear from the first tick when flags[50] is set. The cursor and bubbles
            // start only at effectTick 3, and bubbles only when flags[50] is 0.
            this.drawDots();
        }

        // 绘制光标和其他特效
        if (this.effectTick > 2) {
            // 绘制光标
            this.drawCursor();

            // 绘制气泡特效
            if (this.flags[50] == 0) {
                this.drawEffects();
            }
        }
    }


    /**
     * 绘制光标
     */
    private void drawCursor() {
        // 检查光标是否按下状态
        if (cursorPressed) {
            // 按下状态：按帧计数器的最低位上下抖动2像素
            graphics.drawImage(images[1][0], cursorX, cursorY + 2 * ((int) frameTick & 1), 0);
        } else {
            // 正常状态：绘制普通光标
            graphics.drawImage(images[1][0], cursorX, cursorY, 0);
        }
    }

    // 绘制气泡特效
    private void drawEffects() {
        // All shadows are drawn before any body, so no shadow covers a bubble body. Both passes
        // shift x by -16, so a bubble reset to x 0 starts partly left of the screen.
        if (this.flags[56] != 1 && this.flags[50] == 0) {
            // 设置绘图区域为游戏画面
            graphics.setClip(0, 0, 176, 143);

            // 绘制气泡的阴影部分
            for (int i = 0; i < 5; i++) {
                // 检查气泡是否处于激活状态
                if (this.bubbleState[i][2] == 20) {
                    // 绘制气泡阴影（位置偏移：X轴-16，Y轴+15）
                    this.graphics.drawImage(
                            this.images[1][2],
                            this.bubbleState[i][0] - 16,  // X坐标
                            this.bubbleState[i][1] + 0 + 0 + 15, // Y坐标
                            0
                    );
                }
            }

            // 绘制气泡主体
            for (int i = 0; i < 5; i++) {
                // 检查气泡是否处于激活状态
                if (this.bubbleState[i][2] == 20) {
                    // 绘制气泡主体（位置偏移：X轴-16，Y轴+0）
                    this.graphics.drawImage(
                            this.images[1][1],
                            this.bubbleState[i][0] - 16,  // X坐标
                            this.bubbleState[i][1] + 0,    // Y坐标
                            0
                    );
                }
            }
        }
    }

    /**
     * 绘制点
     */
    private void drawDots() {
        // The same test as drawScene, repeated so the method also works when called on its own.
        if (flags[50] != 0) {
            // 外层循环：遍历数组gridTemp的前11个位置（0-10）
            for (int slot = 0; slot < 11; slot++) {
                // 内层循环：绘制每个slot对应的点列（0到dotCount）
                for (int point = 0; point <= dotCount; point++) {
                    // 设置颜色并绘制像素点
                    graphics.setColor(dotColors[point]);
                    // The row index is gridTemp[slot] + point. gridTemp holds at most 100 and
                    // point at most 10, so dotPoints needs at least 111 rows.
                    graphics.fillRect(
                            dotPoints[gridTemp[slot] + point][0],  // X坐标：点位置x值
                            dotPoints[gridTemp[slot] + point][1],  // Y坐标：点位置y值
                            1,  // 宽度：1像素
                            1   // 高度：1像素
                    );
                }
            }
        }
    }

    /**
     * 生成点
     */
    private void tickSpawn() {
        // 流程1：点计数处理（每两帧一次）
        if ((spawnTick & 1) == 0 && spawnTick > 4) {
            // 增加并限制点计数
            if (++dotCount < 11) {
                // 数组未填满：分配随机颜色
                dotColors[dotCount] = bannerColors[this.nextRandomByte() & 3];
            } else {
                // 数组已满：锁定点计数
                dotCount = 10;
            }
        }

        // 流程2：动态效果生成（每两帧一次）
        if (flags[50] == 0) {
            // 最多生成7级，倒序取位置
            if ((spawnTick & 1) == 0 && spawnLevel < 7) {
                // Levels are created on even ticks 0 through 12. Tick 0 queues cursorFrames[6],
                // tick 2 removes it and queues cursorFrames[5], and tick 12 queues
                // cursorFrames[0], which brings spawnLevel to 7.
                if (spawnLevel > 0) {
                    // 清理上一级的资源
                    removeSprite(flags[25] - 2);
                    // Removes both the sprite and the entry left by the previous level before the
                    // next one is queued, so only one level is on screen at a time.
                    removeEntry(0, spriteCount - 1);
                }
                // 创建动态效果
                queueEffect(114, cursorFrames[6 - spawnLevel], 0, 0, 0, 1);
                // During these ticks dotCount rises on even ticks from 6 onward. When an increment
                // would reach 11 it is set back to 10, so it never indexes past dotColors[10].
                spawnLevel++;  // 增加动态效果等级
            }

            // 检查运行时长
            if (spawnTick > 25) {
                // popState is first called when spawnTick is 26, and again on each later call
                // while this method keeps running.
                popState();
            }
        } else {
            // 最多生成7级，正序取位置
            if ((spawnTick & 1) == 0 && spawnLevel < 7) {
                // The same schedule in forward order: tick 0 uses cursorFrames[0] and tick 12 uses
                // cursorFrames[6].
                if (spawnLevel > 0) {
                    // 清理上一级的资源
                    removeSprite(flags[25] - 2);
                    removeEntry(0, spriteCount - 1);
                }
                // 创建动态效果
                queueEffect(114, cursorFrames[spawnLevel], 0, 0, 0, 1);
                // spawnLevel counts levels from 1 to 7 and blocks further creation once it reaches
                // 7.
                spawnLevel++;  // 增加动态效果等级
            }

            // 检查运行时长
            if (spawnTick > 42) {
                // This mode runs longer: popState is first called at spawnTick 43.
                popState();
            }
        }
        // 递增计数器
        spawnTick++;
    }

    /**
     * 初始化偏移量
     */
    private void initOffsets() {
        // 基础偏移量为10的倍数
        int baseOffset = nextRandomByte() % 11 * 10;

        // lastValidIndex 用于记录最后一个不超过100的位置
        int lastValidIndex = 0;

        // 初始化 gridTemp 数组
        for (int i = 0; i < 11; i++) {
            // 尝试计算当前索引的偏移量
            if (baseOffset + i * 10 <= 100) {
                // Produces a rotation of 0, 10, …, 100. With base 70, entries 0–3 are 70, 80, 90
                // and 100, lastValidIndex becomes 3, and entries 4–10 are 10 × (i − 4), which
                // gives 0 through 60.
                gridTemp[i] = baseOffset + i * 10;
                // 更新最后一个有效索引
                lastValidIndex = i;
            } else {
                // 超过100后从0开始继续计数
                gridTemp[i] = 10 * (i - lastValidIndex - 1);
            }
        }
    }

    /**
     * 绘制游戏HUD（抬头显示）
     */
    private void drawHud() {
        // 绘制两个框图
        graphics.drawImage(images[4][1], barPosX[0], barPosY[0], 0);
        // Both frame images share barPosY[0] and differ only in x.
        graphics.drawImage(images[4][1], barPosX[1], barPosY[0], 0);

        // 用裁剪区域分别绘制图片的左右两半
        graphics.setClip(barPosX[2], barPosY[1], 17, 11);
        // The 17×11 clip shows only the image's left 17 columns at barPosX[2].
        graphics.drawImage(images[4][2], barPosX[2], barPosY[1], 0);
        graphics.setClip(barPosX[3], barPosY[1], 17, 11);
        // Drawing 17 pixels further left makes the image's columns 17–33 fall inside the clip at
        // barPosX[3].
        graphics.drawImage(images[4][2], barPosX[3] - 17, barPosY[1], 0);
        graphics.setClip(0, 0, 176, 143); // 重置裁剪区域

        // 按比例计算两条数值条高度（100对应23像素）
        int maxBarHeight = 23;
        // flags[39] and flags[40] are percentages scaled to 23 pixels with integer division. A
        // value of 50 gives 50 × 23 / 100 = 11 pixels.
        barFillA2 = flags[39] * maxBarHeight / 100;
        barFillB2 = flags[40] * maxBarHeight / 100;

        // 绘制第一条数值条（向上增长）
        graphics.setColor(7960795);
        // barPosY[2] is this bar's bottom edge, so a larger fill extends the rectangle upward.
        graphics.fillRect(barPosX[4], barPosY[2] - barFillA2, 8, barFillA2);

        // 绘制第二条数值条（底部对齐）
        graphics.setColor(15495015);
        // The bottom of this bar is fixed at barPosY[3] + 23, so the bar fills upward from there.
        graphics.fillRect(barPosX[5], barPosY[3] + maxBarHeight - barFillB2, 8, barFillB2);
    }

    /**
     * 绘制游戏面板/窗口
     */
    private void drawPanel2(int x, int y, int width, int height) {
        // 绘制背景矩形
        graphics.setColor(15854818); // 背景色
        graphics.fillRect(x, y, width, height);

        // 绘制边框
        graphics.setColor(11845291); // 边框色
        // The outline stops 4 pixels short on the right and 3 pixels short at the bottom, which
        // leaves room for the decorative strips drawn next.
        graphics.drawRect(x, y, width - 4, height - 3);

        int offset;
        // 底部装饰条：每次显示10像素宽、2像素高
        for (offset = 0; offset < width; offset += 10) {
            graphics.setClip(x + offset, y + height - 2, 10, 2);
            // Each 10-pixel tile is clipped to the bottom 2 rows. The image is drawn 1 pixel above
            // the clip, so its rows 1 and 2 are the ones shown.
            drawImageAlpha(images[2][1], x + offset, y + height - 3, 2);
        }
        // 右侧装饰条
        for (offset = 0; offset < height; offset += 4) {
            // The 4×5 clips advance 4 pixels at a time, so neighbouring tiles overlap by one row.
            graphics.setClip(x + width - 4, y + offset, 4, 5);

            // The image starts 16 pixels left of the panel edge, so only its columns 12–15 fall
            // inside the 4-pixel clip.
            graphics.drawImage(images[2][3], (x + width) - 16, y + offset, 0);
        }

        // 重置裁剪区域
        graphics.setClip(0, 0, 176, 143);
    }

    // 绘制游戏菜单界面
    private void drawMenu() {
        // 按帧交替的2像素偏移
        int verticalWaveOffset = 2 * ((int) frameTick & 1);

        // 遍历所有条目，绘制底部面板
        for (int characterIndex = 0; characterIndex < flags[37]; ++characterIndex) {
            // 绘制面板
            drawPanel2(0, 1 + (characterIndex * 24 - 1), 60, 24);

            // 如果是当前选中的条目，显示选中指示
            if (this.selectedIndex == characterIndex) {
                // Panel i starts at y = 24i because the +1 and -1 cancel. The selection marker's x
                // alternates by 2 pixels on each frameTick.
                drawImageAlpha(this.images[2][9], cardX[0] + verticalWaveOffset, cardY[0] + (characterIndex * 24 - 1), 1);
            }
        }

        // 遍历所有条目，绘制面板上层图像
        for (int i = 0; i < flags[37]; ++i) {
            // 设置绘图区域
            graphics.setClip(2, 1 + i * 24, 36, 20);

            // With flags[57] set, every entry shows the top of the image. Otherwise entry i shows
            // the 20-pixel band starting at row 20(i+1): entry 0 shows rows 20–39 and entry 1
            // shows rows 40–59.
            if (flags[57] == 1) {
                graphics.drawImage(this.images[4][3], 2, 1 + i * 24, 0);
            } else {
                // 按条目序号取图像中的对应部分
                graphics.drawImage(this.images[4][3], 2, 1 + i * 24 - 20 * (1 + i), 0);
            }

            // 如果是当前选中的条目，显示选中指示
            if (this.selectedIndex == i) {
                // The marker is drawn a second time after the portrait so it stays on top of it.
                drawImageAlpha(this.images[2][9], cardX[0] + verticalWaveOffset, cardY[0] + (i * 24 - 1), 1);
            }
        }

        // 重置剪辑区域为全屏
        graphics.setClip(0, 0, 176, 208);

        // 绘制右侧面板背景
        graphics.drawImage(images[4][0], 120, 0, 0);

        // 绘制右侧选中指示
        graphics.drawImage(this.images[2][9], cardX[1] - verticalWaveOffset, cardY[1] + (this.selectedIndex - flags[37]) * 29, 0);

        // The right-hand markers step 29 pixels per index past the left list. With flags[37] at 3
        // and selectedIndex at 4, they sit 29 pixels below cardY.
        drawImageAlpha(this.images[2][9], cardX[2] + verticalWaveOffset, cardY[2] + (this.selectedIndex - flags[37]) * 29, 1);

        // 绘制提示文本
        graphics.setColor(4604735);

        // 根据flags[47]的值显示不同的文本
        if (flags[47] >= 0) {
            // Values 0–2 select a gridTitles entry, 3 and above show a fixed message, and negative
            // values show no text.
            if (flags[47] < 3) {
                graphics.drawString("宣证人" + this.gridTitles[flags[47]], 10, 153, 0);
            } else {
                graphics.drawString("使用惊堂木", 10, 153, 0);
            }
        }

        // 绘制游戏HUD（Heads-Up Display）
        drawHud();
    }

    /**
     * 绘制故事界面（用于游戏开场剧情介绍）
     */
    private final void drawStory() {
        // 1. 绘制背景
        // 1. 设置为白色
        graphics.setColor(16777215);
        // 2. 填充整个屏幕区域，创建白色背景
        graphics.fillRect(0, 0, 176, 208);

        // 2. 绘制对话框/面板
        // 1. 设置绘图区域为整个屏幕
        graphics.setClip(0, 0, 176, 208);
        // 2. 绘制面板（故事文本的容器）
        drawPanel(0, 0, 176, 208);
        // 3. 绘制面板角落的装饰图标
        drawCornerIcons();

        // 3. 绘制剧情文本
        // 1. 设置为深灰色
        graphics.setColor(4342338);
        // 2. 设置文本显示区域（内缩10像素，避免贴边）
        graphics.setClip(10, 20, 156, 168);
        // 3. 绘制开场剧情文本
        lastResult = drawWrappedString(
                "\u4f20\u8bf4\u5728\u771f\u5b97\u5b8b\u5e74\u95f4\uff0c\u5bab\u4e2d\u53d1\u751f\u4e86\u4e00\u4ef6\u4e8b\u60c5\u3002\u5bab\u4e2d\u5218\u5983\u3001\u674e\u5983\u5728\u540c\u65f6\u6000\u5b55\uff0c\u771f\u5b97\u7b54\u5141\u751f\u592a\u5b50\u8005\u5f53\u6b63\u5bab\u5a18\u5a18\uff0c\u7136\u800c\u674e\u5983\u6240\u751f\u4e4b\u5b50\u7adf\u7136\u662f\u4e00\u53ea\u5996\u5b7d-\u72f8\u732b\u3002\u771f\u5b97\u5927\u6012\uff0c\u5c06\u674e\u5983\u6253\u5165\u51b7\u5bab\uff0c\u800c\u5c06\u5218\u5983\u7acb\u4e3a\u7687\u540e\u3002\u540e\u6765\u51b7\u5bab\u5931\u706b\uff0c\u674e\u5983\u846c\u8eab\u5927\u706b\uff0c\u53c8\u6709\u4eba\u8bf4\u662f\u5218\u5983\u4e3a\u4e86\u4e89\u593a\u540e\u4f4d\uff0c\u7528\u72f8\u732b\u6362\u8d70\u4e86\u592a\u5b50\u300220\u5e74\u8fc7\u53bb\u4e86\u2026\u2026",
                0, 13, storyScroll, 150, 1000, true);

        // 4. 重置裁剪区域到整个屏幕
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * All per-group values are read before any group is removed, because removeSprite2 shifts
     * sprite slots and rewrites start indices.
     */
    private void backupState() {
        // 备份所有分组的状态，然后移除其精灵
        for( int rd = 0; rd < 20; rd++ ) {
            // Copies the kind, sprite count and start slot; buffStats[rd][1] later decides whether
            // replayPending rebuilds the group.
            System.arraycopy( this.groupTable[rd], 0, this.buffStats[rd], 0, 3);
            System.arraycopy( this.unitStats[rd], 0, this.layerBack[rd], 0, 6);
            // The palette and frame are taken from the group's first sprite slot while that slot
            // index is still valid.
            buffStats[rd][3] = this.paletteIndex[ this.groupTable[rd][2] ];
            buffStats[rd][4] = this.frames[ this.groupTable[rd][2] ];
        }
        for( int rd = 0; rd < 20; rd++ ) {
            if( this.groupTable[rd][1] > 0 ) {
                // Only groups that currently own sprites are removed, and each removal compacts
                // the remaining slots.
                this.removeSprite2(rd);
            }
        }
        // truncateFrames(1) runs after all the groups are gone; replayPending calls it again
        // before rebuilding.
        this.truncateFrames(1);
        System.gc();
    }

    // 按备份重新创建分组
    private void replayPending() {
        // Requires a prior backupState, since both buffStats and layerBack are read here.
        this.truncateFrames(1);
        for( int rd = 0; rd < 20; rd++ ) {
            // Groups are rebuilt in index order 0 to 19, using the count saved at backup time.
            if( this.buffStats[rd][1] > 0 ) {
                int plt = this.buffStats[rd][3];
                int frm = this.buffStats[rd][4];
                // Kind 0 is rebuilt with the saved frame and kind 1 with the saved palette. Any
                // other kind creates no sprites but still reaches addEntry.
                switch (this.buffStats[rd][0]) {
                    case 0:
                        this.addFrameSprites(
                                rd, this.layerBack[rd][0], this.layerBack[rd][5],
                                0, this.layerBack[rd][3], this.layerBack[rd][4], frm);
                        break;
                    case 1:
                        this.addGlyphRun(
                                rd, this.layerBack[rd][0], this.layerBack[rd][5],
                                this.layerBack[rd][3], this.layerBack[rd][4], plt, 1);
                        break;
                }
                // addEntry is called for every group that had sprites saved, whatever its kind.
                this.addEntry( 1, rd );
            }
        }
    }

    // 移除一个分组的全部精灵，并把后面的精灵前移
    private void removeSprite2( int en ) {
        // stp is the first slot of the group and sn its sprite count, so the group covers slots
        // stp to stp + sn − 1.
        int stp = groupTable[en][2];
        int sn;
        if ((sn = this.groupTable[en][1]) == 0) {
            return;
        }
        groupTable[en][1] = 0;
        // Each slot at or after stp takes the contents of the slot sn places higher. With 10
        // sprites and a group at (2, 3), slots 2–6 receive slots 5–9.
        for (int rd = stp; rd < this.spriteCount - sn; ++rd) {
            int ap = rd + sn;
            this.spriteX[rd] = this.spriteX[ap];
            this.spriteY[rd] = this.spriteY[ap];
            this.spriteDataIdx[rd] = this.spriteDataIdx[ap];
            this.paletteIndex[rd] = this.paletteIndex[ap];

            clearInts(this.collisionMap[rd]);
            // The old buffer at rd is zeroed before rd takes over the reference from ap, and ap's
            // slot is then set to null.
            if ( this.spriteVisible[ap] || this.spriteX[ap] == 13 || this.collisionMap[ap] != null ) {
                this.collisionMap[rd] = this.collisionMap[ap];
            } else {
                clearInts(this.collisionMap[ap]);
            }
            this.collisionMap[ap] = null;


            this.spriteVisible[rd] = this.spriteVisible[ap];
            this.spriteX2[rd] = this.spriteX2[ap];
            this.spriteY2[rd] = this.spriteY2[ap];
            this.anchorX[rd] = this.anchorX[ap];
            this.anchorY[rd] = this.anchorY[ap];
            this.frames[rd] = this.frames[ap];

            // Only for sprites whose spriteX is 1 or 2 does the filled array move with the sprite.
            if ( this.spriteX[ap] == 1 || this.spriteX[ap] == 2 ) {
                this.filled[rd] = new boolean[this.spritePixels[ap].length];
                this.filled[rd] = this.filled[ap];

            }

            // Pixel data moves by reference: rd's old array is zeroed first, then ap's array is
            // reassigned to rd and ap is set to null.
            clearInts(this.spritePixels[rd]);
            this.spritePixels[rd] = this.spritePixels[ap];
            this.spritePixels[ap] = null;

            this.duration[rd] = this.duration[ap];
        }

        // Clears leftover slots only when the removed group reaches into the tail. With 10 sprites
        // and a group at (7, 3), slots 7–9 are cleared; with a group at (2, 3) the range is empty.
        for (int rd = this.spriteCount - sn; rd < stp + sn; ++rd) {
            clearInts(this.collisionMap[rd]);
            clearInts(this.spritePixels[rd]);

            clearFlags(this.filled[rd]);
        }
        this.spriteCount -= sn;
        // flags[25] mirrors the sprite count after every removal.
        this.flags[25] = this.spriteCount;
        for (int rd = 0; rd < 20; ++rd) {
            // Only groups that start after the removed one shift down by sn; empty groups and
            // earlier groups keep their start slot.
            if (this.groupTable[rd][1] <= 0 || this.groupTable[rd][2] <= stp) continue;
            int[] row = this.groupTable[rd];
            row[2] = row[2] - sn;
        }
    }


    // 平移一个分组的全部精灵
    private void moveSprite(int entry, int axo, int ox, int oy) {
        int stp;
        // active[entry] is cleared even when the group has no sprites.
        this.active[entry] = false;
        if (this.groupTable[entry][1] <= 0) {
            return;
        }
        // The group's sprites form one contiguous run starting at groupTable[entry][2].
        for (int rd = stp = this.groupTable[entry][2]; rd < stp + this.groupTable[entry][1]; ++rd) {
            this.offsetSprite(rd, axo, ox, oy);
        }
        // Keeping these two entries in step means backupState and replayPending rebuild a moved
        // group at its new position.
        this.unitStats[entry][3] = this.unitStats[entry][3] + ox;
        this.unitStats[entry][4] = this.unitStats[entry][4] + oy;
    }

    // expTable 成对存放（起始下标，数组长度），按段预分配缓冲区
    private void allocateGrid() {
        for (int rd = 0; rd < this.expTable.length >> 1; ++rd) {
            // The expression rd + 1 << 1 parses as (rd + 1) << 1, the next pair's first slot. With
            // {0, 12, 4, 34, 6}, slots 0–3 get length 12 and slots 4–5 get length 34.
            for (int rd2 = this.expTable[rd << 1]; rd2 < this.expTable[rd + 1 << 1]; ++rd2) {
                this.animFrames2[rd2] = new int[this.expTable[(rd << 1) + 1]];
                if ((rd2 & 1) != 0) continue;
                // Even slots also get a boolean buffer of the same length, at half their index: in
                // the example, collisionMap2[0] and [1] have length 12 and [2] has length 34.
                this.collisionMap2[rd2 >> 1] = new boolean[this.expTable[(rd << 1) + 1]];
            }
        }
    }

    // 取一个足够大的空闲缓冲区，末两项记录占用标志和请求长度
    private int[] findFreeSlot(int length) {
        for (int rd = 0; rd < this.expTable.length >> 1; ++rd) {
            // A buffer is used only if it is at least two cells longer than the request. Its last
            // two cells then hold the in-use marker and the requested length.
            if (length > this.expTable[(rd << 1) + 1] - 2) continue;
            for (int rd2 = this.expTable[rd << 1]; rd2 < this.expTable[(rd << 1) + 2]; ++rd2) {
                // A nonzero marker means the buffer is taken; none of the shown methods resets it.
                if (this.animFrames2[rd2][this.animFrames2[rd2].length - 2] != 0) continue;
                this.animFrames2[rd2][this.animFrames2[rd2].length - 2] = 1;
                this.animFrames2[rd2][this.animFrames2[rd2].length - 1] = length;
                return this.animFrames2[rd2];
            }
        }
        // When no buffer is free, slot 0's buffer is returned without its marker or length being
        // set.
        return this.animFrames2[0];
    }

    //数据归零
    private static void clearInts(int[] arr) {
        // Zeros the contents in place, leaves the length unchanged, and ignores null.
        if (arr != null) {
            for (int i = 0; i < arr.length; i++) {
                arr[i] = 0;
            }
        }
    }

    /**
     * Resets every entry to false in place; a null array is ignored.
     */
    private static void clearFlags(boolean[] arr) {
        if (arr != null) {
            for (int i = 0; i < arr.length; i++) {
                arr[i] = false;
            }
        }
    }

    // 初始化粒子效果
    // @param dropCount 数值越大，粒子越少
    // @param wi 起始X坐标
    // @param ha 起始Y坐标
    private final void startRain(int dropCount, short wi, short ha) {
        // 如果效果已经在运行，则直接返回
        if (layerDirty) return;

        // 重置动画帧计数器
        this.rainFrame = 0;

        // 标记效果开始运行
        this.layerDirty = true;

        // 计算基数：10减去参数
        int count = 10 - dropCount;

        // 如果计算结果为负数，则设置为0
        if (count <= 0) count = 0;

        // 粒子数量为基数的2倍
        this.byteFlag = (byte) (count * 2);

        // 每个粒子有5个属性：
        // [0]=起始X, [1]=起始Y, [2]=X速度, [3]=Y初速度, [4]=Y加速度
        this.rainDrops = new short[this.byteFlag][5];

        // 持续帧数等于基数
        this.rainLife = (short) count;

        // 为每个粒子初始化参数
        for (int i = 0; i < this.rainDrops.length; ++i) {
            // Every particle starts at the same point and spreads out only through its velocities.
            this.rainDrops[i][0] = wi;
            this.rainDrops[i][1] = ha;

            // With dropCount 7, count is 3, giving 6 particles that live for frames 0 to 3 and x
            // steps of the random byte modulo 96.
            this.rainDrops[i][2] = (short) (this.nextRandomByte() % ((11 - count) * 12));

            // The initial y velocity is -8 plus the random byte modulo 10, so particles usually
            // start moving upward.
            this.rainDrops[i][3] = (short) (-8 + this.nextRandomByte() % 10);

            // A constant acceleration of 2 curves every path downward over time.
            this.rainDrops[i][4] = 2;

        }
    }

    // 绘制粒子效果的方法
    private final void drawRain() {
        // The y offset is a·f²/2 + v·f. With v = -6, a = 2 and frame 3, it is 9 − 18 = −9, giving
        // a size of (16 + 9) / 5 = 5. At frame 0 the size is 16 / 5 = 3.
        int tempX = 0;
        int tempY = 0;
        int tempSize = 0;

        // 如果效果未启动，直接返回
        if (!this.layerDirty) return;

        // 如果动画播放完毕
        if (this.rainFrame > this.rainLife) {
            // 停止效果
            this.layerDirty = false;
            // 重置动画帧计数器
            this.rainFrame = 0;
        }
        // 如果动画还在播放
        else {
            // 遍历所有粒子
            for (int i = 0; i < this.rainDrops.length; ++i) {
                // 计算X坐标偏移（匀速）
                tempX = this.rainFrame * this.rainDrops[i][2];

                // 计算Y坐标偏移（考虑加速度）
                tempY = this.rainDrops[i][4] * this.rainFrame * this.rainFrame / 2 +
                        this.rainDrops[i][3] * this.rainFrame;

                // 计算粒子大小（根据高度动态变化）
                tempSize = (16 - tempY) / 5;
                // Particles below the start grow smaller and are kept at least 1 pixel wide.
                if (tempSize <= 1) tempSize = 1; // 确保最小1像素

                // 设置粒子颜色
                this.graphics.setColor(12000537);

                // 绘制粒子（使用小矩形）
                this.graphics.fillRect(this.rainDrops[i][0] + tempX,
                        this.rainDrops[i][1] + tempY,
                        tempSize, tempSize);
            }

            // 移动到下一帧
            ++this.rainFrame;
        }
    }

    /**
     * The platform calls this when the canvas stops being shown.
     */
    public final void hideNotify() {
        // pushState(4) runs only when loading has not started (0) or has finished (100), never
        // part-way through.
        if( this.loadProgress == 0 || this.loadProgress == 100 ) this.pushState(4);
        if ( this.soundOn ) {
            // stopMusic records in loadDone whether a track was playing when the canvas was
            // hidden.
            this.stopMusic();
        }
        // Resetting flags[42] lets keyPressed accept keys again once the canvas is shown.
        this.selectedIndex = 0;
        this.flags[42] = 0;
    }
}
