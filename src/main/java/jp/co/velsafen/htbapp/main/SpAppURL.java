/*
 * Holds the server endpoints and web page addresses used across the app as static String
 * constants, most of them formed by appending a path to URL_FOR_APP. The constants come in several
 * forms: complete addresses, addresses ending in "=" that need a value appended, String.format
 * templates with %s placeholders (SUBSCRIPTION_LIST takes five, EVENT six, EVENT_CHECK_PAGE eight
 * and CHOICE_PARENT two, in the order of their query keys), directory prefixes ending in "/" that
 * take a file name, and bare host names. Nothing here encodes or checks the values callers append.
 * SpAppMessagingService posts push tokens to TOKEN.
 */
package jp.co.velsafen.htbapp.main;

/**
 * TERMS_OF_USE is declared before URL_FOR_APP but reads it through the qualified name
 * SpAppURL.URL_FOR_APP, a forward reference Java allows; because both are constant variables built
 * from literals, the compiler folds them into one literal, so the value is the full API address
 * plus terms_of_service.php rather than "null" plus the path. CHOICE_PARENT and CHOICE_CONTACT
 * have no public modifier and are visible only inside this package. AD_PICTURE spells its base out
 * in full, so it does not follow a change to URL_FOR_APP.
 */
public class SpAppURL {

    // 利用規約
    public static final String TERMS_OF_USE = SpAppURL.URL_FOR_APP + "terms_of_service.php";
/*
        ===========================
        アプリ等から使うURL
        ===========================
        */

    // アプリなどから使用するWEBAPIのURL
    public static final String URL_FOR_APP = "https://ap.broadcaster.example/api/";

    //オリジナルコンテンツ（動画広場）
    public static final String DOUGA_POST = "https://www3.broadcaster.example/douga/ichi/pc/";

    //オンデマンド
    public static final String ONDEMAND = "https://ondemand.broadcaster.example/";
    //YOUTUBE
    public static final String YOUTUBE = "https://www.youtube.com/user/ExampleChannel/";
    //YouTube（ニュースチャンネル）
    public static final String YOUTUBE_NEWS = "https://www.youtube.com/@examplenews";
    //YouTube（地域情報チャンネル）
    public static final String YOUTUBE_SODANE = "https://www.youtube.com/@examplelocal";
    //公式ホームページ
    public static final String HOMEPAGE = "https://www.broadcaster.example/";

    /**
     * Points to the on-demand host with a www label, while ONDEMAND uses the same host without it.
     */
    public static final String YOUTUBE_HHOD = "https://www.ondemand.broadcaster.example/";

    /**
     * These page addresses end in "/", so a relative path can be appended directly.
     */
    public static final String NEWS = "https://www.broadcaster.example/news/";
    public static final String ICHIMONI = "https://www.broadcaster.example/ichimoni/";
    public static final String ICHIOSHI = "https://www.broadcaster.example/ichi/";
    public static final String LOVE_HOKKAIDO = "https://www.broadcaster.example/lovehokkaido/";
    public static final String RAKUHAYA = "https://www.broadcaster.example/rakuhaya/";
    /**
     * Lies on a host that neither HTB_DOMAIN nor HTB_DOMAIN2 names.
     */
    public static final String SHOP = "https://www.shop.example/store/";
    /**
     * Uses the host held in HTB_DOMAIN2.
     */
    public static final String SODANE = "https://localnews.example/";

    /**
     * Complete address with no query string.
     */
    public static final String SNS = URL_FOR_APP + "sns_list.php";

    /**
     * Hold only host names, without scheme or path, unlike every other constant here.
     */
    public static final String HTB_DOMAIN = "broadcaster.example";
    public static final String HTB_DOMAIN2 = "localnews.example";

    // 防災情報
    public static final String BOSAI = URL_FOR_APP + "disaster_info.php";
    // 交通情報
    public static final String TRAFFIC = URL_FOR_APP + "traffic_list.php";
/*
  ===========================
  広告バナー用URL
  ===========================

*/
    // 広告バナー
    public static final String AD = URL_FOR_APP + "interface/ad/get_list.php";
    // 広告バナー画像保存先
    public static final String AD_PICTURE = "https://ap.broadcaster.example/api/uploads/ad/";
/*
  ===========================
  応募、エントリ関連用URL
  ===========================

    */

