/*
 * Runs the client side of an ad network inside a MIDlet: it counts launches and runtime, detects
 * the device model, logs in or registers a user, uploads statistics and scores, and stores ad
 * bundles sent back by the server. start shows a loading canvas whose first paint starts event 64
 * on a worker thread, which leads to model detection and then to login, registration or showing a
 * stored bundle. Each request is prepared in the static requestUrl and postBody, then startThread
 * records an event id and run performs the HTTP call and passes the bytes to onTransferComplete,
 * which reads the reply header and picks the next form or request. Forms are built from
 * locale-indexed spec strings by BundleLoader, and their actions return through onEvent. Runtime,
 * user, model, last contact time and images each persist in their own record stores.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Client module of the ad network: registration, login, statistics and
 * bundle exchange with the server.
 *
 * Added to the MIDlet class. Network work runs on a separate thread.
 */
public final class AdController implements Runnable {

    /**
     * Maximum total runtime (ms) allowed without a successful server contact
     */
    private long allowedTime = 24 * 3600L * 1000L;

    /**
     * Maximum number of launches allowed without a successful server contact
     */
    private int retryLimit = 1;

    /**
     * Parent MIDlet object.
     */
    private iMidlet midlet;

    /**
     * Control flag. Set, if Bundle actually shown
     */
    private boolean bundleShown = false;

    /**
     * Control flag. Set, if quit requested
     */
    private boolean exitRequested = false;

    /**
     * Control flag. Set while a score upload is pending
     */
    private boolean scorePending = false;

    /**
     * Number of application launches
     */
    private static int launchCount = 0;

    /**
     * Total runtime (over all launches)
     */
    private static long runtimeMillis = 0;

    /**
     * Start time of the current session
     */
    private static long startTime;

    /**
     * Locale detect result
     */
    public byte localeIndex;

    /**
     * Available locales
     */
    private final String[] localeCodes = {"ru", "en"};

    /**
     * Link to the site, per locale
     */
    public static final String[] viewLinkSpecs = {
        "Q:L:wap.playnet.example:A:Смотреть:http:://wap.playnet.example;",
        "Q:L:wap.playnet.example:A:View:http:://wap.playnet.example;"};

    /**
     * Logo header with a link to the site, per locale
     */
    private final String[] iconSpecs = {
        "I:C:/frx.png:A:Смотреть:http:://wap.playnet.example;",
        "I:C:/frx.png:A:View:http:://wap.playnet.example;"};

    /**
     * Registration form spec
     */
    private final String[] registerFormSpecs = {
        "T:Имя пользователя:uname:str;T:Пароль:upass:str;"
        + "L:C:untitled:reg:Новый пользователь:1;"
        + "Q:L:Пользовательское соглашение:A:Смотреть:http:://www.playnet.example/wap/?page=useraggr;",
        "T:User name:uname:str;T:Password:upass:str;"
        + "L:C:untitled:reg:New user:1;"
        + "Q:L:User agreement:A:View:http:://www.playnet.example/wap/?page=useraggr;"
    };

    /**
     * Registration closing notice
     */
    private final String[] regNoticeSpecs = {
        "S:L:* Регистрация потребует передачу 0.001МБ данных через GPRS;",
        "S:L:* Registration will demand transfer of 0.001Mb of data via GPRS;"
    };

    /**
     * Offer to find more info
     */
    private final String[] moreInfoSpecs = {
        "Q:L:Узнать больше:A:Смотреть:+more|17;",
        "Q:L:More info:A:View:+more|17;"};

    /**
     * Proceed link
     */
    private final String[] signUpSpecs = {
        "N:C:Регистрация:A:Перейти:+return|2;",
        "N:C:Sign Up:A:Proceed:+return|2;"};

    /**
     * Simple back button spec
     */
    private static final String[] backButtonSpecs = {
        "N:C:Назад:A:OK:+return;",
        "N:C:Back:A:OK:+return;"};

    /**
     * GPRS setup info and offer
     */
    private final String[] gprsSetupSpecs = {
        "Q:L:Настройка GPRS-Интернет:A:OK:+more|18;",
        "Q:L:Setup GPRS-Internet:A:OK:+more|18;"};

    /**
     * Close button spec
     */
    private static final String[] exitSpecs = {
        "N:C:Выйти:A:Выйти:+exit;",
        "N:C:Exit:A:Exit:+exit;"};

    /**
     * GPRS setup help text
     */
    private static final String[] gprsHelpSpecs = {
        "S:L:Есть несколько способов настроить GPRS-Интернет::;"
        + "S:L:1) выполнить инструкции с сайта;"
        + "Q:L:wap.playnet.example:A:Смотреть:http:://wap.playnet.example/wap/?page=gprs;"
        + "S:L:(www.playnet.example с компьютера);"
        + "S:L:2) обратиться в службу поддержки PLAYNET (режим работы 8x5) с сайта;"
        + "Q:L:wap.playnet.example:A:Смотреть:http:://wap.playnet.example/wap/?page=feedback;"
        + "S:L:(www.playnet.example с компьютера);"
        + "S:L:3) обратиться в офис продаж, либо ближайший офис Вашего оператора с просьбой подключить GPRS-Интернет(!);"
        + "S:L:4) использовать платный сервис i-Free по автоматической настройке GPRS-Интернет, стоимость 10 рублей;"
        + "Q:L:отправить SMS:A:Отправить:+sms|4444|70|;"
        + "S:L:После настройки GPRS-Интернет, пожалуйста, перезапустите игру и попробуйте проверку снова.;"
        + "S:C:Желаем удачи, Ваш PLAYNET!;",
        "S:L:There are few different ways of setting up GPRS-Internet::;"
        + "S:L:1) follow the instructions on our site;"
        + "Q:L:wap.playnet.example:A:Смотреть:http:://wap.playnet.example/wap/?page=gprs;"
        + "S:L:(www.playnet.example for PC);"
        + "S:L:2) ask for support at PLAYNET support service(8x5) on our site;"
        + "Q:L:wap.playnet.example:A:Смотреть:http:://wap.playnet.example/wap/?page=feedback;"
        + "S:L:(www.playnet.example for PC);"
        + "S:L:3) ask for help in setting up GPRS-Internet(!) on your phone at your cell operator's nearest office or support service;"
        + "S:L:4) you can use i-Free - chargeable service (available only for Russian cell operators) for automatic GPRS-Internet"
        + " set-up for $0,25;"
        + "Q:L:send SMS:A:Send:+sms|4444|70|;"
        + "S:L:Please restart the game after setting up the GPRS-Internet and check your connection again;"
        + "S:C:Good luck, Your PLAYNET!;"
    };

    /**
     * Launch connection test
     */
    private final String[] checkConnSpecs = {
        "Q:L:Проверить доступ в Интернет:A:Смотреть:+more|14;",
        "Q:L:Check Internet connection:A:View:+more|14;"};

