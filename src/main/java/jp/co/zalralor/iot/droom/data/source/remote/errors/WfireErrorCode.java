/*
 * Enumerates device-search, AWS, cloud, Wi-Fi and firmware failures, each carrying a fixed numeric
 * code; the codes run from 1 to 15 in declaration order, and UNKNOW takes -9999.
 */
package jp.co.zalralor.iot.droom.data.source.remote.errors;

/**
 * Wfireでのエラーコード
 */
public enum WfireErrorCode {
    /**
     * デバイス検索失敗
     */
    SEARCH_DEVICE_FAIL(0x01),

    /**
     * デバイス絞り込み失敗
     */
    FILTER_DEVICE_FAIL(0x02),

    /**
     * AWS・キー取得失敗
     */
    REQUEST_AWS_KEY_FAIL(0x03),
    /**
     * AWS・エンドポイント取得失敗
     */
    GET_AWS_END_POINT_FAIL(0x04),

    /**
     * AWS・ポリシー情報取得失敗
     */
    GET_INFO_AWS_POLICY_FAIL(0x05),

    /**
     * AWS・ポリシー作成失敗
     */
    CREATE_AWS_POLICY_FAIL(0x06),

    /**
     * AWS・ポリシーとプリンシパル間の接続失敗
     */
    ATTACH_AWS_PRINCIPAL_POLICY_FAIL(0x07),

    /**
     * AWS・thingとプリンシパル間の接続失敗
     */
    ATTACH_AWS_THING_PRINCIPAL_FAIL(0x08),

    /**
     * クラウド有効化失敗
     */
    ENABLE_CLOUD_FAIL(0x09),

    /**
     * 非対応Wifiルータ
     */
    WIFI_ROUTER_NOT_SUPPORT(10),

    /**
     * EZ connect 失敗
     */
    EZ_CONNECT_FAIL(11),
    /**
     * 接続済みデバイス検索失敗
     */
    SEARCH_CONNECTED_FAIL(12),

    /**
     * ファームウェア更新失敗
     */
    UPDATE_FIRMWARE_FAIL(13),

    /**
     * ファームウェアのダウンロード失敗
     */
    DOWNLOAD_FIRMWARE_FAIL(14),

    /**
     * Wifi更新失敗
     */
    UPDATE_WIFI_FAIL(15),

    /**
     * 予期しないエラー
     */
    UNKNOW(-9999);

    /**
     * The hex literals 0x01 to 0x09 and the decimals 10 to 15 form one unbroken run, so the code
     * equals ordinal + 1 for every constant but UNKNOW.
     */
    private final int code;

    WfireErrorCode(int code) {
        this.code = code;
    }

    /**
     * Use this rather than ordinal() when reporting; for example, ENABLE_CLOUD_FAIL gives 9.
     */
    public int getCode() {
        return code;
    }

}