    // 懸賞一覧ページ
    public static final String SUBSCRIPTION_LIST = URL_FOR_APP + "prize_list.php?is_appli=2&user_id=%s&s=%s&a=%s&p=%s&c=%s";

    /**
     * The prize constants split into interface endpoints (check, upload, send, data) and the
     * directory and page below.
     */
    public static final String SUBSCRIPTION_CHECK = URL_FOR_APP + "interface/prize/get_prize_check.php"; // 応募可否チェック
    public static final String SUBSCRIPTION_PICTURE = URL_FOR_APP + "interface/prize/upload_prize_pic.php"; // 写真アップロード
    public static final String SUBSCRIPTION = URL_FOR_APP + "interface/prize/send_prize_entry.php"; // 応募送信
    /**
     * Directory prefix ending in "/"; the thumbnail file name is appended.
     */
    public static final String SUBSCRIPTION_THUMB = URL_FOR_APP + "uploads/prize/"; // サムネイル画像(Thumb)
    /**
     * Ends in "id=", so the prize id is appended, e.g. id 12 gives get_prize.php?id=12.
     */
    public static final String SUBSCRIPTION_DATA = URL_FOR_APP + "interface/prize/get_prize.php?id="; // 懸賞のデータ
    /**
     * Complete page address with no parameters.
     */
    public static final String SUBSCRIPTION_KOUKOKU = URL_FOR_APP + "prize_koukoku.php";

    // イベント一覧ページ
    public static final String EVENT = URL_FOR_APP + "event_list.php?uuid=%s&p=%s&cc=%s&cn=%s&s=%s&b=%s";
    // イベント応募ページ
    public static final String EVENT_CHECK_PAGE = URL_FOR_APP + "event_entry.php?uuid=%s&p=%s&cc=%s&cn=%s&s=%s&b=%s&id=%s&type=2&number=%s";
    // イベントリンク一覧
    public static final String EVENT_LINK_LIST = URL_FOR_APP + "event_link_list.php";



    /**
     * Sends the contribution fields; the media file goes separately to CONTRIBUTION_MEDIA.
     */
    public static final String CONTRIBUTION = URL_FOR_APP + "interface/contribution/send_contribution.php"; // パラメータを投稿する時の接続先
    public static final String CONTRIBUTION_MEDIA = URL_FOR_APP + "interface/contribution/upload_contribution_mov2.php"; // 動画投稿

    /**
     * Lists programs that contributions can be sent to, separate from PROGRAM_MESSAGE for
     * messages.
     */
    public static final String PROGRAM_MOVIE = URL_FOR_APP + "interface/contribution/get_program_list.php"; // 投稿先の番組一覧

    // 緊急イベント
    public static final String EMERGE_EVENT = URL_FOR_APP + "interface/emerge_event/get_event.php";


/*
    ===========================
    リクエストエントリーのURL

*/

    // リクエストエントリーぺージ
    static final String CHOICE_PARENT = URL_FOR_APP + "question/question_parent.php?pid=%s&uuid=%s";
    // お問い合わせページ
    static final String CHOICE_CONTACT = URL_FOR_APP + "question/contact.php?uuid=";
/*
    ===========================
    天気、防災情報、インフォメーション取得
*/

    // 都道府県リスト
    public static final String PREF = URL_FOR_APP + "interface/get_pref_list.php"; // 都道府県

    // ある都道府県の都市リストの一覧を返すAPIのURL
    public static final String CITY = URL_FOR_APP + "interface/get_city_list.php";
    // 天気詳細ページ
    public static final String WEATHER_DETAIL_PAGE = URL_FOR_APP + "weather_detail.php?citycode=";

    // お知らせ配信
    public static final String INFO_MESSAGE = URL_FOR_APP + "interface/info_msg/get_list3.php";
    // お知らせ配信画像URL
    public static final String INFO_PICTURE = URL_FOR_APP + "uploads/info_msg/";
    // メッセージ送信先の番組一覧
    public static final String PROGRAM_MESSAGE = URL_FOR_APP + "interface/msg/get_program_list.php";
    // 番組へのメッセージ・写真投稿
    public static final String SEND_MESSAGE = URL_FOR_APP + "interface/msg/send_msg.php"; // メッセージ送信
    /**
     * Picture upload that pairs with SEND_MESSAGE under the same interface/msg path.
     */
    public static final String SEND_PICTURE = URL_FOR_APP + "interface/msg/upload_msg_pic.php"; // 写真投稿