    /**
     * Welcome text
     */
    private final String[] welcomeSpecs = {
        "S:L:Добро пожаловать! PLAYNET - мир бесплатного удовольствия! PLAYNET объединяет людей с различными интересами и предоставляет"
        + " возможность получать лицензионные мобильные приложения на все модели мобильных телефонов бесплатно! Стать участником PLAYNET просто::"
        + " достаточно загрузить приложение от PLAYNET, настроить точку доступа к Интернет, а затем один раз зарегистрироваться в"
        + " системе PLAYNET!;"
        + checkConnSpecs[0]
        + "S:L:Регистрация позволит Вам присоединиться к сообществу участников PLAYNET, которое откроет Вам мир новых друзей и впечатлений!"
        + " Заходите на наш сайт;",
        "S:L:Welcome to PLAYNET - the world of free joy!  PLAYNET unites people with different interests and gives you"
        + " opportunity to get authentic mobile software for free! It is easy to become a PLAYNET member - all you have to do is"
        + " download application from PLAYNET, set up Internet connection and sign up in PLAYNET system!;"
        + checkConnSpecs[1]
        + "S:L:This will allow you to join the community of PLAYNET members and will open the world of new friends and excitements!"
        + " Visit our wap/web site;"
    };
    /**
     * Site and support info
     */
    private final String[] supportSpecs = {
        "S:L:(www.playnet.example - на компьютере), загружайте новые игры,"
        + " смотрите статистику и общайтесь! Служба поддержки рада Вашим отзывам и работает в режиме 8x5.;"
        + "S:C:Желаем удачи!;",
        "S:L:(www.playnet.example - for PC), download new games, watch your scores"
        + " and communicate with other PLAYNET members! "
        + "Our support team is always glad to get your comments and works 8 hours a day 5 days a week.;"
        + "S:C:We wish you luck!;"
    };
    /**
     * Explain test connection procedure
     */
    private final String[] testConnSpecs = {
        "S:L:Сейчас будет выполнено тестовое соединение с системой PLAYNET для проверки настройки Интернет на Вашем телефоне."
        + " Появится запрос на подтверждение соединения. Доступ требуется разрешить! Нажмите «Далее»...;"
        + "A:Далее:0:+exit;"
        + "A:Назад:0:+return;"
        + "N:C:Далее:A:Далее:+exit;",
        "S:L:The test connection to the PLAYNET system will be executed now to check the internet connection on your phone."
        + " Your phone will ask you for network connection permission - allow it!;"
        + "A:Proceed:0:+exit;"
        + "A:Back:0:+return;"
        + "N:C:Proceed:A:Proceed:+exit;"
    };
    /**
     * Announce connection test success
     */
    private final String[] setupDoneSpecs = {
        "S:L:Поздравляем, соединение выполнено успешно!"
        + " У Вас настроен выход в Интернет через WAP (WAP-Интернет) или GPRS (GPRS-Интернет)?"
        + " Если Вы не уверены, что телефон использует GPRS-Интернет, рекомендуем проверить настройки. Внимание!"
        + " Правильная настройка GPRS-Интернет позволит Вам платить за Интернет минимум в 30 раз дешевле!"
        + " Будьте внимательны, стандартные настройки SIM-карты от операторов связи часто активизируют WAP-Интернет,"
        + " но к счастью положение легко поправить!"
        + " Проверьте Ваш телефон на соответствие экономичным настройкам.;"
        + gprsSetupSpecs[0],
        "S:L:Congratulations, you have succesfully connected to the PLAYNET system!"
        + " Do you know whether your internet connection uses WAP (WAP-internet) or GPRS (GPRS-Internet)?"
        + " If you are not confident that your phone is using GPRS-Internet, we advise you to check the network settings. "
        + "Attention! The correct setting of GPRS-Internet will allow you to pay at least 30 times less for the internet (for Russian"
        + " cell operators)! Be careful, default settings of SIM cards of most cell operators usually activate WAP-internet. "
        + "Fortunately, it is easy to correct this! Check your phone for compliance with efficient settings.;"
        + gprsSetupSpecs[1],
    };
    /**
     * Welcome message
     */
    private final String[] introSpecs = {
        "S:L:Добро пожаловать! Вас приветствует система PLAYNET - это качественные и бесплатные продукты на все модели телефонов!;"
        + moreInfoSpecs[0]
        + "S:L:Стать участником PLAYNET просто - пройдите регистрацию, которая требуется всего один раз!"
        + " Удачи!;",
        "S:L:Welcome! This application is supported by PLAYNET system - free high-quality applications for all phones!;"
        + moreInfoSpecs[1]
        + "S:L:It is quite easy to become a PLAYNET member - just sign up once! Good luck!;",
    };
    /**
     * Score post success.
     */
    private final String[] scoreSpecs = {
        "S:L:Ваши очки успешно сохранены на сервере PLAYNET!;"
        + "S:L:Посмотреть общий рейтинг можно перейдя по ссылке;"
        + "Q:C:Посмотреть общий рейтинг:A:URL:",
        "S:L:Your score is successfully saved at PLAYNET server!;"
        + "Q:C:View ratings:A:URL:"
    };
    /**
     * When the connection to the server fails.
     */
    private final String[] connectFailSpecs = {
        "S:L:Не удалось соединиться с системой PLAYNET! Если Вы не понимаете в чем проблема,"
        + " пожалуйста, следуйте дальнейшим инструкциям;"
        + gprsSetupSpecs[0]
        + "S:L:После проведения настройки и проверки GPRS-Интернет - перезапустите приложение еще раз.;"
        + "S:L:Не отчаивайтесь!;"
        + "S:C:Желаем удачи, Ваш PLAYNET!;"
        + exitSpecs[0]
        + viewLinkSpecs[0],
        "S:L:Unable to connect to PLAYNET system! If you do not know the cause of that problem, please, follow the instructions;"
        + gprsSetupSpecs[1]
        + "S:L:Please restart the application after setting up and testing the internet connection.;"
        + "S:L:Please, do not give up!;"
        + "S:C:We wish you luck, Your PLAYNET!;"
        + exitSpecs[1]
        + viewLinkSpecs[1]
    };
    /**
     * Wrong package received
     */
    private final String[] wrongPackageSpecs = {
        "S:L:Получен ошибочный пакет. Вы можете продолжить игру.;",
        "S:L:Wrong package received. You can continue game.;"
    };
    /**
     * New user
     */
    private final String[] registeredSpecs = {
        "S:L:Поздравляем! Вы только что зарегистрировали своего пользователя в системе PLAYNET. Используйте свое имя в других играх"
        + " и в дальнейшем Вы будете получать различные бонусы и полезную информацию.;",
        "S:L:Congratulations! You have just registered a new user in PLAYNET system. Use this name in other games and in further you"
        + " will receive various bonuses and helpful information.;"
    };
    /**
     * User not found
     */
    private final String[] userNotFoundSpecs = {
        "S:L:Пользователь с введенными Вами данными не существует или при вводе допущена ошибка. Попробуйте повторить вход или"
        + " зарегиструйте нового пользователя.;",
        "S:L:The user with the data you entered does not exist. Try to login again or register a new user.;"
    };
    /**
     * User exists
     */
    private final String[] userExistsSpecs = {
        "S:L:Пользователь с таким именем уже существует, попробуйте зарегистрироваться с другим именем.;",
        "S:L:The user with the name you entered already exists. Try to register with another name.;"
    };
    /**
     * Explains that the phone model was not detected.
     */
    private String[] modelHelpSpecs = {
        "S:L:Мы заботимся о Вас! Система проверки совместимости приложения не смогла автоматически определить Вашу модель телефона."
        + " Пожалуйста, выберите Вашу модель в списке::;",
        "S:L:We care about you! Compatibility check system can not detect your phone model."
        + " Please choose your phone model in the list::;"
    };
    /**
     * Proceed button and offer to download a build for another model.
     */
    private String[] modelDownloadSpecs = {
        "N:C:Продолжить:A:Продолжить:+exit;"
        + "S:L:Если Ваша модель отсутсвует в списке, для корректной работы рекомендуем бесплатно загрузить данное приложение"
        + " для Вашего телефона.;"
        + "N:C:Загрузить:A:Загрузить:",
        "N:C:Proceed:A:Proceed:+exit;"
        + "S:L:If you don't see your phone model in list we strongly recommend you to download version of this application for "
        + "your phone model for proper use of application.;"
        + "N:C:Download:A:Download:",
    };
    /**
     * Model choice list of the form.
     */
    private final String[] modelChooseSpecs = {
        "L:L:Выберете модель телефона:model:",
        "L:L:Choose phone model:model:"
    };
    /**
     * Authorized user id, name and password.
     */
    public static String userId = "-1", userName = null, userPass = null;
    /**
     * The constructor raises this to at least 3; it is not read anywhere else in this class.
     */
    public static int pollLimit = 5;
    /**
     * Event handled by the worker thread.
     */
    private static byte eventId = -1;
    /**
     * URL of the next request.
     */
    private static String requestUrl;
    /**
     * Postbody string.
     */
    private static String postBody;
    /**
     * Bundles sent with the last request
     */
    private Vector bundleList;
    /**
     * Screen sizes
     */
    public int canvasWidth, canvasHeight;
    /**
     * Instance of Canvas
     */
    public LoadingCanvas loadingCanvas;
    /**
     * Set while the loading animation runs
     */
    public boolean loading;
    /**
     * Set while scores are being sent
     */
    private boolean sendingScores;
    /**
     * Form stack
     */
    public Stack formStack = new Stack();
    /**
     * Device models from the application properties
     */
    public Vector deviceModels = new Vector();
    /**
     * Null until it is read from the ADModel3 store, detected, or picked on the model form; while
     * it is null, onCanvasReady stops before any login, and its value is sent in every statistics
     * POST body.
     */
    static private String deviceModel;
    /**
     * Filled by detectDeviceModel from readImei and shown on the model-choice form; it becomes "-"
     * there if it is still null.
     */
    static private String imei;
    /**
     * Prefix of every request URL and of the score link; the constructor replaces it with the
     * AD-Site application property when that property is present.
     */
    public static String baseUrl = "http://www.playnet.example";
    /**
     * Set each time form 103 is built, from the application name and the current user name.
     */
    public static String showScorePath = "";
    /**
     * Comes from AD-Distributor with ':' and '=' turned into '_', because the value is placed both
     * in a ':'-separated form spec and in a query parameter; the constructor falls back to a fixed
     * default when it is missing or empty.
     */
    public static String distributor = null;
    /**
     * Kilobytes received in the current request
     */
    public int receivedKb = 0;
    /**
     * Estimated cost shown on the loading screen
     */
    public int costUnits = 0;
    /**
     * Chances (out of 10) of showing another bundle, per attempt
     */
    public int[] attemptLimits = {5, 6};
    /**
     * Number of bundle show attempts so far
     */
    public int attemptIndex;
    /**
     * Last Bundle id
     */
    public long lastBundleId = -1;

    /**
     * Worker thread: handles the pending event.
     */
    public final void run() {
        // Handles exactly one event per thread, the one startThread stored: 64 means the loading
        // canvas has painted for the first time, and any other id is a network request whose reply
        // goes to onTransferComplete with that same id.
        log(" <> Thread run. theradEventID=" + eventId);
        System.gc();
        try {
            if (eventId != -1) {
                if (eventId == 64) {
                    onCanvasReady();
                } else {
                    // A null postBody selects a GET request. Otherwise the body is POSTed and then
                    // cleared, so the next request defaults to GET unless a new body is prepared.
                    if (postBody == null) {
                        onTransferComplete(eventId, this.httpRequest(false, this.requestUrl, null));
                    } else {
                        onTransferComplete(eventId, this.httpRequest(true, this.requestUrl, this.postBody));
                        this.postBody = null;
                    }
                }
            }
        } catch (Exception e) {
            // Failures are only logged here. No form is shown from this point, so the screen stays
            // on whatever was current.
            log(" <>  Thread err=" + e.toString());
            e.printStackTrace();
        }
        log(" <>  Thread completed. theradEventID=" + eventId);
    }

