package jp.co.zalralor.iot.droom.data.source.remote.errors;

/**
 * HTTPリクエスト時のエラーコード。
 */
public enum ErrorCode {
    /**
     * ネットワークエラー。
     */
    NETWORK_EXCEPTION,

    /**
     * 予期しないシステムエラー。
     */
    UNEXPECTED_EXCEPTION,

    /**
     * HTTPエラー
     */
    HTTP_EXCEPTION,

    /**
     * HTTPロックエラー
     */
    HTTP_LOCKED_EXCEPTION

}