    //お知らせ件数の確認
    public static final String OSHIRASE_COUNT = URL_FOR_APP + "interface/information/get_count.php?date=";

    //アプリ版バージョン情報
    public static final String VERSION_INFO = URL_FOR_APP + "version_info_android.json";
    // 占いデータ
    public static final String HOROSCOPE = URL_FOR_APP + "horoscope.php?type=";// 占い
    /**
     * The type is fixed at 2 and the address ends in "token=", so the push token is appended, e.g.
     * token abc gives push_history2.php?type=2&token=abc.
     */
    public static final String NOTIFICATION_HISTORY = URL_FOR_APP + "push_history2.php?type=2&token=";// 通知履歴
    //プッシュ通知トークン登録
    public static final String TOKEN = URL_FOR_APP + "interface/user/reg_android_token.php";

/*
    ===========================
    クーポン用URL
    ===========================
*/

    /**
     * クーポン用URL（クーポントップ）
     */
    public static final String COUPON = URL_FOR_APP + "coupon3/coupon_top.php?user_id=";

    /**
     * Unlike COUPON and the coupon lists, this page carries no user_id parameter.
     */
    public static final String COUPON_COMING_PAGE = URL_FOR_APP + "coupon3/coupon_coming.php";

    /**
     * クーポンイベント一覧
     */

    public static final String COUPON_EVENT_LIST = URL_FOR_APP + "coupon3/coupon_event_list.php?user_id=";

    /**
     * クーポン、協賛店舗一覧
     */
    public static final String COUPON_SHOP_LIST = URL_FOR_APP + "coupon3/coupon_shop_list.php?user_id=";

    /**
     * クーポン　アプリユーザチェック
     */
    public static final String COUPON_EVENT_CHECK = URL_FOR_APP + "coupon3/coupon_event_check.php";

    /**
     * Carries no query string, unlike the coupon pages ending in "user_id=".
     */
    public static final String COUPON_CHECK_EVENT = URL_FOR_APP + "coupon3/check_coupon_event.php";//イベントチェック

    /**
     * Also carries no query string.
     */
    public static final String COUPON_CHECK_EXIST = URL_FOR_APP + "coupon3/check_exist.php";//クーポンが有効か確認

    /**
     * クーポン、アプリユーザ認証チェック
     */
    public static final String COUPON_SHOP_CHECK = URL_FOR_APP + "coupon3/coupon_shop_check.php";

    /**
     * クーポンデータとの照合
     */
    public static final String COUPON_GET = URL_FOR_APP + "coupon3/new_coupon_get.php";

    //デバイス登録
    public static final String ADD_DEVICE = URL_FOR_APP + "interface/user/reg_user.php";
    //デバイス情報更新
    public static final String UPD_DEVICE = URL_FOR_APP + "interface/user/upd_user.php";

    /**
     * クーポン、アプリユーザ未入力
     */
    public static final String COUPON_NO_INPUT = URL_FOR_APP + "coupon3/coupon_no_input.php?user_id=";


    // マイQRコード
    public static final String MY_QR_CODE = URL_FOR_APP + "myqrcode.php";


/*
    ===========================
    トップ画面のタブメニュー画像ダウンロード
    ===========================
*/

    public static final String TAB_MENU = URL_FOR_APP + "interface/home_tab/get_home_tab.php";
    /**
     * Endpoint under interface/weather; the detail page and top weather data instead take a city
     * code appended after "citycode=".
     */
    public static final String GET_WEATHER_CITY_LIST = URL_FOR_APP + "interface/weather/get_weather_city_list2.php";//天気予報地点一覧

    // トップ画面の表示データ
    public static final String TOP_PAGE_NEWS_JSON_DATA = URL_FOR_APP + "uploads/news/top_news.json";
    /**
     * A static JSON file under uploads, like TOP_PAGE_NEWS_JSON_DATA, not a script.
     */
    public static final String TOP_PAGE_SODANE_JSON_DATA = URL_FOR_APP + "uploads/localnews/top_localnews.json";
    /**
     * Ends in "citycode=", so the city code is appended.
     */
    public static final String TOP_PAGE_WEATHER_JSON_DATA = URL_FOR_APP + "interface/top/get_top_weather.php?citycode=";
    /**
     * A script endpoint with no parameters in the address.
     */
    public static final String TOP_PAGE_YOUTUBE_JSON_DATA = URL_FOR_APP + "interface/youtube/get_youtube_list.php";




/*
    ===========================
    トップ画面のメニュー画像ダウンロード
    ===========================
*/