    /**
     * Constructor.
     */
    public AdController(iMidlet midlet) {
        // Runs once per MIDlet instance, but the runtime and launch counters are static, so the
        // values loaded here are shared by every instance.
        this.midlet = midlet;
        try {
            String s;
            // Any failure or missing property leaves the default baseUrl unchanged.
            if ((s = getAppProperty2("AD-Site")) != null) {
                baseUrl = s;
            }
        } catch (Exception e) {
        }
        startTime = System.currentTimeMillis();
        byte bb[] = null;
        // LOAD total apllication runtime, if any
        if ((bb = loadRecord("ADRuntime3")) != null) {
            String S = new String(bb);
            int ix;
            if ((ix = S.indexOf(':')) != -1) {
                try {
                    runtimeMillis = Long.parseLong(S.substring(0, ix));
                    launchCount = Integer.parseInt(S.substring(ix + 1));
                } catch (NumberFormatException nfe) {
                    log("E: invalid ADRuntime3");
                }
            }
        }
        // When no record exists, this makes runtimeMillis exactly 1, and onCanvasReady treats that
        // value as the first session. A successful bundle exchange also resets it to 1.
        ++runtimeMillis; // Make runtime to START from 1ms in a first session !!!
        // Counts the current launch. saveRuntime then writes both counters right away, so the
        // launch is recorded even if the application is killed before accumulateRunTime runs.
        ++launchCount;
        // save total runtime
        saveRuntime();
        try {
            // When the property is absent, getAppProperty2 returns null and the replace call
            // throws; the empty catch then leaves distributor null, and the check below supplies
            // the default.
            distributor = getAppProperty2("AD-Distributor");
            distributor = distributor.replace(':', '_').replace('=', '_');
        } catch (Exception e) {
        }
        if (distributor == null || distributor.equals("")) {
            distributor
                    = "playnet.example";
        }
        // Clamps the offline limits: allowedTime to at most one day, retryLimit to at most 3, and
        // pollLimit to at least 3. With the initial values, allowedTime stays one day and
        // retryLimit stays 1.
        allowedTime = allowedTime > 24 * 3600 * 1000L ? 24 * 3600 * 1000L : allowedTime;
        retryLimit = retryLimit > 3 ? 3 : retryLimit;
        pollLimit = pollLimit < 3 ? 3 : pollLimit;
    }

    /**
     * Detects the locale and shows the loading screen.
     */
    public final void start() {
        // A locale containing "ru" anywhere, in any case, selects index 0 (the Russian specs).
        // Everything else, including a null property, selects 1 (English). For example, "ru-RU"
        // gives 0 and "en-US" gives 1.
        String locale = System.getProperty("microedition.locale");
        localeIndex = 1;
        // set locale
        if (locale != null && locale.toLowerCase().indexOf("ru") >= 0) {
            localeIndex = 0;
        }
        log("< AD Run: runtime=" + runtimeMillis + "; allowed=" + allowedTime + " locale=" + this.localeCodes[localeIndex] + ">");
        // Passing true leaves painted false, so the canvas's first paint stores the screen size
        // and starts event 64. The whole flow therefore waits for the canvas to be shown.
        this.loadingCanvas = new LoadingCanvas(true);
        showCanvas(false);
    }

    /**
     * Set up progress Canvas.
     */
    private void showCanvas(boolean b) {
        // False selects the "Connecting..." label and true selects "Sending scores...". The
        // counters are zeroed so the canvas shows 0 kB for the coming request.
        sendingScores = b;
        log("-= SET DUMP CANVAS =-");
        loadingCanvas.resetProgress();
        receivedKb = 0;
        costUnits = 0;
        // The synchronous repaint right after setCurrent makes the first paint, and with it the
        // first-paint hook, happen as soon as the canvas is displayed.
        this.getDisplay().setCurrent(loadingCanvas);
        loadingCanvas.repaint();
        loadingCanvas.serviceRepaints();
    }

    /**
     * Event results after Canvas ready.
     */
    private void onCanvasReady() {
        log("canvasReadyEvent");
        // Clears the pending event so later code does not see 64.
        eventId = -1;
        // detectDeviceModel may show the model-choice form and leave deviceModel null. The second
        // check then returns, and onEvent with id 21 calls this method again after the user picks
        // a model.
        if (this.deviceModel == null) {
            detectDeviceModel();
        }
        if (this.deviceModel == null) {
            return;
        }
        // A value above 1 means earlier sessions have been counted, so the stored or preset user
        // is logged in or registered. In the first session, a stored bundle or the game is shown
        // instead, through showEventForm(4).
        if (runtimeMillis > 1) {
            loginOrRegister();
        } else {
            this.showEventForm((byte) 4);
        }
    }

    /**
     * Installs the chances used by onEvent to decide whether to show another bundle after one is
     * closed, and restarts counting at the first entry.
     */
    public final void setAttemptLimits(int[] lims) {
        attemptLimits = lims;
        attemptIndex = 0;
    }

    /**
     * The argument serves twice: it is passed to the bundle form to report back when that form
     * closes, and it selects the fallback when no bundle is shown.
     */
    public final void showEventForm(byte EVT_PREVIOUS_SCREEN) {
        showCanvas(false);
        SaveBundle slot;
        log("showBundleForm");
        // lastBundleId is passed to selectBundle and then replaced with the chosen id, so each
        // call gives selectBundle the bundle shown the time before.
        if (!bundleShown && (slot = SaveBundle.selectBundle(lastBundleId)) != null) {
            lastBundleId = slot.bundleId;
            getDisplay().setCurrent(new BundleLoader(slot, this.midlet, this, EVT_PREVIOUS_SCREEN).menu);
        } else {
            // we have to decide manually, what to do...
            bundleShown = false;
            // Fallback when no bundle is shown: 4 starts the game, or restores the screen if the
            // MIDlet was resumed; 8 restores the screen; any other value quits the MIDlet and
            // ignores errors from quit.
            if (EVT_PREVIOUS_SCREEN == 4) {
                if (!midlet.resumed) {
                    midlet.startGame();
                } else {
                    iMidlet.restoreScreen();
                }
            } else if (EVT_PREVIOUS_SCREEN == 8) {
                iMidlet.restoreScreen();
            } else {
                try {
                    this.midlet.quit();
                } catch (Exception exc) {
                }
            }
        }
    }

    /**
     * Does nothing without a saved user. Otherwise it shows the canvas in score mode and sets
     * scorePending, so the chain of event 1, then requestProc(0), then event 32 ends on the score
     * form 103 instead of a bundle.
     */
    public final void resumeIfLoggedIn() {
        if (hasStoredUser()) {
            showCanvas(true);
            this.sendingScores = true;
            this.scorePending = true;
            loginStored();
        }
    }

    /**
     * Save total runtime and launch count
     */
    static private void saveRuntime() {
        // Writes "runtime:launches" as decimal text in the platform default encoding. The
        // constructor reads it back by splitting at ':'.
        saveRecord(("" +
                runtimeMillis +
                ":" +
                launchCount).getBytes(), "ADRuntime3");
    }

    /**
     * Save user name and password
     */
    static private void saveUser(String uname, String upass) {
        // Uses the same "uname#NAME|upass#PASS|" layout that loginToServer parses, for example
        // "uname#bob|upass#pw|", so the saved record can be passed to loginToServer unchanged.
        final String user =
                "uname#" +
                uname +
                "|upass#" +
                upass +
                "|";
        try {
            saveRecord(user.getBytes("UTF-8"), "ADUser3");
        } catch (Exception ex) {
            log(ex.toString());
        }
    }

    /**
     * Save the device model.
     */
    static private void saveModel() {
        // Writes the model as UTF-8. Failures are only logged, so the model is detected again on
        // the next launch.
        log("Saved device model: " + deviceModel);
        try {
            saveRecord(deviceModel.getBytes("UTF-8"), "ADModel3");
        } catch (Exception ex) {
            log(ex.toString());
        }
    }

    /**
     * Save stats time before exit.
     */
    public static void accumulateRunTime() {
        // startTime is not reset, so each call adds the whole time since the constructor ran. The
        // value is stored right away.
        runtimeMillis += System.currentTimeMillis() - startTime;
        log("App run time saved: " + runtimeMillis);
        saveRuntime();
    }

    /**
     * Sends a GET or POST request and returns the response body, or null on failure.
     */
    private byte[] httpRequest(boolean postRequest, String urlWr, String postBody) {
        // Returns the full response body, or null when anything fails, including running out of
        // memory. Progress is reported through loadingCanvas, receivedKb and the loading flag
        // while the body is read.
        HttpConnection c = null;
        DataInputStream is = null;
        DataOutputStream os = null;
        ByteArrayOutputStream bo = null;
        int count;
        log("1. begin http");
        try {
            byte[] buf = new byte[256];
            long totalBytesReceived = -1;
            long bytesTotal = -1;
            String content_length = null;
            // Reset progress watch and load progress form in thread
            if (this.loadingCanvas != null) {
                this.loadingCanvas.resetProgress();
                (new Thread(loadingCanvas)).start();
            }
            c = (HttpConnection) Connector.open(urlWr, Connector.READ_WRITE, true);
            // The body is written byte by byte in the platform default encoding. Opening the input
            // stream below sends the request.
            if (postRequest) {
                c.setRequestMethod(HttpConnection.POST);
                os = c.openDataOutputStream();
                byte[] postData = postBody.getBytes();
                for (int i = 0; i < postData.length; ++i) {
                    os.writeByte(postData[i]);
                }
            } else {
                c.setRequestMethod(HttpConnection.GET);
            }
            is = new DataInputStream(c.openDataInputStream());
            // A known Content-Length switches the canvas from the sliding bar to percent mode by
            // clearing loading, which also ends the animation thread. Without it, the animation
            // runs until the body is fully read.
            if ((content_length = c.getHeaderField("content-length")) != null) {
                bytesTotal = Integer.parseInt(content_length);
                totalBytesReceived = 0;
                loading = false;
            }
            log("Awaiting to receive " + content_length + " bytes");
            // Pre-sizes the buffer to the declared length when one is given.
            bo = (bytesTotal > 0) ? new ByteArrayOutputStream((int) bytesTotal) : new ByteArrayOutputStream();
            boolean completed100 = false;
            // Reads in 256-byte chunks until end of stream, or, when a length was declared, until
            // that many bytes have been stored.
            while (((-1 != (count = is.read(buf, 0, buf.length))) || completed100)
                    && (totalBytesReceived < bytesTotal || bytesTotal <= 0)) {
                // Trims a chunk that would pass the declared length. For example, with 1000
                // declared, 900 already stored and 256 read, only 100 bytes are written.
                if (totalBytesReceived + count > bytesTotal && bytesTotal > 0) {
                    count = (int) (bytesTotal - totalBytesReceived);
                }
                bo.write(buf, 0, count);
                if (bytesTotal > 0) {
                    totalBytesReceived += count;
                    // The canvas is repainted only when progress has grown by more than 3 points
                    // since the last repaint, or has reached 100. For example, after painting 10%,
                    // the next repaint comes at 14%. receivedKb is the whole number of kilobytes.
                    long percentCompleted = (100 * totalBytesReceived) / bytesTotal;
                    if (percentCompleted <= 100) {
                        if (loadingCanvas != null && (loadingCanvas.progressPercent + 3 < percentCompleted || percentCompleted == 100)) {
                            loadingCanvas.progressPercent = percentCompleted;
                            receivedKb = (int) (totalBytesReceived / 1024);
                            loadingCanvas.repaint();
                            loadingCanvas.serviceRepaints();
                            log("... Received " + totalBytesReceived + " bytes");
                            log(receivedKb + "kB");
                        }
                    } else {
                        completed100 = true;
                    }
                }
            }
        } catch (Throwable e) {
            // bo may still be null here if the failure came before it was created; that close call
            // is inside its own catch.
            log("Exception: " + e.toString());
            loading = false;
            try {
                bo.close();
            } catch (Exception exc) {
            }
            System.gc();
            return null;
        } finally {
            // Streams and the connection are closed whether the read succeeded or not, and close
            // errors are only logged.
            try {
                if (c != null) {
                    c.close();
                }
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                log("Exception4: " + e.toString());
            }
        }
        // Clears loading for responses without a declared length, which ends the animation thread.
        loading = false;
        log(" > P Bytes from " + urlWr);
        return bo.toByteArray();
    }

