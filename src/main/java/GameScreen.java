/*
 * Turns a full-screen MIDP Canvas into the game's single display and input surface, plus a static
 * toolkit around it. Key and pointer events go to the midlet. Each frame is drawn by the midlet,
 * then two soft-key HUD slots are drawn over it. The class also loads packed binary resources and
 * strings with caching, plays music through MMAPI Players, and keeps single-record stores.
 * setMidlet must run before anything that touches instance, and initResources before the caches,
 * hudData or getString are used. loadResourceFile and readEntry share the resourceData buffer, so
 * each load must be followed directly by its read.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends Canvas implements PlayerListener
{
    /**
     * Receives every forwarded key, pointer and drawing callback; set by setMidlet.
     */
    private static DChocMIDlet midlet;
    /**
     * hideNotify calls pauseApp only while this is false; in this class showCanvas only ever sets
     * it to false.
     */
    private static boolean appPaused;
    /**
     * Set by showCanvas so that the next showNotify returns before calling startApp; showNotify
     * clears it after one use.
     */
    private static boolean suppressResume;
    /**
     * -1 means the left slot is empty; keyPressed ties the left slot to key code -6 and the right
     * slot to -7.
     */
    private static int leftSlotId;
    private static String leftLabel;
    private static Image leftIcon;
    /**
     * Priority of the current left occupant, compared against newcomers in updateSlot.
     */
    private static int leftSlotPriority;
    private static int rightSlotId;
    private static String rightLabel;
    private static Image rightIcon;
    private static int rightSlotPriority;
    // Keys: 0x0000000|id -> label id, 0x1000000|id -> label text,
    // 0x2000000|id -> icon, 0x3000000|id -> priority
    private static Hashtable hudData;
    private static Font hudFont;
    /**
     * paint draws the game frame and HUD only while this is true, which holds just for the span of
     * forceRepaint.
     */
    private static boolean forcingRepaint;
    private static GameScreen instance;
    /**
     * Stack of key codes currently held, oldest first, with keyBufferTop as the top index (-1 when
     * empty); it grows by one entry whenever it is full.
     */
    private static int[] keyBuffer;
    private static int keyBufferTop;
    /**
     * Set in initResources to six pixels plus the HUD font height; a 12-pixel font gives 18.
     */
    private static int hudHeight;
    private static final String audioMimeTypes[] = {
        "audio/midi", "audio/wav", "audio/amr", "audio/mpeg"
    };
    private static Player previousPlayer;
    private static Player currentPlayer;
    /**
     * -1 means no tune is current; setMusicVolume restarts this id at the new level.
     */
    private static int currentMusicId;
    /**
     * 0 means muted and blocks playMusic; startPlayer multiplies it by 20 for VolumeControl, so 5
     * gives level 100.
     */
    private static int volumeLevel;
    private static int currentLoopCount;
    private static int stopCooldown;
    private static boolean restartPromptShown = false;
    private static boolean soundDisabled = false;
    private static boolean optionFlagTwo = false;
    /**
     * Name of the packed file whose bytes sit in resourceData; loadResourceFile uses it to skip
     * reloading the same file.
     */
    private static String loadedResourceName;
    private static byte resourceData[];
    /**
     * Holds decoded Images from getImage and raw entry bytes from loadResourceBytes, keyed by the
     * same integer descriptor.
     */
    private static Hashtable imageCache;
    /**
     * Results of getString keyed by string reference; failed lookups are not stored, so they are
     * retried on the next call.
     */
    private static Hashtable stringCache;
    private static String defaultStrings[];
    /**
     * 24 slots, indexed from 0 for string numbers 1 to 24; filled in initResources.
     */
    private static String appStrings[];

    public GameScreen()
    {
        setFullScreenMode(true);
        // Room for five held keys at first; keyPressed enlarges the array when needed.
        keyBuffer = new int[5];
        keyBufferTop = -1;
    }

    /**
     * Returns null for -1. Otherwise it returns the cached Image, or decodes the entry bytes with
     * Image.createImage and caches the result under the same id.
     */
    public static Image getImage(int resId)
    {
        Image image = null;
        if(resId != -1 && (image = (Image)imageCache.get(new Integer(resId))) == null)
        {
            byte buf[];
            image = Image.createImage(buf = loadResourceBytes(resId), 0, buf.length);
            imageCache.put(new Integer(resId), image);
        }
        return image;
    }

    /**
     * Replaces only the first occurrence, so ("a %U b %U", "%U", "x") gives "a x b %U"; the text
     * is returned unchanged when the token is absent.
     */
    private static String replaceFirst(String text, String token, String value)
    {
        int idx = -1;
        if((idx = text.indexOf(token)) >= 0)
            return text.substring(0, idx) + value + text.substring(idx + token.length());
        else
            return text;
    }

    public static void stopMusic()
    {
        if(currentPlayer != null)
            closePlayer(currentPlayer);
    }

    /**
     * Only scope 0 acts: it sends a release event (type 1) for every held key in press order and
     * then empties the stack. keyPressed passes 3, which leaves the stack untouched.
     */
    public static void releaseHeldKeys(int scope)
    {
        if(scope == 0)
        {
            for(int i = 0; i <= keyBufferTop; i++)
                midlet.keyEventOccurred(keyBuffer[i], 1);

            keyBufferTop = -1;
        }
    }

    // Descriptor: high 16 bits select the resource file "r<n>", low 16 bits the entry in it
    public static byte[] loadResourceBytes(int descriptor)
    {
        byte buffer[] = null;
        if(descriptor != -1 && (buffer = (byte[])imageCache.get(new Integer(descriptor))) == null)
        {
            int prefix = descriptor >>> 16;
            int index = descriptor & 65535;
            loadResourceFile(new StringBuffer().append("r").append(prefix).toString());
            buffer = readEntry(index);
            imageCache.put(new Integer(descriptor), buffer);
        }
        return buffer;
    }

    public static void stopCurrentMusic()
    {
        closePlayer(currentPlayer);
        currentMusicId = -1;
        currentPlayer = null;
        // Set to 10 on every stop.
        stopCooldown = 10;
    }

    /**
     * While the game is in a menu other than the two pause menus and sound is enabled, music is
     * muted and settings are refreshed before the app is paused. Any Throwable is swallowed so
     * this system callback never throws.
     */
    protected final void hideNotify()
    {
        if(DCWind.smGameState == DCWind.GS_MENU && DCWind.smCurrentMenu != DCWind.MENU_PAUSE_TORNADO && DCWind.smCurrentMenu != DCWind.MENU_PAUSE_VILLAGE && !soundDisabled)
        {
            setMusicVolume(0);
            DCWind.refreshSettings();
        }
        try
        {
            if(!appPaused)
                midlet.pauseApp();
        }
        catch(Throwable t) { }
    }

    private static void closePlayer(Player player)
    {
        if(player != null)
            try
            {
                player.close();
            }
            catch(Exception e) { }
    }

    /**
     * Reads only record id 1, matching the single record that writeRecordStore adds. A missing
     * store (openRecordStore is called with create set to false) or any other error returns null,
     * and the finally block closes the store even if getRecord fails.
     */
    public static byte[] readRecordStore(String recordName)
    {
        byte[] record = null;
        try
        {
            RecordStore recordStore = RecordStore.openRecordStore(recordName, false);
            try
            {
                record = recordStore.getRecord(1);
            }
            finally
            {
                recordStore.closeRecordStore();
            }
        }
        catch(Exception e) { }
        return record;
    }

    /**
     * Does nothing when sound is disabled, volume is 0 or musicId is -1. Otherwise it replaces the
     * current player and remembers the loop count so setMusicVolume can restart the same tune.
     */
    public static void playMusic(int musicId, int loopCount)
    {
        if(soundDisabled)
            return;
        if(volumeLevel != 0 && musicId != -1)
        {
            clearPendingPlayer();
            stopCurrentMusic();
            currentLoopCount = loopCount;
            currentPlayer = startPlayer(musicId, loopCount, volumeLevel);
            currentMusicId = musicId;
        }
    }

    protected final void pointerPressed(int x, int y)
    {
        // Pointer event types passed to the midlet: 0 press, 1 release, 2 drag.
        midlet.pointerEventOccurred(x, y, 0);
    }

    protected final void pointerReleased(int x, int y)
    {
        midlet.pointerEventOccurred(x, y, 1);
    }

    protected final void pointerDragged(int x, int y)
    {
        midlet.pointerEventOccurred(x, y, 2);
    }

    protected final void keyRepeated(int keyCode)
    {
        // Soft keys -6 and -7 produce no repeat events; other keys are forwarded with type 2.
        if(keyCode != -6 && keyCode != -7)
            midlet.keyEventOccurred(keyCode, 2);
    }

    public static void clearPendingPlayer()
    {
        closePlayer(null);
        previousPlayer = null;
    }

    /**
     * A single argument fills "%U"; two or more fill "%0U", "%1U" and so on, each once. For
     * example, ("%0U of %1U", {"3","5"}) gives "3 of 5". With one argument "%0U" is left as is.
     * Any exception, such as from null args, returns the template as far as it had been filled.
     */
    public static String replacePlaceholders(String template, String args[])
    {
        try
        {
            if(args.length == 1)
            {
                template = replaceFirst(template, "%U", args[0]);
            }
            else
            {
                for(int i = 0; i < args.length; i++)
                    template = replaceFirst(template, new StringBuffer().append("%").append(i).append("U").toString(), args[i]);

            }
        }
        catch(Exception e) { }
        return template;
    }

    /**
     * Empties both HUD sides; the stored priorities are left as they were.
     */
    public static void clearSlots()
    {
        leftSlotId = -1;
        leftIcon = null;
        leftLabel = null;
        rightSlotId = -1;
        rightIcon = null;
        rightLabel = null;
    }

    public static int getScreenWidth()
    {
        return instance.getWidth();
    }

    /**
     * Must run after setMidlet, because it reads resource "p" through instance and app properties
     * through the midlet.
     */
    public static void initResources()
    {
        appStrings = new String[24];
        try
        {
            InputStream res;
            if((res = instance.getClass().getResourceAsStream("p")) != null)
            {
                DataInputStream dis = new DataInputStream(res);
                try
                {
                    // Entries are read until the end of the stream
                    while(true)
                    {
                        byte index = dis.readByte();
                        appStrings[index - 1] = dis.readUTF();
                    }
                }
                catch(EOFException e)
                {
                    dis.close();
                }
            }
        }
        catch(Exception e) { }
        // Application properties DCHOC-1 to DCHOC-24 override any value read from "p".
        for(int i = 1; i <= 24; i++)
        {
            String jadString;
            if((jadString = DChocMIDlet.getInstance().getAppProperty(new StringBuffer().append("DCHOC-").append(i).toString())) != null)
                appStrings[i - 1] = jadString;
        }

        imageCache = new Hashtable();
        stringCache = new Hashtable();
        defaultStrings = new String[1];
        // getString needs stringCache, so both caches must be created first.
        defaultStrings[0] = getString(1);
        hudData = new Hashtable();
        leftSlotId = -1;
        rightSlotId = -1;
        hudFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        hudHeight = 2 + 2 + hudFont.getHeight() + 2;
    }

    /**
     * Volume 0 stops the music fully and forgets the current tune. Any other value closes the
     * current player and starts the same tune and loop count again at the new level.
     */
    public static void setMusicVolume(int volume)
    {
        volumeLevel = volume;
        if(volume == 0)
        {
            stopCurrentMusic();
            return;
        }
        closePlayer(currentPlayer);
        if(volumeLevel != 0 && currentPlayer != null)
            currentPlayer = startPlayer(currentMusicId, currentLoopCount, volumeLevel);
    }

    public final void playerUpdate(Player player, String eventType, Object eventData)
    {
    }

    /**
     * serviceRepaints blocks until paint has run, so forcingRepaint is true throughout that paint
     * and false for any repaint the system triggers on its own.
     */
    public static void forceRepaint()
    {
        forcingRepaint = true;
        instance.repaint();
        instance.serviceRepaints();
        forcingRepaint = false;
    }

    /**
     * Big-endian 32-bit read: the bytes 00 00 01 02 give 258.
     */
    private static int readIntAt(int offset)
    {
        return (resourceData[offset] & 0xff) << 24
                | (resourceData[offset + 1] & 0xff) << 16
                | (resourceData[offset + 2] & 0xff) << 8
                | resourceData[offset + 3] & 0xff;
    }

    public static void showCanvas(boolean returnToGame)
    {
        appPaused = false;
        // Makes the showNotify that follows this setCurrent skip startApp.
        suppressResume = true;
        DChocMIDlet.setCurrent(instance);
    }

    /**
     * Prefetches if needed, sets loops and volume, then starts. Any exception is swallowed, so the
     * returned player may be unstarted, or null if createPlayer failed.
     */
    private static Player startPlayer(int musicId, int loopCount, int volume)
    {
        Player player = null;
        try
        {
            // prefetch is called only when the player is not PREFETCHED already.
            // Any failure is swallowed, so a player that was never started, or null, may be
            // returned.
            if((player = createPlayer(musicId)).getState() != Player.PREFETCHED)
                player.prefetch();
            player.setLoopCount(loopCount);
            VolumeControl volumeControl;
            if((volumeControl = (VolumeControl)player.getControl("VolumeControl")) != null)
                volumeControl.setLevel(volume * 20);
            player.start();
        }
        catch(Exception e) { }
        return player;
    }

    /**
     * Key 0x1000000 is the text key for slot id 0, so this rewrites slot 0's stored text and
     * updates whichever side is showing slot 0 right now.
     */
    public static void setLabel(int labelId, String label)
    {
        hudData.put(new Integer(16777216), label);
        if(leftSlotId == 0)
            leftLabel = label;
        if(rightSlotId == 0)
            rightLabel = label;
    }

    /**
     * Stores four entries per slot, with the entry kind in the top byte and slotId in the low
     * bits, so slot ids must stay below 0x1000000 to avoid colliding with other kinds. The label
     * is resolved through getString now. A null icon leaves any earlier icon for that slot in
     * place.
     */
    public static void registerSlot(int slotId, int labelId, Image icon, int priority)
    {
        hudData.put(new Integer(0 | slotId), new Integer(labelId));
        hudData.put(new Integer(0x1000000 | slotId), getString(labelId));
        if(icon != null)
            hudData.put(new Integer(0x2000000 | slotId), icon);
        hudData.put(new Integer(0x3000000 | slotId), new Integer(priority));
    }

    public static int getMusicVolume()
    {
        return volumeLevel;
    }

    /**
     * Always uses the first MIME type and registers this screen as listener; it returns null if
     * the bytes cannot be loaded or the player cannot be created.
     */
    private static Player createPlayer(int resId)
    {
        try
        {
            Player player;
            (player = Manager.createPlayer(new ByteArrayInputStream(loadResourceBytes(resId)), audioMimeTypes[0])).addPlayerListener(instance);
            return player;
        }
        catch(Exception e)
        {
            return null;
        }
    }

    public static int getHudHeight()
    {
        return hudHeight;
    }

    /**
     * Removes the released code from the held-key stack by shifting later entries down. For
     * example, releasing B from [A,B,C] copies C into index 1 and lowers the top to 1, leaving
     * [A,C]. The release is forwarded even when the key was not held, but soft keys are not
     * forwarded.
     */
    protected final void keyReleased(int code)
    {
        int skip = 0;
        for(int i = 0; i <= keyBufferTop; i++)
        {
            if(keyBuffer[i] == code)
                skip++;
            if(i + skip <= keyBufferTop)
                keyBuffer[i] = keyBuffer[i + skip];
        }

        keyBufferTop -= skip;
        if(code != -6 && code != -7)
            midlet.keyEventOccurred(code, 1);
    }

    /**
     * Draws the prompt screen when restartPromptShown is set, and otherwise draws only inside
     * forceRepaint.
     */
    public final void paint(Graphics g)
    {
        if(restartPromptShown)
        {
            g.setColor(0);
            g.fillRect(0, 0, instance.getWidth(), instance.getHeight());
            g.setColor(0xffff00);
            Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            g.setFont(font);
            // The text is centred horizontally by halving the leftover width, with its top at y
            // 150.
            g.drawString("\u4F60\u786E\u5B9A\u8981\u91CD\u65B0\u5F00\u59CB\u6E38\u620F\u5417\uFF1F", instance.getWidth() - font.stringWidth("\u4F60\u786E\u5B9A\u8981\u91CD\u65B0\u5F00\u59CB\u6E38\u620F\u5417\uFF1F") >> 1, 150, 0);
            g.setColor(0xffffff);
            // The two corner labels sit over soft keys -6 (left) and -7 (right), which keyPressed
            // handles while the prompt is shown.
            g.drawString("\u662F", 2, instance.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
            g.drawString("\u5426", instance.getWidth() - 2, instance.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
        } else
        if(forcingRepaint)
        {
            // The midlet draws the frame first, so the HUD slots land on top, and doPostDraw runs
            // last.
            midlet.doDraw(g);
            int width, height;
            // The clip is reset to the full screen because doDraw may have narrowed it.
            g.setClip(0, 0, width = instance.getWidth(), height = instance.getHeight());
            int baseline;
            // On a 320-pixel-high screen the baseline is 318 and text bottoms are at 317.
            int textY = (baseline = height - 2) - 1;
            g.setFont(hudFont);
            if(leftSlotId != -1)
                if(leftIcon != null)
                    g.drawImage(leftIcon, 2, baseline - leftIcon.getHeight(), Graphics.TOP | Graphics.LEFT);
                else
                {
                    // Outlined text: black border, white fill
                    int anchor = Graphics.BOTTOM | Graphics.LEFT;
                    // Black copies drawn one pixel left, up, right and down of textX + 1 form the
                    // outline around the white copy.
                    int textX = 2;
                    g.setColor(0);
                    g.drawString(leftLabel, textX, textY, anchor);
                    g.drawString(leftLabel, textX + 1, textY - 1, anchor);
                    g.drawString(leftLabel, textX + 2, textY, anchor);
                    g.drawString(leftLabel, textX + 1, textY + 1, anchor);
                    g.setColor(0xffffff);
                    g.drawString(leftLabel, textX + 1, textY, anchor);
                }
            if(rightSlotId != -1)
                if(rightIcon != null)
                    g.drawImage(rightIcon, width - 2 - rightIcon.getWidth(), baseline - rightIcon.getHeight(), Graphics.TOP | Graphics.LEFT);
                else
                {
                    // The outline copies surround textX itself, so the white text ends exactly 2
                    // pixels from the right edge.
                    int anchor = Graphics.BOTTOM | Graphics.RIGHT;
                    int textX = width - 2;
                    g.setColor(0);
                    g.drawString(rightLabel, textX - 1, textY, anchor);
                    g.drawString(rightLabel, textX, textY - 1, anchor);
                    g.drawString(rightLabel, textX + 1, textY, anchor);
                    g.drawString(rightLabel, textX, textY + 1, anchor);
                    g.setColor(0xffffff);
                    g.drawString(rightLabel, textX, textY, anchor);
                }
            midlet.doPostDraw(g);
        }
    }

    /**
     * Returns null for -1 and "" for -2. Any other reference selects file "l0_<high 16 bits>" and
     * the entry given by the low 16 bits, and reads the first UTF string in that entry. Failures
     * leave the text null and uncached.
     */
    public static String getString(int stringRef)
    {
        if(stringRef == -1)
            return null;
        if(stringRef == -2)
            return "";
        String text;
        if((text = (String)stringCache.get(new Integer(stringRef))) == null)
        {
            try
            {
                int prefix = stringRef >>> 16;
                int index = stringRef & 65535;
                loadResourceFile(new StringBuffer().append("l").append(0).append("_").append(prefix).toString());
                byte entry[] = readEntry(index);
                DataInputStream dataStream;
                text = (dataStream = new DataInputStream(new ByteArrayInputStream(entry))).readUTF();
                dataStream.close();
            }
            catch(Exception e) { }
            if(text != null)
                stringCache.put(new Integer(stringRef), text);
        }

        // These fixed texts are applied after the cache lookup, so callers always receive them for
        // ids 59, 151, 153, 14 and 17 while the cache keeps the file's text.
        if(stringRef == 59)
            text = "不进行任何操作时，龙卷风将以顺时针方向旋转。按住5键或中键调转旋转方向。根据按键时间的长短，你可以操控龙卷风往任何方向行进。按右键暂停游戏。使用2，4，6，8键或导航键选择游戏菜单，还可移动预览生物圈。 来电中断后，如果声音消失，请在设置选项中重新开启。";
        if(stringRef == 151)
            text = "在时间用尽前摧毁所有楼房。使用 5键或中键 改变龙卷风旋转方向。";
        if(stringRef == 153)
            text = "摧毁楼房，你将得到嘉奖。摘取多种嘉奖图标，增强龙卷风威力。";
        if(stringRef == 14)
            text = "欢迎来到教程关！安全起见，让我们先学习最基本的操作。使用 5键或中键 操控龙卷风。";
        if(stringRef == 17)
            text = "现在按住 5键或中键 调转旋转方向。长时间按住按键将形成一个完整的圈。";
        return text;
    }

    public static void onIdle(int value)
    {
    }

    /**
     * Deleting first ensures the new store holds exactly one record, with id 1, which is what
     * readRecordStore reads. Null data only deletes the store.
     */
    public static void writeRecordStore(String recordName, byte[] data)
    {
        try
        {
            RecordStore.deleteRecordStore(recordName);
        }
        catch(Exception e) { }
        if(data != null)
            try
            {
                RecordStore recordStore = RecordStore.openRecordStore(recordName, true);
                try
                {
                    recordStore.addRecord(data, 0, data.length);
                }
                finally
                {
                    recordStore.closeRecordStore();
                }
            }
            catch(Exception e) { }
    }

    // priorityLevel 0 picks a side by priority, 1 forces the left slot, anything else the right slot
    public static void updateSlot(int slotId, int priorityLevel)
    {
        String label = (String)hudData.get(new Integer(0x1000000 | slotId));
        Image icon = (Image)hudData.get(new Integer(0x2000000 | slotId));
        int priority = ((Integer)hudData.get(new Integer(0x3000000 | slotId))).intValue();
        int slot = 1;
        int replaced = -1;
        if(priorityLevel == 0)
        {
            if(priority == 0 || priority == 1)
            {
                if(leftSlotId != -1)
                    if(priority < leftSlotPriority)
                        replaced = leftSlotId;
                    else
                        slot = 0;
            } else
            if(rightSlotId == -1)
                slot = 0;
            else
            if(priority > rightSlotPriority)
            {
                replaced = rightSlotId;
                slot = 0;
            }
            if(replaced != -1)
            {
                // clearSlots empties both sides before the displaced slot is placed again on the
                // side opposite the newcomer.
                clearSlots();
                if(slot != 0)
                    updateSlot(replaced, 3);
                else
                    updateSlot(replaced, 1);
            }
        } else
        if(priorityLevel != 1)
            slot = 0;
        if(slot != 0)
        {
            leftSlotId = slotId;
            leftIcon = icon;
            leftLabel = label;
            leftSlotPriority = priority;
            return;
        } else
        {
            rightSlotId = slotId;
            rightIcon = icon;
            rightLabel = label;
            rightSlotPriority = priority;
            return;
        }
    }

    public static int getScreenHeight()
    {
        return instance.getHeight();
    }

    protected final void keyPressed(int keyCode)
    {
        // While the prompt is shown, -6 just dismisses it. -7 returns to the pause menu of the
        // last game mode and then dismisses it. Any other key is ignored and the prompt stays.
        if(restartPromptShown)
        {
            switch(keyCode)
            {
            case -6:
                break;

            case -7:
                if(DCWind.smLastGameMode == DCWind.GS_VILLAGE_MODE)
                {
                    DCWind.changeMenuState(DCWind.MENU_PAUSE_VILLAGE, true);
                    DCWind.villpause = false;
                } else
                {
                    DCWind.changeMenuState(DCWind.MENU_PAUSE_TORNADO, true);
                }
                break;

            default:
                return;
            }
            restartPromptShown = false;
        } else
        {
            releaseHeldKeys(3);
            // The stack grows by one entry when full, so any number of keys can be held at once.
            if(++keyBufferTop >= keyBuffer.length)
            {
                int buf[];
                keyBuffer = new int[(buf = keyBuffer).length + 1];
                System.arraycopy(buf, 0, keyBuffer, 0, buf.length);
            }
            keyBuffer[keyBufferTop] = keyCode;
            // Soft keys send the occupying slot id with type 3 and nothing when their side is
            // empty; other keys go out as presses (type 0).
            if(keyCode == -6)
            {
                if(leftSlotId != -1)
                    midlet.keyEventOccurred(leftSlotId, 3);
            } else
            if(keyCode == -7)
            {
                if(rightSlotId != -1)
                    midlet.keyEventOccurred(rightSlotId, 3);
            } else
            {
                midlet.keyEventOccurred(keyCode, 0);
            }
        }
    }

    /**
     * Creates the single screen on the first call only; later calls just swap the midlet.
     */
    public static void setMidlet(DChocMIDlet app)
    {
        if(instance == null)
            instance = new GameScreen();
        midlet = app;
    }

    // File layout: 4-byte total size, 4-byte entry count, then a 4-byte offset per entry
    private static boolean loadResourceFile(String path)
    {
        boolean success = false;
        if(path.equals(loadedResourceName))
            success = true;
        else
        {
            loadedResourceName = null;
            resourceData = null;
            try
            {
                resourceData = new byte[4];
                InputStream in;
                if((in = instance.getClass().getResourceAsStream(path)) != null)
                {
                    in.read(resourceData, 0, 4);
                    int size = readIntAt(0);
                    int offset = 4;
                    resourceData = new byte[size];
                    // Loops because read may deliver fewer bytes than requested.
                    for(; offset < size; offset += in.read(resourceData, offset, size - offset));
                    in.close();
                    loadedResourceName = path;
                    success = true;
                }
            }
            catch(Exception e) { }
        }
        return success;
    }

    /**
     * Offsets start at byte 8, one per entry. Each entry runs to the next offset, and the last one
     * runs to the end of the buffer. With 3 entries at offsets 20, 25 and 31 in a 40-byte file,
     * entry 1 is 6 bytes and entry 2 is 9.
     */
    private static byte[] readEntry(int entryIndex)
    {
        int length = resourceData.length;
        int count = readIntAt(4);
        int start = readIntAt(8 + (entryIndex << 2));
        int size;
        if(entryIndex == count - 1)
            size = length - start;
        else
            size = readIntAt(8 + (entryIndex << 2) + 4) - start;
        byte result[] = new byte[size];
        System.arraycopy(resourceData, start, result, 0, size);
        return result;
    }

    /**
     * In a menu the music is restarted through DCWind.playMusic(-1). After showCanvas, startApp is
     * skipped once; otherwise the app is resumed. Any Throwable is swallowed.
     */
    protected final void showNotify()
    {
        try
        {
            if(suppressResume)
            {
                if(DCWind.smGameState == DCWind.GS_MENU)
                    DCWind.playMusic(-1);
                suppressResume = false;
                return;
            }
            if(DCWind.smGameState == DCWind.GS_MENU)
                DCWind.playMusic(-1);
            midlet.startApp();
        }
        catch(Throwable t) { }
    }

    /**
     * Digits, star and pound pass through unchanged. Other codes are mapped through their game
     * action to the matching keypad digit, so an arrow reporting UP becomes KEY_NUM2. Codes
     * without an action, or with another action, give 0.
     */
    public static int mapGameAction(int keyCode)
    {
        if(keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9
                || keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND)
            return keyCode;
        int ga = 0;
        try
        {
            ga = instance.getGameAction(keyCode);
        }
        catch(Exception e) { }
        if(ga != 0)
        {
            int result = 0;
            if(ga == Canvas.FIRE)
                result = Canvas.KEY_NUM5;
            else
            if(ga == Canvas.UP)
                result = Canvas.KEY_NUM2;
            else
            if(ga == Canvas.DOWN)
                result = Canvas.KEY_NUM8;
            else
            if(ga == Canvas.LEFT)
                result = Canvas.KEY_NUM4;
            else
            if(ga == Canvas.RIGHT)
                result = Canvas.KEY_NUM6;
            return result;
        } else
        {
            return 0;
        }
    }

    /**
     * Wraps the cached entry bytes for reading; -1 gives null.
     */
    public static DataInputStream openDataStream(int descriptor)
    {
        if(descriptor != -1)
            return new DataInputStream(new ByteArrayInputStream(loadResourceBytes(descriptor)));
        else
            return null;
    }

    public static HighscoreScreen createHighscoreScreen()
    {
        return new HighscoreScreen();
    }

    static
    {
        String[] audioExtensions = {".mid", ".wav", ".amr", ".mp3"};
        restartPromptShown = false;
        soundDisabled = false;
        optionFlagTwo = false;
    }
}