    // メニュー情報
    public static final String HOME_MENU = URL_FOR_APP + "interface/app_menu_new/get_menu_list.php?position_id=";
    // メニュー更新チェック
    public static final String HOME_MENU_CHECK = URL_FOR_APP + "interface/app_menu_new/check_menu_update.php";
    // 各メニュー画像
    public static final String HOME_MENU_DIR = URL_FOR_APP + "uploads/app_menu_new/";


    //ポイントキャンペーンのurl
    public static final String URL_POINT_LOGOUT_CHECK = URL_FOR_APP + "point/index.php";
    /**
     * Point pages sit under point/, while the login check, get and add calls sit under
     * interface/point/.
     */
    public static final String URL_POINT_SHOP_PAGE = URL_FOR_APP + "point/ex_list.php";//交換可能ポイント数を確認するページ
    public static final String URL_POINT_ABOUT_PAGE = URL_FOR_APP + "point/howto.php";//キャンペーン概要ページ
    public static final String URL_POINT_USER_PAGE = URL_FOR_APP + "point/mypage.php";//マイページ
    public static final String URL_POINT_HISTORY_PAGE = URL_FOR_APP + "point/point_log.php";//ポイント履歴ページ
    /**
     * Point user registration page, with no query string.
     */
    public static final String URL_POINT_USER_REG = URL_FOR_APP + "point/user_reg.php";
    /**
     * Interface endpoint, unlike URL_POINT_LOGOUT_CHECK, which is the point/index.php page.
     */
    public static final String URL_POINT_LOGOUT_CHECK_API = URL_FOR_APP + "interface/point/check_point_login.php";//ログイン情報削除のチェック
    /**
     * A page under point/, not an interface/point endpoint.
     */
    public static final String URL_POINT_CHECK = URL_FOR_APP + "point/code_check.php";//使用したかチェック
    /**
     * Reads the point balance through the interface path.
     */
    public static final String URL_POINT_GET = URL_FOR_APP + "interface/point/get_point.php";//ポイント取得
    /**
     * Adds a point history entry through the interface path.
     */
    public static final String URL_POINT_ADD = URL_FOR_APP + "interface/point/add_point_history.php";//ポイント追加


    /**
     * The stamp rally constants are all pages under stamprally/ with no query string.
     */
    public static final String URL_STAMPRALLY_ERROR = URL_FOR_APP + "stamprally/stamp_error.php";// スタンプラリーエラー画面


    /**
     * Page shown when a stamp is obtained, under the same stamprally/ path.
     */
    public static final String URL_STAMPRALLEY_STAMP_GET = URL_FOR_APP + "stamprally/stamp_get.php";// スタンプ獲得


    /**
     * List page that serves as the stamp rally top.
     */
    public static final String URL_STAMPRALLY_TOP = URL_FOR_APP + "stamprally/stamprally_list.php";//スタンプラリートップページ

    //歩数計のURL
    public static final String URL_STEP_PAGE = URL_FOR_APP + "pedometer/pedometer_steps.php";//歩数計ページ

    //歩数計キャンペーンのURL
    public static final String URL_PEDOMETER_CAMPAIGN_LIST_PAGE = URL_FOR_APP + "pedometer/pedometer_campaign_list.php";
    /**
     * Campaign pages share the pedometer/ directory with URL_STEP_PAGE.
     */
    public static final String URL_PEDOMETER_CAMPAIGN_DETAIL_PAGE = URL_FOR_APP + "pedometer/pedometer_campaign_detail.php";
    /**
     * Ranking page, with no query string.
     */
    public static final String URL_PEDOMETER_RANKING_PAGE = URL_FOR_APP + "pedometer/pedometer_ranking.php";
    /**
     * Setting page; step data itself goes to the interface/pedometer endpoints below.
     */
    public static final String URL_PEDOMETER_SETTING_PAGE = URL_FOR_APP + "pedometer/pedometer_setting.php";

    //歩数計データ保存API
    public static final String URL_SEND_STEP_COUNT = URL_FOR_APP + "interface/pedometer/add_daily_step.php";
    //詳細歩数データ送信API
    public static final String URL_SEND_DETAIL_STEP_COUNT = URL_FOR_APP + "interface/pedometer/detail_step_log.php";


}