    /**
     * Saves image data to a new record store; returns its index.
     */
    static private int saveImageRecord(byte[] data, int offs, int len) {
        // Each image gets its own store named "image3" plus the first free index. The index, not
        // the record id, is returned, and it becomes the image's reference in the bundle text.
        int recNum = -1;
        int idx = findFreeImageIndex();
        RecordStore rs = null;
        String rms = "image3" + idx;
        try {
            rs = RecordStore.openRecordStore(rms, true);
            recNum = rs.addRecord(data, offs, len);
            log("Saved with recId = " + recNum);
        } catch (RecordStoreFullException e) {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
                RecordStore.deleteRecordStore(rms);
                rs = null;
            } catch (Exception r) {
                return idx;
            }
            return -1;
        } catch (Exception e) {
            log("Some error occured (saving image)");
            return idx;
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
        return idx;
    }

    /**
     * Finds the first unused image record store index.
     */
    static private int findFreeImageIndex() {
        // Probes "image30", "image31" and so on without creating them; the first name that cannot
        // be opened is free. For example, with image30 and image31 present, the result is 2. A
        // deleted store earlier in the sequence is found and reused first.
        int idx = 0;
        RecordStore rs;
        boolean stop = false;
        String rms = "";
        while (!stop) {
            try {
                rms = "image3" + idx;
                rs = RecordStore.openRecordStore(rms, false);
                rs.closeRecordStore();
                ++idx;
            } catch (Exception e) {
                stop = true;
            }
        }
        log("Found free image index = " + idx);
        return idx;
    }

    /**
     * Read simple number save record.
     */
    private static long loadLongRecord(String rms) {
        // Returns 0 when the store is missing. Text that is not a number makes parseLong throw to
        // the caller. It is used for the last-contact time, stored as decimal milliseconds.
        byte[] res;
        String ls = null;
        long lv = 0;
        if ((res = loadRecord(rms)) != null) {
            try {
                ls = new String(res, "UTF-8");
            } catch (Exception e) {
                ls = "0";
            }
            lv = Long.parseLong(ls);
        }
        return lv;
    }

