/*
 * Runs one race as a screen. It loads HUD and car images, builds cameras, cars and the track scene
 * in the shared App.world, and then, on each paint call, reads held keys, advances the clock and
 * CarSimulation, renders the 3D view and draws the dashboard, HUD and menus over it. The setup
 * order matters: initRace creates the camera rig and environment, startRaceSession creates the
 * simulation and start lights, spawnCars builds the car nodes, and reset starts the clock and
 * unpauses. Race time is clock time minus raceStartTime and elapsedOffset, where elapsedOffset
 * gathers paused spans and a paused race reads time frozen at pauseStart. The key and pointer
 * handlers mostly change flags, menuCursor and profile data, though steering and pedal keys push
 * input straight into the simulation; exitRace tears everything down a few frames after finished
 * is set.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

public final class RaceScreen
        implements Screen {
    /**
     * While true, paint and paintHud return at once; reset clears it and exitRace sets it again.
     */
    public boolean paused = true;
    /**
     * Set by requestFinish; paint then draws the closing panel and calls exitRace on the fourth
     * frame after exitCounter was zeroed, because exitCounter++ > 2 first holds when the old value
     * is 3.
     */
    public boolean finished;
    /**
     * Set on the first frame painted after finished, so later frames skip clearing, camera
     * updates, crash animation and view-range updates.
     */
    public boolean resultShown = false;
    /**
     * When set, the next paintHud call clears it and draws nothing that frame.
     */
    public boolean skipFrame = false;
    /**
     * Set during the scripted intro frames in paint; while true, background clearing, scene
     * visibility updates, effects and the mini view are skipped, and HUD images and wheels are
     * drawn off-screen or not at all.
     */
    public static boolean hideOverlay = false;
    /**
     * When true, paint replaces the measured frame rate with 1 / fixedFrameTime, e.g. 0.5 gives dt
     * 2 and frameRate 20, so the simulation step no longer depends on real timing.
     */
    public static boolean fixedStep = false;
    public static float fixedFrameTime = 0.03F;
    /**
     * Counts the 46 scripted intro frames (0 to 45) that paint runs before normal play.
     */
    public int introStep = 0;
    /**
     * Created and added to App.world in initRace; exitRace removes it and sets it to null.
     */
    public static Group sceneGroup = null;
    /**
     * Holds one node per car; spawnCars builds the six car nodes only while it has no children,
     * and startRaceSession recreates it only when it is null.
     */
    public static Group carGroup = null;
    private Image tileImage;

    /** bonus tiers: [minimum score, bonus] */
    public static final int[][] cleanLapBonuses = {{60, 100}, {70, 300}, {85, 600}};

    /**
     * Mode 1 tiers in the same [minimum score, bonus] form, where the score is raw track progress;
     * e.g. progress 55 meets 30 and 50 and pays 300.
     */
    public static final int[][] speedRunBonuses = {{30, 100}, {50, 300}, {70, 600}};

    /**
     * Mode 2 tiers are [maximum finish time in ms, bonus]; a faster finish meets more rows, e.g.
     * 78000 ms meets 90000 and 80000 and pays 300, while anything over 90000 pays nothing and sets
     * scoreMax.
     */
    public static final int[][] timeAttackBonuses = new int[][] { { 90000, 100 },{ 80000, 300 }, { 75000, 600 } };

    /**
     * Indexed by 5 minus the number of trackRecords entries that are at least the best lap, so
     * beating all five reference times pays index 0 and beating none pays index 5.
     */
    public static final int[] lapRecordRewards = {1800, 800, 300, 0, 0, 0};

    /**
     * Career prize money by finishing place (index = place − 1), one array per six-race season;
     * endRace picks the array by currentRace / 6.
     */
    public static final int[] season1Prizes = {1500, 1000, 500, 0, 0, 0};
    public static final int[] season2Prizes = {5000, 2000, 1000, 0, 0, 0};
    public static final int[] season3Prizes = {10000, 5000, 2000, 0, 0, 0};

    /**
     * Career ranking points by finishing place; endRace stores the player's entry in targetScore,
     * e.g. second place gives 6.
     */
    public static final int[] rankPointTable = {10, 6, 4, 3, 2, 1};

    /**
     * Default key code for each of the 20 keyHeld slots; handleKey and releaseKey also match
     * app.keyBindings[i] for the same slot. 48 to 57 are the character codes of the digits '0' to
     * '9', 42 is '*' and 35 is '#'; the negative codes are those handleKey uses for directions,
     * fire, the soft keys and back.
     */
    public static final int[] keyCodes = {
            -100, -3, -4, -1, -2, -5,
            49, 50, 51, 52, 53, 54, 55, 56, 57, 48, 42, 35, -6, -7
    };

    /**
     * Five reference lap times in ms per record slot, in ascending order; endRace counts how many
     * are at least the player's best lap to choose the lapRecordRewards entry.
     */
    public static final int[][] trackRecords = {
            {57643, 60650, 67565, 73740, 82327},
            {56450, 61065, 65435, 72220, 80620},
            {61698, 65023, 70587, 78890, 83765},
            {72687, 77076, 80987, 91640, 95530},
            {65654, 72546, 75556, 85650, 90160},
            {67628, 73670, 77234, 87987, 94940}
    };

    /**
     * Indexed by App.profile.currentRace in startRaceSession and multiplied by the modeScales
     * entry for the profile difficulty; its 18 entries cover three seasons of six races.
     */
    public static final float[] difficultyScales = {
            1.0F, 0.8F,
            1.05F, 1.05F,
            1.1F, 1.1F,
            1.15F, 1.15F,
            1.2F, 1.2F,
            1.25F, 1.25F,
            1.3F, 1.3F,
            1.35F, 1.35F,
            1.4F, 1.4F
    };

    /**
     * Indexed by App.profile.difficulty; only career mode (gameMode 3) uses it to scale the
     * simulation.
     */
    public static final float[] modeScales = {0.7F, 1.0F, 1.2F};

    /**
     * Track ids; in mode 4 endRace searches only the first six entries, which are all different,
     * for trackId to find the record slot.
     */
    public static final int[] careerTracks = {
            4, 7,
            5, 8,
            6, 9,
            4, 7,
            5, 8,
            6, 9,
            4, 7,
            5, 8,
            6, 9,
            1, 2, 3
    };

    /**
     * Cache of pre-rendered wheel sprites, built once by initRenderer and drawn by drawWheel.
     */
    public RotationImageCache renderer;

    public int trackId;

    public Environment environment;

    public int gameMode;

    public int lapCount;

    public App app;

    public CarSimulation carSim;

    public Group cameraRig;

    /**
     * The player's last three headings, newest at index 0; updateCamera shifts it each frame and
     * averages the differences for cameras 1 and 4.
     */
    public float[] headingHistory = new float[3];

    /**
     * Index of the active rig under cameraRig, in the order initRace adds them: 0 cockpit, 1
     * chase, 2 orbit, 3 dash, 4 top.
     */
    public static int cameraMode;

    /**
     * False until start-light step 7; while false raceTimer reads 0 and the mode 2 countdown shows
     * the full 90 s.
     */
    public static boolean timerActive;

    /**
     * Filled each frame with the active camera's transform to the world and reused for
     * Graphics3D.setCamera and MathUtil.alignCamera.
     */
    public static Transform cameraTransform;

    /**
     * True while the pause menu, a dialog or the finish panel is up; driving flags are forced off
     * and raceTimer is frozen at pauseStart.
     */
    public boolean waiting;

    public boolean quitConfirm;

    public boolean restartConfirm;

    public boolean controlsShown;

    /**
     * Highlighted item of whichever menu is showing: 0 to 4 in the pause menu, 0 or 1 in the
     * confirm dialogs and on the results panel.
     */
    public int menuCursor;

    /**
     * Total paused time in ms that is subtracted from clock time to give race time;
     * resumeFromPause adds each paused span and new races reset it to 0.
     */
    public int elapsedOffset;
    public int pauseStart;
    /**
     * Set when the menu was opened by the quit key or by the tutorial; back then resumes directly,
     * and picking any of the last three pause items clears it.
     */
    public boolean quitPending;

    public Image keysImage;
    public Image keysTextImage;

    public Group bodyGroup;
    public Group frontGroup;
    public Group shadowGroup;
    public Group crashShadow;

    /**
     * Crash clip state: crashTimer is the race time the current clip is measured from (0 means no
     * clip), savedCamera is the view to restore and crashed is true while the state-8 sequence
     * runs.
     */
    public int lastCrashState;
    public int crashTimer;
    public int savedCamera;
    public boolean crashed;

    public Image rotateIcons;
    public Image wrongWayIcon;
    public Image carPart1;
    public Image carPart2;
    public Image carPart3a;
    public Image carPart3b;
    public Image carPart4;
    public static Image driverImage;
    /**
     * Driver sprite tilt from the previous frame, −4 to 4, so paintDashboard can move it by at
     * most one step per frame.
     */
    public int lastTilt;
    public Image allTagImage;
    public boolean showResults;

    public Image panelTop;
    public Image panelBottom;
    public Image panelSpeed;
    public Image mirrorImage;

    /**
     * Average frames per second times ten over the latest 200 ms bucket; fpsSum and fpsSamples
     * collect the bucket in progress, e.g. steady 25 fps gives 250.
     */
    public int frameRate;
    public int fpsSum;
    public int fpsSamples;

    public FontRenderer fontDebug;

    public Image fontSmall;
    public Image fontMiddle;
    public Image fontBig;

    /**
     * Cockpit camera base values, set in initRace; updateCamera adds speed and pitch terms to them
     * for cameras 0 and 3.
     */
    public float cameraOffsetX;
    public float cameraOffsetZ;
    public float cameraRollAngle;
    public float cameraFov;
    /**
     * Visible extents passed to environment.updateVisibility; updateViewRange picks them from the
     * camera's angle to the light direction.
     */
    public float viewRangeY;
    public float viewRangeX;

    public int lastFrameTime;
    /**
     * raceStartTime is the clock time at which the race timer started; finishTime is raceTimer at
     * the moment endRace ran.
     */
    public int raceStartTime;
    public int finishTime;
    /**
     * Money shown on the results panel: endRace first sets the full prize, then reduces it to the
     * amount actually paid over what the profile already earned.
     */
    public int rewardPoints;
    /**
     * Result for the current mode: percent of the track in mode 0, progress in mode 1, finish time
     * in mode 2 and ranking points in mode 3; endRace stores it in challengeScores.
     */
    public int targetScore;
    public int bonusAmount;
    public int[] placeResults = new int[6];
    /**
     * Set when the finish misses the mode's time limit; paintResults then draws the time line in
     * style 9 instead of 5.
     */
    public boolean scoreMax;

    /**
     * Speed and speed change from the previous frame, used by updateCamera to smooth the
     * acceleration bias.
     */
    public float lastSpeed;
    public float lastSpeedDelta;

    /**
     * View to return to when leaving orbit camera 2.
     */
    public int previousCamera;
    /**
     * Last start-light step handled, −1 before the first one; see updateStartLights.
     */
    public int lastLightStep;

    public World lightsWorld = null;

    public int lightsStart;
    /**
     * True from session start until start-light step 8; while true the mini view of the lights is
     * rendered and the mode score panel is hidden.
     */
    public boolean racing;
    /**
     * Cleared by resetCar and set by the next running paint, so the start lights only begin once a
     * frame has been rendered.
     */
    private boolean sceneReady = false;

    /**
     * Steering ramps: each steer key press adds frameRate / 10 and paint takes 1 away per frame,
     * so holding a direction builds a stronger turn.
     */
    public float leftTurnAccum;
    public float rightTurnAccum;
    public float pitchAccum;

    /**
     * One held flag per keyCodes slot; paint combines slots into throttle, brake and steering.
     */
    public boolean[] keyHeld = new boolean[20];

    /**
     * tickCounter counts painted HUD frames; raceTimer is the race time in ms shown on the HUD and
     * passed to the simulation.
     */
    public int tickCounter;
    public int raceTimer;

    public GameClock clock;

    /**
     * True once endRace paid a new lap-record bonus; paintResults only shows bonusAmount then, and
     * resetFlags and resetCar clear it.
     */
    public boolean rewardApplied = false;

    public final int screenCenterX;

    /**
     * Frames painted since requestFinish; paint calls exitRace once it passes 2.
     */
    private int exitCounter = 0;

    /**
     * Build caches for opponent cars: the first loaded model, appearance or texture is kept and
     * later cars duplicate or share it; spawnCars clears them when it finishes.
     */
    public Group carTemplate = null;
    public Group lightCarGroup = null;
    public Group redCarGroup = null;
    public Group lightestCarGroup = null;
    public Appearance carAppearance = null;
    public Texture2D carTexture = null;

    /**
     * Camera rigs shared by all RaceScreen instances, created once in initRace while cameraRig is
     * null.
     */
    public static Camera cockpitCamera;
    public static Camera chaseCamera;
    public static Camera topCamera;
    public static Group cockpitRig;
    public static Group chaseRig;
    public static Group topRig;
    public static Group orbitRig;
    public static Group dashRig;

    /**
     * Start-grid mark; spawnCars loads it once and duplicates it for later races.
     */
    public Node skidMark = null;

    /**
     * Sets a 176-pixel-wide viewport centred on the screen, e.g. on a 240-pixel-wide screen
     * viewportX is 120 − 88 = 32.
     */
    public RaceScreen(App app) {
        this.app = app;
        clock = new GameClock();
        loadImages();
        initRenderer();
        screenCenterX = App.screenWidth / 2;
        App.viewportX = screenCenterX - 88;
        App.viewportWidth = 176;
    }

    /**
     * Loads each image only while its field is still null, so calls after the first are cheap; an
     * exception stops the remaining loads and leaves those fields null.
     */
    public final void loadImages() {
        try {
            if (tileImage == null)
                tileImage = ImageLoader.loadImage("/hud/tile.png");
            if (fontDebug == null) {
                fontDebug = new FontRenderer("/hud/font_debug.png", 0);
            }
            if (rotateIcons == null) {
                rotateIcons = ImageLoader.loadImage("/hud/rotate_icons.png");
            }
            if (wrongWayIcon == null) {
                wrongWayIcon = ImageLoader.loadImage("/hud/WrongWay.png");
            }
            if (carPart1 == null)
                carPart1 = ImageLoader.loadImage("/cars/carBody_part1.png");
            if (carPart2 == null)
                carPart2 = ImageLoader.loadImage("/cars/carBody_part2.png");
            if (carPart3a == null)
                carPart3a = ImageLoader.loadImage("/cars/carBody_part3_01.png");
            if (carPart3b == null)
                carPart3b = ImageLoader.loadImage("/cars/carBody_part3_02.png");
            if (carPart4 == null)
                carPart4 = ImageLoader.loadImage("/cars/carBody_part4.png");
            if (RaceScreen.driverImage == null)
                RaceScreen.driverImage = ImageLoader.loadImage("/cars/driver_normal.png");
            if (panelTop == null)
                panelTop = ImageLoader.loadImage("/hud/panel_top.png");
            if (panelBottom == null)
                panelBottom = ImageLoader.loadImage("/hud/panel_bottom.png");
            if (panelSpeed == null)
                panelSpeed = ImageLoader.loadImage("/hud/panel_speed.png");
            if (mirrorImage == null)
                mirrorImage = ImageLoader.loadImage("/hud/CarMirror.png");
            if (fontSmall == null)
                fontSmall = ImageLoader.loadImage("/hud/font_small.png");
            if (fontMiddle == null)
                fontMiddle = ImageLoader.loadImage("/hud/font_middle.png");
            if (fontBig == null)
                fontBig = ImageLoader.loadImage("/hud/font_big.png");
            if (allTagImage == null)
                allTagImage = ImageLoader.loadImage("/hud/All_tag.png");
            if (keysImage == null)
                keysImage = ImageLoader.loadImage("/menu/keys.png");
            if (keysTextImage == null)
                keysTextImage = ImageLoader.loadImage("/menu/keys_text.png");
        } catch (Throwable e) {
        }
    }

    /**
     * Fills a tiled box behind the dialog that is open: the short box for the finish panel and the
     * confirm dialogs, a wider box for the controls view, and the tall box for the pause menu and
     * the results.
     */
    public final void paintHud(Graphics graphics) {
        if (paused) return;
        try {
            if (skipFrame) {
                skipFrame = false;
                return;
            }
            int boxTop = 0;
            if (finished) {
                paintTiled(graphics, screenCenterX - 64 + 5, 35 + boxTop, 118, 62, 50, 2, true, true, true, true);
            } else if (waiting) {
                if (!quitConfirm && !restartConfirm) {
                    if (controlsShown) {
                        paintTiled(graphics, screenCenterX - 69 + 5, 35 + boxTop, 128, 132, 80, 2, true, true, true, true);
                    } else {
                        paintTiled(graphics, screenCenterX - 64 + 5, 35 + boxTop, 118, 142, 50, 2, true, true, true, true);
                    }
                } else {
                    paintTiled(graphics, screenCenterX - 64 + 5, 35 + boxTop, 118, 62, 50, 2, true, true, true, true);
                }
            } else if (showResults) {
                paintTiled(graphics, screenCenterX - 64 + 5, 35 + boxTop, 118, 142, 50, 2, true, true, true, true);
            }
            // Counts only frames that reached this point, not skipped or paused ones.
            tickCounter++;
        } catch (Throwable err) {
            DeviceUtil.log("RaceScreen.paintHud", err);
        }
    }

    /**
     * Adds frameRate / 10 to the ramp and divides it by frameRate × 0.05, so one press gives the
     * same turn at any frame rate: at frameRate 250 the ramp gains 25 and the call receives 25 /
     * 12.5 = 2.
     */
    public final void steerLeft() {
        leftTurnAccum += (float) (frameRate / 10);
        carSim.turnLeft(leftTurnAccum / ((float) frameRate * 0.5F / 10.0F));
        // Clears the opposite ramp so reversing direction starts from zero.
        rightTurnAccum = 0.0F;
    }

    public final void steerRight() {
        rightTurnAccum += (float) (frameRate / 10);
        carSim.turnRight(rightTurnAccum / ((float) frameRate * 0.5F / 10.0F));
        leftTurnAccum = 0.0F;
    }

    public final void accelerate() {
        // Passes the race time and whether the volume level is 0 along with the throttle request.
        carSim.pushThrottle(raceTimer, App.profile.volume == 0);
    }

    public final void brake() {
        carSim.pushBrake(raceTimer, App.profile.volume == 0);
    }

    /**
     * Three states pick the meaning of a key: race over (results panel and its restart dialog),
     * racing without a menu (driving and cameras), and menu or dialog open. Afterwards every slot
     * whose binding or default code matches is marked held.
     */
    public final void handleKey(int key) {
        if (app == null) return;
        if (carSim == null) return;
        if (!carSim.isRaceRunning()) {
            switch (key) {
                case -100:
                case -7:
                    // Back on the restart dialog returns to the results panel with item 1
                    // highlighted; otherwise back leaves the race.
                    if (restartConfirm) {
                        menuCursor = 1;
                        showResults = true;
                        waiting = false;
                        app.setSoftKeys(1, 3);
                        restartConfirm = false;
                    } else {
                        requestFinish();
                    }
                    break;
                case -6:
                case -5:
                case 53:
                    if (restartConfirm) {
                        selectMenuItem();
                    } else if (menuCursor != 0) {
                        openRestartConfirm();
                    } else {
                        // Career mode commits the result before leaving: stores each car's place
                        // for this race, adds the prize and advances to the next race.
                        if (gameMode == 3) {
                            for (int k = 0; k < 6; k++) {
                                App.profile.raceResults[k][App.profile.currentRace] = placeResults[k];
                            }
                            App.profile.money += rewardPoints;
                            App.profile.currentRace++;
                        }
                        requestFinish();
                        if (gameMode == 3) {
                            if (app.menuScreen == null) {
                                app.menuScreen = new MainMenuScreen(app);
                            }
                            app.menuScreen.showTextScreen(24);
                            // Every sixth race ends a season; i is the number of seasons done, and
                            // the career ends when computeRank returns more than 3 or after the
                            // third season.
                            if (App.profile.currentRace % 6 == 0) {
                                app.menuScreen.pendingSeasonResults = true;
                                int i = App.profile.currentRace / 6;
                                int rank;
                                if ((rank = app.menuScreen.computeRank(i)) > 3 || i == 3) {
                                    App.profile.careerComplete = true;
                                }
                            }
                            app.saveProfile();
                        }
                    }
                    break;
                case -2:
                case 56:
                    // Down and up both wrap between the two results items, e.g. up from 0 gives (0
                    // + 1) % 2 = 1.
                    menuCursor = (menuCursor + 1) % 2;
                    break;
                case -1:
                case 50:
                    menuCursor = (menuCursor + 2 - 1) % 2;
                    break;
            }
        } else if (!waiting) {
            switch (key) {
                case -100:
                case -6:
                    // First soft key and back open the pause menu; the second soft key opens it
                    // straight into the quit dialog.
                    pauseRace();
                    break;
                case -7:
                    pauseRace();
                    quitPending = true;
                    quitConfirm = true;
                    break;
                case -4:
                case 54:
                    steerRight();
                    break;
                case -3:
                case 52:
                    steerLeft();
                    break;
                case -2:
                case 56:
                    brake();
                    break;
                case -1:
                case 50:
                    accelerate();
                    break;
                case 35:
                    // '#' cycles 0 → 3 → 1 → 4 → 0, and from orbit camera 2 it returns to the view
                    // saved before entering it.
                    switch (cameraMode) {
                        case 0:
                            setCamera(3);
                            break;
                        case 1:
                            setCamera(4);
                            break;
                        case 2:
                            setCamera(previousCamera);
                            break;
                        case 3:
                            setCamera(1);
                            break;
                        case 4:
                            setCamera(0);
                            break;
                    }
                    break;
                case 42:
                    // '*' toggles orbit camera 2, remembering the view to return to.
                    if (cameraMode != 2) {
                        previousCamera = cameraMode;
                        setCamera(2);
                    } else {
                        setCamera(previousCamera);
                    }
                    break;
                // Digit keys 1, 3, 7 and 9 combine a pedal with steering.
                case 49:
                    accelerate();
                    steerLeft();
                    break;
                case 51:
                    accelerate();
                    steerRight();
                    break;
                case 55:
                    brake();
                    steerLeft();
                    break;
                case 57:
                    brake();
                    steerRight();
                    break;
            }
        } else {
            switch (key) {
                case -100:
                case -7:
                    // Back unwinds one level: a menu opened by quit or tutorial resumes, the quit
                    // dialog returns to item 4, the controls view returns to item 3 and the
                    // restart dialog returns to item 2; otherwise the race resumes.
                    if (quitPending) {
                        resumeFromPause();
                    } else if (quitConfirm) {
                        quitConfirm = false;
                        menuCursor = 4;
                    } else if (controlsShown) {
                        controlsShown = false;
                        app.setSoftKeys(1, 2);
                        menuCursor = 3;
                    } else if (restartConfirm) {
                        if (waiting) {
                            menuCursor = 2;
                        } else {
                            menuCursor = 1;
                        }
                        restartConfirm = false;
                        // showResults becomes true if the race is over and waiting its opposite,
                        // so a finished race goes back to the results panel with its soft keys,
                        // and a running one stays in the pause menu.
                        if (!(waiting = !(showResults = !carSim.isRaceRunning()))) {
                            app.setSoftKeys(1, 3);
                        }
                    } else {
                        resumeFromPause();
                    }
                    break;
                case -6:
                case -5:
                case 53:
                    if (waiting) {
                        // With the controls view open, the first soft key does nothing here.
                        if (controlsShown && key == -6) {
                            break;
                        }
                        selectMenuItem();
                    } else {
                        pauseRace();
                    }
                    break;
                case -4:
                case 54:
                    // Left and right change the volume only when the volume item is highlighted in
                    // the pause menu.
                    if (!quitConfirm && !restartConfirm && menuCursor == 1) {
                        setVolume((App.profile.volume + 1) % 4);
                    }
                    break;
                case -3:
                case 52:
                    if (!quitConfirm && !restartConfirm && menuCursor == 1) {
                        setVolume((App.profile.volume + 4 - 1) % 4);
                    }
                    break;
                case -2:
                case 56:
                    // Wraps over 2 items in the confirm dialogs and 5 in the pause menu; up from 0
                    // goes to the last item.
                    menuCursor = ++menuCursor % (quitConfirm | restartConfirm ? 2 : 5);
                    break;
                case -1:
                case 50:
                    --menuCursor;
                    if (menuCursor < 0) {
                        menuCursor = (quitConfirm | restartConfirm ? 2 : 5) - 1;
                    }
                    break;
            }
        }
        // Marks every slot whose custom binding or default code matches, so one key can hold
        // several slots.
        for (int i = 19; i >= 0; --i) {
            if (key == app.keyBindings[i] || key == keyCodes[i]) {
                keyHeld[i] = true;
            }
        }
    }

    /**
     * Clears every slot matching the key, mirroring handleKey.
     */
    public final void releaseKey(int key) {
        if (app == null) return;
        for (int i = 0; i < 20; ++i) {
            if (key == app.keyBindings[i] || key == keyCodes[i]) {
                keyHeld[i] = false;
            }
        }
    }

    /**
     * Opens the restart dialog with item 1 highlighted and hides the results panel.
     */
    private void openRestartConfirm() {
        restartConfirm = true;
        waiting = true;
        menuCursor = 1;
        showResults = false;
        app.setSoftKeys(1, 2);
    }

    /**
     * Only key −100 counts as back.
     */
    public final boolean isBackKey(int key) {
        if (app == null) return false;
        if (key == -100) {
            return true;
        }
        return false;
    }

    /**
     * Removes children depth-first from the last index down, so removing does not shift the
     * indices still to visit, then detaches the group from App.world; any exception ends the walk
     * silently.
     */
    public static final void removeGroupTree(Group self) {
        if (self == null) {
            return;
        }
        try {
            int count = self.getChildCount();
            for (int i = count - 1; i >= 0; --i) {
                Node child = self.getChild(i);
                if (child instanceof Group) {
                    removeGroupTree((Group) child);
                }
                self.removeChild(child);
            }
            ((Group) App.world).removeChild(self);
        } catch (Exception ignored) {
        }
    }

    /**
     * Drops the car effect groups, pauses the screen and resets the finish flags; the scene
     * teardown and the return to the menu only happen when both environment and carSim exist.
     */
    public final void exitRace() {
        cameraRig = null;
        bodyGroup = null;
        frontGroup = null;
        shadowGroup = null;
        crashShadow = null;
        paused = true;
        resetFlags();
        waiting = false;
        if (environment != null && carSim != null) {
            App.world.removeChild(sceneGroup);
            App.world.removeChild(carGroup);
            carSim.destroy();
            carSim = null;
            removeGroupTree(App.world);
            environment.destroy();
            environment = null;

            lightsWorld = null;
            sceneGroup = null;
            cameraTransform = null;

            // The world is cleared, released and recreated with collections around it, so the menu
            // starts from an empty World.
            App.clearScene();
            App.world = null;
            carGroup = null;

            System.gc();
            App.world = new World();
            System.gc();

            if (app.menuScreen == null) {
                app.menuScreen = new MainMenuScreen(app);
            }
            // The menu's sky panel is reloaded if it was released while racing.
            if (MainMenuScreen.skyPanelImage == null) {
                MainMenuScreen.skyPanelImage = ImageLoader.loadImage("/menu/menu_panel_sky.png");
            }
            app.showScreen(app.menuScreen);
        }
    }

    /**
     * Marks the race finished and waiting and restarts the exit countdown used by paint.
     */
    public final void requestFinish() {
        exitCounter = 0;
        finished = true;
        waiting = true;
    }

    /**
     * Shows the brake and front effect groups while the car moves, and plays a crash clip from the
     * world animation: each crashState selects a window of the animation timeline, played at 1.5×
     * speed. The camera switches from cockpit to chase during the crash and returns once the clip
     * and a 500 ms tail have passed.
     */
    public final void updateCrashAnim(int raceTime) {
        int effectShown = 0;

        // Each effect group is shown only while its input is active and the speed is above 0.01.
        if (carSim.brakeHeld && carSim.getSpeed(0) > 0.01F) {
            bodyGroup.setRenderingEnable(true);
            effectShown = 1;
        } else {
            bodyGroup.setRenderingEnable(false);
        }
        if (carSim.hasFrontEffect() && carSim.getSpeed(0) > 0.01F) {
            frontGroup.setRenderingEnable(true);
            effectShown = 1;
        } else {
            frontGroup.setRenderingEnable(false);
        }

        if (carSim.crashState != 0) {
            if (crashTimer == 0) {
                // The view is saved only when a new clip starts, so the forced chase camera is not
                // saved over it.
                savedCamera = cameraMode;
            }

            if (cameraMode == 0) {
                setCamera(1);
            }

            // For states other than 8 the start time is refreshed each frame, so the clip's clock
            // only runs once crashState returns to 0; leaving state 8 this way restores the normal
            // shadow.
            if (carSim.crashState != 8) {
                crashTimer = raceTime;
                if (lastCrashState == 8 && crashTimer > 0) {
                    crashed = false;
                    crashShadow.setRenderingEnable(false);
                    shadowGroup.setRenderingEnable(true);
                }
            } else if (crashTimer == 0) {
                crashed = true;
                crashTimer = raceTime;
                shadowGroup.setRenderingEnable(false);
                crashShadow.setRenderingEnable(true);
            }
            lastCrashState = carSim.crashState;
        }

        if (crashTimer <= 0) {
            if (effectShown != 0) {
                App.world.animate(raceTime);
                carSim.syncAnimation();
            }
            return;
        }

        // Elapsed clip time runs 1.5× faster than race time, e.g. 200 ms after a state-3 crash
        // gives 300 + 1100 = 1400, inside its limit of 1600.
        int elapsed = (int) ((float) (raceTime - crashTimer) * 1.5F);
        int limit = 0;

        switch (lastCrashState) {
            case 1:
                elapsed += 0;
                limit = 400;
                break;
            case 2:
                elapsed += 400;
                limit = 800;
                break;
            case 3:
                elapsed += 1100;
                limit = 1600;
                break;
            case 4:
                elapsed += 1600;
                limit = 2100;
                break;
            case 5:
                elapsed += 2400;
                limit = 2900;
                break;
            case 6:
                elapsed += 2900;
                limit = 3400;
                break;
            // State 7 and unknown states have offset and limit 0, so the clip counts as already
            // done and the camera returns after about 333 ms of race time.
            case 7:
            default:
                break;
            case 8:
                elapsed += 4800;
                limit = 7000;
                break;
        }

        // Inside the window the whole world is posed at the clip time; past it, the world goes
        // back to race time and car animation is synced.
        if (elapsed < limit) {
            App.world.animate(elapsed);
        } else {
            if (effectShown != 0) {
                App.world.animate(raceTime);
            }
            carSim.syncAnimation();

            if (lastCrashState == 8) {
                crashed = false;
                bodyGroup.setRenderingEnable(true);
                crashShadow.setRenderingEnable(false);
                shadowGroup.setRenderingEnable(true);
            }
        }

        // The extra 500 ms holds the chase view briefly after the clip.
        if (elapsed >= limit + 500) {
            crashTimer = 0;
            setCamera(savedCamera);
        }
    }

    /**
     * Runs the start-light sequence in lightsWorld: one step every 750 ms measured from the first
     * call, lighting children 1 and 3, then 0, 4 and 2, turning all off at step 7 to start the
     * race timer and ending the light phase at step 8. It only runs while racing and after a
     * rendered frame.
     */
    public final void updateStartLights(int raceTime) {
        int lightStep = 0;

        if (racing && sceneReady) {
            if (lastLightStep == -1) {
                lightsStart = raceTime;
            }

            // While paused the light time is frozen at pauseStart, so the sequence halts with the
            // race.
            int time = waiting ? pauseStart - elapsedOffset : raceTime - elapsedOffset;
            time -= lightsStart;

            lightsWorld.animate(time);

            // A negative time is absorbed into elapsedOffset so the sequence starts at 0; on the
            // first call time is −elapsedOffset, so the offset is brought back to 0.
            if (!waiting && time < 0) {
                elapsedOffset += time;
                time = 0;
            }

            // e.g. time 2300 ms gives step 3.
            lightStep = time / 750;

            // The step rises by at most one per call, so each transition below fires in order even
            // after a long frame.
            if (lightStep > lastLightStep + 1) {
                lightStep = lastLightStep + 1;
            }

            Group lights = (Group) ((Group) lightsWorld.getChild(0)).getChild(2);

            // Step 0 switches all five lights off; step 2 has no branch and step 6 changes
            // nothing, so those steps only wait.
            if (lightStep != lastLightStep) {
                if (lastLightStep < 0 && lightStep >= 0) {
                    for (int i = 0; i < 5; i++) {
                        lights.getChild(i).setRenderingEnable(false);
                    }
                } else if (lastLightStep < 1 && lightStep >= 1) {
                    lights.getChild(1).setRenderingEnable(true);
                    lights.getChild(3).setRenderingEnable(true);
                } else if (lastLightStep < 3 && lightStep >= 3) {
                    lights.getChild(0).setRenderingEnable(true);
                } else if (lastLightStep < 4 && lightStep >= 4) {
                    lights.getChild(4).setRenderingEnable(true);
                } else if (lastLightStep < 5 && lightStep >= 5) {
                    lights.getChild(2).setRenderingEnable(true);
                } else if (lastLightStep < 6 && lightStep >= 6) {
                    // step 6 changes nothing
                } else if (lastLightStep < 7 && lightStep >= 7) {
                    for (int i = 0; i < 5; i++) {
                        lights.getChild(i).setRenderingEnable(false);
                    }

                    // Step 7 (5250 ms) starts the race timer from this frame and drops any keys
                    // pressed during the countdown.
                    timerActive = true;
                    elapsedOffset = 0;
                    raceStartTime = raceTime;
                    app.resetInput();
                } else if (lastLightStep < 8 && lightStep >= 8) {
                    racing = false;
                    timerActive = true;
                    elapsedOffset = 0;
                    raceStartTime = raceTime;
                }
            }

            lastLightStep = lightStep;
        }
    }

    /**
     * Draws the open menu when not finished: the controls view with the key image and two text
     * lines, the five-item pause menu with the current volume, or the two-item quit or restart
     * dialog.
     */
    public final void paintPauseMenu() {
        int hudWidth = App.screenWidth;
        int panelX = hudWidth / 2;
        int panelTop = 30;
        if (finished) {
            return;
        }
        if (!quitConfirm && !restartConfirm) {
            if (controlsShown) {
                app.setSoftKeys(0, 2);
                app.drawPanel(panelX - 69, panelTop, 0x8A, 0x8C);
                app.drawPanelButtons(8, panelX - 69 + 7, App.screenHeight - panelTop - 0x8C + 3);
                drawCenteredText(App.texts[77], panelTop - 3, true, true);
                app.drawImage(keysImage, (App.screenWidth - 66) / 2, panelTop + 20);
                app.drawFrame(App.screenWidth / 2 - 19 - 12, panelTop + 24, keysTextImage, 21, 0, 7, 0);
                app.drawFrame(App.screenWidth / 2 + 12, panelTop + 24, keysTextImage, 21, 0, 7, 1);
                int textY = panelTop + 24 + keysImage.getHeight();
                int textX = App.screenWidth / 2;
                app.drawTextStyled(App.texts[128], textX, textY, 4, 8);
                app.drawTextStyled(App.texts[129], textX, textY + 11, 4, 8);
            } else {
                app.drawPanel(panelX - 64, panelTop, 128, 0x96);
                app.drawPanelButtons(8, panelX - 64 + 7, App.screenHeight - panelTop - 0x96 + 3);
                int volumeLabel = 0;
                // Maps volume levels 0 to 3 to the text used for the volume label.
                switch (App.profile.volume) {
                    case 0:
                        volumeLabel = 19;
                        break;
                    case 1:
                        volumeLabel = 49;
                        break;
                    case 2:
                        volumeLabel = 50;
                        break;
                    case 3:
                        volumeLabel = 51;
                }
                String volumeText = App.texts[70] + " " + App.texts[volumeLabel];
                drawCenteredText(App.texts[21], panelTop - 3, true, true);
                drawCenteredText(App.texts[12], panelTop + 20, menuCursor == 0, false);
                drawCenteredText(volumeText, panelTop + 38, menuCursor == 1, false);
                if (menuCursor == 1) {
                    // The arrows light up while a left slot (1 or 9) or a right slot (2 or 11) is
                    // held.
                    app.drawArrows(panelX - 64, panelTop + 42, 128, 16, keyHeld[1] || keyHeld[9], keyHeld[2] || keyHeld[11]);
                }
                drawCenteredText(App.texts[121], panelTop + 56, menuCursor == 2, false);
                drawCenteredText(App.texts[123], panelTop + 74, menuCursor == 3, false);
                drawCenteredText(App.texts[69], panelTop + 92, menuCursor == 4, false);
            }
        } else {
            int panelHeight = 70;
            int panelWidth = 128;
            app.drawPanel(panelX - 64, panelTop, panelWidth, panelHeight);
            app.drawPanelButtons(8, panelX - 64 + 7, App.screenHeight - panelTop - panelHeight + 3);
            drawCenteredText(restartConfirm ? App.texts[146] : App.texts[68], panelTop - 3, true, true);
            drawCenteredText(App.texts[31], panelTop + 20, menuCursor == 0, false);
            drawCenteredText(App.texts[32], panelTop + 38, menuCursor == 1, false);
        }
    }

    /**
     * Draws position, lap counter and race time on every camera, speed and gear on cameras 0 and
     * 3, the best lap in modes 3 and 4, and the mode's score panel once the start lights are over.
     */
    public final void paintRaceHud(int raceTimer) {
        int xPos;
        if (cameraMode == 0 || cameraMode == 3) {
            // Speed is the absolute simulation speed times 50, drawn in 3 digits.
            int speed = (int) (MathUtil.abs(carSim.getSpeed(0)) * 50.0F);
            int gearIndex = carSim.getGear() - 1;
            app.drawNumber(App.screenWidth - 20, App.screenHeight - 14, fontSmall, 6, speed, 3, false);
            xPos = App.screenWidth - 10;
            int yPos = App.screenHeight - 34;
            // getGear() − 1 gives −1 and 0 for two special gears drawn as cells 11 and 12; higher
            // values are drawn as the digit.
            switch (gearIndex) {
                case -1:
                    app.drawCell(xPos, yPos, fontMiddle, 8, 11);
                    break;
                case 0:
                    app.drawCell(xPos, yPos, fontMiddle, 8, 12);
                    break;
                default:
                    app.drawNumber(xPos, yPos, fontMiddle, 8, gearIndex, 1, false);
            }
        }

        int place = carSim.getPosition(0);
        app.drawNumber(2, 2, fontBig, 12, place, 1, false);
        app.drawCell(15, 2, fontSmall, 6, 10);
        app.drawNumber(21, 2, fontSmall, 6, carSim.carCount, 1, false);

        app.drawFrame(3, 22, allTagImage, 23, 0, 6, 2);
        // The lap counter never shows more than lapCount, even after the finishing lap.
        int lap = carSim.getLap(0) <= lapCount ? carSim.getLap(0) : lapCount;
        app.drawNumber(xPos = App.screenWidth / 2 - 6, -1, fontSmall, 6, lap, 1, false);
        app.drawCell(xPos += 8, -2, fontSmall, 6, 10);
        app.drawNumber(xPos += 8, -1, fontSmall, 6, lapCount, 1, false);

        app.drawFrame(App.screenWidth / 2 - 19, 5, allTagImage, 23, 0, 6, 5);
        // Splits ms into minutes, seconds and hundredths, e.g. 83456 ms draws 01, 23 and 45.
        app.drawNumber(xPos = App.screenWidth - 48, 2, fontSmall, 6, raceTimer / 60000, 2, true);
        app.drawCell(xPos += 10, 1, fontMiddle, 8, 10);
        app.drawNumber(xPos += 8, 2, fontSmall, 6, raceTimer / 1000 % 60, 2, true);
        app.drawCell(xPos += 10, 1, fontMiddle, 8, 10);
        app.drawNumber(xPos += 8, 2, fontSmall, 6, raceTimer % 1000 / 10, 2, true);

        int bestLap = carSim.getBestLap(0);
        if (gameMode == 3 || gameMode == 4) {
            if (bestLap != 0) {
                app.drawNumber(xPos = App.screenWidth - 50, 17, fontSmall, 6, bestLap / 60000, 2, true);
                app.drawCell(xPos += 10, 16, fontMiddle, 8, 10);
                app.drawNumber(xPos += 8, 17, fontSmall, 6, bestLap / 1000 % 60, 2, true);
                app.drawCell(xPos += 10, 16, fontMiddle, 8, 10);
                app.drawNumber(xPos += 8, 17, fontSmall, 6, bestLap % 1000 / 10, 2, true);
                app.drawFrame(App.screenWidth - 32, 31, allTagImage, 23, 0, 6, 4);
                app.drawFrame(App.screenWidth - 14, 31, allTagImage, 23, 0, 6, 5);
            }
        }

        if (!racing) {
            switch (gameMode) {
                case 0:
                    // Mode 0 shows percent of track covered, capped at 99, e.g. progress 450 on a
                    // track of length 600 gives 75.
                    targetScore = (int) (100.0F * carSim.progress / environment.trackLength);
                    if (targetScore > 99) {
                        targetScore = 99;
                    }
                    app.drawNumber(6, 32, fontMiddle, 8, targetScore, 2, true);
                    app.drawFrame(3, 48, allTagImage, 23, 0, 6, 1);
                    break;
                case 1:
                    targetScore = carSim.progress;
                    app.drawNumber(3, 32, fontMiddle, 8, targetScore, 3, true);
                    app.drawFrame(3, 48, allTagImage, 23, 0, 6, 1);
                    break;
                case 2:
                    // Mode 2 counts down from 90 s once the timer runs and stops at 0.
                    int remaining = timerActive ? 90000 - raceTimer : 90000;
                    if (remaining < 0) {
                        remaining = 0;
                    }
                    app.drawNumber(3, 32, fontMiddle, 8, remaining / 60000, 2, true);
                    app.drawCell(19, 32, fontMiddle, 8, 10);
                    app.drawNumber(27, 32, fontMiddle, 8, remaining / 1000 % 60, 2, true);
                    app.drawCell(43, 32, fontMiddle, 8, 10);
                    app.drawNumber(51, 32, fontMiddle, 8, remaining % 1000 / 10, 2, true);
                    app.drawFrame(3, 48, allTagImage, 23, 0, 6, 0);
                    app.drawFrame(22, 48, allTagImage, 23, 0, 6, 3);
            }
        }
    }

    /**
     * Stops the player car, freezes the finish time and computes rewards by mode: bonus tiers for
     * modes 0 to 2, prize and ranking points for career, and a lap-record bonus for modes 3 and 4.
     * Only money above what the profile already earned for that mode or slot is paid, and the
     * profile is saved at the end.
     */
    public final void endRace(int raceTime) {
        app.setSoftKeys(1, 3);
        int bestTime = carSim.getBestLap(0);
        crashTimer = 0;
        carSim.syncAnimation();
        menuCursor = 0;
        finishTime = raceTime;
        setCamera(0);
        carSim.setActive(false);
        int recordIndex = -1;
        rewardPoints = 0;
        bonusAmount = 0;
        scoreMax = false;
        int bonusTier = -1;
        switch (gameMode) {
            case 0:
                bonusTier = 0;
                // A finish over 90 s in mode 0 (100 s in mode 1) earns no tier and sets scoreMax.
                if (finishTime > 90000) {
                    scoreMax = true;
                } else {
                    for (int k = 0; k < cleanLapBonuses.length; k++) {
                        if (targetScore >= cleanLapBonuses[k][0]) {
                            rewardPoints = cleanLapBonuses[k][1];
                        }
                    }
                }
                break;
            case 1:
                bonusTier = 1;
                if (finishTime > 100000) {
                    scoreMax = true;
                } else {
                    for (int k = 0; k < speedRunBonuses.length; k++) {
                        if (targetScore >= speedRunBonuses[k][0]) {
                            rewardPoints = speedRunBonuses[k][1];
                        }
                    }
                }
                break;
            case 2:
                bonusTier = 2;
                for (int k = 0; k < timeAttackBonuses.length; k++) {
                    if (finishTime <= timeAttackBonuses[k][0]) {
                        rewardPoints = timeAttackBonuses[k][1];
                    }
                }
                if (rewardPoints == 0) {
                    scoreMax = true;
                }
                targetScore = finishTime;
                break;
            case 3:
                // Stores every car's finishing place; index 0 is the player, and places start at
                // 1, hence the −1 in the prize lookup.
                for (int k = 0; k < 6; k++) {
                    placeResults[k] = carSim.getPosition(k);
                }

                recordIndex = App.profile.currentRace;
                switch (recordIndex / 6) {
                    case 0:
                        rewardPoints = season1Prizes[placeResults[0] - 1];
                        break;
                    case 1:
                        rewardPoints = season2Prizes[placeResults[0] - 1];
                        break;
                    case 2:
                        rewardPoints = season3Prizes[placeResults[0] - 1];
                }

                targetScore = rankPointTable[placeResults[0] - 1];
                break;
            case 4:
                for (int k = 0; k < 6; k++) {
                    // Mode 4 finds the record slot from the track's position among the first six
                    // career tracks.
                    if (careerTracks[k] == trackId) {
                        recordIndex = k;
                    }
                }
                break;
        }

        if (gameMode == 4 || gameMode == 3) {
            // Career uses currentRace % 6 as the slot; a track not found falls back to slot 0.
            int slot = recordIndex >= 0 ? recordIndex % 6 : 0;
            if (bestTime < App.profile.bestTimes[slot] || App.profile.bestTimes[slot] == 0) {
                App.profile.bestTimes[slot] = bestTime;
                int rewardIndex = 5;
                // Counts reference times at least as slow as the best lap, e.g. 60000 ms in slot 0
                // meets 60650, 67565, 73740 and 82327, giving index 1 and 800.
                for (int k = 0; k < 5; k++) {
                    if (trackRecords[slot][k] >= bestTime) {
                        --rewardIndex;
                    }
                }
                bonusAmount = lapRecordRewards[rewardIndex];
                // Only the increase over the bonus already paid for this slot is added to the
                // money.
                if (App.profile.lapRewards[slot] < bonusAmount) {
                    App.profile.money += bonusAmount - App.profile.lapRewards[slot];
                    App.profile.lapRewards[slot] = bonusAmount;
                    rewardApplied = true;
                }
            }
        }

        if (bonusTier >= 0) {
            int maxTime = 90000;
            if (bonusTier == 0) {
                maxTime = 90000;
            } else if (bonusTier == 1) {
                maxTime = 100000;
            } else {
                maxTime = 90000;
            }

            // Pays only the increase over the best earlier reward, e.g. earlier 100 and now 300
            // pays 200, shows 200 and stores 300; the best lap must also be within the mode's time
            // limit.
            if (rewardPoints > App.profile.modeRewards[bonusTier] && bestTime <= maxTime) {
                App.profile.money += rewardPoints - App.profile.modeRewards[bonusTier];
                rewardPoints -= App.profile.modeRewards[bonusTier];
                App.profile.modeRewards[bonusTier] += rewardPoints;
            } else {
                rewardPoints = 0;
            }

            // Mode 2 keeps the lowest finish time; the other modes keep the highest score within
            // the time limit.
            if (gameMode == 2) {
                int prevScore = App.profile.challengeScores[bonusTier];
                if (prevScore > targetScore || prevScore == 0) {
                    App.profile.challengeScores[bonusTier] = targetScore;
                }
            } else if (App.profile.challengeScores[bonusTier] < targetScore && bestTime <= maxTime) {
                App.profile.challengeScores[bonusTier] = targetScore;
            }
        }

        app.saveProfile();
    }

    /**
     * Draws the post-race view: for 10 s after the finish the dashboard, then the chase camera,
     * and after 20 s the orbit camera; the results panel lists mode-specific lines and the two
     * result items unless the restart dialog is open.
     */
    public final void paintResults(Graphics graphics, int raceTime) {
        paintBackdrop(graphics);
        int alignedTime = raceTime - raceStartTime - elapsedOffset;
        int bestTime = carSim.getBestLap(0);
        showResults = !restartConfirm;
        if (showResults) {
            waiting = false;
        }
        int cinematicStage;
        if (alignedTime - finishTime < 10000) {
            cinematicStage = 1;
        } else if (alignedTime - finishTime < 20000) {
            cinematicStage = 2;
        } else {
            cinematicStage = 3;
        }
        int centerX = App.screenWidth / 2;
        switch (cinematicStage) {
            case 1:
                paintDashboard(graphics);
                break;
            case 2:
                if (cameraMode != 1) {
                    setCamera(1);
                }
                break;
            case 3:
                if (cameraMode != 2) {
                    setCamera(2);
                }
        }
        if (finished) {
            return;
        }
        if (showResults) {
            app.drawPanel(centerX - 64, 30, 128, 150);
            app.drawPanelButtons(8, centerX - 64 + 7, App.screenHeight - 30 - 150 + 3);
            drawCenteredText(App.texts[105], 30 - 4, true, true);
            int y = 50;
            int step = 14;
            String line;
            // Career shows the place line first and tightens the spacing to 12 when a lap bonus
            // will also be listed.
            if (gameMode == 3) {
                line = App.texts[89] + " " + placeResults[0];
                app.drawTextStyled(line, App.screenWidth / 2, 50, 4, 8);
                if (bonusAmount > 0) {
                    step -= 2;
                }
            }
            if (gameMode == 2) {
                line = App.texts[73] + " " + App.formatTime(raceTimer);
                app.drawTextStyled(line, App.screenWidth / 2, y = 50 + step, 4, scoreMax ? 9 : 5);
            }
            if (gameMode != 4) {
                if (gameMode != 2) {
                    line = App.texts[75] + " " + targetScore;
                    app.drawText(line, App.screenWidth / 2, y += step, 4);
                }
                if (gameMode != 3) {
                    line = App.texts[76] + rewardPoints;
                    app.drawTextStyled(line, App.screenWidth / 2, y += step, 4, 8);
                }
            }
            if (gameMode == 3 || gameMode == 4) {
                line = App.texts[73] + " " + App.formatTime(raceTimer);
                app.drawText(line, App.screenWidth / 2, y += step, 4);
            }
            if (gameMode == 1 || gameMode == 0) {
                line = App.texts[73] + " " + App.formatTime(raceTimer);
                app.drawTextStyled(line, App.screenWidth / 2, y += step, 4, scoreMax ? 9 : 5);
            }
            if (gameMode == 3 || gameMode == 4) {
                line = App.texts[74] + " " + App.formatTime(bestTime);
                app.drawText(line, App.screenWidth / 2, y += step, 4);
            }
            // The bonus line is only shown when endRace actually paid it.
            if (bonusAmount > 0 && rewardApplied) {
                line = App.texts[79] + bonusAmount;
                app.drawTextStyled(line, App.screenWidth / 2, y + step, 4, 8);
            }
            drawCenteredText(App.texts[12], 30 + 86, menuCursor == 0, false);
            drawCenteredText(App.texts[122], 30 + 104, menuCursor == 1, false);
        }
    }

    /**
     * Clears every held slot, e.g. when input should be dropped.
     */
    public final void clearKeys() {
        for (int k = 0; k < keyHeld.length; ++k) {
            keyHeld[k] = false;
        }
    }

    /**
     * One frame: runs the intro script, handles the exit countdown, turns held keys into pedal and
     * steering flags, measures the frame rate, ticks the simulation, renders the 3D view with
     * crash, camera and view-range updates, then draws the HUD, dashboard, results and menus.
     */
    public final void paint(Graphics g) {
        if (paused) return;
        if (DeviceUtil.suspended) return;

        // Intro frames: steps 1 to 14 drive left, step 15 resets the cars with current set to
        // target, steps 16 to 29 drive right, step 30 resets again with only the player's value
        // set, steps 31 to 44 accelerate, and step 45 restores normal play and restarts the clock.
        if (introStep < 46) {
            if (introStep == 0) {
                resetCar();
                RaceScreen.hideOverlay = true;
                RaceScreen.fixedStep = true;
                clock.start();
                fixedFrameTime = 0.5F;
                int now = clock.now();
                timerActive = true;
                elapsedOffset = 0;
                raceStartTime = now;
                racing = false;
            } else if (introStep < 15) {
                accelerate();
                steerLeft();
            } else if (introStep == 15) {
                carSim.reset();
                for (int car = 0; car < carSim.carCount; ++car) {
                    CarState state = carSim.cars[car];
                    state.current = state.target;
                }
            } else if (introStep < 30) {
                accelerate();
                steerRight();
            } else if (introStep == 30) {
                carSim.reset();
                for (int car = 0; car < carSim.carCount; ++car) {
                    CarState state = carSim.cars[car];
                    state.current = 0.0F;
                }
                CarState state = carSim.cars[0];
                state.current = state.target;
            } else if (introStep < 45) {
                accelerate();
            } else if (introStep == 45) {
                RaceScreen.hideOverlay = false;
                RaceScreen.fixedStep = false;
                resetCar();
                clock.start();
                // If the tutorial or quit opened a menu during the intro, it is reopened on the
                // controls view.
                if (quitPending) {
                    pauseRace();
                    controlsShown = true;
                }
            }
            ++introStep;
        }

        try {
            if (finished && exitCounter++ > 2) {
                clock.set(0);
                lastFrameTime = clock.now();
                exitRace();
                return;
            }
        } catch (Throwable err) {
            DeviceUtil.log("RaceScreen.paint exitRace", err);
        }
        // Until the clock runs, only the HUD backdrop is painted.
        if (!clock.running) {
            paintHud(g);
            return;
        }

        int raceTime = clock.now();
        sceneReady = true;
        if (!crashed && !showResults && !restartConfirm) {
            // Slots follow keyCodes: brake from down, '7', '8' and '9'; throttle from up, '1', '2'
            // and '3'; left from left, '1', '4' and '7'; right from right, '3', '6' and '9'. They
            // are all off while waiting, crashed or on the results.
            carSim.brakeHeld = waiting ? false : keyHeld[4] || keyHeld[13] || keyHeld[12] || keyHeld[14];
            carSim.throttleHeld = waiting ? false : keyHeld[3] || keyHeld[7] || keyHeld[6] || keyHeld[8];
            carSim.leftHeld = waiting ? false : keyHeld[1] || keyHeld[9] || keyHeld[12] || keyHeld[6];
            carSim.rightHeld = waiting ? false : keyHeld[2] || keyHeld[11] || keyHeld[8] || keyHeld[14];
        } else {
            carSim.rightHeld = false;
            carSim.leftHeld = false;
            carSim.throttleHeld = false;
            carSim.brakeHeld = false;
        }

        if (waiting) {
            carSim.idleTicks = 10;
        }

        // dt is instantaneous frames per second, e.g. 40 ms since the last frame gives 25.
        float dt = 1000.0F / (clock.now() - lastFrameTime);
        // When the clock crosses a 200 ms boundary, frameRate becomes the average of the finished
        // bucket and a new bucket starts.
        if (lastFrameTime / 200 != clock.now() / 200) {
            frameRate = fpsSamples > 0 ? fpsSum / fpsSamples : 0;
            fpsSamples = 0;
            fpsSum = 0;
        }

        fpsSum += (int) (dt * 10.0F + 0.5F);
        ++fpsSamples;
        if (RaceScreen.fixedStep) {
            dt = 1.0F / fixedFrameTime;
            frameRate = (int) (dt * 10.0F);
        }

        // While racing, the timer is clock time minus start and paused time, frozen at pauseStart
        // in a menu; after the finish it stays at finishTime.
        if (carSim.isRaceRunning()) {
            raceTimer = timerActive ? (waiting ? pauseStart - raceStartTime - elapsedOffset : raceTime - raceStartTime - elapsedOffset) : 0;
        } else {
            raceTimer = finishTime;
        }

        try {
            // Steps the simulation by frameRate / 10 when a rate is known, otherwise by dt; timing
            // runs only when the timer is active and no menu is open, except for the restart
            // dialog after the finish.
            carSim.tick(cameraMode, frameRate != 0 ? frameRate / 10.0F : dt,
                    timerActive && (!waiting || restartConfirm && !carSim.isRaceRunning()),
                    waiting || showResults || App.profile.volume == 0, raceTimer, !crashed);
        } catch (Throwable err) {
            DeviceUtil.log("RaceScreen.paint carSim.tick", err);
        }
        // Every camera but the top view is aligned to the camera target.
        if (cameraMode != 4) {
            MathUtil.alignCamera(App.world, App.getCameraTarget(), cameraTransform);
        }


        int centerX = App.screenWidth / 2;
        // The cockpit and dash views leave 15 pixels at the top; the viewport is at most 208 tall,
        // e.g. a 240-tall screen gets y 0 and height 208, a 200-tall one y 15 and height 185.
        int topMarginY = cameraMode != 0 && cameraMode != 3 ? 0 : 15;
        if (208 >= App.screenHeight - topMarginY) {
            App.viewportY = topMarginY;
            App.viewportHeight = App.screenHeight - topMarginY;
        } else {
            App.viewportY = 0;
            App.viewportHeight = 208;
        }
        try {
            App.graphics3D.bindTarget(g);
        } catch (Throwable err) {
            DeviceUtil.log("RaceScreen.paint bindTarget", err);
        }
        try {
            if (!finished) {
                App.graphics3D.setViewport(App.viewportX, App.viewportY, App.viewportWidth, App.viewportHeight);
            }
            // After the finish panel has been shown once, clearing and camera updates stop so the
            // last image stays on screen.
            if (!hideOverlay && (!finished || !resultShown)) {
                App.graphics3D.clear(App.world.getBackground());
            }
            if (!finished || !resultShown) {
                App.world.getActiveCamera().getTransformTo(App.world, cameraTransform);
            }
            if (!finished && !resultShown) {
                App.graphics3D.setCamera(App.world.getActiveCamera(), cameraTransform);
            }
            if (!finished || !resultShown) {
                updateCrashAnim(raceTimer);
            }
            if (!finished || !resultShown) {
                updateCamera(dt);
            }
            if (!finished || !resultShown) {
                updateViewRange();
            }
        } catch (Throwable err) {
        }
        try {
            if (!hideOverlay) {
                float[] playerPos = {
                        0.0F, 0.0F
                };
                float[] playerVel = {
                        0.0F, 0.0F
                };

                carSim.getCarPosition(playerPos, 0);
                carSim.getCarDirection(playerVel, 0);
                // Culls track pieces around the player's segment and refocuses the scene on the
                // player's position and direction.
                environment.updateVisibility(carSim.getSegment(0), carSim.getSegmentOffset(0), viewRangeX, viewRangeY);
                environment.updateFocus(playerPos, playerVel, MathUtil.max(viewRangeX, viewRangeY));
            }
        } catch (Throwable err) {
        }
        updateStartLights(raceTime);
        carSim.groundHeight = environment.groundHeight;
        carSim.groundSlope = environment.groundSlope;
        // Steering ramps decay by 1 per frame and never go below 0.
        if (leftTurnAccum <= 0.0F) {
            leftTurnAccum = 0.0F;
        } else {
            leftTurnAccum -= 1.0F;
        }

        if (rightTurnAccum <= 0.0F) {
            rightTurnAccum = 0.0F;
        } else {
            rightTurnAccum -= 1.0F;
        }

        if (!hideOverlay) {
            carSim.updateEffects();
        }
        // The start lights are drawn into a small viewport only during the light phase.
        if (racing && !hideOverlay) {
            renderMiniView(g);
        }
        if (finished) {
            resultShown = true;
        }
        try {
            App.graphics3D.releaseTarget();
        } catch (Throwable err) {
            DeviceUtil.log("RaceScreen.paint releaseTarget", err);
        }

        paintHud(g);

        if (carSim.isRaceRunning()) {
            paintDashboard(g);
            if (!waiting) {
                paintWrongWay();
            }

            if (!hideOverlay) {
                paintRaceHud(raceTimer);
            }

            // The race ends once the player's lap counter passes the lap count.
            if (carSim.getLap(0) > lapCount) {
                endRace(raceTimer);
            }
        } else {
            paintResults(g, raceTime);
        }
        // The finish panel replaces every menu until exitRace runs.
        if (finished) {
            app.drawPanel(centerX - 64, 30, 128, 70);
            drawCenteredText(App.texts[144], 30 + 20, false, false);
            drawCenteredText(App.texts[145], 30 + 38, false, false);
            return;
        }
        if (waiting) {
            paintPauseMenu();
        }
        lastFrameTime = raceTime;
    }

    /**
     * Clears the finish and reward flags for a new race.
     */
    public final void resetFlags() {
        finished = false;
        resultShown = false;
        rewardApplied = false;
    }

    /**
     * Clears camera smoothing, held keys and input, restarts the clock and unpauses, so painting
     * begins from a fresh frame time.
     */
    public final void reset() {
        lastSpeed = 0.0F;
        lastSpeedDelta = 0.0F;
        for (int k = headingHistory.length - 1; k > 0; --k) {
            headingHistory[k] = 0.0F;
        }
        pitchAccum = 0.0F;

        resetFlags();
        app.resetInput();
        for (int i = 19; i >= 0; --i) {
            keyHeld[i] = false;
        }
        clock.start();
        paused = false;
        lastFrameTime = clock.now();
    }

    /**
     * Stops the clock and, if the race is running without a menu, opens the pause menu.
     */
    public final void pause() {
        clock.pause();
        if (carSim != null && !waiting && carSim.isRaceRunning()) {
            pauseRace();
        }
    }

    /**
     * Shows the wrong-way icon, or otherwise a turn icon from the turn angle: above 30, 15 and 5
     * degrees give frames 1, 3 and 5, below −5, −15 and −30 give 6, 4 and 2, and angles within ±5
     * show nothing.
     */
    public final void paintWrongWay() {
        if (carSim.isWrongWay() && !hideOverlay) {
            app.drawImage(wrongWayIcon, App.screenWidth / 2 - 27, 90);
            return;
        }
        float tilt = carSim.getTurnAngle();
        int frameIndex = 0;
        if (tilt > 30.0F) {
            frameIndex = 1;
        } else if (tilt > 15.0F) {
            frameIndex = 3;
        } else if (tilt > 5.0F) {
            frameIndex = 5;
        } else if (tilt < -5.0F) {
            if (tilt >= -15.0F) {
                frameIndex = 6;
            } else if (tilt >= -30.0F) {
                frameIndex = 4;
            } else {
                frameIndex = 2;
            }
        } else {
            return;
        }
        if (!hideOverlay) {
            app.drawCell(App.screenWidth / 2, 35, rotateIcons, 22, frameIndex);
        }
    }

    /**
     * Renders the start-lights world into a 64 × 40 viewport near the top left.
     */
    public final void renderMiniView(Graphics graphics) {
        App.graphics3D.setViewport(0, 25, 64, 40);
        App.graphics3D.render(lightsWorld);
    }

    /**
     * Updates the active camera from the player car: speed change and pedal input tilt the cockpit
     * and dash field of view, the chase camera's distance follows acceleration, the chase and top
     * rigs turn with the average heading change, and the orbit rig rotates steadily.
     */
    public final void updateCamera(float frameTime) {
        for (int i = headingHistory.length - 1; i > 0; --i) {
            headingHistory[i] = headingHistory[i - 1];
        }
        headingHistory[0] = carSim.getHeading(0);
        // The bias mixes the current and previous speed change, e.g. deltas 1.5 and 1.0 give (3.0
        // + 1.0) / 2 = 2.0, clamped to ±2.
        float speedDelta = carSim.getSpeed(0) - lastSpeed;
        float bias = (2.0F * speedDelta + lastSpeedDelta) / 2.0F;
        if (MathUtil.abs(bias) > 2.0F) {
            bias = bias > 0.0F ? 2.0F : -2.0F;
        }
        lastSpeedDelta = speedDelta;
        lastSpeed = carSim.getSpeed(0);
        float targetDelta = 0.0F;
        // While the timer runs, throttle and brake push the pitch up or down by 0.6 per frame;
        // without input it moves back towards 0 by 0.4 per frame, clamped to ±3.
        if (timerActive) {
            if (pitchAccum == 0.0F) {
                if (carSim.brakeHeld) {
                    pitchAccum = -0.6F;
                }
                if (carSim.throttleHeld) {
                    pitchAccum = 0.6F;
                }
            }
            if (pitchAccum < 0.0F) {
                pitchAccum = pitchAccum + (carSim.brakeHeld && MathUtil.abs(speedDelta) > 1.0E-4F ? -0.6F : 0.4F);
            }
            if (pitchAccum > 0.0F) {
                pitchAccum = pitchAccum + (carSim.throttleHeld ? 0.6F : -0.4F);
            }
        }
        if (pitchAccum > 3.0F) {
            pitchAccum = 3.0F;
        }
        if (pitchAccum < -3.0F) {
            pitchAccum = -3.0F;
        }
        switch (cameraMode) {
            case 0: {
                Group rig = (Group) cameraRig.getChild(cameraMode);
                Camera cam = (Camera) rig.getChild(0);
                // e.g. bias 1 and pitch 3 give 57 + 5 + 6 = 68 degrees.
                float fov = cameraFov + 5.0F * bias + 2.0F * pitchAccum;
                float offX = bias / 5.0F + cameraOffsetX;
                cam.setPerspective(fov, (float) App.screenWidth / (float) (App.screenHeight - 30), 0.05F, 8.0F);
                cam.setTranslation(offX, 0.0F, cameraOffsetZ);
                cam.setOrientation(-90.0F, 0.0F, 0.0F, 1.0F);
                cam.preRotate(cameraRollAngle, 0.0F, 1.0F, 0.0F);
                break;
            }
            case 1:
                // At steady speed with no pitch the chase offset is −0.335, and a bias of 2 makes
                // it −0.435; the case then falls through to share the heading averaging with
                // camera 4.
                float sx = -bias / 20.0F - 0.235F - pitchAccum / 50.0F * MathUtil.min(0.5F, carSim.getSpeed(0)) - 0.1F;
                ((Group) cameraRig.getChild(cameraMode)).getChild(0).setTranslation(sx, 0.0F, 0.1F);
            case 4:
                float avg = 0.0F;
                // Heading differences are wrapped to ±180, so going from 359 to 1 counts as a
                // 2-degree step, not 358.
                for (int i = 0; i < headingHistory.length - 1; i++) {
                    float diff = headingHistory[i + 1] - headingHistory[i];
                    if (diff > 180.0F) {
                        diff -= 360.0F;
                    }
                    if (diff < -180.0F) {
                        diff += 360.0F;
                    }
                    avg += diff;
                }
                avg /= (float) (headingHistory.length - 1);

                targetDelta = avg;
                break;
            case 2:
                // frameTime is frames per second, so adding 90 / frameTime per frame turns the
                // orbit rig 90 degrees per second, e.g. 3.6 degrees per frame at 25 fps.
                float targetHeading = getHeading() + 90.0F / frameTime;
                if (targetHeading >= 360.0F) {
                    targetHeading -= 360.0F;
                }
                targetDelta = targetHeading;
                break;
            case 3: {
                float fov2 = cameraFov + 5.0F * bias + 2.0F * pitchAccum;
                float offX2 = bias / 160.0F + cameraOffsetX + 0.04F;
                Group rig = (Group) cameraRig.getChild(cameraMode);
                Camera cam = (Camera) rig.getChild(0);
                cam.setPerspective(fov2, (float) App.screenWidth / (float) (App.screenHeight - 30), 0.05F, 8.0F);
                ((Group) cameraRig.getChild(cameraMode)).getChild(0).setTranslation(offX2, 0.0F, cameraOffsetZ);
                ((Group) cameraRig.getChild(cameraMode)).setOrientation(-90.0F, 0.0F, 0.0F, 1.0F);
                ((Group) cameraRig.getChild(cameraMode)).preRotate(cameraRollAngle, 0.0F, 1.0F, 0.0F);
                break;
            }
        }
        // Cameras 0 and 3 keep targetDelta 0, so their rigs are reset to no rotation each frame.
        setHeading(targetDelta);
    }

    /**
     * Adds a non-crashable car model variant under parent.
     */
    public final void addCarNode(Group parent, String model, String texture, float scale, int variant) {
        buildCarModel(parent, model, texture, scale, false, variant);
    }

    /**
     * With crashable set, builds the player car from the model with its collision body, effect
     * groups and both shadows, all starting hidden. Otherwise it adds one hidden opponent variant,
     * loading each model once and duplicating it for later cars.
     */
    public final void buildCarModel(Group body, String model, String texture, float scale, boolean crashable, int variant) {
        if (crashable) {
            Group normal = (Group) ImageLoader.loadObject(model);
            normal.setScale(scale, scale, scale);
            normal.setOrientation(179.9F, 0.0F, 0.0F, 1.0F);
            normal.translate(0.015F, 0.0F, 0.0F);
            // The first crashable build keeps child 0 of the model as the opponent template and
            // removes child 1.
            boolean firstTemplate = carTemplate == null;
            if (firstTemplate) {
                carTemplate = (Group) normal.getChild(0);
            }

            Group collisionGroup = new Group();
            Group physBody = (Group) ImageLoader.loadObject("/cars/Car_collisionOne.m3g");
            frontGroup = (Group) normal.getChild(3);
            bodyGroup = (Group) normal.getChild(2);
            crashShadow = (Group) ImageLoader.loadObject("/cars/ShadowStrongCollision.m3g");
            physBody.setTranslation(0.0F, 0.0F, 0.0F);
            if (firstTemplate) {
                normal.removeChild(normal.getChild(1));
            }

            shadowGroup = new Group();
            Group shadowPos = new Group();
            shadowPos.setScale(scale, 1.0F, scale);
            shadowPos.translate(0.03F, 0.0F, 0.0F);
            shadowPos.addChild(crashShadow);
            physBody.addChild(normal);
            collisionGroup.addChild(physBody);
            collisionGroup.addChild(shadowGroup);
            collisionGroup.addChild(shadowPos);
            // The player's whole car node starts hidden, as do its effect groups and crash shadow.
            collisionGroup.setRenderingEnable(false);
            bodyGroup.setRenderingEnable(false);
            frontGroup.setRenderingEnable(false);
            crashShadow.setRenderingEnable(false);
            body.addChild(collisionGroup);
        } else {
            Group carGroup = null;
            switch (variant) {
                case 0:
                    // Variant 0 duplicates the template each time; until a variant 1 model exists,
                    // it also scales and orients the template and applies the car texture as
                    // appearance.
                    carTemplate = (Group) carTemplate.duplicate();
                    if (lightCarGroup == null) {
                        carTemplate.setScale(scale, scale, scale);
                        carTemplate.setOrientation(179.9F, 0.0F, 0.0F, 1.0F);
                        carTemplate.translate(0.015F, 0.0F, 0.0F);

                        carAppearance = new Appearance();
                        // Format 99 is Image2D.RGB and blending 228 is Texture2D FUNC_REPLACE.
                        carTexture = new Texture2D(new Image2D(99, ImageLoader.loadImage(texture)));
                        carTexture.setBlending(228);
                        carAppearance.setTexture(0, carTexture);
                        if (texture != "") {
                            ((Mesh) carTemplate.getChild(0)).setAppearance(0, carAppearance);
                        }
                    }

                    Group uniqueWrapper = new Group();
                    uniqueWrapper.addChild(carTemplate);
                    Group shadowDup = (Group) shadowGroup.duplicate();
                    uniqueWrapper.addChild(shadowDup);
                    carGroup = uniqueWrapper;
                    break;
                case 1:
                    // Variant 1 is loaded once, then duplicated; its meshes are looked up by M3G
                    // user IDs and given the shared appearance.
                    if (lightCarGroup == null) {
                        carGroup = (Group) ImageLoader.loadObject(model);
                        lightCarGroup = carGroup;
                        lightCarGroup.setScale(scale, scale, scale);
                        lightCarGroup.setOrientation(179.9F, 0.0F, 0.0F, 1.0F);
                        lightCarGroup.translate(0.015F, 0.0F, 0.0F);

                        if (texture != "") {
                            ((Mesh) lightCarGroup.find(789383664)).setAppearance(0, carAppearance);
                            ((Mesh) lightCarGroup.find(789383664)).setAppearance(1, carAppearance);
                            ((Mesh) lightCarGroup.find(789383664)).setAppearance(2, carAppearance);
                            ((Mesh) lightCarGroup.find(49390201)).setAppearance(0, carAppearance);
                            ((Mesh) lightCarGroup.find(49390201)).setAppearance(1, carAppearance);
                            ((Mesh) lightCarGroup.find(731243014)).setAppearance(0, carAppearance);
                            ((Mesh) lightCarGroup.find(731243014)).setAppearance(1, carAppearance);
                            ((Mesh) lightCarGroup.find(878731720)).setAppearance(0, carAppearance);
                            ((Mesh) lightCarGroup.find(878731720)).setAppearance(1, carAppearance);
                            ((Mesh) lightCarGroup.find(340630007)).setAppearance(0, carAppearance);
                            ((Mesh) lightCarGroup.find(340630007)).setAppearance(1, carAppearance);
                        }
                    } else {
                        carGroup = (Group) lightCarGroup.duplicate();
                    }
                    break;
                case 2:
                    if (redCarGroup == null) {
                        carGroup = (Group) ImageLoader.loadObject(model);
                        redCarGroup = carGroup;
                        redCarGroup.setScale(scale, scale, scale);
                        redCarGroup.setOrientation(179.9F, 0.0F, 0.0F, 1.0F);
                        redCarGroup.translate(0.015F, 0.0F, 0.0F);
                        // The later setScale replaces the uniform scale, so the stored scale
                        // becomes 1, 2.4, 1.5.
                        redCarGroup.setScale(1.0F, 2.4F, 1.5F);
                    } else {
                        carGroup = (Group) redCarGroup.duplicate();
                    }
                    break;
                case 3:
                    if (lightestCarGroup == null) {
                        carGroup = (Group) ImageLoader.loadObject(model);
                        lightestCarGroup = carGroup;
                        lightestCarGroup.setScale(scale, scale, scale);
                        lightestCarGroup.setOrientation(179.9F, 0.0F, 0.0F, 1.0F);
                        lightestCarGroup.translate(0.015F, 0.0F, 0.0F);
                        lightestCarGroup.setScale(1.0F, 2.4F, 1.5F);
                    } else {
                        carGroup = (Group) lightestCarGroup.duplicate();
                    }
                    break;
            }
            // Every added variant starts hidden.
            carGroup.setRenderingEnable(false);
            body.addChild(carGroup);
        }
    }

    /**
     * Draws the cached wheel frame for the given angles; with hideOverlay set it is drawn at 1000,
     * 1000, off the visible screen.
     */
    public final void drawWheel(Graphics graphics, int x, int y, float roll, float pitch) {
        Image shadow;
        if (pitch >= 0.0F) {
            if ((shadow = renderer.getFrameForAngle(pitch, roll)) != null) {
                if (!hideOverlay) {
                    graphics.drawImage(shadow, x, y, 0);
                } else {
                    graphics.drawImage(shadow, 1000, 1000, 0);
                }
            }
        } else {
            shadow = renderer.getFrameForAngle(pitch, roll);
            if (!hideOverlay) {
                graphics.drawImage(shadow, x, y, 0);
            } else {
                graphics.drawImage(shadow, 1000, 1000, 0);
            }
        }
    }

    /**
     * Fills the side bars outside the 176-pixel-wide viewport with grey on wider screens.
     */
    public final void paintBackdrop(Graphics graphics) {
        if (!hideOverlay) {
            int pad = 0;
            if (208 < App.screenHeight) {
                graphics.setColor(0x444444);
                graphics.fillRect(0, 0, App.screenWidth, pad);
                graphics.fillRect(0, App.screenHeight - pad, App.screenWidth, pad);
            }
            if (App.screenWidth > 176) {
                graphics.setColor(0x444444);
                graphics.fillRect(0, 0, App.screenWidth / 2 - 88, App.screenHeight);
                graphics.fillRect(App.screenWidth / 2 + 88, 0, App.screenWidth, App.screenHeight);
            }
        }
    }

    /**
     * Draws the cockpit overlay for camera 0 (car body parts, front wheels and the driver), the
     * bottom panel and speed needle for cameras 0 and 3, the top panel, and the mirror bars while
     * racing; cameras 2 and 4 only get the backdrop.
     */
    public final void paintDashboard(Graphics graphics) {
        boolean backgroundPainted = false;

        // camera 1 skips the bottom panel and speed needle; cameras 0 and 3 draw them
        drawPanels:
        {
            switch (cameraMode) {
                case 0: {
                    // Pitch moves the cockpit down by 1 to 4 pixels, e.g. pitch 0 gives 2, 3 gives
                    // 4 and −3 gives 0, clamped up to 1.
                    int bob = (int) (pitchAccum / 1.5F + 2.5F);
                    if (bob < 1) {
                        bob = 1;
                    }

                    // Suspension values are scaled by 1000 into pixel offsets for each side's
                    // wheel and side part.
                    int leftTravel = (int) (carSim.suspension[1] * 1000.0F);
                    int rightTravel = (int) (carSim.suspension[0] * 1000.0F);
                    int cx = App.screenWidth / 2;
                    int cy = App.screenHeight - 18 + bob;
                    if (!hideOverlay) {
                        app.drawImage(carPart4, cx - 49, cy - 50);
                    }

                    int wheelX = cx - renderer.width / 2;
                    int wheelY = cy - renderer.height / 2 - 31;
                    float roll = carSim.getWheelRotation() / 2.0F;
                    float angle = carSim.getSteering();
                    // Each wheel is drawn either before its side part or after it, depending on
                    // the steering angle; e.g. at angle 0 the left test gives 347 and the right
                    // 13, so both wheels are drawn first, behind the side parts.
                    int cleanAngle = (int) (angle - 13.0F + 360.0F) % 360;
                    if (cleanAngle > 180) {
                        drawWheel(graphics, wheelX - 57, wheelY - leftTravel, roll, angle - 18.0F);
                    }

                    cleanAngle = (int) (angle + 13.0F + 360.0F) % 360;
                    if (cleanAngle < 180) {
                        drawWheel(graphics, wheelX + 57, wheelY - rightTravel, roll, angle + 18.0F);
                    }

                    int leftTilt = 0;
                    // Narrows the clipped left side part: below 18 or above 342 degrees it loses 6
                    // pixels, below 5 or above 355 it loses 4, the later test winning.
                    if (angle < 18.0F || angle > 342.0F) {
                        leftTilt = 6;
                    }

                    if (angle < 5.0F || angle > 355.0F) {
                        leftTilt = 4;
                    }

                    if (!hideOverlay) {
                        app.drawFrameClipped(cx - 33 - 20 + leftTilt, cy - 35 - (int) ((float) leftTravel / 2.5F + 0.5F), carPart3a, 20 - leftTilt, 0, 14, 0, leftTilt, 0);
                    }

                    int rightTilt = 0;
                    if (angle > -18.0F || angle < -342.0F) {
                        rightTilt = 6;
                    }

                    if (angle > -5.0F || angle < -355.0F) {
                        rightTilt = 4;
                    }

                    if (!hideOverlay) {
                        app.drawFrame(cx + 33, cy - 35 - (int) ((float) rightTravel / 2.5F + 0.5F), carPart3b, 20 - rightTilt, 0, 14, 0);
                    }

                    cleanAngle = (int) (angle - 13.0F + 360.0F) % 360;
                    if (cleanAngle < 180) {
                        drawWheel(graphics, wheelX - 57, wheelY - leftTravel, roll, angle - 18.0F);
                    }

                    cleanAngle = (int) (angle + 13.0F + 360.0F) % 360;
                    if (cleanAngle > 180) {
                        drawWheel(graphics, wheelX + 57, wheelY - rightTravel, roll, angle + 18.0F);
                    }

                    if (!hideOverlay) {
                        app.drawImage(carPart1, cx - 71, cy - 16);
                        app.drawImage(carPart2, cx - 37, cy - 50);
                    }

                    angle = carSim.getSteering();
                    // Steering is scaled by speed, with at least 0.5, then mapped to tilt steps at
                    // 3, 5, 7 and 9.
                    angle *= MathUtil.max(0.5F, carSim.getSpeed(0));

                    int tilt;
                    if (angle > 9.0F) {
                        tilt = 4;
                    } else if (angle > 7.0F) {
                        tilt = 3;
                    } else if (angle > 5.0F) {
                        tilt = 2;
                    } else if (angle > 3.0F) {
                        tilt = 1;
                    } else if (angle < -3.0F) {
                        if (angle >= -5.0F) {
                            tilt = -1;
                        } else if (angle >= -7.0F) {
                            tilt = -2;
                        } else if (angle >= -9.0F) {
                            tilt = -3;
                        } else {
                            tilt = -4;
                        }
                    } else {
                        tilt = 0;
                    }

                    // The tilt moves one step per frame towards the target.
                    if (tilt != lastTilt) {
                        tilt = lastTilt + (tilt - lastTilt > 0 ? 1 : -1);
                    }

                    // The sprite sheet is 3 × 3: tilt −4 is row 0 column 0, 0 is row 1 column 1
                    // and 4 is row 2 column 2.
                    int row = (tilt + 4) / 3;
                    int frameX = (tilt + 4) % 3;
                    lastTilt = tilt;
                    if (!hideOverlay) {
                        app.drawFrame(cx - 25, cy - 43, driverImage, 50, frameX, 44, row);
                        break;
                    }
                    app.drawFrame(1000, 1000, driverImage, 50, frameX, 44, row);
                    break;
                }
                case 1:
                    // The chase camera leaves the labelled block, skipping the bottom panel and
                    // needle.
                    break drawPanels;
                case 2:
                case 4:
                    paintBackdrop(graphics);
                    return;
                case 3:
                    break;
                default:
                    return;
            }

            if (!hideOverlay) {
                paintBackdrop(graphics);
                backgroundPainted = true;
                app.drawImage(panelBottom, 0, App.screenHeight - 18);
                app.drawImage(panelSpeed, App.screenWidth - 44, App.screenHeight - 18 - 29);
            }

            // The needle sweeps from −20 degrees at ratio 0 to 120 at ratio 1; 0.017453292 is π /
            // 180, and a black copy one pixel lower is drawn under the red line.
            float speedAngle = -20.0F + 140.0F * carSim.getSpeedRatio();
            float cx = (float) App.screenWidth - 14.5F;
            float cy = (float) App.screenHeight - 17.5F;
            float vx = 20.0F * MathUtil.cos(speedAngle * 0.017453292F);
            float vy = 20.0F * MathUtil.sin(speedAngle * 0.017453292F);
            int color = 0xFF0000;
            if (!hideOverlay) {
                graphics.setColor(0);
                graphics.drawLine((int) (cx - vx), (int) (cy - vy) + 1, (int) cx, (int) cy + 1);
                graphics.setColor(color);
                graphics.drawLine((int) (cx - vx), (int) (cy - vy), (int) cx, (int) cy);
            }
        }

        if (!hideOverlay) {
            if (!backgroundPainted) {
                paintBackdrop(graphics);
            }

            app.drawImage(panelTop, 0, 0);
        }

        // Mirror states 1 to 3 select bands of mirrorImage (rows 0–9, 10–22 and 23–36), drawn in a
        // 32-pixel strip at the left or right edge of the viewport and centred vertically.
        if (!carSim.isWrongWay() && !waiting && carSim.isRaceRunning()) {
            int[] lightState = new int[]{0, 0};
            carSim.getMirrorState(lightState);
            int barTop = 0;
            int barHeight = 0;
            if (lightState[0] > 0) {
                switch (lightState[0]) {
                    case 1:
                        barHeight = 10;
                        barTop = 0;
                        break;
                    case 2:
                        barHeight = 13;
                        barTop = 10;
                        break;
                    case 3:
                        barHeight = 14;
                        barTop = 23;
                        break;
                    default:
                        break;
                }

                int y = App.viewportY + (App.viewportHeight - barHeight) / 2;
                if (!hideOverlay) {
                    graphics.setClip(App.viewportX, y, 32, barHeight);
                    graphics.drawImage(mirrorImage, App.viewportX, y - barTop, 0);
                    graphics.setClip(0, 0, App.screenWidth, App.screenHeight);
                }
            }

            if (lightState[1] > 0) {
                switch (lightState[1]) {
                    case 1:
                        barHeight = 10;
                        barTop = 0;
                        break;
                    case 2:
                        barHeight = 13;
                        barTop = 10;
                        break;
                    case 3:
                        barHeight = 14;
                        barTop = 23;
                        break;
                    default:
                        break;
                }

                int row = App.viewportY + (App.viewportHeight - barHeight) / 2;
                if (!hideOverlay) {
                    graphics.setClip(App.viewportX + App.viewportWidth - 32, row, 32, barHeight);
                    graphics.drawImage(mirrorImage, App.viewportX + App.viewportWidth - 32, row - barTop, 0);
                    graphics.setClip(0, 0, App.screenWidth, App.screenHeight);
                }
            }
        }
    }

    /**
     * Switches to the rig at index cam and uses the top background only for camera 4; entering
     * orbit camera 2 resets its rotation.
     */
    public final void setCamera(int cam) {
        if (cam != 4) {
            App.world.setBackground(Environment.defaultBackground);
        } else {
            App.world.setBackground(Environment.topBackground);
        }

        cameraMode = cam;
        App.world.setActiveCamera((Camera) ((Group) cameraRig.getChild(cam)).getChild(0));
        if (cameraMode == 2) {
            setHeading(0.0F);
        }
    }

    /**
     * Rotates the current camera's rig about the z axis.
     */
    public final void setHeading(float heading) {
        ((Group) cameraRig.getChild(cameraMode)).setOrientation(heading, 0.0F, 0.0F, 1.0F);
    }

    /**
     * Reads back the rotation angle of the current camera's rig.
     */
    public final float getHeading() {
        float[] val = {0.0F, 0.0F, 0.0F, 0.0F};
        ((Group) cameraRig.getChild(cameraMode)).getOrientation(val);
        return val[0];
    }

    /**
     * Prepares a new race: adds the scene group, resets timing and input state, builds the five
     * camera rigs on the first call, loads the track environment and leaves any pause.
     */
    public final void initRace() {
        sceneGroup = new Group();
        App.world.addChild(sceneGroup);
        rightTurnAccum = 0.0F;
        leftTurnAccum = 0.0F;
        cameraTransform = new Transform();
        fpsSamples = 0;
        fpsSum = 0;
        frameRate = 0;
        pitchAccum = 0.0F;
        tickCounter = 0;
        waiting = false;
        quitConfirm = false;
        elapsedOffset = 0;
        if (cameraRig == null) {
            RaceScreen.cockpitCamera = new Camera();
            // Cockpit and dash cameras use the screen height minus 30 for their aspect ratio.
            RaceScreen.cockpitCamera.setPerspective(cameraFov = 57.0F, (float) App.screenWidth / (float) (App.screenHeight - 30), 0.05F, 8.0F);

            RaceScreen.cockpitCamera.translate(cameraOffsetX = -0.025F, 0.0F, cameraOffsetZ = 0.057F);

            RaceScreen.cockpitCamera.setOrientation(-90.0F, 0.0F, 0.0F, 1.0F);
            RaceScreen.cockpitCamera.preRotate(cameraRollAngle = -88.0F, 0.0F, 1.0F, 0.0F);
            RaceScreen.cockpitRig = new Group();
            RaceScreen.cockpitRig.addChild(RaceScreen.cockpitCamera);
            RaceScreen.chaseCamera = new Camera();
            RaceScreen.chaseCamera.setPerspective(57.0F, (float) App.screenWidth / (float) App.screenHeight, 0.05F, 8.0F);

            RaceScreen.chaseCamera.translate(-0.3F, 0.0F, 0.125F);
            RaceScreen.chaseCamera.setOrientation(-90.0F, 0.0F, 0.0F, 1.0F);
            RaceScreen.chaseCamera.preRotate(-88.0F, 0.0F, 1.0F, 0.0F);
            RaceScreen.chaseRig = new Group();
            RaceScreen.chaseRig.translate(0.1F, 0.0F, 0.0F);
            RaceScreen.chaseRig.addChild(RaceScreen.chaseCamera);
            RaceScreen.topCamera = new Camera();
            RaceScreen.topCamera.setPerspective(47.0F, (float) App.screenWidth / (float) App.screenHeight, 0.5F, 5.0F);

            RaceScreen.topCamera.translate(-0.8F, 0.0F, 1.5F);
            RaceScreen.topCamera.setOrientation(-90.0F, 0.0F, 0.0F, 1.0F);
            RaceScreen.topCamera.preRotate(-45.0F, 0.0F, 1.0F, 0.0F);
            RaceScreen.topRig = new Group();
            RaceScreen.topRig.addChild(RaceScreen.topCamera);
            Camera cinematicCam = new Camera();
            cinematicCam.setPerspective(57.0F, (float) App.screenWidth / (float) App.screenHeight, 0.05F, 7.0F);

            cinematicCam.translate(-0.25F, 0.0F, 0.08F);
            cinematicCam.setOrientation(-90.0F, 0.0F, 0.0F, 1.0F);
            cinematicCam.preRotate(-79.0F, 0.0F, 1.0F, 0.0F);

            RaceScreen.orbitRig = new Group();
            RaceScreen.orbitRig.addChild(cinematicCam);
            Camera dashCam = new Camera();
            dashCam.setPerspective(cameraFov, (float) App.screenWidth / (float) (App.screenHeight - 30), 0.05F, 8.0F);

            dashCam.translate(cameraOffsetX, 0.0F, cameraOffsetZ);
            dashCam.setOrientation(-90.0F, 0.0F, 0.0F, 1.0F);
            dashCam.preRotate(cameraRollAngle, 0.0F, 1.0F, 0.0F);
            RaceScreen.dashRig = new Group();
            RaceScreen.dashRig.addChild(dashCam);
            // The order in which rigs are added fixes the cameraMode indices used by setCamera and
            // updateCamera.
            cameraRig = new Group();

            cameraRig.addChild(RaceScreen.cockpitRig);
            cameraRig.addChild(RaceScreen.chaseRig);
            cameraRig.addChild(RaceScreen.orbitRig);
            cameraRig.addChild(RaceScreen.dashRig);
            cameraRig.addChild(RaceScreen.topRig);
        }

        environment = new Environment(app);
        environment.load(trackId);
        resumeFromPause();
    }

    /**
     * Renders the wheel model once from 5 × 5 angle pairs (0 to 36 degrees in steps of 9, and 0 to
     * 144 in steps of 36) into 44 × 44 frames, using a narrow 9-degree camera.
     */
    public final void initRenderer() {
        if (renderer != null) {
            return;
        }
        int frameCount = 5;
        float yawStep = 9.0F;
        float pitchStep = 36.0F;
        float[] yawAngles = new float[frameCount];
        float[] pitchAngles = new float[frameCount];
        for (int i = 0; i < frameCount; ++i) {
            yawAngles[i] = yawStep * (float) i;
        }
        for (int i2 = 0; i2 < frameCount; ++i2) {
            pitchAngles[i2] = pitchStep * (float) i2;
        }

        renderer = new RotationImageCache(app, 44, 44, 0);
        Node wheel = (Node) ImageLoader.loadObject("/cars/csr_wheel.m3g");
        wheel.setOrientation(-90.0F, 0.0F, 1.0F, 0.0F);
        wheel.preRotate(180.0F, 0.0F, 0.0F, 1.0F);

        Group scene = new Group();
        scene.addChild(wheel);
        Camera camera = new Camera();
        camera.setPerspective(9.0F, 1.0F, 0.001F, 1.0F);
        camera.setOrientation(79.0F, 1.0F, 0.0F, 0.0F);
        camera.setTranslation(0.0F, -0.2F, 0.039F);
        renderer.prepare(scene, camera, camera, yawAngles, pitchAngles, frameCount, frameCount);
    }

    /**
     * Sets the view extents from the angle between the camera and the car's light direction,
     * normalised to 0–360.
     */
    public final void updateViewRange() {
        float heading = getHeading();
        float rel = carSim.getHeading(0) + heading - carSim.getLightAngle(0);
        for (; rel >= 360.0F; rel -= 360.0F) {
        }
        for (; rel < 0.0F; rel += 360.0F) {
        }
        float vx = 0.0F;
        switch (cameraMode) {
            case 0:
                vx = 8.0F;
                break;
            case 1:
                vx = 8.0F;
                break;
            case 2:
                vx = 7.0F;
                break;
            case 3:
                vx = 8.0F;
                break;
            case 4:
                vx = 5.0F;
        }
        // For every listed mode vx − 5 is at most 3, so m comes out as 4.
        vx = vx + -5.0F;
        float m = MathUtil.max(vx, 4.0F);
        // Within 45 degrees of the light direction the view is narrow in X and deep in Y; opposite
        // it, the reverse; at the sides 5 by 5.
        if (rel < 45.0F || rel >= 315.0F) {
            viewRangeX = 1.0F;
            viewRangeY = m;
        } else {
            if (rel >= 45.0F && rel < 135.0F) {
                viewRangeX = 5.0F;
                viewRangeY = 5.0F;
                return;
            }
            if (rel >= 135.0F && rel < 225.0F) {
                viewRangeX = m;
                viewRangeY = 1.0F;
                return;
            }
            if (rel >= 225.0F && rel < 315.0F) {
                viewRangeX = 5.0F;
                viewRangeY = 5.0F;
            }
        }
    }

    /**
     * Builds the six car nodes when the car group is empty (the player with the camera rig,
     * opponents with four variants each), places the cars on the start grid with the profile
     * upgrades and adds the start mark. It returns true and keeps the build caches only in career
     * mode while car is below 5; otherwise it clears the caches and resets the car.
     */
    public final boolean spawnCars() {
        int car = carSim.carCount;
        try {
            if (carGroup.getChildCount() == 0) {
                for (car = 0; car < 6; car++) {
                    String carType = "";
                    String textureName = "";
                    int variant = 0;

                    switch (car) {
                        case 0:
                            carType = "/cars/Car_KF_black.m3g";
                            textureName = "";
                            break;
                        case 1:
                            carType = "/cars/Car_KF_red.m3g";
                            textureName = "/cars/lotus_red.png";
                            break;
                        case 2:
                            carType = "/cars/Car_KF_red.m3g";
                            textureName = "/cars/lotus_red.png";
                            break;
                        case 3:
                            carType = "/cars/Car_KF_red.m3g";
                            textureName = "/cars/lotus_red.png";
                            break;
                        case 4:
                            carType = "/cars/Car_KF_red.m3g";
                            textureName = "/cars/lotus_red.png";
                            break;
                        case 5:
                            carType = "/cars/Car_KF_red.m3g";
                            textureName = "/cars/lotus_red.png";
                    }

                    Group carNode = new Group();
                    buildCarModel(carNode, "/cars/car_normal.m3g", textureName, 0.88F, car == 0, variant);
                    if (car != 0) {
                        addCarNode(carNode, "/cars/car_light.m3g", textureName, 0.88F, 1);
                        addCarNode(carNode, carType, "", 0.88F, 2);
                        addCarNode(carNode, "/cars/car_lightest.m3g", "", 0.88F, 3);
                    }
                    if (car == 0) {
                        carNode.addChild(cameraRig);
                    }
                    carGroup.addChild(carNode);
                }
                car = carSim.carCount;
            }

            // Placement runs on every call, even when the car nodes already exist.
            carSim.placeCars(environment.startGrid, App.profile.engineLevel, App.profile.tyreLevel, App.profile.chassisLevel);

            if (skidMark == null) {
                skidMark = (Node) ImageLoader.loadObject("/tracks/marks_start.m3g");
            } else {
                skidMark = (Node) skidMark.duplicate();
            }
            skidMark.setScale(0.7F, 0.7F, 0.7F);
            float offset = 0.1F;
            float[] pos = {0.0F, 0.0F};
            float[] dir = {0.0F, 0.0F};

            carSim.getCarPosition(pos, car);
            carSim.getCarDirection(dir, car);
            skidMark.setOrientation(carSim.getHeading(car) + 180.0F, 0.0F, 0.0F, 1.0F);
            // The mark sits 0.1 units along the car's direction from its position, slightly above
            // the ground, e.g. position (2, 3) and direction (0, 1) give (2, 3.1).
            float x = pos[0] + offset * dir[0];
            float y = pos[1] + offset * dir[1];
            skidMark.setTranslation(x, y, 0.0035F);
            App.world.addChild(skidMark);
        } catch (Throwable err) {
            DeviceUtil.log("RaceScreen.spawnCars", err);
        }
        if (car < 5 && gameMode == 3) {
            return true;
        }
        carTemplate = null;
        lightCarGroup = null;
        redCarGroup = null;
        lightestCarGroup = null;
        carAppearance = null;
        carTexture = null;
        skidMark = null;
        resetCar();
        return false;
    }

    /**
     * Creates the car simulation for the track and mode, adds the cars to the world, loads the
     * start lights once and resets race state; a first-time profile opens the controls view at
     * once.
     */
    public final void startRaceSession() {
        if (carGroup == null) {
            carGroup = new Group();
        }
        // Career scales the simulation by difficulty and race, e.g. difficulty 2 on race 3 gives
        // 1.2 × 1.05 = 1.26; other modes use 1.
        float modeScale = gameMode != 3 ? 1.0F : modeScales[App.profile.difficulty] * difficultyScales[App.profile.currentRace];
        carSim = new CarSimulation(environment.trackPoints, environment.trackNormals, carGroup, environment.trackPointCount, environment.trackWidth, gameMode, App.aiConfig, modeScale);

        App.world.addChild(carGroup);
        setCamera(0);

        if (lightsWorld == null) {
            lightsWorld = (World) ImageLoader.loadObject("/hud/lighter.m3g");
        }
        timerActive = false;
        crashTimer = 0;
        lastLightStep = -1;
        racing = true;
        showResults = false;
        targetScore = 0;
        elapsedOffset = 0;
        crashed = false;

        // The tutorial flag is cleared and saved, so the controls view opens this way only once.
        if (App.profile.tutorial) {
            pauseRace();
            controlsShown = true;
            quitPending = true;
            App.profile.tutorial = false;
            app.saveProfile();
        }
        app.setSoftKeys(1, 2);
    }

    /**
     * Opens the pause menu once, recording when the race time froze.
     */
    public final void pauseRace() {
        if (!waiting) {
            restartConfirm = false;
            waiting = true;
            pauseStart = clock.now();
            menuCursor = 0;
        }
    }

    /**
     * Adds the paused span to elapsedOffset, e.g. paused at 12000 and resumed at 15000 adds 3000,
     * so race time continues from where it stopped.
     */
    public final void resumeFromPause() {
        waiting = false;
        controlsShown = false;
        quitConfirm = false;
        app.setSoftKeys(1, 2);
        elapsedOffset += clock.now() - pauseStart;
    }

    public final void setVolume(int level) {
        app.setVolume(level);
    }

    /**
     * Acts on the highlighted item: quit dialog 0 leaves the race and 1 resumes; restart dialog 0
     * restarts and 1 goes back; pause menu items are resume, volume, restart, controls and quit.
     */
    public final void selectMenuItem() {
        if (quitConfirm) {
            switch (menuCursor) {
                case 0:
                    resumeFromPause();
                    requestFinish();
                    break;
                case 1:
                    resumeFromPause();
            }
        } else if (restartConfirm) {
            restartConfirm = false;
            switch (menuCursor) {
                case 0:
                    resetCar();
                    break;
                case 1:
                    // Going back returns to the results if the race is over, otherwise to the
                    // pause menu.
                    if (!(waiting = !(showResults = !carSim.isRaceRunning()))) {
                        app.setSoftKeys(1, 3);
                    }
            }

            if (waiting) {
                menuCursor = 2;
            } else {
                menuCursor = 1;
            }

        } else if (controlsShown) {
            controlsShown = false;
            app.setSoftKeys(1, 2);
        } else {
            switch (menuCursor) {
                case 0:
                    resumeFromPause();
                    break;
                case 1:
                    setVolume((App.profile.volume + 1) % 4);
                    break;
                case 2:
                    openRestartConfirm();
                    quitPending = false;
                    break;
                case 3:
                    controlsShown = true;
                    quitPending = false;
                    app.setSoftKeys(0, 2);
                    break;
                case 4:
                    quitConfirm = true;
                    quitPending = false;
                    menuCursor = 0;
            }
        }
    }

    /**
     * Restarts the race from the grid: resumes, resets the simulation and clock, rearms the start
     * lights and clears crash, steering and camera state.
     */
    public final void resetCar() {
        resumeFromPause();
        carSim.reset();
        clock.set(0);
        lastFrameTime = clock.now();
        timerActive = false;
        crashTimer = 0;
        lastLightStep = -1;
        racing = true;
        sceneReady = false;
        showResults = false;
        targetScore = 0;
        elapsedOffset = 0;
        crashed = false;
        rightTurnAccum = 0.0F;
        leftTurnAccum = 0.0F;
        lastSpeed = 0.0F;
        lastSpeedDelta = 0.0F;
        for (int k = headingHistory.length - 1; k > 0; --k) {
            headingHistory[k] = 0.0F;
        }
        pitchAccum = 0.0F;
        setCamera(0);
        rewardApplied = false;
    }

    /**
     * Fills the rectangle by repeating tileImage under a clip, then restores the previous clip.
     */
    public final void paintTiled(Graphics graphics, int x, int y, int w, int h, int i2, int i3, boolean f1, boolean f2, boolean f3, boolean f4) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        int tileW = tileImage.getWidth();
        int tileH = tileImage.getHeight();
        graphics.setClip(x, y, w, h);
        for (int cx = 0; cx < w; cx += tileW) {
            for (int cy = 0; cy < h; cy += tileH) {
                graphics.drawImage(tileImage, x + cx, y + cy, 0);
            }
        }
        graphics.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Draws a title, a highlighted item or a plain item, centred horizontally.
     */
    public final void drawCenteredText(String text, int y, boolean selected, boolean highlight) {
        if (highlight) {
            app.drawTitle(text, y, UpgradeMenu.font, 0xFFFFFF);
            return;
        }
        if (selected) {
            app.drawTextOutlined(text, App.screenWidth / 2, y, 4, 6, 0xFFFFFF);
            return;
        }
        app.drawText(text, App.screenWidth / 2, y + 4, 4);
    }

    /**
     * Returns 6 in career mode and 1 otherwise.
     */
    public final int getBonusFactor() {
        switch (gameMode) {
            case 3:
                return 6;
            default:
                return 1;
        }
    }

    /**
     * Flips the app's debug display flag.
     */
    public static final void toggleDebug(App app) {
        app.showDebug = !app.showDebug;
    }

    /**
     * Moves the menu cursor to the item under a press: on the results panel the y bands 113–131
     * and 131–149; in the pause menu 18-pixel bands from y 50; in the dialogs 50–68 and 68–86.
     * Presses in the soft-key row are ignored.
     */
    public final void handlePointerPress(int x, int y) {
        if (!waiting && !quitConfirm) {
            if (showResults) {
                int panelX = App.screenWidth / 2;
                int optionX = panelX - 64 + 7;
                int optionY = App.screenHeight - 30 - 150 + 3;
                int optionWidth = App.screenWidth - optionX;
                int optionHeight = optionY + app.menuFont.lineHeight;
                if (x > optionX && x < optionWidth && y > optionY && y < optionHeight) {
                    return;
                }
                if (x > optionX && x < optionWidth && y > 113 && y < 131) {
                    menuCursor = 0;
                    return;
                }
                if (x > optionX && x < optionWidth && y > 131 && y < 149) {
                    menuCursor = 1;
                }
            }
            return;
        }
        int panelX = App.screenWidth / 2;
        if (!quitConfirm && !restartConfirm) {
            if (!controlsShown) {
                int optionX = panelX - 64 + 7;
                int optionY = App.screenHeight - 30 - 150 + 3;
                int optionWidth = App.screenWidth - optionX;
                int optionHeight = optionY + app.menuFont.lineHeight;
                int itemIndex = 1;
                if (x <= optionX || x >= optionWidth || y <= optionY || y >= optionHeight) {
                    if (x > optionX && x < optionWidth && y > 50 && y < 68) {
                        menuCursor = 0;
                    } else {
                        if (x > optionX && x < optionWidth) {
                            itemIndex++;
                            if (y > 68 && y < 86) {
                                menuCursor = 1;
                                return;
                            }
                        }
                        // itemIndex is 2 here, so the bands are 86–104 for item 2, 104–122 for
                        // item 3 and 122–140 for item 4, matching the rows drawn at 50 + 18 ×
                        // item.
                        if (x > optionX && x < optionWidth && y > 50 + 18 * itemIndex++ && y < 50 + 18 * itemIndex) {
                            menuCursor = 2;
                        } else if (x > optionX && x < optionWidth && y > 50 + 18 * itemIndex++ && y < 50 + 18 * itemIndex) {
                            menuCursor = 3;
                        } else if (x > optionX && x < optionWidth && y > 50 + 18 * itemIndex && y < 50 + 18 * (itemIndex + 1)) {
                            menuCursor = 4;
                        }
                    }
                }
            }
        } else {
            int optionX = panelX - 64 + 7;
            int optionY = App.screenHeight - 30 - 70 + 3;
            int optionWidth = App.screenWidth - optionX;
            int optionHeight = optionY + app.menuFont.lineHeight;
            if (x <= optionX || x >= optionWidth || y <= optionY || y >= optionHeight) {
                if (x > optionX && x < optionWidth && y > 50 && y < 68) {
                    menuCursor = 0;
                } else if (x > optionX && x < optionWidth && y > 68 && y < 86) {
                    menuCursor = 1;
                }
            }
        }
    }

    /**
     * Turns a pointer position into soft-key presses: in the soft-key row the right half sends −7
     * and the left half −6; tapping the item area selects the highlighted item, and on the results
     * panel it first moves the cursor. Outside any menu it pauses the race.
     */
    public final void handlePointerDrag(int x, int y) {
        if (waiting) {
            int centerX = App.screenWidth / 2;
            if (!quitConfirm && !restartConfirm) {
                if (controlsShown) {
                    int optionX = centerX - 69 + 7;
                    int optionY = 167 - app.menuFont.lineHeight;
                    int optionWidth = App.screenWidth - optionX;
                    int optionHeight = optionY + app.menuFont.lineHeight;
                    // Only the right half of the soft-key row acts on the controls view.
                    if (x > optionX && x < optionWidth && y > optionY && y < optionHeight && x > centerX) {
                        handleKey(-7);
                        releaseKey(-7);
                    }
                } else {
                    int optionX = centerX - 64 + 7;
                    int optionY = 177 - app.menuFont.lineHeight;
                    int optionWidth = App.screenWidth - optionX;
                    int optionHeight = optionY + app.menuFont.lineHeight;
                    if (x > optionX && x < optionWidth && y > optionY && y < optionHeight) {
                        if (x > centerX) {
                            handleKey(-7);
                            releaseKey(-7);
                        } else {
                            handleKey(-6);
                            releaseKey(-6);
                        }
                    } else if (x > optionX && x < optionWidth && y > 50 && y < 140) {
                        handleKey(-6);
                        releaseKey(-6);
                    }
                }
            } else {
                int optionX = centerX - 64 + 7;
                int optionY = 97 - app.menuFont.lineHeight;
                int optionWidth = App.screenWidth - optionX;
                int optionHeight = optionY + app.menuFont.lineHeight;
                if (x > optionX && x < optionWidth && y > optionY && y < optionHeight) {
                    if (x > centerX) {
                        handleKey(-7);
                        releaseKey(-7);
                    } else {
                        handleKey(-6);
                        releaseKey(-6);
                    }
                } else if (x > optionX && x < optionWidth && y > 50 && y < 86) {
                    handleKey(-6);
                    releaseKey(-6);
                }
            }
            return;
        }
        if (showResults) {
            int centerX = App.screenWidth / 2;
            int optionX = centerX - 64 + 7;
            int optionY = 177 - app.menuFont.lineHeight;
            int optionWidth = App.screenWidth - optionX;
            int optionHeight = optionY + app.menuFont.lineHeight;
            if (x > optionX && x < optionWidth && y > optionY && y < optionHeight) {
                if (x > centerX) {
                    handleKey(-7);
                    releaseKey(-7);
                } else {
                    handleKey(-6);
                    releaseKey(-6);
                }
            } else if (x > optionX && x < optionWidth && y > 113 && y < 131) {
                menuCursor = 0;
                handleKey(-6);
                releaseKey(-6);
            } else if (x > optionX && x < optionWidth && y > 131 && y < 149) {
                menuCursor = 1;
                handleKey(-6);
                releaseKey(-6);
            }
            return;
        }
        pauseRace();
    }

    /**
     * Mirrors handlePointerPress, moving the cursor to the item under the release point.
     */
    public final void handlePointerRelease(int x, int y) {
        if (!waiting && !quitConfirm) {
            if (showResults) {
                int panelX = App.screenWidth / 2;
                int startX = panelX - 64 + 7;
                int frameY = App.screenHeight - 30 - 150 + 3;
                int frameW = App.screenWidth - startX;
                int frameH = frameY + app.menuFont.lineHeight;
                if (x > startX && x < frameW && y > frameY && y < frameH) {
                    return;
                }
                if (x > startX && x < frameW && y > 113 && y < 131) {
                    menuCursor = 0;
                    return;
                }
                if (x > startX && x < frameW && y > 131 && y < 149) {
                    menuCursor = 1;
                }
            }
            return;
        }
        int panelX = App.screenWidth / 2;
        if (!quitConfirm && !restartConfirm) {
            if (!controlsShown) {
                int startX = panelX - 64 + 7;
                int frameY = App.screenHeight - 30 - 150 + 3;
                int frameW = App.screenWidth - startX;
                int frameH = frameY + app.menuFont.lineHeight;
                int textY = 1;
                if (x <= startX || x >= frameW || y <= frameY || y >= frameH) {
                    if (x > startX && x < frameW && y > 50 && y < 68) {
                        menuCursor = 0;
                    } else {
                        if (x > startX && x < frameW) {
                            textY++;
                            if (y > 68 && y < 86) {
                                menuCursor = 1;
                                return;
                            }
                        }
                        if (x > startX && x < frameW && y > 50 + 18 * textY++ && y < 50 + 18 * textY) {
                            menuCursor = 2;
                        } else if (x > startX && x < frameW && y > 50 + 18 * textY++ && y < 50 + 18 * textY) {
                            menuCursor = 3;
                        } else if (x > startX && x < frameW && y > 50 + 18 * textY && y < 50 + 18 * (textY + 1)) {
                            menuCursor = 4;
                        }
                    }
                }
            }
        } else {
            int startX = panelX - 64 + 7;
            int frameY = App.screenHeight - 30 - 70 + 3;
            int frameW = App.screenWidth - startX;
            int frameH = frameY + app.menuFont.lineHeight;
            if (x <= startX || x >= frameW || y <= frameY || y >= frameH) {
                if (x > startX && x < frameW && y > 50 && y < 68) {
                    menuCursor = 0;
                } else if (x > startX && x < frameW && y > 68 && y < 86) {
                    menuCursor = 1;
                }
            }
        }
    }
}
