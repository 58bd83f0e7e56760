import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Single canvas that runs the whole game as a scene state machine. The scene ids used here are 0
 * splash, 2 credits, 3 main menu, 4 stage select, 5 loading, 6 gameplay, 7 pause, 9 help, 10 next
 * stage, 11 game over, 13 retry prompt, 14 dialog, 15 new-game prompt, 16 ending scroll, 17 stage
 * intro scroll, and -2 to quit. Layout assumes a fixed 240x320 screen.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static  CMIDlet midlet;
    public static GameEngine scene;
    private Thread gameThread;
    public Font font;
    public int fontHeight;
    public static Image[] images = new Image[Resources.imageNames.length];
    public static int sceneId;
    public static int prevSceneId;
    public static int menuIndex;
    public static boolean paused;

    public static String[] mainMenuItems = {"Новая игра", "Продолжить", "Помощь", "Об игре", "Выход"};
    public static String[] pauseMenuItems = {"Вернуться в игру", "Помощь", "В главное меню"};
    public static int stageProgress;
    public static boolean noContinue;

    public static final String[] creditLines = {"Перевод: jdoe (c) 2008", "Специально для fansite.example", "Издатель:", "Acme - дистрибьютор Китая", "www.publisher.example", "Тех.поддержка:", "support@publisher.example"};

    public static final String[] helpLines = {"Введение в игру:", "Династия Ханьшуй уже 13", "лет вела гражданскую", "войну с империей Cao.", "После нападения Cao", "на графство Sun Quan,", "коалиция Wu Shu размеще-", "щенная в Chibi, объявила", "Cao Мировую Войну.", "Тебя ждет великая битва!", "Вперед герой!", "Управление", "Клавиши  4 / 6:", "Двигаться", "Джойстик вверх или 2:", "Прыжок", "Джойстик вниз или 8:", "Пригнуться", "Клавиша 1: прыжок влево", "Клавиша 3: прыжок вправо", "Клавиша 5: атака", "Левый софт: меню игры"
    };
    /**
     * Ceiling division to get pages of 11 lines, matching the 11-line loop in drawHelp. 22 help
     * lines give 21 / 11 + 1 = 2 pages.
     */
    private int helpPageCount = (helpLines.length - 1) / 11 + 1;

    public static int frameCounter = 0;
    public static short textY = 290;
    public static byte textCharsPerLine = 9;
    public static boolean textDone;

    public static int questY = 30;
    public static boolean painting;
    public static boolean battleWon;

    public static int cutsceneTimer;
    public static int lastStage = -1;
    public static int stage;
    public static int loadStep;

    public static byte stageCount;
    public static int[] stageOffsets;
    public static byte animTotal;
    public static byte typeCount;
    public static long[] animMask;
    public static byte[] typeCategories;
    public static byte[] typeAnimations;
    public static byte[] typeValues;
    public static Animation[] animations;
    public static long frameStartMillis;
    public static long frameDurationMillis;

    public static final String[] stageTexts = {"Восточная Династия Ханьшуй, уже 13 лет вела расточительную гражданскую войну против империи Cao. После нападения Cao на графство Sun Quan, коалиция Wu Shu расположенная в Chibi, объявляет Cao Мировую войну. Вскоре после этого, наши герои Zhou Yu и Xiao Qiao, тайно проникают на борт судна Cao...|", 
            "Тем временем армия Cao, потерпев поражение под Buji, потеряла преимущества добытые Jingzhou, и борясь с голодом и разразившейся эпидемией чумы, постепенно отступала с севера реки Янцзы в сторону Chongqing, подгоняемая силами коалиции во главе армии Jiajiang. В это время, Huang-Силач и  Xiao Qiao на судне Cao крались в город Chongqing...|", 
            "Xiao Qiao благополучно возвращается в Wu Jun, сообщает о планах Cao. Губернатор Zhuge Liang дает указания: для атаки на Cao, построить огнеметательные орудия. Все готово кроме одного важного элемента. На холме Qixing нужно построить заградительные укрепления...|", 
            "Успешно выполнив планы Zhuge Liang, Zhou Yu и Huang-Силач нанесли сокрушительный удар по врагу. Большое количество кораблей было потоплено. Huang-Силач и Xiao Quao решают проникнуть на флагманский корабль, в надежде отыскать Cao...|", 
            "Huang-Силач возвращается в базирующийся на берегу лагерь. Главные силы коалиции флота атакуют южный берег реки Янцзы где располагался лагерь Cao. Cao видит, что его правление под угрозой, и немедленно покидает поле битвы. Коалиция продолжает преследование...|", 
            "В конец разбитая армия Cao теряет весь свой потенциал, и вынуждена отступать в пешем порядке. Однажды она сбилась с пути, столкнувшись с сильными ветрами и тяжелым дождем, дороги превратились в грязное месиво, доступное лишь для кавалерии. По пути, воины топтали сами себя, неся многочисленные жертвы...|", 
            "Cao повержен. Силы коалиции держат темп горячим преследованием врага, расширяя свои действия, преследуя его далеко за окраины границы...|", "Мировая Война была окончена, для Cao данный урок оказался полным провалом и потерей армии,  он был изгнан в свое графство Jingzhou; Sun Quan и Liu Bei, графства входившие в коалицию продолжали сопротивляться Cao; мир постепенно сформировал три столпа правления.|"};

    public static int messageIndex;
    public static int messageTimer;

    public static final String[] messages = {"Найди|Huangа|", "Исследуй|город|", "Победи|охрану Cao|", "Доберись|до Zhuge|", "Защити|Zhuge Liang|", "Спасайся!|", "Одолей|охранника|", "Прорвись|", "Время идет|отыщи Cao|", "Победи|Zhang Liao|"};

    public static boolean showLoseMessage;

    public static final String[][] dialogs = {{"1Наши вооруженные силы поставили задачу добраться до Cao, иначе еще долго будет мир в состоянии тревоги. |", "0Я проберусь с этим кораблем в лагерь Cao, он как раз туда направляется.|", "1Желтый генерал имеет на этом корабле внушительную охрану, но возможно кое кто окажет нам поддержку.|", "0OK. |", "2Леди сюда!|"},

    {"2Давно Cao не одерживал победу в водных сражениях . Теперь Cao собирает отряды в Chongqing, и я не знаю, что за идеи витают в его безумной голове.|", "0Губернатор дал задание прокрасться в стан Cao, чтобы расследовать планы врага и цель его передвижений.|", "2Леди, вы собираетесь одна пробраться в логово к этому дьяволу? Вы хорошо подумали??|", "0В своей безопасности я не сомневаюсь, не многие люди смогут противостоять эффектам  Jiangdong, которыми я владею.|", "2Леди, вы действительно настоящая женщина-Герой! Надеюсь, что еще увижу вас живой и невредимой!|", "0Ты тоже побереги себя.|", "7Сообщение!|Премьер-министр Chuan Ling, направляет к нам на помощь цепь своих кораблей.|", "6Премьер-министр мудрый! Победа под Buji расслабила их, надо нанести удар по Wu Jun где нас не ждут!|", "0(! Эти важные военные сведения нужно побыстрее сообщить губернатору)|", "6?!|Кто здесь?! Кто то отважился прокрасться сюда!|", "0(!! Меня заметили!)|(Никаких путей к отступлению, единственный шанс - это выжить!)|"},

    {"1По нашим сведениям, нападение Cao ожидается сегодня. |", "0Да, как доложила наша разведка, его военные корабли уже направились в нашу сторону. Ну что ж, посмотрим как они будут гореть.|", "1Губернатор Zhuge Liang просит сообщить ему на восточное побережье о том, как только корабли покажутся на горизонте ... |", "8Сообщение!|Лагеря господина Zhuge окружены, он на грани смерти!|", "0Я отправлюсь на помощь господину Zhuge!|", "3Рад вас видеть юная леди. Сообщите в лагерь, скоро ветер переменится в сторону врага, это самый благоприятный момент для атаки нашими орудиями.|", "0Да, я убедилась, что эти машины могут быть высококлассной защитой от врага. Но сперва я должна спасти вас.|", "3Осторожно, враги скоро атакуют!|"},

    {"2Cao хитрец, его не оказалось на этом корабле! |", "0Но его генералы были необычайно храбры, те не менее мы одержали победу! Это судно также начало гореть, нам нужно отступить, если мы не хотим пойти с ним ко дну.|", "2Да, надо уходить, но мы все равно отыщем этого хитрого лиса, не долго ему осталось!|", "6Тебе не спастись!|", "0Только через твой труп!|"},

    {"0Чтобы преследовать Cao, я должна пройти через этот город.|"},

    {"1Cao уже близко. Скорее, скорее в преследование!|", "0OK! |"},

    {"0Cao, пришел конец твоей империи!|", "4Ты.. Ты..| Zhou Yu послал женщину? Сегодня твой последний день, дорогая!|", "5Мой господин, я разберусь с этой женщиной, она больше вас не потревожит.|", "5Как же так ... | премьер-министр ... ... безопасность ... ... ... |"}};

    public static final String[] speakerNames = {"Xiao Qiao", "Zhou Yu", "Huang-Силач", "Zhuge Liang", "Cao", "Zhang Liao", "Охрана Cao", "Гонец Cao", "Гонец Wu Jun"};
    public static int dialogLine;
    public static int dialogLineMax;
    public static int charIndex;
    public static int lastCharIndex;

    public static byte fadeStep;

    public GameCanvas(CMIDlet gameMidlet) {
        midlet = gameMidlet;
        if (scene == null) {
            scene = new GameEngine(this);
        }
        setScene(0);
        this.font = Font.getFont(0, 0, 0);
        // Font height is stored through a byte cast.
        this.fontHeight = (byte) this.font.getHeight();
    }

    public final void startThread() {
        super.setFullScreenMode(true);
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    private static void exitApp() {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    public static void setScene(int newScene) {
        switch (newScene) {
            case 0:
                loadImage(0);
                loadConfig();
                // A missing save record means there is nothing to continue, which hides menu item
                // 1.
                if (!saveGame(false)) {
                    noContinue = true;
                } else {
                    noContinue = false;
                }
                // Max health grows 16 per level from 100. For example, level 2 gives 132.
                GameEngine.player.maxHealth = (short) ((CombatActor.healthLevel * 16) + 100);
                GameEngine.player.health = GameEngine.player.maxHealth;
                break;
            case 3:
                // The splash image is dropped before the menu image loads, so only one of the two
                // is held at a time.
                unloadImage(0);
                loadImage(2);
                break;
            case 5:
                unloadImage(2);
                loadImage(1);
                loadStep = 0;
                textY = 290;
                textDone = false;
                break;
            case 6:
                noContinue = false;
                GameEngine.resetScene();
                break;
            case 14:
                // Index 0 of each dialog line is the speaker digit, so text display starts at 1.
                charIndex = 1;
                break;
            case 16:
                textY = 320;
                textDone = false;
                Engine.resetInput();
                break;
        }
        // Every scene change restarts the menu cursor and the frame counter. It also records where
        // it came from, for the help screen's back action.
        menuIndex = 0;
        frameCounter = 0;
        prevSceneId = sceneId;
        sceneId = newScene;
    }

    private void drawCredits(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        fillScreen(graphics, 0);
        graphics.setColor(16777215);
        graphics.drawString("Battle of Chibi Three Ends", 120, 10, 17);
        for (int i = 0; i < creditLines.length; i++) {
            graphics.drawString(creditLines[i], 120, 35 + (i * 20), 17);
        }
        graphics.drawString("Назад", 190, 320, 36);
    }

    private void drawHelp(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        fillScreen(graphics, 0);
        // Wraps an out-of-range page index. For example, -1 becomes helpPageCount - 1.
        if (menuIndex >= this.helpPageCount || menuIndex < 0) {
            menuIndex = (menuIndex + this.helpPageCount) % this.helpPageCount;
        }
        int firstLine = menuIndex * 11;
        graphics.setColor(255, 255, 255);
        for (int line = 0; line < 11; line++) {
            if (firstLine + line >= helpLines.length) {
                break;
            }
            graphics.drawString(helpLines[firstLine + line], 120, 25 + (line * 22), 17);
        }
        graphics.drawString((menuIndex + 1) + "/" + this.helpPageCount, 120, 295, 17);
        graphics.drawString("<<", 90, 295, 17);
        graphics.drawString(">>", 150, 295, 17);
        graphics.drawString("Назад", 190, 320, 36);
    }

    private static void drawPauseMenu(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        // Centres the block of items around y = 160. Example: font height 16 and 3 items give 160
        // - 66 / 2 = 127.
        int y = 160 - ((((graphics.getFont().getHeight() + 6) * pauseMenuItems.length) / 2));
        for (int i = 0; i < pauseMenuItems.length; i++) {
            graphics.setColor(16777215);
            graphics.setFont(Font.getFont(0, 1, 0));
            graphics.drawString(pauseMenuItems[i], 120, y, 17);
            if (i == menuIndex) {
                graphics.setColor(65535);
                graphics.drawString(pauseMenuItems[i], 120, y, 17);
            }
            y += graphics.getFont().getHeight() + 6;
        }
    }

    private void drawScroll(Graphics graphics, String text, int topY, int bottomY) {
        if (textDone) {
            return;
        }
        graphics.setColor(255, 255, 255);
        int lineCount = 0;
        int start = 0;
        graphics.setClip(0, topY, 240, bottomY - topY);
        for (int i = 0; i < text.length(); i++) {
            // Each scrolled line ends at '|', after textCharsPerLine characters, or at the last
            // character. The end-of-text break drops that final character, so every text ends with
            // '|'.
            if (text.charAt(i) == '|' || i >= start + textCharsPerLine || i == text.length() - 1) {
                // Lines are drawn only while they overlap the band from one line above the top to
                // 310 px.
                if (textY + (lineCount * this.fontHeight) > -this.fontHeight && textY + (lineCount * this.fontHeight) < 310) {
                    graphics.drawSubstring(text, start, i - start, 120, textY + (lineCount * this.fontHeight), 17);
                }
                lineCount++;
                // Layout stops once lines fall below 330 px, because nothing further down can be
                // visible this frame.
                if (textY + (lineCount * this.fontHeight) > 330) {
                    break;
                }
                if (text.charAt(i) == '|') {
                    start = i + 1;
                } else {
                    start = i;
                }
            }
        }
        // The scroll is finished once the last laid-out line is above the top. Until then it moves
        // up 3 px per frame.
        if (textY + (lineCount * this.fontHeight) < -this.fontHeight) {
            textDone = true;
        } else {
            textY -= 3;
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.drawString("Пропустить", 0, 320, 36);
    }

    private void drawLoading(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        fillScreen(graphics, 0);
        graphics.setColor(16777215);
        graphics.drawString("Загрузка...", 120, 160, 33);
    }

    private void drawQuest(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        fillScreen(graphics, 0);
        graphics.setColor(16777215);
        // Lists every stage reached so far plus the next one, 35 px apart. The selected one is
        // then overdrawn in blue.
        for (int i = 1; i <= stageProgress + 1; i++) {
            graphics.drawString("Задание " + i, 120, questY + (i * 35), 33);
        }
        graphics.setColor(255);
        graphics.drawString("Задание " + (menuIndex + 1), 120, questY + ((menuIndex + 1) * 35), 33);
        graphics.setColor(16777215);
        graphics.drawString("Назад", 190, 320, 36);
        graphics.drawString("Принять", 0, 320, 36);
    }

    private void updateScene() {
        switch (sceneId) {
            case 0:
                frameCounter++;
                // The splash ends after 31 frames, about 2.5 s at 80 ms per frame.
                if (frameCounter > 30) {
                    setScene(3);
                    return;
                }
                return;
            case 2:
                if (Engine.pressed(8192)) {
                    setScene(3);
                    return;
                }
                return;
            case 3:
                if (Engine.pressed(4)) {
                    menuIndex = (menuIndex <= 0) ? mainMenuItems.length - 1 : menuIndex - 1;
                    // "Continue" (item 1) is stepped over while noContinue is set: up lands on 0
                    // and down on 2.
                    if (noContinue && menuIndex == 1) {
                        menuIndex = 0;
                    }
                } else if (Engine.pressed(8)) {
                    menuIndex = (menuIndex >= mainMenuItems.length - 1) ? 0 : menuIndex + 1;
                    if (noContinue && menuIndex == 1) {
                        menuIndex = 2;
                    }
                }
                if (Engine.pressed(16384) || Engine.pressed(4096)) {
                    if (menuIndex == 0) {
                        // If a save already exists, "New game" asks for confirmation first, since
                        // starting over rewrites it.
                        if (!noContinue) {
                            setScene(15);
                            return;
                        } else {
                            setScene(5);
                            return;
                        }
                    } else if (menuIndex == 1) {
                        setScene(4);
                        return;
                    } else if (menuIndex == 2) {
                        setScene(9);
                        return;
                    } else if (menuIndex == 3) {
                        setScene(2);
                        return;
                    } else if (menuIndex == 4) {
                        setScene(-2);
                        return;
                    } else {
                        return;
                    }
                }
                return;
            case 4:
                updateMenu(stageProgress + 1);
                if (!Engine.pressed(16384) && !Engine.pressed(4096)) {
                    if (Engine.pressed(8192)) {
                        setScene(3);
                        return;
                    }
                    return;
                }
                enterStage(menuIndex);
                return;
            case 5:
                int state = loadStageStep();
                if (state == 100) {
                    setScene(17);
                    textY = 290;
                    textDone = false;
                    Engine.resetInput();
                    // Progress only ever grows. It is saved as one byte.
                    stageProgress = stageProgress < stage ? stage : stageProgress;
                    saveGame(true);
                    return;
                }
                return;
            case 6:
                GameEngine.tick();
                if (Engine.pressed(4096)) {
                    setScene(7);
                    return;
                }
                return;
            case 7:
                updateMenu(pauseMenuItems.length);
                if (Engine.pressed(16384) || Engine.pressed(4096)) {
                    if (menuIndex == 0) {
                        // Assigning sceneId directly instead of calling setScene resumes the
                        // running level. resetScene is skipped, and menuIndex, frameCounter and
                        // prevSceneId keep their values.
                        sceneId = 6;
                        return;
                    }
                    if (menuIndex == 1) {
                        setScene(9);
                        return;
                    } else if (menuIndex == 2) {
                        setScene(3);
                        stageProgress = stageProgress < stage ? stage : stageProgress;
                        saveGame(true);
                        return;
                    } else {
                        return;
                    }
                }
                return;
            case 9:
                updateMenu(this.helpPageCount);
                if (Engine.pressed(8192)) {
                    // Help returns to the pause menu when it was opened from there; otherwise it
                    // returns to the main menu.
                    if (prevSceneId == 7) {
                        setScene(7);
                        return;
                    } else {
                        setScene(3);
                        return;
                    }
                }
                return;
            case 10:
                // Past the last stage, enterStage shows the ending scroll instead of loading.
                enterStage(stage + 1);
                return;
            case 11:
                frameCounter++;
                if (frameCounter > 25) {
                    setScene(3);
                    return;
                }
                return;
            case 13:
                if (Engine.pressed(4096)) {
                    GameEngine.playTrack(0);
                    GameEngine.resetScene();
                    setScene(6);
                    // Stages 3 and 5 also restart the timer kept in Actor.bonusStartTime.
                    if (stage != 3 && stage != 5) {
                        return;
                    }
                    Actor.bonusStartTime = System.currentTimeMillis();
                    return;
                } else if (Engine.pressed(8192)) {
                    setScene(3);
                    stageProgress = (stageProgress < stage) ? stage : stageProgress;
                    saveGame(true);
                    return;
                } else {
                    return;
                }
            case 14:
                if (Engine.pressed(16384)) {
                    // lastCharIndex is where drawWrappedText stopped. If the whole line is shown,
                    // advance to the next line or leave the dialog; otherwise show the next page
                    // from where the last one ended.
                    if (lastCharIndex >= dialogs[stage][dialogLine].length() - 1) {
                        if (dialogLine < dialogLineMax) {
                            dialogLine++;
                            charIndex = 1;
                            return;
                        }
                        // After the last line, cutsceneReached hands control to the fade in paint
                        // case 14 instead of returning to gameplay here.
                        if (Actor.cutsceneReached) {
                            battleWon = true;
                            return;
                        }
                        if (Actor.exitReached) {
                            Actor.bonusStartTime = System.currentTimeMillis();
                            Actor.exitReached = false;
                        }
                        Engine.resetInput();
                        // Same direct switch back to gameplay, so the level continues where the
                        // dialog interrupted it. messageTimer of 50 frames shows the objective for
                        // about 4 s at the 80 ms frame pace.
                        sceneId = 6;
                        messageTimer = 50;
                        return;
                    }
                    charIndex = lastCharIndex;
                    return;
                }
                return;
            case 15:
                if (Engine.pressed(16384) || Engine.pressed(4096)) {
                    // Starting over resets health upgrades and saves that before stage 0 loads.
                    CombatActor.healthLevel = 0;
                    GameEngine.player.maxHealth = (short) ((CombatActor.healthLevel * 16) + 100);
                    GameEngine.player.health = GameEngine.player.maxHealth;
                    saveGame(true);
                    stage = 0;
                    setScene(5);
                    return;
                } else if (Engine.pressed(8192)) {
                    setScene(3);
                    return;
                } else {
                    return;
                }
            case 16:
                if (textDone || Engine.pressed(4096)) {
                    setScene(3);
                    stageProgress = stageProgress < stage ? stage : stageProgress;
                    saveGame(true);
                    return;
                }
                return;
            case 17:
                if (Engine.pressed(4096) || textDone) {
                    setScene(6);
                    cutsceneTimer = 0;
                    textDone = false;
                    return;
                }
                return;
        }
    }

    private static void enterStage(int stageIndex) {
        // Index stageCount or beyond means the game is finished. Stage texts are indexed by stage,
        // so stageCount must stay below 8, with text 7 reserved for the ending.
        if (stageIndex < stageCount) {
            stage = stageIndex;
            setScene(5);
        } else {
            setScene(16);
        }
    }

    /**
     * Returns true only for the upward move. Both directions wrap around the ends of the list.
     */
    private static boolean updateMenu(int itemCount) {
        if (Engine.pressed(5)) {
            menuIndex = (menuIndex == 0) ? itemCount - 1 : menuIndex - 1;
            return true;
        } else if (!Engine.pressed(10)) {
            return false;
        } else {
            menuIndex = (menuIndex == itemCount - 1) ? 0 : menuIndex + 1;
            return false;
        }
    }

    public final void paint(Graphics graphics) {
        graphics.setFont(this.font);
        // Game logic runs inside paint, once per repaint, so its pace follows the frame loop in
        // run.
        updateScene();
        // Guards against re-entering the drawing code while a paint is still in progress.
        if (painting) {
            return;
        }
        painting = true;
        switch (sceneId) {
            case 0:
                graphics.drawImage(images[0], (240 - images[0].getWidth()) / 2, (320 - images[0].getHeight()) / 2, 20);
                break;
            case 2:
                drawCredits(graphics);
                break;
            case 3:
                graphics.drawImage(images[2], (240 - images[2].getWidth()) / 2, (320 - images[2].getHeight()) / 2, 20);
                graphics.setColor(16777215);
                graphics.drawString(" ", 120, 317, 33);
                graphics.drawString(mainMenuItems[menuIndex], 120, 317, 33);
                break;
            case 4:
                drawQuest(graphics);
                break;
            case 5:
                drawLoading(graphics);
                break;
            case 6:
                scene.draw(graphics);
                if (messageTimer > 0 && messageIndex >= 0) {
                    graphics.setClip(0, 0, 240, 320);
                    messageTimer--;
                    // Black copy first, then white copy 1 px up-left, giving a drop shadow.
                    drawWrappedText(graphics, messages[messageIndex], 0, 120, 140, 33, 0);
                    drawWrappedText(graphics, messages[messageIndex], 0, 119, 139, 33, 16777215);
                }
                if (showLoseMessage) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(16711680);
                    graphics.drawString("Провал! Zhuge убит.|", 120, 140, 33);
                    break;
                }
                break;
            case 7:
                drawPauseMenu(graphics);
                break;
            case 9:
                drawHelp(graphics);
                break;
            case 11:
                fillScreen(graphics, 0);
                graphics.setColor(16777215);
                graphics.drawString("GAME  OVER", 120, 100, 17);
                break;
            case 13:
                graphics.setClip(0, 0, 240, 320);
                fillScreen(graphics, 0);
                graphics.setColor(16777215);
                graphics.drawString("Продолжить игру?", 120, 160, 17);
                graphics.drawString("Назад", 190, 320, 36);
                graphics.drawString("Принять", 0, 320, 36);
                break;
            case 14:
                drawDialog(graphics);
                // The dialog keeps drawing while the fade counts up. On the frame the fade
                // completes, the player is moved and the level is rebuilt.
                if (battleWon && fadeTransition(graphics, true)) {
                    battleWon = false;
                    Engine.resetInput();
                    sceneId = 6;
                    messageTimer = 50;
                    // Positions are fixed point with 8 fractional bits. Example: with tileHeight
                    // 16, the y value is 18 * 16 = 288 px, stored as 73728.
                    GameEngine.player.x = 0 * TileMap.tileHeight << 8;
                    GameEngine.player.y = 18 * TileMap.tileHeight << 8;
                    GameEngine.player.updateCamera();
                    GameEngine.buildLevel(false);
                    if (TileMap.useSplitDraw) {
                        TileMap.updateView(GameEngine.cameraX, GameEngine.cameraY, true);
                    }
                    Actor.cutsceneReached = false;
                    // In the same 8.8 units, the three spawns start 100, 140 and 180 px above the
                    // player and 0, 10 and 40 px to its right. They get speeds of 9, 10 and 11 px
                    // per tick.
                    Actor shell = Actor.spawn(26, 6, GameEngine.player.x, GameEngine.player.y - 25600, false);
                    shell.velX = 2304;
                    shell.velY = 2304;
                    Actor shell2 = Actor.spawn(26, 6, GameEngine.player.x + 2560, GameEngine.player.y - 35840, false);
                    shell2.velX = 2560;
                    shell2.velY = 2560;
                    Actor shell3 = Actor.spawn(26, 6, GameEngine.player.x + 10240, GameEngine.player.y - 46080, false);
                    shell3.velX = 2816;
                    shell3.velY = 2816;
                    cutsceneTimer = 30;
                    GameEngine.player.clearFlag(-2147483640);
                    break;
                }
                break;
            case 15:
                graphics.setClip(0, 0, 240, 320);
                fillScreen(graphics, 0);
                graphics.setColor(16777215);
                graphics.drawString("Начать новую игру?", 120, 160, 33);
                graphics.drawString("Назад", 190, 320, 36);
                graphics.drawString("Принять", 0, 320, 36);
                break;
            case 16:
                graphics.setClip(0, 0, 240, 320);
                fillScreen(graphics, 0);
                drawScroll(graphics, stageTexts[7], 0, 300);
                break;
            case 17:
                graphics.setClip(0, 0, 240, 320);
                fillScreen(graphics, 0);
                drawScroll(graphics, stageTexts[stage], 0, 290);
                break;
        }
        graphics.setClip(0, 0, 240, 320);
        painting = false;
    }

    private static int loadStageStep() {
        // Each call advances exactly one phase and returns, so the loading screen repaints between
        // phases. Seven calls are needed to reach 100: 10, 20, 40, 60, 70, 80, 100.
        if (loadStep < 10) {
            GameEngine.prepareStage(false);
            loadStep = 10;
        } else if (loadStep < 20) {
            TileMap.loadLevel(stage);
            loadStep = 20;
        } else if (loadStep < 40) {
            loadAnimations(stage, lastStage);
            loadStep = 40;
            // lastStage is set only after loading, so the next diff is taken against what is
            // actually resident. Reloading the same stage yields an empty diff and reads nothing.
            lastStage = stage;
        } else if (loadStep < 60) {
            loadStep = 60;
        } else if (loadStep < 70) {
            loadScenes(stage);
            loadStep = 70;
        } else if (loadStep < 80) {
            loadStep = 80;
        } else {
            GameEngine.playTrack(1);
            loadStep = 100;
        }
        return loadStep;
    }

    private static void loadScenes(int index) {
        DataInputStream dis = null;
        try {
            dis = new DataInputStream("".getClass().getResourceAsStream("/res/scenes.bin"));
            // stageOffsets[index] is the byte position of this stage's block inside scenes.bin.
            // The short and int that follow are read only to step past them.
            dis.skipBytes(stageOffsets[index]);
            dis.readShort();
            dis.readInt();
            GameEngine.entryCount = dis.readShort();
            GameEngine.slots = new short[GameEngine.entryCount];
            int[] offsets = new int[GameEngine.entryCount + 1];
            GameEngine.entryStarts = new short[GameEngine.entryCount + 1];
            GameEngine.slotHashes = new long[GameEngine.entryCount];

            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = dis.readInt();
                // Offsets are in bytes and are halved into short indices. Example: 0, 40, 100
                // become 0, 20, 50, and the last entry is the total, so sceneData gets 50 shorts.
                GameEngine.entryStarts[i] = (short) (offsets[i] >> 1);
            }

            GameEngine.sceneData = new short[offsets[GameEngine.entryCount] >> 1];
            for (int i = 0; i < GameEngine.sceneData.length; i++) {
                GameEngine.sceneData[i] = dis.readShort();
            }

            // fieldValues must already be at least sceneData.length long. An exception anywhere
            // above is only printed and leaves the arrays partly filled.
            System.arraycopy(GameEngine.sceneData, 0, GameEngine.fieldValues, 0, GameEngine.sceneData.length);
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void loadConfig() {
        DataInputStream dis = null;

        try {
            dis = new DataInputStream("".getClass().getResourceAsStream("/res/config.bin"));
            
            // config.bin layout is: stage count byte, stageCount + 1 int offsets, animation count
            // byte, one long mask per stage, type count byte, then three bytes per type. Counts
            // are signed bytes, so each must stay within 0..127.
            stageCount = dis.readByte();
            stageOffsets = new int[stageCount + 1];
            
            for (int i = 0; i < stageOffsets.length; i++) {
                stageOffsets[i] = dis.readInt();
            }

            animTotal = dis.readByte();
            animations = new Animation[animTotal];
            // One 64-bit mask per stage; bit i set means animation i is needed by that stage.
            animMask = new long[stageCount];

            for (int i = 0; i < stageCount; i++) {
                animMask[i] = dis.readLong();
            }

            typeCount = dis.readByte();
            typeAnimations = new byte[typeCount];
            typeValues = new byte[typeCount];
            typeCategories = new byte[typeCount];
            
            for (int i = 0; i < typeCount; i++) {
                typeAnimations[i] = dis.readByte();
                typeValues[i] = dis.readByte();
                typeCategories[i] = dis.readByte();
            }

            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void loadAnimations(int index, int prevStage) {
        long prevMask;
        if (prevStage == -1) {
            prevMask = 0;
        } else {
            prevMask = animMask[prevStage];
        }
        // Only animations needed by the new stage and not yet loaded for the previous one
        long difference = (prevMask ^ animMask[index]) & animMask[index];
        if (difference != 0) {
            DataInputStream dis = null;
            try {
                dis = new DataInputStream("".getClass().getResourceAsStream("/res/animation.bin"));

                short storedCount = dis.readShort();
                int[] offsets = new int[storedCount + 1];

                for (int i = 0; i < offsets.length; i++) {
                    offsets[i] = dis.readInt();
                }

                // Bit i selects animation i, so animTotal must not exceed 64. The header must list
                // at least animTotal + 1 offsets. Animation.load has to consume exactly offsets[i
                // + 1] - offsets[i] bytes, or every later skip lands mid-record.
                for (int i = 0; i < animTotal; i++) {
                    if ((difference & (1L << i)) != 0) {
                        animations[i] = Animation.load(dis);
                        System.out.println("load ani ,id =  " + i);
                    } else {
                        dis.skipBytes(offsets[i + 1] - offsets[i]);
                    }
                }
                
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (dis != null) {
                    dis.close();
                }
            } catch (Exception e) {
            }
        }
    }
   
    private static void fillScreen(Graphics graphics, int color) {
        int oldColor = graphics.getColor();
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(color);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(oldColor);
    }

    public final void run() {
        // The loop ends only when scene -2 is selected, after which the app is destroyed.
        while (sceneId != -2) {
            if (!paused) {
                frameStartMillis = System.currentTimeMillis();
                Engine.update();
                repaint();
                serviceRepaints();
                frameDurationMillis = System.currentTimeMillis() - frameStartMillis;
                // Pad each frame to at least 80 ms
                if ((frameDurationMillis < 80) && (frameDurationMillis >= 0)) {
                    try {
                        Thread.sleep(80 - frameDurationMillis);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                frameDurationMillis = System.currentTimeMillis() - frameStartMillis;
            }
        }
        exitApp();
    }

    public final void hideNotify() {
        // Clears held keys so none stay stuck after an interruption. Gameplay also drops into the
        // pause menu.
        Engine.resetInput();
        if (sceneId == 6) {
            setScene(7);
        }
    }

    public final void showNotify() {
        Engine.resetInput();
    }

    public final void keyPressed(int keyCode) {
        int mask = Engine.keyMask(keyCode);
        int oldKeyState = Engine.keyState;
        // keyState is a bitmask of held keys; each press sets its bit and each release clears it.
        Engine.keyState = oldKeyState | mask;
        
        if (Debug.enabled) {
            System.out.print("press -----> ");
        }
        Engine.applyKeys(Engine.keyState);
    }

    public final void keyReleased(int keyCode) {
        Engine.keyState &= ~Engine.keyMask(keyCode);
        
        if (Debug.enabled) {
            System.out.print("release <----- ");
        }
        Engine.applyKeys(Engine.keyState);
    }

    private static boolean loadImage(int index) {
        if (index < 0 || index >= Resources.imageNames.length) {
            return false;
        }
        // Images are cached. A failed load is printed and reported as false, leaving the slot
        // null.
        if (images[index] == null) {
            try {
                images[index] = Image.createImage("/image/" + Resources.imageNames[index] + ".png");
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("load Image error ,index is:  " + index);
                return false;
            }
        }
        return true;
    }

    private static boolean unloadImage(int index) {
        if (index < 0 || index >= Resources.imageNames.length) {
            return false;
        }
        if (images[index] != null) {
            images[index] = null;
        }
        // Asks the VM to collect now, so the memory of a dropped image is returned before the next
        // one loads.
        System.gc();
        return true;
    }

    /**
     * Keeps one 2-byte record, stage progress then health level. Returns whether a record existed
     * before this call, whether reading or writing. Bytes are signed, so values above 127 come
     * back negative.
     */
    public static boolean saveGame(boolean isWrite) {
        boolean hasData = false;
        RecordStore recordStore = null;
        
        try {
            recordStore = RecordStore.openRecordStore("chibi", true);
            RecordEnumeration records = recordStore.enumerateRecords(null, null, false);
            
            if (records.hasNextElement()) {
                hasData = true;
            }
            
            byte[] data;
            if (isWrite) {
                data = new byte[2];
                data[0] = (byte) stageProgress;
                data[1] = (byte) CombatActor.healthLevel;
                if (records.hasNextElement()) {
                    // The first existing record is overwritten, so the store never grows past one
                    // record.
                    recordStore.setRecord(records.nextRecordId(), data, 0, 2);
                } else {
                    recordStore.addRecord(data, 0, 2);
                }
            } else {
                if (records.hasNextElement()) {
                    data = recordStore.getRecord(records.nextRecordId());
                    stageProgress = data[0];
                    CombatActor.healthLevel = data[1];
                }
            }
            records.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The store is closed even if reading or writing failed.
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Exception e) {
        }
        return hasData;
    }

    private void drawDialog(Graphics graphics) {
        scene.draw(graphics);
        graphics.setClip(0, 0, 240, 320);
        // The first character of a dialog line is the speaker index
        int speakerId = Character.digit(dialogs[stage][dialogLine].charAt(0), 10);
        graphics.setColor(0);
        // Name drawn black 1 px down-right, then white on top, to give a shadow.
        graphics.drawString(speakerNames[speakerId], 31, 267, 36);
        graphics.setColor(16777215);
        graphics.drawString(speakerNames[speakerId], 30, 266, 36);
        // Speaker 8 has its own name but reuses speaker 7's portrait.
        if (speakerId == 8) {
            speakerId = 7;
        }
        // Portraits sit at type indices 36 to 43, so typeCount must be at least 44.
        animations[typeAnimations[speakerId + 36]].draw(graphics, 0, 0, 0, 266, false);
        graphics.setColor(103, 44, 20);
        graphics.fillRect(0, 266, 240, 54);
        graphics.setColor(0);
        graphics.fillRect(2, 268, 236, 50);
        graphics.setClip(0, 0, 240, 320);
        lastCharIndex = drawWrappedText(graphics, dialogs[stage][dialogLine], charIndex, 0, 266, 20, 16777215);
    }

    private int drawWrappedText(Graphics graphics, String text, int charIdx, int x, int y, int anchor, int color) {
        graphics.setColor(color);
        int lineCount = 0;
        for (int i = charIdx; lineCount < 2 && i < text.length(); i++) {
            // A line breaks at '|' or after 10 characters. At most two lines are drawn per call.
            if (text.charAt(i) == '|' || i >= charIdx + 10) {
                graphics.drawSubstring(text, charIdx, i - charIdx, x + 1, y + 1 + (lineCount * this.fontHeight), anchor);
                lineCount++;
                if (text.charAt(i) == '|') {
                    charIdx = i + 1;
                } else {
                    charIdx = i;
                }
            }
        }
        // Returns the index where the next page starts. This is past the last '|' consumed, or the
        // first character that did not fit.
        return charIdx;
    }

    /**
     * fadeStep is static, so the fade spans successive paint calls and must start at 0. Fading to
     * black returns true on the 7th call (steps 2..8), and fading in returns true on the 8th
     * (7..0). Only the last step paints anything.
     */
    private static boolean fadeTransition(Graphics graphics, boolean fadeToBlack) {
        if (fadeStep == 0) {
            if (!fadeToBlack) {
                fadeStep = 8;
            } else {
                fadeStep = 1;
            }
        }
        if (!fadeToBlack) {
            fadeStep--;
            if (fadeStep <= 0) {
                fadeStep = 0;
                return true;
            }
        } else {
            fadeStep++;
            if (fadeStep >= 8) {
                fadeStep = 0;
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                return true;
            }
        }
        return false;
    }

}