    /**
     * Reads the first record of a record store, or null.
     */
    private static byte[] loadRecord(String rms) {
        // Only record 1 is read. saveRecord recreates its store each time, so every store written
        // through it holds a single record with id 1. A missing store or any error gives null.
        RecordStore rs = null;
        byte[] res = null;
        try {
            rs = RecordStore.openRecordStore(rms, false);
            log("recs in " + rms + " =" + rs.getNumRecords());
            res = rs.getRecord(1);
            rs.closeRecordStore();
        } catch (Exception e) {
            log("Some error occured (load from rms +" + rms + ") " + e.toString());
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
        return res;
    }

    /**
     * Replaces a record store with one holding the given data.
     */
    static private void saveRecord(byte[] s, String n) {
        // Deleting first makes the new data record 1 of a fresh store. If the write then fails,
        // the old content is already gone and the error is only logged.
        RecordStore rs = null;
        try {
            RecordStore.deleteRecordStore(n);
        } catch (Exception image) {
        }
        try {
            rs = RecordStore.openRecordStore(n, true);
            rs.addRecord(s, 0, s.length);
            rs.closeRecordStore();
            log("(saved to rms" + s + " to " + n + ")");
        } catch (Exception e) {
            log("Some error occured (save to rms " + n + ")");
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Logs in the stored user to send scores, else logs in or registers.
     */
    private void loginStored() {
        // Event 1 marks a login made to send scores; onTransferComplete answers it with a
        // statistics-only request. Decoding errors are ignored, so nothing further happens in that
        // case.
        byte bb[] = null;
        if ((bb = loadRecord("ADUser3")) != null) {
            try {
                loginToServer(new String(bb, "UTF-8"), (byte) 1);
            } catch (Exception ex) {
            }
        } else {
            loginOrRegister();
        }
    }

    /**
     * Create User, if not exists. Do login.
     */
    private void loginOrRegister() {
        // Event 3 marks a plain login at startup. After success, onTransferComplete requests
        // bundles directly, without the registration form.
        log("loginToAD");
        byte bb[] = null;

        if ((bb = loadRecord("ADUser3")) != null) {
            // user saved, try login
            try {
                loginToServer(new String(bb, "UTF-8"), (byte) 3);
            } catch (Exception ex) {
            }
        } else {
            // user is not saved
            String suname = null;
            try {
                suname = getAppProperty2("AD-User");
            } catch (Exception exc) {
            }
            if (suname == null) {
                suname = "";
            }
            int old;
            // An AD-User value containing "??" makes the client register an account without
            // asking: the text before "??" is kept, any text after it is dropped, and 10 random
            // letters are appended. For example, "guest??" becomes "guest" followed by 10 letters.
            if ((old = suname.indexOf("??")) != -1) {
                // register random guy
                Random r = new Random();
                r.setSeed(System.currentTimeMillis());
                String randp = "";
                for (int j = 0; j < 10; ++j) {
                    int ri;
                    // nextInt() % 25 lies between -24 and 24. Negating makes it 0 to 24, so the
                    // letters range from 'a' to 'y'.
                    if ((ri = r.nextInt() % 25) < 0) {
                        ri = -ri;
                    }
                    char rc = (char) ('a' + ri);
                    randp += rc;
                }
                suname = suname.substring(0, old) + randp;
                try {
                    // The password sent is the decimal hash of the random letters, and that hash
                    // string is what saveUser stores. loginToServer hashes it once more for the
                    // URL, and "reg=1" turns the request into a registration.
                    loginToServer("uname#" + suname +
                            "|upass#" + hashString(randp) +
                            "|reg=1", (byte) 3);
                } catch (Exception ex) {
                }
            } else {
                // show the register form with the preset user name
                BundleLoader bl = this.showForm((byte) 2);
                bl.menu.findItemByName("uname").text = suname;
            }
        }
    }

    /**
     * Handles an action from a form.
     */
    public final void onEvent(String paramString, byte eventId, SaveBundle bun) {
        // The loading canvas is shown first, so every action leaves the form at once, even the
        // ones that end up on another form.
        showCanvas(false);
        // Events 4 and 16 come from closed bundle forms, whose saved state is stored before any
        // decision is made.
        if (eventId == 4 || eventId == 16) {
            if (bun != null) {
                bun.save(true);
            }
            // Decides whether to show another bundle. The attempt counter goes up on every close.
            // Bundles stop when the closed bundle uses slot 0, when the list runs out, or when a
            // random value from -9 to 9 is at least the current limit. With {5,6}, the first close
            // continues on -9..4, the second on -9..5, and the third always stops. After that the
            // limits stay null until setAttemptLimits is called again.
            if (this.attemptLimits != null) {
                ++this.attemptIndex;
                if ((bun != null && bun.slot == 0) || this.attemptIndex > this.attemptLimits.length
                        || new Random(System.currentTimeMillis()).nextInt() % 10 >= this.attemptLimits[this.attemptIndex - 1]) {
                    this.attemptLimits = null;
                } else {
                    System.gc();
                    showEventForm(eventId);
                    return;
                }
            }
        }
        if (eventId == 2) {
            // Register button pressed, send POST
            log("!!!!!!!!!!!!!!!!!!!!!!!!");
            // paramString holds the register form's fields, which loginToServer reads in its
            // "uname#..|upass#..|extra" layout.
            this.loginToServer(paramString, (byte) 2);

        } else if (eventId == 4) {
            // When no exit was flagged, the game is started.
            if (exitRequested) {
                exitRequested = false;
                iMidlet.restoreScreen();
            } else {
                midlet.startGame();
            }

        } else if (eventId == 6) {
            // Request BUNDLES button pressed
            requestBundles();
        } else if (eventId == 8) {
            // Event 8 comes from a bundle form opened while returning to the game. Its state is
            // saved and the game screen is restored.
            if (bun != null) {
                bun.save(true);
            }
            iMidlet.restoreScreen();
        } else if (eventId == 9) {
            // Event 9 comes from the score form 103. A stored bundle may be shown before the game
            // screen is restored.
            showEventForm((byte) 8);
        } else if (eventId == 14) {
            // Event 14 comes from the test-connection form; the request itself is started by
            // testConnection.
            testConnection();
        } else if (eventId == 18) {
            this.midlet.quit();
        } else if (eventId == 21) {
            // Event 21 comes from the model-choice form. Once the model is stored, onCanvasReady
            // continues the startup that stopped for the missing model.
            log("FRM_GET_DEVICE_MODEL: " + paramString);
            setModelFromName(paramString);
            onCanvasReady();
        } else if (eventId == 16) {
            try {
                this.midlet.quit();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Check, if previosuly saved user
     */
    public static boolean hasStoredUser() {
        // A saved user means resumeIfLoggedIn and startup use the stored name and password instead
        // of showing the register form.
        if (loadRecord("ADUser3") != null) {
            return true;
        }
        return false;
    }

    /**
     * Check, if ever logged in.
     */
    private static boolean hasLastDate() {
        // The ADlastd3 store is written only after a successful bundle exchange. Without it,
        // onTransferComplete shows the failure form when no reply arrives.
        if (loadRecord("ADlastd3") != null) {
            return true;
        }
        return false;
    }

    /**
     * Logs in or registers at the server.
     */
    private void loginToServer(String uParams, byte eventId) {
        // Event 14, the connection test, uses the same URL building as real logins, but its dummy
        // credentials are not stored.
        log("loginToServer params");
        if (this.loadingCanvas != null) {
            this.getDisplay().setCurrent(this.loadingCanvas);
        }
        // The first two '|' tokens are "uname#NAME" and "upass#PASS"; the text after '#' in each
        // is taken as the value. For example, "uname#bob|upass#pw|reg#1" gives login "bob",
        // password "pw" and extra text "reg#1".
        Tokenizer tok = new Tokenizer(uParams, '|');
        Tokenizer eq;
        eq = new Tokenizer(tok.next(), '#');
        eq.next();
        String login = eq.next();
        eq = new Tokenizer(tok.next(), '#');
        eq.next();
        String pass = eq.next();
        if (eventId != 14) {
            userName = login;
            userPass = pass;
            saveUser(userName, userPass);
        }
        // Any remaining text becomes extra query parameters, with '#' turned into '=', so "reg#1"
        // becomes "&reg=1".
        String regInfo = tok.next();
        String extraInfo;
        if (regInfo != null) {
            extraInfo = ("&" + regInfo).replace('#', '=');
        } else {
            extraInfo = "";
        }
        // The name is percent-encoded and the password is sent only as the decimal hashString
        // value. The result has the form baseUrl +
        // "/doLog?apid=VERSION&uname=bob&upass=HASH&reg=1".
        String url = baseUrl + "/doLog?apid=" +
                iMidlet.getVersion() +
                "&uname=" +
                urlEncode(login) +
                "&upass=" +
                hashString(pass) +
                extraInfo;
        // A trailing '&' is removed, so the query never ends with an empty parameter.
        if (url.charAt(url.length() - 1) == '&') {
            url = url.substring(0, url.length() - 1);
        }
        // requestUrl is read both by run and by onTransferComplete, which looks for "reg=1" in it
        // to tell a registration from a login.
        requestUrl = url;
        startThread(eventId);
    }

    /**
     * on event thread proc.
     */
    private void startThread(byte eventId) {
        // Every call starts a new thread. Nothing queues requests, and eventId is static, so a
        // second call before the first thread reads it replaces the first id.
        log("runThreadedEvent");
        this.eventId = eventId;
        Thread t = new Thread(this);
        t.start();
    }

    /**
     * on event transfer complete.
     */
    private void onTransferComplete(byte eventId, byte[] buffer) {
        // Clears the shared event id, while the local eventId parameter keeps the id of this
        // reply.
        AdController.eventId = -1;

        log("byteTransferCompleteEvent. Id=" + eventId);
        int newLine = 0;
        byte[] readBuffer = null;
        String sReplyHead = null;
        // Replies longer than 50 bytes are cut after their second ';'. For example,
        // "U:42;BC:2;B:..." gives the header "U:42;BC:2;". Shorter replies are used whole. A long
        // reply with fewer than two ';' leaves readBuffer null, decoding then fails, and the reply
        // counts as missing.
        if (buffer != null) {
            if (buffer.length > 50) {
                for (int i = 0; i < buffer.length; ++i) {
                    if (buffer[i] == (byte) ';') {
                        if (newLine != 0) {
                            readBuffer = new byte[i + 1];
                            System.arraycopy(buffer, 0, readBuffer, 0, i + 1);
                            break;
                        } else {
                            newLine = 1;
                        }
                    }
                }
            } else {
                readBuffer = buffer;
            }
            try {
                sReplyHead = new String(readBuffer, "UTF-8");
            } catch (Exception e) {
                sReplyHead = null;
                log("error with encoding: " + e.toString());
            }
            log(" received " + buffer.length + " bytes ");
            log(" header: " + sReplyHead);
        }
        // Without a reply, the failure form 16 is shown when launches exceed retryLimit, when
        // runtime has reached allowedTime, or when the server was never reached. For example, with
        // retryLimit 1 the second launch without contact ends here. Otherwise each event below
        // handles the missing reply itself.
        boolean gotReply = sReplyHead != null;
        if (!gotReply) {
            log("Authorized failed: no connection or server failure");
            if (launchCount > retryLimit || runtimeMillis >= allowedTime || !hasLastDate()) {
                this.showForm((byte) 16);
                return;
            }
        }
        // Events 1, 2 and 3 are logins and registrations. Without a reply, they fall back to a
        // stored bundle or the game.
        if (eventId == 2 || eventId == 3 || eventId == 1) {
            if (!gotReply) {
                log("Authorized failed: no connection or server failure");
                this.showEventForm((byte) 4);
            } else {
                Tokenizer tok = new Tokenizer(sReplyHead, ';');
                Tokenizer eq = new Tokenizer(tok.next(), ':');
                String val;
                // The first header field must be "U:<id>" with an id other than "-1". That id
                // becomes userId for all later requests.
                if (eq.next().charAt(0) == 'U' && (val = eq.next()).compareTo("-1") != 0) {
                    userId = val;
                    log("Authorized with UID = " + userId);
                    // A successful registration from the form (event 2 with "reg=1") shows form
                    // 102. A score login (event 1) sends statistics without asking for bundles.
                    // Every other success, including the automatic registration under event 3,
                    // requests bundles.
                    if ((eventId != 3 && requestUrl.indexOf("reg=1") != -1) || eventId == 1) {
                        if (eventId == 1) {
                            requestProc(0); // send statistics, request no bundles
                        } else {
                            scorePending = false;
                            this.showForm((byte) 102);
                        }
                    } else {
                        scorePending = false;
                        this.requestBundles();
                    }
                } else {
                    log("Authorized failed:" + sReplyHead);

                    // On failure, "reg=1" in the URL means the name was taken (form 101);
                    // otherwise the user was not found (form 100). Both forms carry the register
                    // form again.
                    if (requestUrl.indexOf("reg=1") >= 0) {
                        this.showForm((byte) 101);
                    } else {
                        this.showForm((byte) 100);
                    }

                }
            }
        } else if (eventId == 14) {
            // The connection test only checks for a decodable reply: a reply gives form 19 and no
            // reply gives form 16.
            if (!gotReply) {
                this.showForm((byte) 16);
            } else {
                this.showForm((byte) 19);
            }
        } else if (eventId == 32) {
            // Event 32 is the bundle exchange. A null header or a rejected user id lands in the
            // catch below and shows form 104.
            try {
                Tokenizer tok = new Tokenizer(sReplyHead, ';');
                Tokenizer eq = new Tokenizer(tok.next(), ':');

                if (eq.next().charAt(0) == 'U' && eq.next().compareTo("-1") != 0) {
                    // Bundles reported in this request have their counters zeroed and saved, and
                    // are then removed, so the same counts are not sent again.
                    if (bundleList != null) {
                        for (int i = 0; i < bundleList.size(); ++i) {
                            SaveBundle b = (SaveBundle) bundleList.elementAt(i);
                            b.linkCount = 0;
                            b.answerCount = 0;
                            b.save(true);
                            b.remove(false);
                        }
                        bundleList.removeAllElements();
                        bundleList = null;
                    }
                    // Records the time of contact and restarts the offline limits, so runtime and
                    // launch counts are measured from this exchange.
                    saveRecord(("" + System.currentTimeMillis()).getBytes(), "ADlastd3");
                    runtimeMillis = 1;
                    launchCount = 0;
                    processBundles(buffer, sReplyHead);
                    // With scorePending set, the reply ends on the score form; otherwise a bundle
                    // or the game is shown.
                    if (!scorePending) {
                        this.showEventForm((byte) 4);
                    } else {
                        scorePending = false;
                        showForm((byte) 103);
                    }
                } else {
                    throw new Exception("IdTestFailure sHeader=" + sReplyHead);
                }
            } catch (Throwable e) {
                log("Bundle request failed: wrong package received: " + e);
                e.printStackTrace();
                this.showForm((byte) 104);
            }
        }
        // Runs after every event so the reply buffer and the parsed strings can be collected.
        try {
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * Parses and stores the bundles of a server reply.
     */
    private void processBundles(byte[] buffer, String header) {
        // Expects a header whose first field is "U:<uid>" and whose second field's value is the
        // number of bundles. A mismatched uid is only logged.
        log(" > Begin processing. Length = " + buffer.length);
        // BEGIN BUNDLES PROCESSING
        // save bundles to repository
        Tokenizer tok = new Tokenizer(header, ';');
        Tokenizer eq = new Tokenizer(tok.next(), ':'); // UID
        eq.next();
        if (eq.next().compareTo(userId) != 0) {
            // user not matched, go on anyway
            log("Not current user");
        }
        // A missing or bad count leaves 0, and then nothing is stored.
        int bunNum = 0;
        try {
            eq = new Tokenizer(tok.next(), ':'); // BCount
            eq.next();
            bunNum = Integer.parseInt(eq.next());
        } catch (Exception e) {
            log("!!!");
        }
        if (bunNum > 0) { // match Bcount
            // The whole packet is converted again, so image data is moved into record stores and
            // replaced by their indexes before the bundles are split.
            header = preprocessPacket(buffer);
            log("Pack after preprocess: " + header);
            int bix = 0;
            // Each "B:" found after position 0 starts a bundle, which runs until the next "B:" or
            // the end. Any "B:" inside a bundle's text therefore also starts a new bundle.
            while ((bix = header.indexOf("B:", bix + 1)) > 0) {
                // find index of each B":" parameter
                // and calculate substring boundaries
                String bundle;
                if ((header.indexOf("B:", bix + 1)) > 0) {
                    bundle = header.substring(bix + 2, header.indexOf("B:", bix + 1));
                } else {
                    bundle = header.substring(bix + 2);
                }
                log("bundle=" + bundle);
                SaveBundle b = new SaveBundle();
                Tokenizer btok = new Tokenizer(bundle, ':'); // bundle values tokenizer
                try {
                    // Fields are read in order as id, slot, expiry, lives, one skipped field, and
                    // priority. Priority is read with ';' as the delimiter, so it ends at the
                    // first ';' and not at the next ':'.
                    b.bundleId = Long.parseLong(btok.next());
                    b.slot = Integer.parseInt(btok.next());
                    b.expiresAt = Long.parseLong(btok.next());
                    b.lives = Integer.parseInt(btok.next());
                    btok.next();
                    char obh = btok.delimiter;
                    btok.delimiter = ';';
                    b.priority = Integer.parseInt(btok.next());
                    btok.delimiter = obh;
                    b.answerCount = 0;
                    b.linkCount = 0;
                    b.extraData = "";
                    // The records are taken from the first place the next token's text appears in
                    // the bundle, to the end of the bundle. A trailing ";;" is then removed.
                    b.records = bundle.substring(bundle.indexOf(btok.next()));
                    if (b.records.endsWith(";;")) {
                        b.records = b.records.substring(0, b.records.length() - 2);
                    }
                    // Each bundle is parsed and saved on its own, so a bad bundle is logged and
                    // skipped without affecting the others.
                    b.save(false);
                } catch (Exception e) {
                    log("Error in bundle: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Stores inline image data of a packet to record stores and replaces it with their indexes.
     */
    private String preprocessPacket(byte[] buffer) {
        // Copies the packet while moving inline image data out. State 0 copies text, state 1
        // collects the decimal image size, and state 2 saves that many raw bytes to a record store
        // and writes the store's index in their place. For example, size "12" followed by 12 image
        // bytes, with free index 3, becomes "3".
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int t = 0; /* 0 - tag token, 1 - image size, 2 - image data */
        String sgSize = "";
        int igSize = 0;
        String result = null;
        for (int i = 0; i < buffer.length; ++i) {
            switch (t) {
                case 0:
                    try {
                        if (i + 1 < buffer.length && buffer[i + 1] == ':') {
                            // A "D:" tag is copied as two characters plus two more, then up to the
                            // next ':', then at least one more character up to the following ':',
                            // including that ':'. After it, the size digits are read.
                            if (buffer[i] == 'D') {
                                t = 1;
                                baos.write(buffer[i++]); // write tag
                                baos.write(buffer[i++]);
                                baos.write(buffer[i++]);
                                baos.write(buffer[i++]);
                                while (buffer[i] != ':') {
                                    baos.write(buffer[i++]);
                                }
                                do {
                                    baos.write(buffer[i++]);
                                } while (buffer[i] != ':');
                                baos.write(buffer[i]); // write :
                                break;
                            }
                            // For a "P:" tag, the tag itself is dropped and two characters are
                            // copied, or four if the first of them is 'I'. The step back keeps the
                            // loop's increment from skipping the next size digit.
                            if (buffer[i] == 'P') {
                                t = 1;
                                i += 2;
                                baos.write(buffer[i++]);
                                baos.write(buffer[i++]);
                                if (buffer[i - 2] == 'I') {
                                    baos.write(buffer[i++]);
                                    baos.write(buffer[i++]);
                                }
                                --i;
                                log(" state = " + t);
                                break;
                            }
                        }
                        // Any byte outside a tag is copied unchanged. Errors from running off the
                        // end of the buffer inside a tag are ignored.
                        baos.write(buffer[i]);
                    } catch (Exception frex) {
                    }
                    break;
                case 1:
                    // The ':' after the size is not copied. The size is parsed from the digits
                    // collected so far, and a non-numeric size ends the method with an exception.
                    if (buffer[i] == ':') {
                        igSize = Integer.parseInt(sgSize);
                        sgSize = "";
                        t = 2;
                        log(" state = " + t + "; imgSize=" + igSize);
                        break;
                    }
                    sgSize += (char) buffer[i];
                    break;
                case 2:
                    log(" state2 i=" + i);
                    try {
                        // A failed save writes -1 in place of the index. The skip moves past the
                        // image bytes in any case, so the text after them is read correctly.
                        int r = saveImageRecord(buffer, i, igSize);
                        baos.write(String.valueOf(r).getBytes());
                    } catch (Exception e) {
                    }
                    i += igSize - 1;
                    t = 0;
                    log(" state = " + t + " i=" + i);
                    break;
            }
        }
        try {
            // The rebuilt packet is decoded as UTF-8. The result is null only if decoding fails.
            result = new String(baos.toByteArray(), "UTF-8");
        } catch (Exception exxx) {
            log(" exception found :( ");
        }
        return result;
    }

    /**
     * Detect tag imei-values.
     */
    static private String readImei() {
        // Probes vendor-specific system properties in a fixed order. The first non-empty one gives
        // "<property name>*<value>", and none gives an empty string.
        String imeipr = null;
        String imei = "";
        String imeip[] = {
            "com.siemens.IMEI", "com.samsung.imei",
            "com.sonyericsson.imei", "IMEI", "com.motorola.IMEI",
            "phone.imei", "com.nokia.IMEI"};
        for (int i = 0; i < imeip.length; ++i) {
            imeipr = System.getProperty(imeip[i]);
            if (imeipr != null && imeipr.length() > 0) {
                imeipr = imeip[i] + "*" + imeipr;
                break;
            }
        }
        if (imeipr != null && imeipr.length() > 0) {
            imei = imeipr;
        }
        return imei;
    }

    /**
     * Requests as many bundles as there are free slots.
     */
    private void requestBundles() {
        // Asks for exactly as many bundles as SaveBundle reports free slots.
        int number = SaveBundle.countFreeSlots();
        requestProc(number);
    }

    /**
     * Posts statistics and bundle state to the server and requests new bundles.
     */
    private void requestProc(int BRequestNum) {
        // With BRequestNum 0, the server receives statistics and bundle counts without being asked
        // for new bundles. This is the path used for score uploads.
        log(" Request to server ... ");
        if (this.loadingCanvas != null) {
            this.getDisplay().setCurrent(this.loadingCanvas);
        }
        // The query carries the app version, the user id from the last login, the hashed stored
        // password and the distributor. userPass must already be set by loginToServer, since it is
        // hashed here.
        String url =
                baseUrl + "/doProc?"
                + "apid=" + iMidlet.getVersion()
                + "&uid=" + userId
                + "&upass=" + hashString(userPass)
                + ((distributor == null) ? "" : "&d=" + distributor);

        // The score is sent with a hash of the app name, the user name and the score joined as one
        // string.
        int score = iMidlet.getScore();
        String sign = iMidlet.getAppName() + userName + Integer.toString(score);
        // The body is ';'-separated records: device info ("I:3:" with width, height, model, locale
        // and IMEI), current time, last-contact time (0 if never), total runtime, score with its
        // hash, and the number of bundles requested.
        postBody =
                "I:3:"
                + canvasWidth + ":" + canvasHeight + ":"
                + deviceModel + ":" + localeCodes[localeIndex] + ":" +
                "" +
                "IMEI=" + readImei() + ":" +
                ";" +
                "CT:" + System.currentTimeMillis() + ";" +
                "LT:" + AdController.loadLongRecord("ADlastd3") + ";" +
                "RT:" + runtimeMillis + ";" +
                "SCORE:" + score + ":H=" + hashString(sign) + ";" +
                "REQB:" + BRequestNum + ";";
        // The listed bundles are kept in bundleList, so a successful reply can zero and remove
        // exactly the bundles reported here. Each one adds "B:id:answers:links:extra;".
        bundleList = SaveBundle.listBundles();
        if (bundleList != null) {
            log(" Bundles for sending: " + bundleList.size());
            for (int i = 0; i < bundleList.size(); ++i) {
                SaveBundle b = (SaveBundle) bundleList.elementAt(i);
                postBody += "B:" + b.bundleId + ":" + b.answerCount + ":" + b.linkCount + ":";
                if (b.extraData != null) {
                    postBody += b.extraData;
                }
                postBody += ";";
            }
        }
        log(" Request to server ... theradEventID=" + eventId);

        log(" POST=" + postBody);
        requestUrl = url;
        // Event 32 is handled by the bundle branch of onTransferComplete.
        startThread((byte) 32);

    }

    /**
     * Tests the connection with a dummy login.
     */
    private void testConnection() {
        // Clearing postBody makes run send a GET. The dummy credentials go through loginToServer
        // under event 14, which does not store them.
        postBody = null;
        this.loginToServer("uname#testUser|upass#testPass|", (byte) 14);
    }

    /**
     * Percent-encodes a value for a URL's query, as UTF-8.
     */
    private static String urlEncode(String s) {
        // Letters, digits and "-_.*" are kept; every other UTF-8 byte becomes %XX in uppercase.
        // OR-ing with 0x100 forces three hex digits so the last two are always two characters
        // wide. For example, space gives "120", then "20", then "%20", and 'é' gives "%C3%A9". If
        // encoding fails, the text built so far, usually empty, is returned.
        StringBuffer sb = new StringBuffer();
        try {
            byte[] b = s.getBytes("UTF-8");
            for (int i = 0; i < b.length; i++) {
                int c = b[i] & 0xff;
                if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.*".indexOf(c) >= 0) {
                    sb.append((char) c);
                } else {
                    sb.append('%').append(Integer.toHexString(0x100 | c).substring(1).toUpperCase());
                }
            }
        } catch (Exception e) {
        }
        return sb.toString();
    }

    /**
     * hash function
     */
    private static int hashString(String paramString) {
        // Keeps two int accumulators over the characters, both wrapping on overflow. k is
        // multiplied by the constant and XORed with the character, and j is multiplied by 131 and
        // the character added. The result is their product, so an empty string gives 0. Because k
        // starts at 0, the first step just sets k to the character. For example, "a" gives 97 * 97
        // = 9409.
        int i = -2128831035;
        int j = 0;
        int k = 0;
        int i1;
        for (i1 = 0; i1 < paramString.length(); i1++) {
            k = k * i ^ paramString.charAt(i1);
            j = j * 131 + paramString.charAt(i1);
        }
        return k * j;
    }

    /**
     * Push stack
     */
    public final void pushForm(BundleLoader frm, byte constant) {
        // Saves the current form so popForm can return to it, then shows the form for the given
        // id.
        formStack.push(frm);
        this.showForm(constant);
    }

    /**
     * Pop stack
     */
    public final void popForm() {
        // Shows the most recently pushed form again. With nothing pushed, Stack.pop throws
        // EmptyStackException.
        BundleLoader bl = (BundleLoader) formStack.pop();
        getDisplay().setCurrent(bl.menu);
    }

    /**
     * Builds the form for the given id.
     */
    private BundleLoader buildForm(byte frmConst) {
        // Each form is the logo header spec followed by the body specs for the current locale. The
        // byte given to BundleLoader is the id the form is built with. The error forms 100 and 101
        // reuse 2, so submitting them acts like the register form. Ids without a case return null.
        BundleLoader bl = null;
        switch (frmConst) {
            case 2:
                bl = new BundleLoader(iconSpecs[localeIndex] + introSpecs[localeIndex]
                        + registerFormSpecs[localeIndex] + regNoticeSpecs[localeIndex], this.midlet, this,
                        (byte) 2);
                break;

            case 14:
                bl = new BundleLoader(iconSpecs[localeIndex] + testConnSpecs[localeIndex], this.midlet, this,
                        (byte) 14);
                break;

            case 16:
                bl = new BundleLoader(iconSpecs[localeIndex] + connectFailSpecs[localeIndex], this.midlet, this,
                        (byte) 16);
                break;

            case 17:
                bl = new BundleLoader(iconSpecs[localeIndex] + welcomeSpecs[localeIndex] + viewLinkSpecs[localeIndex]
                        + supportSpecs[localeIndex] + backButtonSpecs[localeIndex], this.midlet, this,
                        (byte) 17);
                break;

            case 18:
                bl = new BundleLoader(iconSpecs[localeIndex] + gprsHelpSpecs[localeIndex] + backButtonSpecs[localeIndex],
                        this.midlet, this,
                        (byte) 18);
                break;

            case 19:
                bl = new BundleLoader(iconSpecs[localeIndex] + setupDoneSpecs[localeIndex] + signUpSpecs[localeIndex], this.midlet, this,
                        (byte) 19);
                break;

            // The download spec ends with an open action field, so the appended address, which
            // includes the app name and distributor, completes that field. This form relies on
            // detectDeviceModel having appended the model list and the autodetection lines to
            // modelChooseSpecs first.
            case 21:
                bl =
                        new BundleLoader(iconSpecs[localeIndex]
                        + modelHelpSpecs[localeIndex]
                        + modelChooseSpecs[localeIndex]
                        + modelDownloadSpecs[localeIndex]
                        + "http:://www.playnet.example/download.jsp?mp=app=" + iMidlet.getAppName() + ",dt=" + this.distributor + ",r=1",
                        this.midlet, this,
                        (byte) 21);
                break;

            case 100:
                bl = new BundleLoader(iconSpecs[localeIndex]
                        + userNotFoundSpecs[localeIndex]
                        + registerFormSpecs[localeIndex],
                        this.midlet, this,
                        (byte) 2);
                break;

            case 101:
                bl = new BundleLoader(iconSpecs[localeIndex]
                        + userExistsSpecs[localeIndex]
                        + registerFormSpecs[localeIndex],
                        this.midlet, this,
                        (byte) 2);
                break;

            case 102:
                bl = new BundleLoader(iconSpecs[localeIndex] + registeredSpecs[localeIndex], this.midlet, this,
                        (byte) 6);
                break;

            case 103:
                // baseUrl is passed through Tokenizer.escape with ':' because ':' separates spec
                // fields. The score path names the app and the user.
                showScorePath = "/wap/ac_showscore.jsp?app=" + iMidlet.getAppName() + "_" + userName;
                bl = new BundleLoader(iconSpecs[localeIndex] + scoreSpecs[localeIndex] + Tokenizer.escape(baseUrl, ':') + showScorePath + ";", this.midlet, this,
                        (byte) 9);
                break;

            case 104:
                bl = new BundleLoader(iconSpecs[localeIndex] + wrongPackageSpecs[localeIndex], this.midlet, this,
                        (byte) 4);
                break;

        }
        return bl;
    }

    /**
     * Builds and shows the form for the given id.
     */
    private BundleLoader showForm(byte frmConst) {
        // The form is shown right away and also returned, so callers can fill in fields, as
        // loginOrRegister does with uname.
        BundleLoader bl = buildForm(frmConst);
        getDisplay().setCurrent(bl.menu);
        return bl;
    }

    /**
     * Loads or detects the device model; asks the user if it can't be detected.
     */
    private void detectDeviceModel() {
        // check saved
        byte[] b = loadRecord("ADModel3");
        // A stored model always wins, so detection and the choice form happen at most until a
        // model has been saved.
        if (b != null) {
            this.deviceModel = new String(b);
        }
        if (this.deviceModel != null) {
            return;
        }
        String s = null;
        try {
            int i;
            this.imei = readImei();
            String[] strArray = {"microedition.platform", "device.model"};
            boolean detected = false;
            // Takes the first platform property that is present and not "j2me" in any case. When
            // none qualifies, s keeps the last value read.
            for (i = 0; i < strArray.length; ++i) {
                try {
                    s = System.getProperty(strArray[i]);
                } catch (Exception e) {
                }
                if (s != null
                        && !s.toLowerCase().equals("j2me".toLowerCase())) {
                    detected = true;
                    break;
                }
            }
            String adevice = null;
            try {
                adevice = getAppProperty2("AD-Device");
                if (adevice.length() == 0) {
                    adevice = null;
                }

            } catch (Exception exc) {
            }
            // The AD-Device property, when set, becomes the first entry of the model list.
            if (adevice != null) {
                this.deviceModels.addElement(adevice);
            }

            // the list ends at the first missing property
            String devlist = "";
            // Reads AD-DeviceList0, AD-DeviceList1 and so on, with '_' turned into spaces. The
            // first missing property returns null, the replace call then throws, and the catch
            // ends the loop.
            try {
                for (int j = 0;; ++j) {
                    String p = getAppProperty2("AD-DeviceList" + j);
                    String pr = p.replace('_', ' ');
                    if (pr != null) {
                        devlist += pr;
                        continue;
                    }
                    break;
                }
            } catch (Exception exc) {
            }
            // An empty list ends detection through the catch below, which stores an "E_" model.
            if (devlist == null || devlist.length() == 0) {
                throw new Exception("Missing device list");
            }
            // The combined text is split at commas. Entries equal to AD-Device, ignoring case, are
            // skipped so it appears only once.
            Tokenizer tok = new Tokenizer(devlist, ',');
            String s1;
            while ((s1 = tok.next()) != null) {
                String ls = s1.toLowerCase();
                if (adevice == null || !ls.equals(adevice.toLowerCase())) {
                    this.deviceModels.addElement(s1);
                }
            }
            int j = -1;
            int ix;
            // Matching is tried only when the platform string contains '/', and only the text
            // before it is used. If that finds nothing and the text starts with the one vendor
            // prefix checked here and contains '-', the text before the '-' is tried as well.
            if (detected) {
                if ((ix = s.indexOf('/')) != -1) {
                    s = s.substring(0, ix);
                    if ((j = matchDeviceModel(s, this.deviceModels)) == -1
                            && s.toLowerCase().startsWith("nokia") && (ix = s.indexOf('-')) != -1) {
                        s = s.substring(0, ix);
                        j = matchDeviceModel(s, this.deviceModels);
                    }
                }
                if (j != -1) {
                    // device matched
                    this.deviceModel = (String) this.deviceModels.elementAt(j);
                    log("getDeviceModel: DeviceList ~= autodetect");
                }
            }
            // With no match, the list is appended twice to the choice spec: first ending with ':'
            // and then with ';'. For models A and B, this adds "A|B:A|B;". The append changes the
            // field itself, so each run adds to what is already there.
            if (this.deviceModel == null) {
                // model not detected: build the choice list and ask the user
                for (int j1 = 0; j1 < 2; j1++) {
                    for (int index = 0; index < this.deviceModels.size(); index++) {
                        modelChooseSpecs[localeIndex] += this.deviceModels.elementAt(index);
                        if (index != this.deviceModels.size() - 1) {
                            modelChooseSpecs[localeIndex] += "|";
                        } else if (j1 == 0) {
                            modelChooseSpecs[localeIndex] += ":";
                        } else if (j1 == 1) {
                            modelChooseSpecs[localeIndex] += ";";
                        }
                    }
                }
                if (imei == null) {
                    imei = "-";
                }
                // Both locales get the autodetected platform text and the IMEI. deviceModel stays
                // null here, so saveModel is skipped and the caller stops until the user picks a
                // model.
                modelChooseSpecs[0] +=
                        "S:L:Автоопределение модели:: "
                        + s
                        + ";S:L:IMEI вашего телефона:: "
                        + imei
                        + ";";
                modelChooseSpecs[1] +=
                        "S:L:Autodetected model:: "
                        + s
                        + ";S:L:Phone IMEI:: "
                        + imei
                        + ";";

                this.showForm((byte) 21);
            }
        } catch (Exception e) {
            // Any failure, such as a missing device list, stores "E_" followed by the platform
            // string, or "E_unknown", so later launches skip detection.
            e.printStackTrace();
            if (s != null) {
                this.deviceModel = "E_" + s;
            } else {
                this.deviceModel = "E_unknown";
            }
        }
        if (deviceModel != null) {
            saveModel();
        }
    }

    /**
     * Removes spaces and hyphens. For example, "AB 12-c" becomes "AB12c".
     */
    private static String stripSpaces(String s) {
        StringBuffer stringBuffer = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) != ' ' && s.charAt(i) != '-') {
                stringBuffer.append(s.charAt(i));
            }
        }
        return stringBuffer.toString();
    }

    /**
     * Vendor names and the platform prefixes they use.
     */
    private final String modelString[] = {
        "Alcatel:Alcatel-",
        "BenQ-Siemens:SIE-",
        "BenQ:BenQ ,BENQ-,BENQ",
        "BlackBerry:BlackBerry",
        "LG:LG/,LG-,LGE-",
        "Motorola:MOT-,MOT-MIB,Motorola,Motorola-",
        "NEC:NEC-",
        "Nokia:Nokia",
        "Panasonic:Panasonic-",
        "Pantech:Pantech-PN,Pantech-,Pantech",
        "Philips:PHILIPS-,PHILIPS , PHILIPS",
        "Sagem:Sagem-",
        "Sharp:Sharp-TM,Sharp-TQ,Sharp-",
        "Siemens:SIE-",
        "SonyEricsson:SonyEricsson",
        "Voxtel:Voxtel-",
        "Samsung:Samsung"};

    /**
     * Finds the index of the platform name in the model list, or -1.
     */
    private int matchDeviceModel(String string, Vector vector) {
        // For each "Vendor:prefix,prefix" entry in modelString, if the lowercased platform starts
        // with one of the prefixes, the rest, with spaces and hyphens removed, must equal a list
        // entry's text after the vendor name. For example, with entry "Vendor:VND-", platform
        // "VND-K750" leaves "k750", which matches the list item "Vendor K 750" (normalized to
        // "vendork750"). The first match in table order is returned as an index into the original
        // vector.
        String s1 = null;
        String s = null;
        Vector vector1 = new Vector(vector.size());
        for (int i = 0; i < vector.size(); i++) {
            vector1.addElement(stripSpaces((String) vector.elementAt(i)).toLowerCase());
        }
        string = string.toLowerCase();
        for (int i = 0; i < modelString.length; i++) {
            int k;
            k = modelString[i].indexOf(':');
            s1 = modelString[i].substring(0, k).toLowerCase();
            Tokenizer tokenizer = new Tokenizer(modelString[i].substring(k + 1), ',');
            while ((s = tokenizer.next()) != null) {
                String ls = s.toLowerCase();
                if (string.startsWith(ls)) {
                    String s2 = string.substring(ls.length());
                    s2 = stripSpaces(s2);
                    for (k = 0; k < vector1.size(); k++) {
                        String s3 = (String) vector1.elementAt(k);
                        if (s3.startsWith(s1)) {
                            String s4 = s3.substring(s1.length());
                            if (s4.equals(s2)) {
                                return k;
                            }
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Stores the model chosen in the model form.
     */
    private static void setModelFromName(String paramString) {
        // Keeps the text between the first '#' and the last character. For example, "model#ABC|"
        // gives "ABC". The result is saved at once.
        deviceModel = paramString.substring(paramString.indexOf('#') + 1, (paramString.length() - 1));
        saveModel();
    }

    /**
     * Returns the Display for the MIDlet.
     */
    private Display getDisplay() {
        return Display.getDisplay(this.midlet);
    }

    /**
     * Getter for current jad by name
     */
    private String getAppProperty2(String paramString) throws Exception {
        // Reads a property from the application descriptor or manifest; an undefined name gives
        // null.
        return this.midlet.getAppProperty(paramString);
    }

    /**
     * Writes to standard output only; nothing is shown on the device screen.
     */
    public static void log(String paramString) {
        System.out.println(paramString);
    }

    /**
     * Static accessors that let the inner canvas class read and set the outer instance's private
     * state and start events.
     */
    public static boolean setSendingScores(AdController paramAdController, boolean paramBoolean) {
        paramAdController.sendingScores = paramBoolean;
        return paramBoolean;
    }

    public static Display getDisplayOf(AdController paramAdController) {
        return paramAdController.getDisplay();
    }

    public static boolean isSendingScores(AdController paramAdController) {
        return paramAdController.sendingScores;
    }

    public static void startThreadFor(AdController paramAdController, byte paramByte) {
        paramAdController.startThread(paramByte);
    }
    
    /**
     * Loading screen with a progress bar, shown full screen.
     */
    final class LoadingCanvas extends Canvas implements Runnable {
        /**
         * painted false means the next paint runs the first-paint hook. barOffset is the sliding
         * bar's position, with -1 meaning not yet moved, and progressPercent is -1 until a
         * percentage is known.
         */
        public boolean painted = false;
        public Image logoImage = null;
        public int barOffset;
        public long progressPercent;

        /**
         * The logo is loaded from the resource "/frx.png". When loading fails, it is simply not
         * drawn. Passing false sets painted to true, so the first-paint hook never runs.
         */
        public LoadingCanvas(boolean useAppLogo) {
            try {
                logoImage = Image.createImage("/" + "frx.png");
            } catch (Exception e) {
            }
            resetProgress();
            painted = !useAppLogo;
            setSendingScores(AdController.this, false);
        }

        public final void resetProgress() {
            // Returns the canvas to animation mode. This shared flag also controls the animation
            // loop and is cleared by httpRequest.
            loading = true;
            barOffset = -1;
            progressPercent = -1;
        }

        public final void run() {
            // Moves the bar 2 pixels about every 100 ms and wraps it once it passes half the
            // canvas width; with a width of 176, it wraps after 88. The loop ends once loading is
            // cleared.
            while (loading) {
                try {
                    barOffset += 2;
                    if (barOffset > canvasWidth / 2) {
                        barOffset = 0;
                    }
                    repaint();
                    serviceRepaints();
                    synchronized (this) {
                        this.wait(100);
                    }
                } catch (Exception e) {
                }
                Thread.yield();
            }
        }

        public final void paint(Graphics g) {
            // Sizes are taken from the Display's current screen, which is this canvas while it is
            // shown.
            int iScreenWidth = AdController.getDisplayOf(AdController.this).getCurrent().getWidth();
            int iScreenHeight = AdController.getDisplayOf(AdController.this).getCurrent().getHeight();
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, iScreenWidth, iScreenHeight);
            g.setColor(240, 240, 240);
            String[] loadSpec = {"Загрузка...", "Loading..."};
            String[] appName = {"wap.playnet.example", "www.playnet.example"};
            // In animation mode, the bar is 10 pixels wide and clipped at the right end of its
            // track. The label changes from "Loading..." only once the bar has moved, and then
            // depends on sendingScores. Otherwise, a positive percentage draws a filled bar of
            // that share.
            if (loading == true) {
                if (barOffset >= 0) {
                    int barWidth = 10;
                    if (barOffset + barWidth > canvasWidth / 2) {
                        barWidth = canvasWidth / 2 - barOffset;
                    }
                    g.drawRect(getWidth() / 4 - 2, getHeight() / 2 + 20 - 2,
                            getWidth() / 2 + 3, 13);
                    g.fillRect(getWidth() / 4 + barOffset, getHeight() / 2 + 20, barWidth, 10);
                    if (isSendingScores(AdController.this)) {
                        loadSpec[0] = "Отправка очков...";
                        loadSpec[1] = "Sending scores...";
                    } else {
                        loadSpec[0] = "Соединение...";
                        loadSpec[1] = "Connecting...";
                    }
                }
            } else if (progressPercent > 0) {
                loadSpec[localeIndex] += "" + progressPercent + "%";
                g.drawRect(getWidth() / 4 - 2, getHeight() / 2 + 20 - 2,
                        getWidth() / 2 + 3, 13);
                g.fillRect(getWidth() / 4, getHeight() / 2 + 20, (int) ((getWidth()
                        / 2 * progressPercent) / 100), 10);

            }
            // costUnits is a quarter of the kilobytes received. Both numbers are zero-padded to
            // three digits after "0,". For example, 37 kB shows "0,037Mb" and its cost 9 shows
            // "~0,009$". Values of 1000 and above get no padding.
            costUnits = receivedKb / 4;
            String kbs = "0," ;
            String pts = "0,";
            for (int i=3; i > Integer.toString(receivedKb).length(); --i) {
                kbs+= "0" ;
            }
            for (int i=3; i > Integer.toString(costUnits).length(); --i) {
                pts+= "0" ;
            }
            String statusLabel=kbs+receivedKb + "Mb/~"+pts+costUnits + "$";
            g.drawString(loadSpec[localeIndex], getWidth() / 2, getHeight() / 2 - 5,
                    Graphics.BASELINE | Graphics.HCENTER);
            g.drawString(statusLabel, iScreenWidth / 2, iScreenHeight / 2 + 10,
                    Graphics.BASELINE | Graphics.HCENTER);
            g.drawString(appName[0], iScreenWidth / 2, iScreenHeight - 5,
                    Graphics.BASELINE | Graphics.HCENTER);
            g.drawString(appName[1], iScreenWidth / 2, iScreenHeight - 20,
                    Graphics.BASELINE | Graphics.HCENTER);
            if (logoImage != null) {
                g.drawImage(logoImage, iScreenWidth / 2, iScreenHeight / 2 - logoImage.getHeight() - 10,
                        Graphics.HCENTER | Graphics.VCENTER);
            }

            // On the first paint, remember the screen size and start the canvas-ready event (64)
            if (!painted) {
                // Runs only once. It clears loading so the animation does not start by itself,
                // stores the screen size sent in the POST body, switches to full screen, and
                // starts event 64, which continues the startup in onCanvasReady.
                painted = true;
                loading = false;
                canvasWidth = iScreenWidth;
                canvasHeight = iScreenHeight;
                this.setFullScreenMode(true);
                startThreadFor(AdController.this, (byte) 64);
            }
        }
    }

}
